/*
 * Holds an exception text that is either looked up by number in a message table loaded once per
 * class, or taken from a remote server together with its address and port. getMessage() prefixes
 * "Local reason:" or "Server host, Port n:" to match. Message number 8 marks a reconnect, which
 * reConnected() reports.
 */
package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.ExeMessageProvider;

import java.io.Serializable;

/**
 * Class thrown by CoordService in exceptional situations.
 */
public class CoordServiceException extends Exception implements Serializable {
	private String text;
	private String serverIP = "";
	private int serverPort = -1;
	private boolean localReason;
	private boolean reConnected = false;
	private static String[] msg = null;

	static {
		ExeMessageProvider tmp = new ExeMessageProvider("com.sap.b1i.coordservice.CoordServiceException");
		msg = tmp.getMessages();
	}

	// local reason
	public CoordServiceException(boolean isServer, int nr) {
		this.text = msg[nr];
		localReason = true;
		if (nr == 8)
			reConnected = true;
	}

	public CoordServiceException(boolean isServer, int nr, String text) {
		// A negative nr uses text alone; otherwise the table entry and the text are joined by a
		// space.
		if (nr < 0)
			this.text = text;
		else
			this.text = msg[nr] + " " + text;
		localReason = true;
		if (nr == 8)
			reConnected = true;
	}

	// remote reason
	public CoordServiceException(boolean isServer, String serverIP, int serverPort, String text) {
		this.text = text;
		this.serverIP = serverIP;
		this.serverPort = serverPort;
		localReason = false;
	}

	// specific usage - no direct semantics attached to the exception.
	public CoordServiceException(boolean isServer, Throwable other) {
		// Only the other throwable's toString() is kept, and it is treated as a local reason.
		text = other.toString();
		localReason = true;
	}

	public boolean reConnected() {
		return reConnected;
	}

	public String getMessage() {
		String ret = "";
		if (localReason)
			ret = "Local reason: " + text;
		else
			ret = "Server " + serverIP + ", Port " + serverPort + ": " + text;
		return ret;
	}

	public String getServer() {
		return serverIP;
	}

	public int getPort() {
		return serverPort;
	}

	public boolean isLocalReason() {
		return localReason;
	}
}
