package com.sap.b1i.coordservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The shared object store on the MariaDB database that src/main/sql/setup-mariadb.sh sets up. */
class SharedObjectTest {
	private static final String URL = "jdbc:mariadb://127.0.0.1:3306/cosuser", USER = "cosuser", PASSWORD = "cospass";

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
			c.await(CSMessages.getMessage(55) + " a").await(CSMessages.getMessage(55) + " b").await(CSMessages.getMessage(54) + " c");
			c.send("commit").send("getall").await(CSMessages.getMessage(57), 2);
			c.send("del a").await("Remove a ok!").send("commit").send("exit");
			assertEquals(0, c.exitCode());
		}
		try (Connection conn = connect(false, Connection.TRANSACTION_READ_UNCOMMITTED)) {
			SharedObjectClient.ShoClientNS cli = new SharedObjectClient(conn, USER).getShoClientNS(ns);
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
			assertArrayEquals(new boolean[] { true, true }, cli.putMany("G", new String[] { "k", "m" }, new Object[] { "three", "four" }));
			Object[] all = cli.getGroup("G", false);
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
	void connectionChecks() throws Exception {
		try (Connection conn = connect(true, Connection.TRANSACTION_READ_UNCOMMITTED)) {
			CoordServiceException ex = assertThrows(CoordServiceException.class, () -> new SharedObjectClient(conn, USER));
			assertEquals(new CoordServiceException(false, 10).getMessage(), ex.getMessage());
		}
		try (Connection conn = connect(false, Connection.TRANSACTION_READ_COMMITTED)) {
			CoordServiceException ex = assertThrows(CoordServiceException.class, () -> new SharedObjectClient(conn, USER));
			assertEquals(new CoordServiceException(false, 11).getMessage(), ex.getMessage());
		}
	}
}
