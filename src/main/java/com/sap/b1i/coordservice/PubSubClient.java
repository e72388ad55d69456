/*
 * Gives an application publish/subscribe access to one event, named by a nameSpace and event pair,
 * through a ClientAdapter, while the static eventMap holds every local Consumer per event for all
 * instances in the JVM. Only the first local consumer of an event triggers a remote Subscribe, and
 * only the last one leaving triggers a remote Unsubscribe. Incoming events reach consumers through
 * the static ReceiveEvent, which starts one AsyncPublisher per consumer. Once dispose() has run,
 * every public call except dispose() throws. A console mode driven by main lets a user create a
 * client, subscribe, publish, ping and exit.
 */
package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.CmdPrompt;
import com.sap.b1i.utilities.UtilException;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

/** class PubSubClient implements a zookeeper-like PubSub system.
 */
public class PubSubClient {
    /**
     * Shared by all instances: maps each EventNode to a Vector of the local Consumers for it, and
     * is locked on itself whenever read or changed.
     */
    private static TreeMap eventMap = new TreeMap();
    /**
     * Starts true and is cleared only at the end of the constructor; once dispose() sets it again,
     * Publish, Subscribe, Unsubscribe and Ping throw.
     */
    private boolean disposed = true;

    private EventNode ev;
    private ClientAdapter cli = null;
    /**
     * The consumer this instance added to eventMap, or null; Unsubscribe uses it to remove exactly
     * that entry from the shared list.
     */
    private Consumer callBack = null;
    /**
     * Passed into the adapter calls; its saved exception is cleared before and rethrown after each
     * call, so a failure recorded by run() in between reaches the caller.
     */
    private ReConnectHandler rch = null;
    
    /** ReconnectHandler handles re-establishing all events subscrbed after a reconnect has taken place.
     */
    private class ReConnectHandler implements Runnable {
        /**
         * Last failure seen by run(); only reset() and the start of run() clear it.
         */
        private CoordServiceException cex = null;
        
        /** method run() after a reconnect re-subscribes all events that have been previously subscribed to this servers' jvmID.
         */
        public synchronized void run() {
            cex = null;
            // The eventMap lock is held for the whole pass, so no consumer list changes while
            // subscriptions are rebuilt; ReceiveEvent takes the same lock again, which Java's
            // re-entrant monitors allow.
            synchronized (eventMap) {
                // An empty message array is the reconnect signal; Message prints it as a reconnect
                // notice instead of messages.
                String[] dummyMess = new String[0];
                boolean fallout = false;
                
                Set set = eventMap.keySet();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    EventNode curr = (EventNode)it.next();
                    try {
                        cli.Subscribe(CoordService.getJVMID(), curr.nameSpace, curr.event, null); // callback explicitly set to null.
                    }
                    catch (CoordServiceException e2) {
                        // The failure is kept for throwCoordServerException, and fallout ends the
                        // loop only after this event has still been notified, so later events are
                        // neither resubscribed nor notified.
                        cex = e2;
                        fallout = true;
                    }
                    ReceiveEvent(curr.nameSpace, curr.event, dummyMess);        // notifies the event consumers with an empty message list.
                    if (fallout) break;
                }
            }
        }
        
        /** method throwCoordServerException() throws an eventually saved exception.
         *  depending upon its previously being set.
         */
        private synchronized void throwCoordServerException () throws CoordServiceException {
            // Rethrows the saved object without clearing it, so a second call throws again until
            // reset() runs.
            if (cex != null) throw cex;
        }
        
