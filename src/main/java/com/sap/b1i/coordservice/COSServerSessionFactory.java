package com.sap.b1i.coordservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Factory for creating remote session on server. 
 * 
 */
interface COSServerSessionFactory extends Remote {
    
	/**
     * Returns a new session object.
	 * @param  clientVersion   The version of the client calling us.
     * @param  JVMinstance  The JVM issuing the operation
     * @param  cb           Id to be used for callbacks or null if this is not possible/supported   
	 * @return COSServerSession A matching session object.
     * @throws CoordServiceException 
     * @throws RemoteException 
	 */
    public COSServerSession getSession(String clientVersion, String JVMinstance, COSPubCallback cb)
        throws RemoteException, CoordServiceException;
    
	/**
	 * Disposes a session object associated with the current client
	 */
    public void dispose(String JVMinstance)
        throws RemoteException, CoordServiceException;
    
}
