/*
 * Exercises the lock API against a service started once in-process in mode 2 with
 * cos.acquiretimeout set to 1. Each test uses its own namespace to keep locks left by other tests
 * out of the way. The tests cover read/write exclusion, shared read locks and upgrades,
 * all-or-nothing requests, per-key modes, release and counting per namespace, job and JVM, the
 * default timeout, and refusals.
 */
package com.sap.b1i.coordservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Locks in-process (mode 2); each test uses its own namespace. */
class LockTest {

	/**
	 * operate runs once for the whole class. The acquire timeout of 1 set here is what
	 * defaultTimeout expects when it passes -2.
	 */
	@BeforeAll
	static void operate() {
		Properties p = new Properties();
		p.setProperty("cos.operationmode", "2");
		p.setProperty("cos.acquiretimeout", "1");
		assertTrue(CoordService.operate(new COSProperties(p), true));
	}

	private static LockClient.JobNsLockObject lock(String job, String ns) throws CoordServiceException {
		return LockClient.getJobNsLockObject(job, ns);
	}

	@Test
	void rwExcludesAndReleaseWakesWaiter() throws Exception {
		LockClient.JobNsLockObject j1 = lock("j1", "wake"), j2 = lock("j2", "wake");
		// A timeout of 0 is used for attempts that must succeed or fail at once.
		assertTrue(j1.acquireLock("k", 0));
		long t0 = System.currentTimeMillis();
		// j2 is refused only after waiting its 1-second timeout. The 900 ms bound leaves 100 ms of
		// slack below that second.
		assertFalse(j2.acquireLock("k", 1));
		assertTrue(System.currentTimeMillis() - t0 >= 900, "the waiter waits for its timeout");
		// The second attempt waits up to 20 s on another thread. The 300 ms pause lets it start
		// waiting before j1 releases, so the release itself must wake it.
		CompletableFuture<Boolean> waiter = RmiTest.async(() -> j2.acquireLock("k", 20));
		Thread.sleep(300);
		assertTrue(j1.releaseLock("k"));
		assertTrue(waiter.get(5, TimeUnit.SECONDS));
		// After the handover j2 holds k read/write, so j1 cannot get even a read lock.
		assertFalse(j1.acquireRLock("k", 0));
	}

	@Test
	void readLocks() throws Exception {
		LockClient.JobNsLockObject j1 = lock("j1", "ro"), j2 = lock("j2", "ro");
		assertTrue(j1.acquireRLock("shared", 0));
		assertTrue(j2.acquireRLock("shared", 0), "RO locks are shared");
		// An upgrade to read/write fails while j2 also reads "shared". It succeeds on "sole",
		// where j1 is the only reader.
		assertFalse(j1.acquireLock("shared", 0), "no upgrade beside another reader");
		assertTrue(j1.acquireRLock("sole", 0));
		assertTrue(j1.acquireLock("sole", 0), "a sole reader upgrades");
		assertFalse(j2.acquireRLock("sole", 0));
		assertTrue(j1.acquireRLock("sole", 0), "a RW holder may read");
	}

	@Test
	void allOrNothing() throws Exception {
		LockClient.JobNsLockObject j1 = lock("j1", "all"), j2 = lock("j2", "all");
		assertTrue(j1.acquireLock("b", 0));
		// j1 holds b, so j2's request for a, b and c fails as a whole. pendingLocks of 0 shows
		// that a was not kept.
		assertFalse(j2.acquireAllLocks(new String[] { "a", "b", "c" }, 0));
		assertEquals(0, j2.pendingLocks(), "no lock left behind");
		assertTrue(j1.acquireLock("a", 0));
		j1.releaseLocks();
		assertTrue(j2.acquireAllLocks(new String[] { "a", "b" }, 0));
		// x is free but a is held by j2, so j1 gets neither key.
		assertFalse(j1.acquireAllRLocks(new String[] { "x", "a" }, 0));
		assertEquals(0, j1.pendingLocks());
		assertTrue(j1.acquireLock("held", 0));
		// A failed all-or-nothing request gives up only what it took itself. "held" was already
		// j1's, so it must still block j2.
		assertFalse(j1.acquireAllLocks(new String[] { "held", "a" }, 0));
		assertFalse(j2.acquireLock("held", 0), "a lock held before the failed request stays");
	}

