/*
 * Runs one coordination service per JVM, kept in static state, in one of the modes chosen by
 * "cos.operationmode": in-process server, out-of-process RMI server, or client. operate() moves
 * the mode from NONE to INIT under opSync and starts a daemon operator thread. That thread sets
 * the timeouts and, in server mode, creates an RMI registry and binds the property exchange and
 * the session factory. It then signals availability and blocks on shutter until shutdown() wakes
 * it to tear everything down. Callers block in waitForAvailability(), and main() runs the service
 * from the console with a small command prompt.
 */
package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.CmdPrompt;
import com.sap.b1i.utilities.Daemonize;
import com.sap.b1i.utilities.Daemonizer;
import com.sap.b1i.utilities.DefaultedProperties;
import com.sap.b1i.utilities.NamedTimer;
import com.sap.b1i.utilities.PackageLogger;
import com.sap.b1i.utilities.PseudoGUID;
import com.sap.b1i.utilities.UtilException;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoordService {
	/**
	 * Platform line separator; only the text variant of doError appends it.
	 */
	private static final String crlf = System.getProperty("line.separator");

	// Operation modes for the coord-Service server
	public static final int NONE = 0;
	// The following modes need at least one full operate() cycle (after
	// which further operate() calls are ineffective)
	public static final int INIT = 1;
	public static final int INPROC_SERVER = 2;
	public static final int OUTPROC_SERVER = 3;
	public static final int OUTPROC_CLIENT = 4;
	/**
	 * Indexed by the mode constants, so the order must match the values 0 to 4; operateInternal
	 * uses it to print the active mode's name.
	 */
	public static final String[] OPERATION_MODE = {
		"NONE",
		"INIT",
		"INPROC_SERVER",
		"OUTPROC_SERVER",
		"OUTPROC_CLIENT"
	};

	private static Logger logger = PackageLogger.getLogger("com.sap.b1i.coordservice");

	/**
	 * Set only by operate() or by the fallback in getOperationMode(); operateInternal, mkCltRMIURL
	 * and setupCleanup read it without a null check, so one of those two must run first.
	 */
	private static DefaultedProperties COSprops = null;
	/**
	 * The state fields below are guarded by opSync. opSyncNotified is set with every notifyAll on
	 * opSync and cleared when waitForAvailability leaves its wait loop.
	 */
	private static boolean available = false;
	private static boolean initError = false;
	private static Object opSync = new Object();
	private static boolean opSyncNotified = false;

	/**
	 * shutdown() sets shutterNotified before notifying, so a shutdown issued before the operator
	 * thread reaches its wait is still seen.
	 */
	private static Object shutter = new Object();
	private static boolean shutterNotified = false;
	/**
	 * Stays NONE until a start; INIT marks a start in progress, and operateInternal then replaces
	 * it with the absolute configured mode.
	 */
	private static int opMode = NONE;
	private static String JVMId = PseudoGUID.getPseudoGUIDSequenceKey();

	/**
	 * Cleanup timer; it is non-null only while a cleanup task is scheduled.
	 */
	private static NamedTimer ti = null;

	private static class OperateThread extends Thread implements Daemonize {
		private static final String THNAME = "Coord-Service Operator";

		/*package*/ OperateThread() {
			super(THNAME);
			setDaemon(true);
			// Registering with the Daemonizer makes its daemonize() call run shutdown(), which
			// releases this thread from its wait on shutter.
			Daemonizer.registerDaemonization(this);
		}

		public void daemonize() {
			try {
				CoordService.shutdown();
			} catch (CoordServiceException ex) {
				logger.severe(ex.toString());
			}
		}

		public String getTaskName() {
			return THNAME;
		}

		public void run() {
			operateInternal();
		}
	}

	public static String getJVMID() {
		return JVMId;
	}

	/*package*/ static void doMessage(boolean server, Level level, int msgNo, LockInstance instance) {
		// Passes the anchor's RLock flag as ro 1 or 0, so the log line always includes "type=RO"
		// or "type=RW".
		doMessage(server, level, msgNo, instance.item.JVMinstance, instance.item.jobID, instance.anchor.nameSpace, instance.anchor.key, "", instance.anchor.isRLock() ? 1 : 0);
	}

	/*package*/ static void doMessage(boolean server, Level level, int msgNo) {
		doMessage(server, level, msgNo, "");
	}

	/*package*/ static void doMessage(boolean server, Level level, int msgNo, String text) {
		// With all fields null and ro -1, prepare appends nothing; only the prefix, the message
		// and the free text appear.
		doMessage(server, level, msgNo, null, null, null, null, text, -1);
	}

	/*package*/ static void doMessage(boolean server, Level level, int msgNo, String JVMinstance, EventNode ev) {
		doMessage(server, level, msgNo, JVMinstance, ev, "");
	}

	/*package*/ static void doMessage(boolean server, Level level, int msgNo, String JVMinstance, EventNode ev, String text) {
		// Returning before any buffer work means disabled levels cost no string building.
		if (!logger.isLoggable(level))
			return;
		StringBuffer msg = new StringBuffer(200);
		CorS(server, msg);
		msg.append(CSMessages.getMessage(msgNo));
		msg.append(" ");
		msg.append(text);
		prepare(msg, JVMinstance, ev);
		logger.log(level, msg.toString());
	}

	/*package*/ static void doMessage(boolean server, Level level, int msgNo, String JVMinstance, String jobID, String nameSpace, String key, String text, int ro) {
		if (!logger.isLoggable(level))
			return;
		StringBuffer msg = new StringBuffer(200);
		CorS(server, msg);
		msg.append(CSMessages.getMessage(msgNo));
		msg.append(" ");
		msg.append(text);
		prepare(msg, JVMinstance, jobID, nameSpace, key, ro);
		logger.log(level, msg.toString());
	}

	private static void CorS(boolean server, StringBuffer msg) {
		if (server)
			msg.append("Coord Srv: ");
		else
			msg.append("Coord Clt: ");
	}

	/*package*/ static void doWarning(boolean server, int msgNo, String JVMinstance, String jobID, String nameSpace, String key) {
		// Unlike doMessage, this variant has no isLoggable check and passes ro as -1, so no type
		// field is written.
		StringBuffer msg = new StringBuffer(200);
		CorS(server, msg);
		msg.append(CSMessages.getMessage(msgNo));
		prepare(msg, JVMinstance, jobID, nameSpace, key, -1);
		logger.warning(msg.toString());
	}

	/*package*/ static void doError(boolean server, int msgNo, String text) {
		StringBuffer msg = new StringBuffer(200);
		CorS(server, msg);
		msg.append(CSMessages.getMessage(msgNo));
		msg.append(" ");
		msg.append(text);
		msg.append(crlf);
		logger.severe(msg.toString());
	}

	/*package*/ static void doError(boolean server, int msgNo, String JVMinstance, String jobID, String nameSpace, String key) {
		StringBuffer msg = new StringBuffer(200);
		CorS(server, msg);
		msg.append(CSMessages.getMessage(msgNo));
		prepare(msg, JVMinstance, jobID, nameSpace, key, -1);
		logger.severe(msg.toString());
	}

	/**
	 * Appends each non-null field as "; name=value" in a fixed order: JVM, jobID, nameSpace, type,
	 * key. For example, JVM "J1", a null jobID, nameSpace "ns", ro 0 and key "k" give "; JVM=J1;
	 * nameSpace=ns; type=RW; key=k".
	 */
	private static void prepare(StringBuffer msg, String JVMinstance, String jobID, String nameSpace, String key, int ro) {
		if (JVMinstance != null) {
			msg.append("; JVM=");
			msg.append(JVMinstance);
		}
		if (jobID != null) {
			msg.append("; jobID=");
			msg.append(jobID);
		}
		if (nameSpace != null) {
			msg.append("; nameSpace=");
			msg.append(nameSpace);
		}
		if (ro >= 0) {
			msg.append("; type=");
			if (ro > 0)
				msg.append("RO");
			else if (ro == 0)
				msg.append("RW");
			else
				msg.append("**");
		}
		if (key != null) {
			msg.append("; key=");
			msg.append(key);
		}
	}

	private static void prepare(StringBuffer msg, String JVMinstance, EventNode ev) {
		if (JVMinstance != null) {
			msg.append("; JVM=");
			msg.append(JVMinstance);
		}
		if (ev.nameSpace != null) {
			msg.append("; nameSpace=");
			msg.append(ev.nameSpace);
		}
		if (ev.event != null) {
			msg.append("; event=");
			msg.append(ev.event);
		}
	}

	/*package*/ static String mkCltRMIURL() {
		// Returns "" when nothing has started or the server is in-process, since no RMI lookup is
		// then needed. Otherwise it returns "//host:port" built from cos.hostname and
		// cos.registryport, e.g. "//srv1:1099", which includes the INIT phase because operate()
		// stores the properties first.
		synchronized (opSync) {
			if (opMode == NONE)
				return "";
			if (opMode == INPROC_SERVER) {
				doMessage(false, Level.FINER, 15);
				return "";
			}
			String url = "//" + COSprops.getProperty("cos.hostname") + ":" + COSprops.getProperty("cos.registryport");
			doMessage(false, Level.FINER, 14, url);
			return url;
		}
	}

	private static boolean tellIfServer(DefaultedProperties props) {
		// The absolute value is taken, so -4 also counts as a client; every other value, NONE
		// included, is logged as server.
		int opMode = props.getIntProperty("cos.operationmode");
		opMode = Math.abs(opMode);
		if (opMode == OUTPROC_CLIENT)
			return false;
		return true;
	}

	public static boolean operate(DefaultedProperties props, boolean waitForAvailability) {
		// Only the caller that moves the mode from NONE starts the operator thread and gets true
		// back. Later callers, or any caller after getOperationMode() has fallen back to
		// in-process mode, get false, and their props are ignored.
		boolean firstGuy = true;
		synchronized (opSync) {
			if (opMode != NONE)
				firstGuy = false;
			else {
				opMode = INIT;
				COSprops = props;
				OperateThread op = new OperateThread();
				op.start();
			}
		}

		// The wait runs outside opSync so that the operator thread can take the lock and signal.
		if (waitForAvailability)
			waitForAvailability(-1);
		return firstGuy;
	}

	private static void operateInternal() {
		Registry reg = null;
		COSServerSessionFactory fac = null;
		COSPropsExch prop = null;

		// COSprops is read before locking; operate() assigned it before starting this thread.
		boolean isServer = tellIfServer(COSprops);
		String propURL = "";
		String currURL = "";
		// All of the setup happens under opSync, so waiters and mkCltRMIURL never see a
		// half-configured mode.
		synchronized (opSync) {
			propURL = COSPropsExch.PROPERTYURL;
			currURL = "COSServerSessionFactory";
			// Expose the RC timeout
			ClientAdapter.setRcTimeout(COSprops.getIntProperty("cos.rctimeout"));

			// and also the general Lock-Acquire Timeout
			LockClient.setDefaultAcquireTimeout(COSprops.getIntProperty("cos.acquiretimeout"));
			MiniSpaceClient.setDefaultAcquireTimeout(COSprops.getIntProperty("cos.acquiretimeout"));

			// prepare GC
			opMode = COSprops.getIntProperty("cos.operationmode");
			// INIT is overwritten here; a configured value of -3 runs as OUTPROC_SERVER.
			opMode = Math.abs(opMode);
			if (opMode == OUTPROC_SERVER)
				setupCleanup();
			// A 30000 ms distributed-GC lease makes references held by vanished RMI peers expire
			// sooner than the RMI default of ten minutes.
			if ((opMode == OUTPROC_SERVER) || (opMode == OUTPROC_CLIENT))
				System.setProperty("java.rmi.dgc.leaseValue", "30000");

			if (opMode == OUTPROC_SERVER)
				try {
					// Only a non-empty, non-loopback host is set as java.rmi.server.hostname, so
					// exported stubs carry the address that clients should contact.
					String hostIP = COSprops.getProperty("cos.hostname");
					if ((hostIP.length() != 0) &&
						(!hostIP.equals("localhost")) &&
						(!hostIP.equals("127.0.0.1")))
						System.setProperty("java.rmi.server.hostname", COSprops.getProperty("cos.hostname"));
					// The registry lives in this JVM on cos.registryport; clients look up the two
					// names bound below.
					reg = LocateRegistry.createRegistry(COSprops.getIntProperty("cos.registryport"));
					fac = new COSServerSessionFactoryImpl();
					prop = new COSPropsExchImpl();
					doMessage(isServer, Level.FINE, 16);
					reg.bind(propURL, prop);
					reg.bind(currURL, fac);
				} catch (Exception ex) {
					// On failure, whatever was created is unexported (nulls are skipped) and the
					// timer is stopped. initError is set so isAvailable throws and waiters return
					// false, and the thread ends without waiting for shutdown.
					logger.severe(ex.toString());
					unexport(fac);
					unexport(prop);
					unexport(reg);
					cancelCleanup();
					available = false;
					initError = true;
					opSyncNotified = true;
					opSync.notifyAll();
					return;
				}
			// Modes other than OUTPROC_SERVER need no RMI setup and become available at once.
			available = true;
			opSyncNotified = true;
			opSync.notifyAll();
		}
		// here we are ready; print successful message
		doMessage(isServer, Level.INFO, 36);
		doMessage(isServer, Level.INFO, 50, getVersion() + " / " + OPERATION_MODE[getOperationMode()]);

		// and wait for a shutdown call.
		synchronized (shutter) {
			// The flag loop ignores spurious wakeups; an interrupt is only logged and the thread
			// keeps waiting.
			while (!shutterNotified) {
				try {
					shutter.wait();
				} catch (InterruptedException ex) {
					doMessage(isServer, Level.FINE, 38);
				}
			}
			shutterNotified = false;
		}

		// Here we are just after a shutdown() has been issued
		synchronized (opSync) {
			// Teardown stops the timer first. For a server it then notifies the clients, unbinds
			// both names and unexports the objects; an error there sets initError. opMode is left
			// unchanged.
			cancelCleanup();
			if (opMode == OUTPROC_SERVER)
				try {
					shutdownClients();
					doMessage(isServer, Level.FINE, 17);
					if (reg != null) {
						reg.unbind(propURL);
						reg.unbind(currURL);
						unexport(fac);
						unexport(prop);
						unexport(reg);
						reg = null;
						System.gc();
						System.runFinalization();
					}
				} catch (Exception ex) {
					available = false;
					initError = true;
					opSyncNotified = true;
					opSync.notifyAll();
					return;
				}
			available = false;
			opSyncNotified = true;
			opSync.notifyAll();
		}
	}

	public static void shutdown() throws CoordServiceException {
		// Returns as soon as the operator thread is woken, without waiting for teardown; if no
		// operator thread is waiting, the flag stays set.
		ClientAdapter.shutdown();
		synchronized (shutter) {
			shutterNotified = true;
			shutter.notifyAll();
		}
	}

	public static int getOperationMode() {
		synchronized (opSync) {
			// A query before any start commits the JVM to an in-process server with default
			// properties and marks it available. During startup this method returns INIT.
			if (opMode == NONE) {
				COSprops = new COSProperties();
				opMode = INPROC_SERVER;
				setupCleanup();
				available = true;
				opSyncNotified = true;
				opSync.notifyAll();
			}
			return opMode;
		}
	}

	public static boolean isAvailable() throws CoordServiceException {
		synchronized (opSync) {
			// A failed start or teardown surfaces as exception message 7, not as false.
			if (initError)
				throw new CoordServiceException(true, 7);
			return available;
		}
	}

	public static boolean waitForAvailability(int maxSeconds) {
		synchronized (opSync) {
			// 0 polls without waiting, a negative value waits without limit (wait(0)), and a
			// positive value waits up to that many seconds. For example, 5 at time T sets the
			// deadline to T+5000; a wakeup without a signal at T+2000 waits another 3000 ms, and
			// reaching T+5000 returns false.
			if (maxSeconds == 0) {
				if (available)
					return true;
				else
					return false;
			}
			long delta = 0;
			Date da = new Date();
			long toL = da.getTime();
			long noL = toL;
			if (maxSeconds > 0)
				toL += maxSeconds * 1000;

			while (!opSyncNotified && !available && !initError) {
				if (maxSeconds < 0)
					delta = 0;
				else {
					delta = toL - noL;
					if (delta <= 0)
						return false;
				}
				try {
					opSync.wait(delta);
				} catch (InterruptedException ex) {
				}
				// An unlimited wait keeps delta at 0, so the clock is not re-read.
				if (delta == 0)
					continue;
				da = new Date();
				noL = da.getTime();
			}
			// Consumes the notification, so the next timed call waits for a fresh state change
			// unless the service is already available.
			opSyncNotified = false;
			if (available)
				return true;
			else
				return false;
		}
	}

	/*package*/ static String resolve(String[] array, boolean isKeys) {
		if (array == null)
			return "<none>";
		StringBuffer ret = new StringBuffer(80);
		if (isKeys)
			ret.append(" >--v");
		for (int i = 0; i < array.length; i++) {
			if (isKeys)
				ret.append("\n   ");
			else
				ret.append("\n");
			ret.append(array[i]);
		}
		return ret.toString();
	}

	private static void unexport(Remote obj) {
		if (obj != null)
			try {
				// force=true unexports even while calls are in progress; NoSuchObjectException is
				// swallowed so teardown continues.
				UnicastRemoteObject.unexportObject(obj, true);
			} catch (NoSuchObjectException ex) {
			}
	}

	private static void setupCleanup() {
		// The interval is in seconds, and 0 or less disables cleanup. For example, 60 runs the
		// first check after 60000 ms and then every 60000 ms.
		int deltaT = COSprops.getIntProperty("cos.cleanupinterval");
		if (deltaT > 0) {
			ti = new NamedTimer("Coord-Service Cleanup-Task", true);
			long period = deltaT * 1000; // deltaT in sec --> period in msec
			ti.schedule(new CleanupTask(), period, period);
		}
	}

	private static void cancelCleanup() {
		if (ti != null) {
			ti.cancel();
			ti = null;
		}
	}

	private static class CleanupTask extends TimerTask {

		CleanupTask() {
		}

		public void run() {
			cleanup();
		}
	}

	private static void cleanup() {
		// Pings each client's callback with its own session id; an echo other than that id, or a
		// RemoteException, counts as a dead client, which is logged and released.
		doMessage(true, Level.FINER, 13);
		// check if client is up and running; if not, close client.
		Vector sessions = COSServerSessionFactoryImpl.getJVMList();
		for (int i = 0; i < sessions.size(); i++) {
			String currSess = (String) sessions.get(i);
			COSServerSessionImpl sess = COSServerSessionFactoryImpl.retrieveSession(currSess, false);
			if (sess != null) {
				boolean kickout = false;
				COSPubCallback ps = sess.getCB();
				try {
					String ret = ps.Ping(currSess);
					if (!ret.equals(currSess))
						kickout = true;
				} catch (RemoteException ex) {
					kickout = true;
				}
				if (kickout) {
					doMessage(true, Level.WARNING, 47, currSess);
					COSServerSessionFactoryImpl.release(currSess);
				}
			}
		}
	}

	private static void shutdownClients() {
		// Runs under opSync during teardown; each client is pinged with "shutdown" as a notice,
		// ping failures are ignored, and the session is disposed either way.
		doMessage(true, Level.FINE, 48);
		Vector sessions = COSServerSessionFactoryImpl.getJVMList();
		for (int i = 0; i < sessions.size(); i++) {
			String currSess = (String) sessions.get(i);
			COSServerSessionImpl sess = COSServerSessionFactoryImpl.retrieveSession(currSess, true);
			if (sess != null) {
				COSPubCallback ps = sess.getCB();
				try {
					ps.Ping("shutdown");
				} catch (RemoteException ex) {
				}
				sess.dispose();
				sess = null;
			}
		}
		System.gc();
		System.runFinalization();
	}

	public static String getVersion() {
		return Version.getVersion();
	}

	private static void prompt(CmdPrompt prm)
		throws CoordServiceException {
		String command = "";
		// Blank input re-prompts and unknown commands are ignored. "exit" ends at once when there
		// are no sessions; otherwise it lists them and ends only on "yes".
		while (true) {
			prm.prompt();
			if (!prm.hasMoreArguments())
				continue;
			command = prm.getNextArg();
			if (command.equals("exit")) {
				if (!listSessions())
					System.out.println("\n" + CSMessages.getMessage(31));
				else {
					System.out.println("\n" + CSMessages.getMessage(32));
					System.out.println("\n\n" + CSMessages.getMessage(34));
					prm.setPrompt(CSMessages.getMessage(45));
					command = prm.getCmd();
					prm.setPrompt("");
					if (!command.equals("yes")) {
						System.out.println("\n" + CSMessages.getMessage(35));
						prm.refresh();
						continue;
					}
				}
				break;
			} else if (command.equals("help")) {
				help();
			} else if (command.equals("status")) {
				listSessions();
			}
		}
	}

	private static void help() {
		System.out.println(CSMessages.getMessage(44));
		System.out.println(" help");
		System.out.println(" status");
		System.out.println(" exit");
	}

	private static boolean listSessions() {
		LockClient.GeneralLockObject lo = null;
		try {
			// Returns false only when no session ids exist; otherwise it prints client info and
			// pending locks and returns true, even if the listing failed.
			Vector sessions = COSServerSessionFactoryImpl.getJVMList();
			if (sessions.size() == 0)
				return false;
			StringBuffer sessList = new StringBuffer("");

			for (int i = 0; i < sessions.size(); i++) {
				COSServerSessionImpl sess = COSServerSessionFactoryImpl.retrieveSession((String) sessions.get(i), false);
				if (sess == null)
					continue;

				sessList.append("\n\nClient-Info: ");
				sessList.append(sess.toString());
				sessList.append("\nLocks:\n");

				String[] ret = LockServer.pendingLocks((String) sessions.get(i));
				for (int j = 0; j < ret.length; j++) {
					sessList.append(ret[j]);
					sessList.append("\n");
				}
			}
			System.out.println(sessList.toString());
		} catch (CoordServiceException cx) {
			System.out.println(cx.toString());
		} finally {
			if (lo != null)
				lo.dispose();
		}
		return true;

	}

	// to be used when a CoordService is run in a stand-alone
	// mode from the command line.
	public static void main(String[] args) {
		// Construction of a Coord-Service requires a single argument that specifies
		// a properties-file containing the relevant parameters.
		if (args.length != 1) {
			System.out.println("Coord-Service " + getVersion());
			System.out.println("Usage: CoordService <property-file>");
			return;
		}

		// operate() waits without limit before the prompt appears. The finally block calls
		// shutdown() on every path, and System.exit then ends the process whatever threads remain.
		CmdPrompt prm = new CmdPrompt();
		try {
			COSProperties prop = new COSProperties(args[0]);
			operate(prop, true);
			System.out.println("Coord-Service " + getVersion());
			help();
			prompt(prm);
		} catch (CoordServiceException ex) {
			logger.severe(ex.toString());
		} catch (UtilException ex) {
			logger.severe(ex.toString());
		} finally {
			try {
				shutdown();
			} catch (CoordServiceException ex) {
				logger.severe(ex.toString());
			}
		}
		System.exit(0);
	}
}
