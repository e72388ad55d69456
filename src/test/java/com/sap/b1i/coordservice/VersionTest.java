/*
 * Version.isCompatibleTo checks a peer's version string, with the flag saying whether that peer is
 * a client. Clients from 0.12 up to 0.13 pass, while newer or unparsable versions fail. Servers
 * pass from 0.13 upward. Text after a space is ignored.
 */
package com.sap.b1i.coordservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The version rules of the connection handshake (this side is 0.13). */
class VersionTest {

	@Test
	void clientVersions() {
		assertTrue(Version.isCompatibleTo("0.13.4 (today)", true));
		assertTrue(Version.isCompatibleTo("0.12.0", true));
		assertFalse(Version.isCompatibleTo("0.11.9", true), "minor below 12");
		assertFalse(Version.isCompatibleTo("0.14.0", true), "newer minor");
		assertFalse(Version.isCompatibleTo("1.0.0", true), "newer major");
		// A non-numeric major part is rejected.
		assertFalse(Version.isCompatibleTo("x.13", true));
	}

	@Test
	void serverVersions() {
		assertTrue(Version.isCompatibleTo("0.13.0", false));
		assertTrue(Version.isCompatibleTo("0.14.2", false));
		assertTrue(Version.isCompatibleTo("1.0.0", false));
		assertFalse(Version.isCompatibleTo("0.12.9", false), "older minor");
		assertFalse(Version.isCompatibleTo("0", false), "no minor");
	}
}
