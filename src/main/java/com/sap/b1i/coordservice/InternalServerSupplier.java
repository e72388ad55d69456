/*
 * Maps a server flag to OUTPROC_SERVER or OUTPROC_CLIENT and polls standard input for an "exit"
 * command. shallEnd() returns false unless a line is ready and equals "exit". With no sessions it
 * ends at once; otherwise it prints each session's pending lock count and ends only on "yes". I/O
 * and coordination errors also yield false.
 */
package com.sap.b1i.coordservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

class InternalServerSupplier {
	private boolean isServer;
	private BufferedReader input = null;

	/*package*/ InternalServerSupplier(boolean isServer) {
		this.isServer = isServer;
		input = new BufferedReader(new InputStreamReader(System.in));
	}

	public int defineOperationMode() {
		if (isServer)
			return CoordService.OUTPROC_SERVER;
		else
			return CoordService.OUTPROC_CLIENT;
	}

	public boolean shallEnd() {
		LockClient.GeneralLockObject lo = null;
		try {
			// The ready() check keeps polling from blocking; only the confirmation read after the
			// prompt blocks.
			boolean ready = input.ready();
			if (!ready)
				return false;
			String command = input.readLine();
			if (!"exit".equals(command))
				return false;
			Vector sessions = COSServerSessionFactoryImpl.getJVMList();
			if (sessions.size() == 0)
				return true;
			// The lock object is taken only when sessions exist, and the finally block disposes it
			// on every path.
			lo = LockClient.getGeneralLockObject();
			StringBuffer sessList = new StringBuffer(CSMessages.getMessage(32));

			for (int i = 0; i < sessions.size(); i++) {
				COSServerSessionImpl sess = COSServerSessionFactoryImpl.retrieveSession((String) sessions.get(i), false);
				if (sess == null)
					continue;

				sessList.append("\n\nClient-Info: ");
				sessList.append(sess.toString());
				sessList.append("\nLocks : ");
				sessList.append("" + lo.pendingJVMLocks((String) sessions.get(i)));
			}
			System.out.println(sessList.toString());
			System.out.println("\n" + CSMessages.getMessage(45));
			command = input.readLine();
			if (!"yes".equals(command))
				return false;
			return true;
		} catch (CoordServiceException cx) {

		} catch (IOException ex) {
		} finally {
			if (lo != null)
				lo.dispose();
		}
		return false;
	}

}
