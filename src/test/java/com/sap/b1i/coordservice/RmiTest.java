/*
 * Runs a coordination server in a child JVM in mode 3 and uses it from mode-4 clients: console
 * child JVMs and this JVM, whose client is started once in start. The tests share that server and
 * client, so they run in a fixed order. They cover lock handover between JVMs, event delivery,
 * mini space access, the server console, release of a killed client's locks and, last, a server
 * restart the client must reconnect to.
 */
package com.sap.b1i.coordservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The server (mode 3) in a child JVM; clients (mode 4) in other child JVMs and in this one. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RmiTest {
	@TempDir
	static Path dir;
	static String serverFile, clientFile;
	static ChildJvm server;

	@BeforeAll
	static void start() throws Exception {
		int port;
		// Binding to port 0 on loopback picks a free port. The socket is closed at once so the
		// server can use that port for its registry.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		String common = "cos.hostname=127.0.0.1\ncos.registryport=" + port + "\n";
		// Both files share host and registry port. The client's cleanup setting does not matter,
		// since COSProperties turns cleanup off in mode 4, as COSPropertiesTest checks.
		serverFile = Files.writeString(dir.resolve("server.properties"), common + "cos.operationmode=3\ncos.cleanupinterval=1\n").toString();
		clientFile = Files.writeString(dir.resolve("client.properties"), common + "cos.operationmode=4\ncos.rctimeout=30\n").toString();
		server = startServer();
		assertTrue(CoordService.operate(new COSProperties(clientFile), true));
	}

	static ChildJvm startServer() throws Exception {
		// " status" on the console output is taken as the sign that the server is ready, both at
		// start and after the restart.
		return new ChildJvm("CoordService", serverFile).await(" status");
	}

	@AfterAll
	static void stop() throws Exception {
		// exit is confirmed with yes, and the server must end with code 0. Only then is this JVM's
		// own client shut down.
		server.send("exit").send("yes");
		assertEquals(0, server.exitCode(), "the server ends after telling its clients");
		CoordService.shutdown();
		server.close();
	}

	/**
	 * Wraps a Callable so checked exceptions surface as RuntimeException. The returned future lets
	 * a test keep a blocking call running while it acts meanwhile.
	 */
	static <T> CompletableFuture<T> async(Callable<T> call) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return call.call();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	@Test
	@Order(1)
	void lockBlocksOtherClientUntilReleased() throws Exception {
		try (ChildJvm c = new ChildJvm("LockClient", clientFile)) {
			// "a: OK" appears once after getrw and again after release, which is why the later
			// await asks for 2.
			c.send("client NS1 job1").send("getrw a").await("a: OK");
			LockClient.JobNsLockObject lo = LockClient.getJobNsLockObject("job2", "NS1");
			// job2 in this JVM is refused within 1 s. A 20 s wait on another thread must then be
			// woken by the child's release.
			assertFalse(lo.acquireLock("a", 1));
			CompletableFuture<Boolean> waiter = async(() -> lo.acquireLock("a", 20));
			Thread.sleep(500);
			c.send("release a").await("a: OK", 2);
			assertTrue(waiter.get(15, TimeUnit.SECONDS));
			lo.releaseLocks();
		}
	}

	@Test
	@Order(2)
	void eventReachesOtherClient() throws Exception {
		PubSubTest.Inbox in = new PubSubTest.Inbox();
		// Subscribes in this JVM before the child publishes, so the event has to cross JVMs.
		new PubSubClient("CH", "ev").Subscribe(in);
		try (ChildJvm c = new ChildJvm("PubSubClient", clientFile)) {
			c.send("client CH ev").send("publish hello world");
			assertEquals("CH/ev:hello,world", in.next());
		}
	}

	@Test
	@Order(3)
	void miniSpaceEntryReadAndTakenByOtherClient() throws Exception {
		try (ChildJvm c = new ChildJvm("MiniSpaceClient", clientFile)) {
			c.send("space S").send("write k v").await("write ok: true");
			MiniSpaceClient.MiniSpace sp = MiniSpaceClient.getSpace("S");
			// An entry written by the console prints through toString as "K: k, D: v".
			assertEquals("K: k, D: v", sp.read("k", 5, false).toString());
			assertEquals("K: k, D: v", sp.take("k", 5).toString());
			assertFalse(sp.contains("k"));
			c.send("read k").await("Not Found!");
		}
	}

	@Test
	@Order(4)
	void serverConsoleStatusAndExit() throws Exception {
		LockClient.JobNsLockObject lo = LockClient.getJobNsLockObject("job4", "NS4");
		assertTrue(lo.acquireLock("st", 0));
		// The server's status must show this JVM's lock as NS4, st, R/W after a Client-Info
		// section.
		server.send("status").await("Client-Info").await("NS4 | st | R/W");
		// Answering "no" to the exit question keeps the server alive, and the following acquire
		// shows the locks still work.
		server.send("exit").await(CSMessages.getMessage(45)).send("no").await(CSMessages.getMessage(35));
		assertTrue(server.isAlive());
		assertTrue(lo.acquireLock("st2", 0));
		lo.releaseLocks();
	}

	@Test
	@Order(5)
	void killedClientsLocksAreReleased() throws Exception {
		// Closing ChildJvm kills the child forcibly and leaves its lock on kk. The 20 s acquire
		// can succeed only once the server frees that lock.
		try (ChildJvm c = new ChildJvm("LockClient", clientFile)) {
			c.send("client NS5 job1").send("getrw kk").await("kk: OK");
		}
		LockClient.JobNsLockObject lo = LockClient.getJobNsLockObject("job2", "NS5");
		assertTrue(lo.acquireLock("kk", 20));
		lo.releaseLocks();
	}

	@Test
	@Order(6)
	@Timeout(60)
	void serverRestart() throws Exception {
		LockClient.JobNsLockObject lo = LockClient.getJobNsLockObject("job6", "NS6");
		assertTrue(lo.acquireLock("r1", 0));
		PubSubClient sub = new PubSubClient("RC", "ev");
		PubSubTest.Inbox in = new PubSubTest.Inbox();
		sub.Subscribe(in);
		MiniSpaceClient.getSpace("F1");
		MiniSpaceClient.getSpace("F2"); // left to the finalizer, which disposes them while the client reconnects
		// The server is killed and restarted. The first lock call afterwards must throw with
		// reConnected() true, and the same call must then succeed.
		server.close();
		server = startServer();
		CoordServiceException ex = assertThrows(CoordServiceException.class, () -> lo.acquireLock("r2", 0));
		assertTrue(ex.reConnected());
		assertTrue(lo.acquireLock("r2", 0));
		assertTrue(sub.Ping());
		// After the reconnect the subscriber first gets an event with no messages, then ordinary
		// events again.
		assertEquals("RC/ev:", in.next(), "the reconnect handler's empty event");
		new PubSubClient("RC", "ev").Publish("again");
		assertEquals("RC/ev:again", in.next());
	}
}
