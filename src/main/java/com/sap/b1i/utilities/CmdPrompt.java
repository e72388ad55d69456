package com.sap.b1i.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The typed-command line of the consoles: prompts, reads a line from standard input
 * and hands out its whitespace-separated arguments. The end of standard input ends the program.
 */
public class CmdPrompt {
    
    private BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    private String promptText = "";
    private Vector args = new Vector();
    private int next = 0;
    
    public CmdPrompt() {
    }
    
    /**
     * Sets the text shown before "> "; "" gives the plain prompt.
     */
    public void setPrompt(String promptText) {
        this.promptText = promptText;
    }
    
    /**
     * Prints the prompt, reads one line and splits it into arguments.
     */
    public void prompt() {
        String line = readLine();
        args = new Vector();
        next = 0;
        StringTokenizer stk = new StringTokenizer(line);
        while (stk.hasMoreTokens()) {
            args.add(stk.nextToken());
        }
    }
    
    /**
     * Prints the prompt again, e.g. after output from another thread.
     */
    public void refresh() {
        System.out.print(promptText + "> ");
        System.out.flush();
    }
    
    /**
     * Prompts and returns the next whole line.
     */
    public String getCmd() {
        return readLine().trim();
    }
    
    public boolean hasMoreArguments() {
        return next < args.size();
    }
    
    public String getNextArg() {
        return (String) args.get(next++);
    }
    
    /**
     * Returns the number of arguments not yet taken.
     */
    public int getArgCount() {
        return args.size() - next;
    }
    
    private String readLine() {
        refresh();
        String line = null;
        try {
            line = input.readLine();
        } catch (IOException ex) {
        }
        if (line == null) {
            System.out.println();
            System.exit(0);
        }
        return line;
    }
    
}