	@Test
	void otherPendingSolicitations() {
		// Uses a ChangeMessenger directly. While ntf is pending there is another pending
		// solicitation than null, but none other than ntf itself.
		ChangeMessenger msg = new ChangeMessenger();
		ChangeMessenger.Notifier ntf = msg.applyForNotification(1000, 3);
		assertTrue(msg.hasOtherPendingSolicitationsThan(null));
		assertFalse(msg.hasOtherPendingSolicitationsThan(ntf));
		ntf.dispose();
	}

	@Test
	void modePerKey() throws Exception {
		LockClient.JobNsLockObject j1 = lock("j1", "mix"), j2 = lock("j2", "mix");
		// The boolean array chooses the mode per key: true gives a read lock and false read/write.
		// The next checks confirm this, since j2 may share r but may not read w.
		assertArrayEquals(new boolean[] { true, true }, j1.acquireLocks2(new String[] { "r", "w" }, new boolean[] { true, false }, 0));
		assertTrue(j2.acquireRLock("r", 0));
		assertFalse(j2.acquireRLock("w", 0));
		// w is held read/write by j1, so this request fails even though w is asked only for
		// reading. The second request, n read/write and r read, succeeds.
		assertFalse(j2.acquireAllLocks2(new String[] { "n", "w" }, new boolean[] { false, true }, 0));
		assertTrue(j2.acquireAllLocks2(new String[] { "n", "r" }, new boolean[] { false, true }, 0));
		// The count is 2, not 3: n plus the read lock on r that j2 took before, which the second
		// request does not add again.
		assertEquals(2, j2.pendingLocks(), "n and the r held before");
	}

	@Test
	void releaseAndPendingPerNamespaceJobAndJvm() throws Exception {
		// a and b share job "rel" in two namespaces, while other is a different job. With k1 and
		// k2 in ns1, k1 in ns2 and k3 for other, the counts are 2 for a, 3 for the job and 4 more
		// than before for the JVM.
		LockClient.JobNsLockObject a = lock("rel", "ns1"), b = lock("rel", "ns2"), other = lock("relOther", "ns1");
		LockClient.JobIDLockObject job = LockClient.getJobIDLockObject("rel");
		LockClient.GeneralLockObject jvm = LockClient.getGeneralLockObject();
		int before = jvm.pendingJVMLocks();
		a.acquireLocks(new String[] { "k1", "k2" }, 0);
		b.acquireLock("k1", 0);
		other.acquireLock("k3", 0);
		assertEquals(2, a.pendingLocks());
		assertEquals(3, job.pendingJobLocks());
		assertEquals(before + 4, jvm.pendingJVMLocks());
		// releaseLocks answers per key: k1 was a's, but k3 belongs to another job, so the result
		// is true then false.
		assertArrayEquals(new boolean[] { true, false }, a.releaseLocks(new String[] { "k1", "k3" }));
		assertEquals(1, a.pendingLocks());
		// Releasing the job's locks leaves other's k3 in place, and the JVM-wide release below
		// then removes it.
		job.releaseJobLocks();
		assertEquals(0, job.pendingJobLocks());
		assertEquals(1, other.pendingLocks());
		jvm.releaseJVMLocks();
		assertEquals(0, jvm.pendingJVMLocks());
	}

	@Test
	void defaultTimeout() throws Exception {
		LockClient.JobNsLockObject j1 = lock("j1", "def"), j2 = lock("j2", "def");
		// With -2 the call uses cos.acquiretimeout, which is 1 here. j2 must therefore wait at
		// least 900 ms and less than 5 s.
		assertTrue(j1.acquireLock("k", -2));
		long t0 = System.currentTimeMillis();
		assertFalse(j2.acquireLock("k", -2));
		long waited = System.currentTimeMillis() - t0;
		assertTrue(waited >= 900 && waited < 5000, "cos.acquiretimeout=1 was taken, waited " + waited);
	}

	@Test
	void refusals() throws Exception {
		LockClient.JobNsLockObject lo = lock("j1", "gone");
		lo.dispose();
		// Once disposed, the lock object throws; the exception is compared by message with
		// CoordServiceException(false, 2).
		CoordServiceException ex = assertThrows(CoordServiceException.class, () -> lo.acquireLock("k", 0));
		assertEquals(new CoordServiceException(false, 2).getMessage(), ex.getMessage());
		// A LockServer called directly with null as third argument is refused with the message of
		// CoordServiceException(true, 0).
		ex = assertThrows(CoordServiceException.class,
				() -> new LockServer().releaseLocks(CoordService.getJVMID(), "j1", null, new String[] { "k" }));
		assertEquals(new CoordServiceException(true, 0).getMessage(), ex.getMessage());
	}
}