        /** method reset() resets the saved exception.
         */
        private synchronized void reset() { cex = null; }
    }

    /** C'tor of PubSubClient.
     */
    public PubSubClient (String nameSpace, String event) throws CoordServiceException {
        this.ev = new EventNode(nameSpace, event);
        cli = new ClientAdapter();
        rch = new ReConnectHandler();
        this.disposed = false;
    }
    
    /** method Publish posts a single message to the event maintained by this client.
     */
    public void Publish (String message) throws CoordServiceException {
        // Wraps the message in a one-element array and goes through the synchronized overload, so
        // both forms share the disposed check and error handling.
        String[] messages = new String[1]; 
        messages[0] = message;
        Publish(messages);
    }
    
    /** method Publish posts the messages to the event maintained by this client.
     *  @param messages - the messages to publish/
     */
    public synchronized void Publish (String[] messages) throws CoordServiceException {
        // Error code 2 is what every call on a disposed instance raises.
        if (this.disposed) throw new CoordServiceException(false, 2);
        
        rch.reset();
        cli.Publish(CoordService.getJVMID(), ev.nameSpace, ev.event, messages, rch);
        rch.throwCoordServerException();
    }
    
    /** method Subscribe - subscribes the event maintained by this client.
     *  only one active subscription per PubSubClient possible.
     *  @param consumer - the callback for the events. if someone was subscribed before, he will be deleted.
     */
    public synchronized void Subscribe (Consumer consumer) throws CoordServiceException {
        if (this.disposed) throw new CoordServiceException(false, 2);
        
        // Drops any earlier consumer of this instance first, so each instance has at most one
        // consumer in eventMap; this may unsubscribe remotely if that consumer was the last one.
        Unsubscribe();
        synchronized (eventMap) {
            Vector consumers = (Vector)eventMap.get(ev);
            if (consumers == null) {
                consumers = new Vector();
                eventMap.put(ev, consumers);
            }
            // The remote subscription is made only when the event has no local consumer yet; a
            // second PubSubClient on the same event just joins the existing Vector.
            if (consumers.size() == 0) {
                rch.reset();
                cli.Subscribe(CoordService.getJVMID(), ev.nameSpace, ev.event, rch);
                rch.throwCoordServerException();
            }
            consumers.add(consumer);
            this.callBack = consumer;
        }
    }
    
    /**
     * Method Unsubscribe()
     *  
     * @return true if pubSub member was beg subscribed.
     * @throws CoordServiceException
     */
    public synchronized boolean Unsubscribe () throws CoordServiceException {
        if (this.disposed) throw new CoordServiceException(false, 2);
        
        // Without a consumer of its own, this instance returns false without touching eventMap.
        if (this.callBack == null) return false;
        boolean ret = false;
        try {
            synchronized (eventMap) {
                Vector consumers = (Vector)eventMap.get(ev);
                // ret becomes true as soon as the event has a consumer list, even if this
                // instance's consumer was not in it.
                if (consumers == null) return ret;
                ret = true;
                consumers.remove(this.callBack);
                // Only when the last local consumer leaves is the map entry removed and the server
                // told to unsubscribe, so other instances on the same event keep receiving.
                if (consumers.size() == 0) {
                    eventMap.remove(ev);
                    rch.reset();
                    cli.Unsubscribe(CoordService.getJVMID(), ev.nameSpace, ev.event, rch);
                    rch.throwCoordServerException();
                }
            }
        }
        finally {
            // Cleared even when the remote unsubscribe throws, so a later Subscribe or dispose
            // does not try to remove the consumer again.
            this.callBack = null;
        }
        return ret;
    }
    
    /**
     * Method Ping() - pings the Coordination server
     * 
     * @return - true, when server was there, false otherwise, 
     * @throws CoordServiceException server not reachable
     */
    public synchronized boolean Ping() throws CoordServiceException {
        if (this.disposed) throw new CoordServiceException(false, 2);
        
        // Delegates entirely to the adapter with this event and the reconnect handler; the reset
        // and rethrow of the saved exception are not applied here.
        return cli.PingP(ev, rch);
    }
    
    /** method dispose() disposes of the PubSubClient, deleting all references of it from all servers.
     *  after a dispose() no further command except other dispose()s can be issued by this instance.
     */
    public synchronized void dispose() throws CoordServiceException {
        // Repeated dispose() calls return quietly instead of throwing like the other methods.
        if (this.disposed) return;
        
        synchronized (eventMap) {
            try {
                Unsubscribe();
            }
            finally {
                // These steps run even if Unsubscribe throws; only an entry whose consumer list is
                // empty is removed here, and resRecDet tells disposeP whether that happened. After
                // a successful last Unsubscribe the entry is already gone, so resRecDet stays
                // false.
                boolean resRecDet = false;
                Vector consumers = (Vector)eventMap.get(ev);
                if (consumers != null) {
                    if (consumers.size() == 0) {
                        resRecDet = true;
                        eventMap.remove(ev);
                    }
                }
                cli.disposeP(ev, resRecDet);
                cli = null;
                disposed = true;
            }
        }
    }
   
    /** method ReceiveEvent
     *  @param nameSpace
     *  @param event
     *  @param messages
     */
    static void ReceiveEvent (String nameSpace, String event, String[] messages) {
        Consumer target = null;
        EventNode search = new EventNode(nameSpace, event);
        // Logs the arrival, then, under the eventMap lock, starts one AsyncPublisher per non-null
        // consumer of the event; an event with no local consumer list is only logged.
        CoordService.doMessage(false, Level.FINE, 28, CoordService.getJVMID(), search, 
                               CoordService.resolve(messages, true));
        synchronized (eventMap) {
            Vector consumers = (Vector)eventMap.get(search);
            if (consumers != null) {
                for (int i=0;i<consumers.size();i++) {
                    target = (Consumer)consumers.get(i);
                    if (target != null) {
                        AsyncPublisher asy = new AsyncPublisher(CoordService.getJVMID(), nameSpace, event, messages, target);
                        asy.start();
                    }
                }
            }
        }
    }

    /**
     * Console consumer that prints each delivery as a framed block, or a reconnect notice when the
     * message array is empty, then redraws the prompt.
     */
    private static class Message implements Consumer {
        private CmdPrompt prompt;
        /**
         * Static, so every Message instance shares it and concurrent deliveries print whole blocks
         * without interleaving.
         */
        private static Object locker = new Object();
        
        Message (CmdPrompt prompt) {
            this.prompt = prompt;
        }
        
        public void ConsumeEvent (String nameSpace, String event, String[] messages) {
            synchronized (locker) {
                System.out.println("\n/---");
                System.out.println("|" + nameSpace + " " + event);
                if (messages.length == 0) System.out.println("| RECONNECT HAS HAPPENED!");
                else for (int i=0;i<messages.length;i++) System.out.println("| " + messages[i]);
                System.out.println("\\---");
                prompt.refresh();
            }
        }
    }
    
    /** main for PubSubClient
     */
    private static void runConsole(String[] args) {
        // Expects exactly one argument, the property file; otherwise prints the version and usage
        // and returns.
        if (args.length != 1) {
            System.out.println("PubSubClient " + CoordService.getVersion());
            System.out.println("Usage: PubSubClient <property-file>");
            return;
        }
        
        CmdPrompt prm = new CmdPrompt();
        try {
            try {
                COSProperties prop = new COSProperties(args[0]);
                // The service is started from the properties before the prompt loop, and
                // shutdown() in the finally block runs however the loop ends, including an
                // exception from a command.
                CoordService.operate(prop, true);
                prompt(prm);
            }
            catch (UtilException e) { System.out.println(e.toString()); }
            catch (CoordServiceException e) { System.out.println(e.toString()); }
        }
        finally {
            try {
                CoordService.shutdown();
            }
            catch (CoordServiceException e) {
                System.out.println(e.toString());
            }
        }
    }
    
    /**
     * Reads commands until exit is confirmed; unknown words and commands missing arguments are
     * silently ignored, and an exception from any client call leaves this method and ends the
     * console.
     */
    private static void prompt (CmdPrompt prm) throws CoordServiceException {
        System.out.println("PubSubClient " + CoordService.getVersion());
        help();
        PubSubClient cli = null;
        String command = "";
        while (true) {
            prm.prompt();
            if (!prm.hasMoreArguments()) continue;
            command = prm.getNextArg();
            if (command.equals("exit")) {
                if (cli != null) {
                    cli.dispose();
                    cli = null;
                }
                // The current client is disposed and the adapter shut down before asking for
                // confirmation; only the answer yes returns, and any other answer goes back to the
                // loop.
                ClientAdapter.shutdown();
                System.out.println("\n\n" + CSMessages.getMessage(34));
                prm.setPrompt(CSMessages.getMessage(45));
                command = prm.getCmd();
                prm.setPrompt("");
                if (command.equals("yes")) return;
                continue;
            }
            if (command.equals("help")) {
                help();
                continue;
            }
            // (re-)creates a pub-sub client
            if (command.equals("client")) {
                if (!prm.hasMoreArguments()) continue;
                String nameSpace = prm.getNextArg();
                if (!prm.hasMoreArguments()) continue;
                String event = prm.getNextArg();
                // A new client replaces the old one, which is disposed first so its consumer is
                // removed from eventMap.
                if (cli != null) {
                    cli.dispose();
                    cli = null;
                }
                cli = new PubSubClient(nameSpace, event);
                prm.setPrompt("nameSpace=" + nameSpace + "/" + "event=" + event);
                continue;
            }
            // pings the current client
            if (command.equals("ping")) {
                if (cli == null) {
                    System.out.println(CSMessages.getMessage(43));
                    continue;
                }
                boolean ret = cli.Ping();
                System.out.println(ret ? "Server there!" :"Server absent!");
                continue;
            }
            // sets up a callback to it.
            if (command.equals("subscribe")) {
                if (cli == null) {
                    System.out.println(CSMessages.getMessage(43));
                    continue;
                }
                cli.Subscribe(new Message(prm));
                continue;
            }
            // removes the callback without discarding the entry.
            if (command.equals("unsubscribe")) {
                if (cli == null) {
                    System.out.println(CSMessages.getMessage(43));
                    continue;
                }
                cli.Unsubscribe();
                continue;
            }
            // publishes the given messages on the current client's event.
            if (command.equals("publish")) {
                if (cli == null) {
                    System.out.println(CSMessages.getMessage(43));
                    continue;
                }
                // All remaining arguments are published together as one array in a single Publish
                // call; with none, nothing is sent.
                Vector messages = new Vector();
                while (prm.hasMoreArguments()) {
                    String msg = prm.getNextArg();
                    messages.add(msg);
                }
                if (messages.size() == 0) continue;
                String[] res = new String[messages.size()];
                for (int i=0;i<res.length;i++) res[i] = (String)messages.get(i);
                cli.Publish(res);
                continue;
            }
        }
    }
    
    private static void help() {
        System.out.println(CSMessages.getMessage(44));
        System.out.println(" help");
        System.out.println(" client <nameSpace> <event>");
        System.out.println(" subscribe");
        System.out.println(" unsubscribe");
        System.out.println(" publish <message1> [, ... <messageN>]");
        System.out.println(" ping");
        System.out.println(" exit");
    }
    

    /** method perform is the application logic taken from main.
     */
    private static void perform(CmdPrompt prm) throws CoordServiceException {
        // Demonstration run with two clients on the same event: the first ten messages go out
        // before any local consumer exists, then both subscribe; after psc unsubscribes, ps2's
        // consumer still keeps the event in eventMap, so the halfwayvisible messages still reach
        // one consumer.
        PubSubClient psc = null;
        PubSubClient ps2 = null;
        try {
            psc = new PubSubClient("KHF", "test");
            ps2 = new PubSubClient("KHF", "test");
            for (int i=0;i<10;i++) psc.Publish("unvisible" + i);
            psc.Subscribe(new Message(prm));
            ps2.Subscribe(new Message(prm));
            for (int i=0;i<10;i++) psc.Publish("visible" + i);
            psc.Unsubscribe();
            for (int i=0;i<10;i++) psc.Publish("halfwayvisible" + i);
        }
        finally {
            // Both clients are disposed even when a step throws.
            if (psc != null) psc.dispose();
            if (ps2 != null) ps2.dispose();
        }
    }
    
    private static void runExample(String[] args) {
        try {
            CmdPrompt prm = new CmdPrompt();
            perform(prm);
        }
        catch (CoordServiceException e) {
            System.out.println(e.toString());
        }
    }

    /** main entry point, exits the VM afterwards.
     *  @param args - just the command-line
     */
    public static void main(String[] args) {
        // Ends the VM with status 0 however the console finished.
        runConsole(args);
        System.exit(0);
    }
}
