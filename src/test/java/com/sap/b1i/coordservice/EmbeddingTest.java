package com.sap.b1i.coordservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** A program embedding the service in-process with its own settings. */
class EmbeddingTest {

	@Test
	void operateAndShutdown() throws Exception {
		Properties p = new Properties();
		p.setProperty("cos.operationmode", "2");
		assertTrue(CoordService.operate(new COSProperties(p), false));
		assertTrue(CoordService.waitForAvailability(10));
		assertTrue(CoordService.isAvailable());
		assertEquals(CoordService.INPROC_SERVER, CoordService.getOperationMode());
		assertFalse(CoordService.operate(new COSProperties(p), true), "only the first operate counts");
		LockClient.JobNsLockObject lo = LockClient.getJobNsLockObject("job", "ns");
		assertTrue(lo.acquireLock("k", 0));
		CoordService.shutdown();
		for (int i = 0; i < 50 && CoordService.isAvailable(); i++)
			Thread.sleep(100);
		assertFalse(CoordService.isAvailable());
		assertFalse(LockClient.isAvailable());
	}
}
