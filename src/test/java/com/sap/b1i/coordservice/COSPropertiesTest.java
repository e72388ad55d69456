/*
 * Checks that COSProperties read from a file in a JUnit temporary directory keeps the values the
 * file sets, falls back to defaults for the rest, and forces the cleanup interval to -1 in
 * operation mode 4.
 */
package com.sap.b1i.coordservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class COSPropertiesTest {

	@TempDir
	Path dir;

	/**
	 * Writes the text as the whole file, so each call replaces what an earlier call in the same
	 * test wrote.
	 */
	private COSProperties load(String text) throws Exception {
		Path file = dir.resolve("cos.properties");
		Files.writeString(file, text);
		return new COSProperties(file.toString());
	}

	@Test
	void defaultsAndOverrides() throws Exception {
		COSProperties p = load("cos.registryport=4711\n");
		assertEquals(4711, p.getIntProperty("cos.registryport"));
		assertEquals(10, p.getIntProperty("cos.acquiretimeout"));
		assertEquals("localhost", p.getProperty("cos.hostname"));
		assertEquals(60, p.getIntProperty("cos.cleanupinterval"));
	}

	@Test
	void clientModeTurnsCleanupOff() throws Exception {
		// With mode 4 the file's cleanup interval of 5 becomes -1, while mode 3 keeps the 5.
		assertEquals(-1, load("cos.operationmode=4\ncos.cleanupinterval=5\n").getIntProperty("cos.cleanupinterval"));
		assertEquals(5, load("cos.operationmode=3\ncos.cleanupinterval=5\n").getIntProperty("cos.cleanupinterval"));
	}
}
