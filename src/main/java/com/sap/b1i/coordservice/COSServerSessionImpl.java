package com.sap.b1i.coordservice;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.logging.Level;

/* Implementation of COSServerSession */
class COSServerSessionImpl extends UnicastRemoteObject implements COSServerSession, Unreferenced {
    
    private String sessionID;
    private String client;
    private String clientVers;
    private LockServer ls = null;
    private PubSubServer ps = null;
    private MiniSpaceServer ms = null;
    private COSPubCallback cb;
    
    /* Constructor */
    COSServerSessionImpl(String sessionID, String client, String clientVers, COSPubCallback cb)
        throws RemoteException, CoordServiceException {    
		
        this.sessionID = sessionID;
        this.client = client;
        this.clientVers = clientVers;
        this.ls = new LockServer();
        this.ps = new PubSubServer();
        this.ms = new MiniSpaceServer();
        this.cb = cb;
        
    }
    
    /**
     * Returns the Session-ID. 
	 * @return sessionID   The identification of the session. 
     */
    String getSessionID() {
        return sessionID;
    }
    
    /**
     * Returns the client. 
	 * @return client   The hostname or IP of the client.
     */
    String getClient() {
        return client;
    }
    
    /**
     * Returns the client version. 
	 * @return clientVers   The version of the client. 
     */
    String getClientVers() {
        return clientVers;
    }
    
    /**
     * Returns the version. 
     * @return version   The version of the coordination service. 
     */
    public String getServerVers() {
        return CoordService.getVersion();
    }
    
    /**
     * The toString() method. 
     */
    public String toString() {
        return "Clt: " + client + "\nSess-ID: " + sessionID + "\nVers: " + clientVers; //NOI18N
    }
    
    /**
     * Returns the callback id. 
     */
    COSPubCallback getCB() {
        return cb;
    }

    /**
     * The function called by the RMI infrastructure when the client JVM does not
     * have a reference any longer. Only traced here.
     */
    public void unreferenced() {
        CoordService.doMessage(true, Level.FINER, 24, sessionID);
    }


    /**
     * Tries to acquire locks. Locks can consist of multiple words (like a table name). This function 
     * is blocking.
     * @param  JVMinstance  The JVM issuing the locks.
     * @param  applID       The application identifier, typically the job ID.
     * @param  nameSpace    The namespace/channel.
     * @param  locks        The list of locks to acquire.
     * @param  timeout      The number of seconds to wait before aborting. 0 means infinite 
     * @param  atomic       True if all should be aquired atomically (else those possible will be locked).
     * @param  readOnly     True if to acquire read or write locks.
     * @return lockstate    A boolean vector telling which of the given locks were locked. 
     */
    public boolean[] acquireLocks(String JVMinstance, String applID, String nameSpace, 
                                  String[] locks, int timeout, boolean atomic, boolean readOnly) 
        throws RemoteException, CoordServiceException { 
        return ls.acquireLocks(JVMinstance, applID, nameSpace, locks, timeout, atomic, readOnly);
    }
    
    /**
     * Tries to acquire locks. Locks can consist of multiple words (like a table name). This function 
     * is blocking.
     * @param  JVMinstance  The JVM issuing the locks.
     * @param  applID       The application identifier, typically the job ID.
     * @param  nameSpace    The namespace/channel.
     * @param  locks        The list of locks to acquire.
     * @param  timeout      The number of seconds to wait before aborting. 0 means infinite 
     * @param  atomic       True if all should be aquired atomically (else those possible will be locked).
     * @param  readOnly     Per lock, true if to acquire a read lock, else a write lock.
     * @return lockstate    A boolean vector telling which of the given locks were locked. 
     */
    public boolean[] acquireLocks2(String JVMinstance, String applID, String nameSpace, 
                                   String[] locks, int timeout, boolean atomic, boolean[] readOnly) 
        throws RemoteException, CoordServiceException { 
        return ls.acquireLocks2(JVMinstance, applID, nameSpace, locks, timeout, atomic, readOnly);
    }
    
    /**
     * Releases a list of locks. This function is blocking until the locks are locally released again, 
     * but other waiters are not awoken from FIFO.
     * @param  JVMinstance  The JVM issuing the locks.
     * @param  applID       The application identifier, typically the job ID or null which means all applications.
     * @param  nameSpace    The namespace/channel.
     * @param  locks        The list of locks to release. If null, all locks held by applID will be released.
     * @return lockstate    A boolean vector telling which of the given locks were unlocked. 
     */
    public boolean[] releaseLocks(String JVMinstance, String applID, String nameSpace, String[] locks) 
        throws RemoteException, CoordServiceException { 
        return ls.releaseLocks(JVMinstance, applID, nameSpace, locks);
    }
    
    /**
     * Returns the number of pending locks held by a given client or all.
     * @param  JVMinstance  The JVM issuing the locks.
     * @param  applID       The application identifier, typically the job ID or null for all applications.
     * @param  nameSpace    The namespace/channel or null which is all namespaces.
     * @return num          The number of pending and acquired locks in those namespaces and applications. 
     */
    public int pendingLocks(String JVMinstance, String applID, String nameSpace) 
        throws RemoteException, CoordServiceException {
        return ls.pendingLocks(JVMinstance, applID, nameSpace);
    }
    
    /**
     * Subscribe to events asynchronously. 
     * @param  JVMinstance  The JVM subscribing the event.
     * @param  nameSpace    The channel/namespace.
     * @param  event        The event name. If null, all events are subscribed.
     */
    public void Subscribe(String JVMinstance, String nameSpace, String event)
        throws RemoteException, CoordServiceException {
        ps.Subscribe(JVMinstance, nameSpace, event);
    }
    
