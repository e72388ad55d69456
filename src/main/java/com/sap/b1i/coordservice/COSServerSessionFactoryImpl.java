package com.sap.b1i.coordservice;

import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Factory for creating COSServerSessionImpl objects. 
 */
class COSServerSessionFactoryImpl extends UnicastRemoteObject implements COSServerSessionFactory, Unreferenced {

    /* container for all sessions, keyed by JVM instance */
    private static TreeMap sessions = new TreeMap();

    /**
     * Constructor of this class.
     *
     */
    COSServerSessionFactoryImpl() 
        throws RemoteException, CoordServiceException {
        super();
    }

    /**
     * The function called by the RMI infrastructure when the client JVM does not
     * have a reference any longer.
     */
    public void unreferenced() {
        // cleanup already done via direct call from client, only trace needed here
        CoordService.doMessage(true, Level.FINER, 23);
    }

	/**
     * Returns a new session object.
     */
	public COSServerSession getSession(String clientVersion, String JVMinstance, COSPubCallback cb) 
        throws RemoteException, CoordServiceException {
        
        COSServerSessionImpl impl;

        /* This one is cleared with the sessions and hence is used for all synchronizations */
        synchronized (sessions) {
            try {
                impl = new COSServerSessionImpl(JVMinstance, RemoteServer.getClientHost(), clientVersion, cb);
                // insert into the sorted map	
                sessions.put(JVMinstance, impl);
                CoordService.doMessage(true, Level.FINE, 33, impl.toString());
            } catch (ServerNotActiveException e) {
                throw new CoordServiceException(true, e);
            }
        }
        
        return (impl);
        
    }

	/**
     * Returns the JVM instances of all sessions on this server.
     */
    public static Vector getJVMList() {
        Vector ret = new Vector();
        synchronized (sessions) {
            Set keys = sessions.keySet();
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                ret.add((String) it.next());
            }
        }
        return ret;
    }
    
    public void dispose(String JVMinstance) 
        throws RemoteException, CoordServiceException {
        release(JVMinstance);
    }
    
    static void release(String JVMinstance) {
        // release all locks when session is disposed.
        LockServer ls = new LockServer();
        try {
            ls.releaseLocks(JVMinstance, null, null, null);
        } catch (CoordServiceException ignore) { 
            // ignored
        }
        
        synchronized(sessions) {
           COSServerSessionImpl impl = (COSServerSessionImpl) sessions.remove(JVMinstance);
            if (impl!=null) {
                impl.dispose();
                impl = null;
                // even more protected to drop a session right now.
                System.gc();
                System.runFinalization();
            }
            CoordService.doMessage(true, Level.FINE, 60, JVMinstance);
        }
        
    }
    
    /**
     * Retrieve the session per VM, removing it if crit is set.
     * @return the instance of the retrieved  COSServerSessionImpl instance
     */
    
    static COSServerSessionImpl retrieveSession(String JVMinstance,boolean crit) {
            /* This one is cleared with the sessions and hence is used for all synchronizations */
        synchronized (sessions) {
            if(crit) {
                return (COSServerSessionImpl) sessions.remove(JVMinstance);
            } else {
               return (COSServerSessionImpl) sessions.get(JVMinstance);
            }
        }
    }
    
    
}
