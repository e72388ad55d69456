package com.sap.b1i.coordservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A console run as a user runs it: a child JVM on the built classes, commands on its standard input, its standard output read back. */
class ChildJvm implements AutoCloseable {
	private final Process proc;
	private final PrintWriter in;
	private final StringBuffer out = new StringBuffer();

	ChildJvm(String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.rmi.server.hostname=127.0.0.1", "-cp", System.getProperty("java.class.path"),
				"com.sap.b1i.coordservice." + mainClass));
		cmd.addAll(List.of(args));
		proc = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		in = new PrintWriter(proc.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (InputStream s = proc.getInputStream()) {
				int c;
				while ((c = s.read()) >= 0)
					out.append((char) c);
			} catch (IOException ex) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	ChildJvm send(String line) {
		in.println(line);
		return this;
	}

	/** Waits until the output holds the text the given number of times; fails after 30 seconds. */
	ChildJvm await(String text, int times) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (count(text) >= times)
				return this;
			Thread.sleep(100);
		}
		throw new AssertionError("'" + text + "' not seen " + times + " times in:\n" + out);
	}

	ChildJvm await(String text) throws InterruptedException {
		return await(text, 1);
	}

	int count(String text) {
		int n = 0;
		for (int i = out.indexOf(text); i >= 0; i = out.indexOf(text, i + 1))
			n++;
		return n;
	}

	String output() {
		return out.toString();
	}

	/** Waits for the end of the JVM and returns its exit code. */
	int exitCode() throws InterruptedException {
		if (!proc.waitFor(30, TimeUnit.SECONDS))
			throw new AssertionError("still running:\n" + out);
		return proc.exitValue();
	}

	boolean isAlive() {
		return proc.isAlive();
	}

	public void close() throws InterruptedException {
		proc.destroyForcibly().waitFor();
	}
}