    /**
     * Unsubscribe from events asynchronously. 
     * @param  JVMinstance  The JVM unsubscribing the event.
     * @param  nameSpace    The channel/namespace.
     * @param  event        The event name. If null, all events are unsubscribed.
     */
    public void Unsubscribe(String JVMinstance, String nameSpace, String event)
        throws RemoteException, CoordServiceException {
        ps.Unsubscribe(JVMinstance, nameSpace, event);
    }
    
    /**
     * Publish an event asynchronously. 
     * @param  JVMinstance  The JVM issuing the event.
     * @param  nameSpace    The channel/namespace to use.
     * @param  eventName    The event name to publish.
     * @param  messages     The messages describing the event.
     */
    public void Publish(String JVMinstance, String nameSpace, String eventName, String[] messages)
        throws RemoteException, CoordServiceException {
        ps.Publish(JVMinstance, nameSpace, eventName, messages);
    }
    
/**
 * Disposes the session from memory.
 *
 */
    public void dispose() {
        sessionID = null;
        client = null;
        clientVers = null;
        ls = null;
        ps = null;
        cb = null;
        ms = null;
    }
    
	/**
     * Returns a list of tuple spaces available
     * @return nameSpaces  The namespaces used in this MSP.
     * 
     */
    public String[] MSP_spaces() throws RemoteException, CoordServiceException {
        return ms.spaces();
    }
	
 	/**
     * Checks whether a given key exists in a tuple space.
     * @param  nameSpace    The namespace/channel to use or any if null.
     * @param  key          The key to search for.
     * @return true         if exists.
     * 
     */
    public boolean MSP_contains(String nameSpace, String key)
        throws RemoteException, CoordServiceException {
        return ms.contains(nameSpace, key);
    }
	
 	/**
     * Disposes an object in the tuple space.
     * @param  JVMinstance  The JVM issuing the operation.
     * @param  nameSpace    The namespace/channel to use.
     * @param  objectID     The object to dispose.
 	 */
    public void MSP_dispose(String JVMinstance, String nameSpace, String objectID)
        throws RemoteException, CoordServiceException {
        ms.dispose(JVMinstance, nameSpace, objectID);
    }
	
 	/**
     * Lists all keys in a tuple space.
     * @param  nameSpace    The namespace/channel to use.
     * @return keys         A list of keys.
     * 
     */
    public String[] MSP_keys(String nameSpace)
        throws RemoteException, CoordServiceException {
        return ms.keys(nameSpace);
    }
 	/**
     * Reads an entry from the tuple space.
     * @param  JVMinstance  The JVM issuing the operation.
     * @param  nameSpace    The namespace/channel to use.
     * @param  objectID     The ID of the object if it is used. null to reread anyway.
     * @param  key          Key to read for or null to indicate any.
     * @param  wait         The number of seconds to wait before returning we have nothing.
     * @param  forUpdate    True to keep the key locked for an update after reading.
     * @param  old_objID    If id of conn2storage is check, this is was the old value was
     * @return MSPasser     An instance filled with the found message or null.
     * 
     */
    public MSPasser MSP_read(String JVMinstance, String nameSpace, String objectID, String key,
                             int wait, boolean forUpdate, String old_objID)
        throws RemoteException, CoordServiceException {
        return ms.read(JVMinstance, nameSpace, objectID, key, wait, forUpdate, old_objID);
    }
    
	/**
     * Takes an entry from the tuple space.
     * @param  JVMinstance  The JVM issuing the operation.
     * @param  nameSpace    The namespace/channel to use.
     * @param  objectID     The ID of the object if it is used. null to reread anyway.
     * @param  key          Key to take for or null to indicate any.
     * @param  wait         The number of seconds to wait before returning null if no element found.
     * @param  old_objID    If id of conn2storage is check, this is was the old value was
     * @return MSPasser     An instance filled with the found message or null.
     * 
     */
    public MSPasser MSP_take(String JVMinstance, String nameSpace, String objectID, String key, int wait, 
                             String old_objID)
        throws RemoteException, CoordServiceException {
        return ms.take(JVMinstance, nameSpace, objectID, key, wait, old_objID);
    }
    
	/**
     * Removes an entry from the tuple space.
     * @param  JVMinstance  The JVM issuing the operation.
     * @param  nameSpace    The namespace/channel to use.
     * @param  objectID     The ID of the object if it is used. null to reread anyway.
     * @param  key          Key to remove for or null to indicate any.
     * @param  wait         The number of seconds to wait for the lock on the key.
     * @param  old_objID    If id of conn2storage is check, this is was the old value was
     * @return MSPasser     An instance filled with the found message or null.
     * 
     */
    public MSPasser MSP_remove(String JVMinstance, String nameSpace, String objectID, String key, int wait, 
                               String old_objID)
        throws RemoteException, CoordServiceException {
        return ms.remove(JVMinstance, nameSpace, objectID, key, wait, old_objID);
    }
    
	/**
     * Writes an entry to the tuple space.
     * @param  JVMinstance  The JVM issuing the operation.
     * @param  nameSpace    The namespace/channel to use.
     * @param  objectID     The ID of the object if it is used. null to reread anyway.
     * @param  key          Key to write for or null to indicate any.
     * @param  wait         The number of seconds to wait before returning null if no element found.
     * @param  entry        The entry data or null to not actually reset the object, but only inform the space.
     * @param  old_objID    If id of conn2storage is check, this is was the old value was
     * @return MSPasser     An instance filled with the found message or null.
     * 
     */
    public MSPasser MSP_write(String JVMinstance, String nameSpace, String objectID, String key, int wait,
                              byte[] entry, String old_objID)
        throws RemoteException, CoordServiceException {
        return ms.write(JVMinstance, nameSpace, objectID, key, wait, entry, old_objID);
    }
    
    
}
