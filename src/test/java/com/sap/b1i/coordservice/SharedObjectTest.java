/*
 * Each test runs against a live MariaDB database, opening its own JDBC connection without
 * auto-commit and working in a fresh namespace built from System.nanoTime, so runs never see each
 * other's rows. The console test drives the client as a child JVM through text commands and then
 * checks the committed result over a direct connection. The other tests roll back at the end, so
 * nothing they write stays stored. Raw SQL plants an unreadable row and counts rows, which checks
 * the client's behaviour from outside.
 */
package com.sap.b1i.coordservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The shared object store on the MariaDB database that src/main/sql/setup-mariadb.sh sets up. */
class SharedObjectTest {
	private static final String URL = "jdbc:mariadb://127.0.0.1:3306/cosuser", USER = "cosuser", PASSWORD = "cospass";

	/**
	 * The client constructor checks both settings, so tests pass false and READ_UNCOMMITTED except
	 * where a rejection is being tested.
	 */
	private static Connection connect(boolean autoCommit, int isolation) throws Exception {
		Connection conn = DriverManager.getConnection(URL, USER, PASSWORD);
		conn.setAutoCommit(autoCommit);
		conn.setTransactionIsolation(isolation);
		return conn;
	}

	@Test
	void console() throws Exception {
		String ns = "N" + System.nanoTime();
		try (ChildJvm c = new ChildJvm("SharedObjectClient", "org.mariadb.jdbc.Driver", URL, USER, PASSWORD)) {
			c.send("namespace " + ns).send("put a b").send("get a b c");
			// Replies are awaited in the order the commands were sent; c gets a different message
			// from a and b.
			c.await(CSMessages.getMessage(55) + " a").await(CSMessages.getMessage(55) + " b").await(CSMessages.getMessage(54) + " c");
			c.send("commit").send("getall").await(CSMessages.getMessage(57), 2);
			c.send("del a").await("Remove a ok!").send("commit").send("exit");
			// Zero exit code shows the child left cleanly after the exit command.
			assertEquals(0, c.exitCode());
		}
		try (Connection conn = connect(false, Connection.TRANSACTION_READ_UNCOMMITTED)) {
			SharedObjectClient.ShoClientNS cli = new SharedObjectClient(conn, USER).getShoClientNS(ns);
			// The console client works in group CSSHO_TEST; after the delete one object is left,
			// and reading with true deletes it, which the commit then makes permanent.
			assertEquals(1, cli.getGroup("CSSHO_TEST", true).length);
			conn.commit();
		}
	}

	@Test
	void putGetRemove() throws Exception {
		try (Connection conn = connect(false, Connection.TRANSACTION_READ_UNCOMMITTED)) {
			SharedObjectClient.ShoClientNS cli = new SharedObjectClient(conn, USER).getShoClientNS("N" + System.nanoTime());
			assertTrue(cli.put("G", "k", "one"));
			assertTrue(cli.put("G", "k", "two"), "an existing key is replaced");
			assertEquals("two", cli.get("G", "k", false));
			// One flag comes back per key: k is replaced and m is new.
			assertArrayEquals(new boolean[] { true, true }, cli.putMany("G", new String[] { "k", "m" }, new Object[] { "three", "four" }));
			Object[] all = cli.getGroup("G", false);
			// Sorting makes the check independent of the order in which rows come back.
			Arrays.sort(all);
			assertArrayEquals(new Object[] { "four", "three" }, all);
			assertEquals("three", cli.get("G", "k", true));
			assertNull(cli.get("G", "k", false), "deleted by the get");
			cli.put("H", "x", "other group");
			cli.removeGroup("G");
			assertEquals(0, cli.getGroup("G", false).length);
			assertEquals("other group", cli.get("H", "x", false));
			conn.rollback();
		}
	}

	@Test
	void unreadableRowsAndFailedStoresAreReported() throws Exception {
		String ns = "N" + System.nanoTime();
		try (Connection conn = connect(false, Connection.TRANSACTION_READ_UNCOMMITTED)) {
			SharedObjectClient.ShoClientNS cli = new SharedObjectClient(conn, USER).getShoClientNS(ns);
			cli.putMany("G", new String[] { "good", "more" }, new Object[] { "fine", "also" });
			// Writes a row directly whose three data bytes the client cannot turn back into an
			// object; values are bound by column position.
			try (PreparedStatement st = conn.prepareStatement("INSERT INTO CSSHOBJECTS VALUES ('bad', 'G', ?, 0, 0, ?)")) {
				st.setString(1, ns);
				st.setBytes(2, new byte[] { 1, 2, 3 });
				st.executeUpdate();
			}
			// The unreadable entry comes back as null while the readable one is still returned,
			// and the per-key error is kept alongside.
			assertArrayEquals(new Object[] { "fine", null }, cli.getMany("G", new String[] { "good", "bad" }, true));
			assertNull(cli.getLastExceptions()[0]);
			assertNotNull(cli.getLastExceptions()[1], "the read error is kept");
			// Count of 2 below shows good was deleted by the getMany, while this failing group
			// read deletes nothing.
			assertThrows(CoordServiceException.class, () -> cli.getGroup("G", true), "a group with an unreadable row is not deleted");
			try (PreparedStatement st = conn.prepareStatement("SELECT COUNT(*) FROM CSSHOBJECTS WHERE SHONAMESPACE=?")) {
				st.setString(1, ns);
				ResultSet rs = st.executeQuery();
				rs.next();
				assertEquals(2, rs.getInt(1), "more and bad are still stored");
			}
			// A 300-character key fails the store, and putMany throws rather than returning false.
			assertThrows(CoordServiceException.class, () -> cli.putMany("G", new String[] { "k".repeat(300) }, new Object[] { "key too long" }));
			conn.rollback();
		}
	}

	@Test
	void connectionChecks() throws Exception {
		try (Connection conn = connect(true, Connection.TRANSACTION_READ_UNCOMMITTED)) {
			// Auto-commit on is rejected with its own message.
			CoordServiceException ex = assertThrows(CoordServiceException.class, () -> new SharedObjectClient(conn, USER));
			assertEquals(new CoordServiceException(false, 10).getMessage(), ex.getMessage());
		}
		try (Connection conn = connect(false, Connection.TRANSACTION_READ_COMMITTED)) {
			// READ_COMMITTED isolation is rejected with a different message.
			CoordServiceException ex = assertThrows(CoordServiceException.class, () -> new SharedObjectClient(conn, USER));
			assertEquals(new CoordServiceException(false, 11).getMessage(), ex.getMessage());
		}
	}
}
