package com.sap.b1i.coordservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote session interface on server. It's for the same style as the client session. On construction 
 * we pass the client JVM identifier, in order to prevent the server having to tell which client called it.
 */
interface COSServerSession extends Remote {
    
    /**
     * Returns the service version. 
     * @return servVers   The version of the service. 
	 */
    public String getServerVers() throws RemoteException;
	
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
	 * @return lockState    A boolean vector telling which of the given keys were locked. 
	 */
    public boolean[] acquireLocks(String JVMinstance, String applID, String nameSpace, String[] locks, int timeout,
                                  boolean atomic, boolean readOnly) 
        throws RemoteException, CoordServiceException;
	
	/**
	 * Tries to acquire locks. Locks can consist of multiple words (like a table name). This function 
     * is blocking.
     * @param  JVMinstance  The JVM issuing the locks.
	 * @param  applID       The application identifier, typically the job ID.
	 * @param  nameSpace    The namespace/channel.
	 * @param  locks        The list of locks to acquire.
	 * @param  timeout      The number of seconds to wait before aborting. 0 means infinite 
	 * @param  atomic       True if all should be aquired atomically (else those possible will be locked).
	 * @param  readOnly     True is same length as locks and contains a boolean telling if the corresponding 
     *                      lock is read only. null is okay and means everything is write locked.
	 * @return lockState    A boolean vector telling which of the given keys were locked. 
	 */
    public boolean[] acquireLocks2(String JVMinstance, String applID, String nameSpace, String[] locks, int timeout,
                                   boolean atomic, boolean[] readOnly) 
        throws RemoteException, CoordServiceException;
	
	/**
	 * Releases a list of locks. This function is blocking until the locks are locally released again, 
     * but other waiters are not awoken from FIFO.
     * @param  JVMinstance  The JVM issuing the locks.
	 * @param  applID       The application identifier, typically the job ID or null which means all applications.
	 * @param  nameSpace    The namespace/channel.
	 * @param  locks        The list of locks to release. If null, all locks held by applID will be released.
	 * @return lockState    A boolean vector telling which of the given keys were unlocked. 
	 */
    public boolean[] releaseLocks(String JVMinstance, String applID, String nameSpace, String[] locks) 
        throws RemoteException, CoordServiceException;
	
	/**
	 * Returns the number of pending locks held by a given client or all.
     * @param  JVMinstance  The JVM issuing the locks.
	 * @param  applID       The application identifier, typically the job ID or null which means all applications.
	 * @param  nameSpace    The namespace/channel or null which is all namespaces.
	 * @return num       The number of pending and acquired locks in those namespaces and applications. 
	 */
    public int pendingLocks(String JVMinstance, String applID, String nameSpace) 
        throws RemoteException, CoordServiceException;
	
	/**
     * Subscribe to events asynchronously. 
     * @param  JVMinstance  The JVM subscribing the event.
	 * @param  nameSpace    The channel/namespace.
	 * @param  event        The event name. If null, all events are subscribed.
	 * @throws CoordServiceException 
     */
    public void Subscribe(String JVMinstance, String nameSpace, String event)
        throws RemoteException, CoordServiceException;
	
	/**
     * Unsubscribe from events asynchronously. 
	 * @param  JVMinstance  The JVM unsubscribing the event.
	 * @param  nameSpace    The channel/namespace.
	 * @param  event        The event name. If null, all events are unsubscribed.
	 * @throws CoordServiceException 
     */
    public void Unsubscribe(String JVMinstance, String nameSpace, String event)
        throws RemoteException, CoordServiceException;
	
	/**
     * Publish an event asynchronously. 
     * @param  JVMinstance  The JVM issuing the event.
	 * @param  nameSpace    The channel/namespace to use.
	 * @param  eventName    The event name to publish.
	 * @param  messages     The messages describing the event.
	 * @throws CoordServiceException 
     */
    public void Publish(String JVMinstance, String nameSpace, String eventName, String[] messages)
        throws RemoteException, CoordServiceException;
	
