/*
 * Exercises the mini space in-process without any operate call. It covers entries stored as
 * SpaceEntry objects or raw bytes, listing of keys and spaces, take and remove, and a read for
 * update that keeps another handle from writing the key until dispose. It also checks the numbered
 * refusals for bad names, keys, entries and disposed spaces.
 */
package com.sap.b1i.coordservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The mini space in-process (mode 2, chosen as no operate was called). */
class MiniSpaceTest {

	/**
	 * A record, so equality is by value and read results can be compared with a fresh Entry.
	 */
	record Entry(String value) implements SpaceEntry {
	}

	@Test
	void writeReadTakeRemove() throws Exception {
		MiniSpaceClient.MiniSpace sp = MiniSpaceClient.getSpace("S1");
		assertTrue(sp.write("e", 0, new Entry("v")));
		assertEquals(new Entry("v"), sp.read("e", 0, false));
		assertTrue(sp.writeRaw("raw", 0, new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, sp.readRaw("raw", 0, false));
		assertTrue(sp.contains("e"));
		String[] keys = sp.keys();
		// The test does not rely on the order keys() returns, so the keys are sorted before
		// comparison.
		Arrays.sort(keys);
		assertArrayEquals(new String[] { "e", "raw" }, keys);
		assertTrue(Arrays.asList(sp.spaces()).contains("S1"));
		assertEquals(new Entry("v"), sp.take("e", 0));
		assertFalse(sp.contains("e"));
		// After take the key is gone, so a plain read with timeout 0 returns null.
		assertNull(sp.read("e", 0, false));
		assertTrue(sp.remove("raw", 0));
		assertFalse(sp.contains("raw"));
		// Reading from a new, empty space also gives null.
		assertNull(MiniSpaceClient.getSpace("empty").read("e", 0, false));
	}

	@Test
	void readForUpdateHoldsTheKey() throws Exception {
		// Two handles on the same space "S2". a's read with true reserves k, so b's write fails
		// until a is disposed.
		MiniSpaceClient.MiniSpace a = MiniSpaceClient.getSpace("S2"), b = MiniSpaceClient.getSpace("S2");
		assertTrue(a.write("k", 0, new Entry("1")));
		assertEquals(new Entry("1"), a.read("k", 0, true));
		assertFalse(b.write("k", 0, new Entry("2")), "held for update");
		assertEquals(new Entry("1"), a.read("k", 0, false));
		a.dispose();
		assertTrue(b.write("k", 0, new Entry("2")));
		assertEquals(new Entry("2"), b.read("k", 0, false));
	}

	@Test
	void refusals() throws Exception {
		// Each refusal is compared by message with CoordServiceException(false, no). The numbers
		// are 16 for an empty space name, 17 for an empty key, 18 for a null entry, 19 for keys on
		// a disposed space and 2 for Ping after dispose.
		assertRefused(16, () -> MiniSpaceClient.getSpace(""));
		MiniSpaceClient.MiniSpace sp = MiniSpaceClient.getSpace("S3");
		assertRefused(17, () -> sp.read("", 0, false));
		assertRefused(18, () -> sp.write("k", 0, null));
		sp.dispose();
		assertRefused(19, () -> sp.keys());
		assertRefused(2, () -> sp.Ping());
	}

	private static void assertRefused(int no, org.junit.jupiter.api.function.Executable call) {
		CoordServiceException ex = assertThrows(CoordServiceException.class, call);
		assertEquals(new CoordServiceException(false, no).getMessage(), ex.getMessage());
	}
}
