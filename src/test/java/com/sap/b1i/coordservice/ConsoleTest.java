/*
 * Starts each console as a child JVM through ChildJvm, types commands on its standard input and
 * waits for the expected text on its standard output. The consoles given INPROC run the service
 * in-process, and ChangeMessenger runs with no argument.
 */
package com.sap.b1i.coordservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The typed-command consoles in operation mode 2, started as the README starts them. */
class ConsoleTest {
	private static final String INPROC = "conf/inproc.properties";

	@Test
	void serviceConsole() throws Exception {
		try (ChildJvm c = new ChildJvm("CoordService", INPROC)) {
			// " status" is awaited as the sign that the console is up before anything is typed.
			// Message 44 must then be seen twice, so the test goes on only once output has arrived
			// after help was sent.
			c.await(" status").send("help").await(CSMessages.getMessage(44), 2);
			c.send("exit");
			assertEquals(0, c.exitCode());
			// After exit the JVM must end with code 0, and its output must contain message 31.
			assertTrue(c.output().contains(CSMessages.getMessage(31)));
		}
	}

	@Test
	void lockConsole() throws Exception {
		try (ChildJvm c = new ChildJvm("LockClient", INPROC)) {
			c.send("pending").await(CSMessages.getMessage(43));
			c.send("client NS job1").send("getrw a b").send("pending").await("Pending locks: 2");
			c.send("release a").send("pending").await("Pending locks: 1");
			// The "yes" line is read as the answer that follows exit, and the JVM must then end
			// with code 0.
			c.send("exit").send("yes");
			assertEquals(0, c.exitCode());
		}
	}

	@Test
	void pubSubConsole() throws Exception {
		try (ChildJvm c = new ChildJvm("PubSubClient", INPROC)) {
			c.send("client CH ev").send("subscribe").send("publish hello world");
			c.await("|CH ev").await("| hello").await("| world");
		}
	}

	@Test
	void miniSpaceConsole() throws Exception {
		try (ChildJvm c = new ChildJvm("MiniSpaceClient", INPROC)) {
			c.send("space S").send("write k v").await("write ok: true");
			c.send("contains k").await("Contains k: true");
			// CmdPrompt prints "> " before reading, and typed input is not echoed, so a key listed
			// by keys appears directly after the prompt. That is why "> k\n" matches the line for
			// key k.
			c.send("keys").await("> k\n").send("take k").send("read k").await("Not Found!");
			c.send("contains k").await("Contains k: false");
		}
	}

	@Test
	void changeMessengerConsole() throws Exception {
		try (ChildJvm c = new ChildJvm("ChangeMessenger")) {
			c.send("apply 5 1").await("Start solicitation #1");
			Thread.sleep(300);
			c.send("pending").await("Solicitations pending: true");
			c.send("change").await("Notific.status of #1: true");
		}
	}

	@Test
	void usageWithoutArguments() throws Exception {
		// Each of these four consoles, started without a property file, must print a usage line
		// naming its own class. SharedObjectClient instead names its four database arguments.
		for (String name : new String[] { "CoordService", "LockClient", "PubSubClient", "MiniSpaceClient" }) {
			try (ChildJvm c = new ChildJvm(name)) {
				c.await("Usage: " + name + " <property-file>");
			}
		}
		try (ChildJvm c = new ChildJvm("SharedObjectClient")) {
			c.await("<driver> <DB-URL> <user> <password>");
		}
	}
}