	/**
	 * Lists all overlay spaces.
     * @return spaces       All available spaces.
	 */
    public abstract String[] MSP_spaces() throws RemoteException, CoordServiceException;
    
	/**
	 * Lists all keys in an overlay space.
	 * @param  nameSpace    The space to use.
     * @return keys         A list of keys.
	 */
    public abstract String[] MSP_keys(String nameSpace)
        throws RemoteException, CoordServiceException;
	
	/**
     * Checks whether an overlay entry with a given name exists in a space.
	 * @param  nameSpace    The space to use.
     * @param  key       The key to search for
     * @return exists if the given key exists in <space>.
	 */
    public abstract boolean MSP_contains(String nameSpace, String key)
        throws RemoteException, CoordServiceException;
	
	/**
     * Disposes an object in the mini tuple space.
     * @param  JVMinstance  The JVM issuing the operation.
	 * @param  nameSpace    The namespace/channel.
	 * @param  objectID     The object to dispose.
	 */
    public abstract void MSP_dispose(String JVMinstance, String nameSpace, String objectID)
        throws RemoteException, CoordServiceException;
	
	/**
     * Reads an overlay entry from the given space. If none such exists, blocks for up to <wait> seconds.
     * @param  JVMinstance  The JVM issuing the operation.
	 * @param  nameSpace    The namespace/channel.
	 * @param  key       The key to read from or if null, read in arbitrary order.
	 * @param  wait         The number of seconds to wait before returning we have nothing.
	 * @param  forUpdate    True to keep the key locked for an update after reading.
     * @param  old_objID    If id of conn2storage is check, this is was the old value was
     * @return result      The key/value pair read, if any, in the returned MSPasser or <null>.
	 */
    public abstract MSPasser MSP_read(String JVMinstance, String nameSpace, String objectID, String key, int wait,
                                      boolean forUpdate, String old_objID) throws RemoteException, CoordServiceException;
	
	/**
     * Removes an overlay entry from the given space. If none such exists, blocks for up to <wait> seconds.
     * @param  JVMinstance  The JVM issuing the operation.
	 * @param  nameSpace    The namespace/channel.
	 * @param  key       The key to take from or if null, read in arbitrary order.
	 * @param  wait         The number of seconds to wait before returning we have nothing.
     * @param  old_objID    If id of conn2storage is check, this is was the old value was
     * @return result       The key/value pair take, if any in the MSPasser or <null>.
	 */
    public abstract MSPasser MSP_take(String JVMinstance, String nameSpace, String objectID, String key, int wait,
                                      String old_objID) throws RemoteException, CoordServiceException;
	
	/**
     * Removes an overlay entry from the given space. If none such exists, returns null.
     * @param  JVMinstance  The JVM issuing the operation.
	 * @param  nameSpace    The namespace/channel.
	 * @param  key       The key to take from or if null, read in arbitrary order.
     * @param  old_objID    If id of conn2storage is check, this is was the old value was
     * @return result       The key/value pair take, if any in the MSPasser or <null>.
	 */
    public abstract MSPasser MSP_remove(String JVMinstance, String nameSpace, String objectID, String key, int wait,
                                        String old_objID) throws RemoteException, CoordServiceException;
	
	/**
     * Writes an overlay entry to the given space. If entry != null. Entry is the serialized Java object. If such already exists, we block for wait seconds.
     * @param  JVMinstance  The JVM issuing the operation.
	 * @param  nameSpace    The namespace/channel.
	 * @param  key       The key to write
	 * @param  wait         The number of seconds to wait before returning we have nothing.
	 * @param  entry        The entry data or null to not actually write the object, but only inform the space.
     * @param  old_objID    If id of conn2storage is check, this is was the old value was
     * @return result       The MSPasser filled with key/JVMinstance to contact as alter ego. This Result must be 
     *                      serialized into the storage as key and this id needs to be updated if it changes.
	 */
    public abstract MSPasser MSP_write(String JVMinstance, String nameSpace, String objectID, String key, int wait,
                                       byte[] entry, String old_objID) 
        throws RemoteException, CoordServiceException;
	
}
