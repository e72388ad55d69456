/*
 * Embeds the service in the test JVM with operate and a COSProperties subclass that holds the
 * operator thread back. It checks that waitForAvailability wakes a waiter only after the start
 * finishes, that a second operate is refused, and that shutdown makes both the service and
 * LockClient unavailable. A helper also checks that the in-process server's exit question lists an
 * open client session.
 */
package com.sap.b1i.coordservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.rmi.server.RemoteObject;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A program embedding the service in-process with its own settings. */
class EmbeddingTest {

	@Test
	void operateAndShutdown() throws Exception {
		Properties p = new Properties();
		p.setProperty("cos.operationmode", "2");
		CountDownLatch go = new CountDownLatch(1);
		// Every getIntProperty call made on the thread named "Coord-Service Operator" blocks on
		// the latch until go.countDown(), which keeps the start in progress. Calls from other
		// threads pass straight through.
		COSProperties slowStart = new COSProperties(p) {
			@Override
			public int getIntProperty(String name) {
				try {
					if (Thread.currentThread().getName().equals("Coord-Service Operator"))
						go.await();
				} catch (InterruptedException ex) {
				}
				return super.getIntProperty(name);
			}
		};
		assertTrue(CoordService.operate(slowStart, false));
		// The waiter starts while the operator is blocked, and the 300 ms pause lets it begin
		// waiting. During that pause the mode must still be INIT.
		CompletableFuture<Boolean> waiter = RmiTest.async(() -> CoordService.waitForAvailability(10));
		Thread.sleep(300);
		assertEquals(CoordService.INIT, CoordService.getOperationMode());
		go.countDown();
		assertTrue(waiter.get(15, TimeUnit.SECONDS), "a waiter is woken only when the start is done");
		assertTrue(CoordService.waitForAvailability(1));
		assertTrue(CoordService.waitForAvailability(1), "every waiter sees the service available");
		assertTrue(CoordService.isAvailable());
		assertEquals(CoordService.INPROC_SERVER, CoordService.getOperationMode());
		assertFalse(CoordService.operate(new COSProperties(p), true), "only the first operate counts");
		LockClient.JobNsLockObject lo = LockClient.getJobNsLockObject("job", "ns");
		assertTrue(lo.acquireLock("k", 0));
		hostAsksBeforeEnding();
		CoordService.shutdown();
		// Polls at most 50 times at 100 ms each, so shutdown gets about 5 seconds to take effect.
		for (int i = 0; i < 50 && CoordService.isAvailable(); i++)
			Thread.sleep(100);
		assertFalse(CoordService.isAvailable());
		assertFalse(LockClient.isAvailable());
	}

	/** A host program's exit with a client session open shows the session before the confirmation. */
	private static void hostAsksBeforeEnding() throws Exception {
		// Opens a session named "client-jvm" through a stub of the factory, so the exit question
		// has a session to show. The finally block disposes it again.
		COSServerSessionFactory fac = (COSServerSessionFactory) RemoteObject.toStub(new COSServerSessionFactoryImpl());
		fac.getSession(CoordService.getVersion(), "client-jvm", null);
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		try {
			// System.in and System.out are swapped for buffers, so shallEnd reads "exit" then
			// "yes" and its printed text can be searched afterwards. Both streams are restored in
			// finally even if the assertion fails.
			System.setIn(new ByteArrayInputStream("exit\nyes\n".getBytes()));
			System.setOut(new PrintStream(shown, true));
			assertTrue(new InternalServerSupplier(true).shallEnd());
		} finally {
			System.setIn(in);
			System.setOut(out);
			fac.dispose("client-jvm");
		}
		assertTrue(shown.toString().contains("Sess-ID: client-jvm"), shown.toString());
	}
}
