package com.sap.b1i.coordservice;

import java.util.Set;
import java.util.TreeMap;

/** class MiniSpaceServer is the KV-store on the server.
 */
class MiniSpaceServer {
    // for storing the lock irregardless of the lock-server, used for all keys prepended with SPACELOCKS_NSPREFIX.
    private final static String SPACELOCKS_NSPREFIX = "com.sap.b1i.cos:spc:";
    
    /** class ByteArray encapsulates a byte array
     */
    private static class ByteArray {
        private final byte[] array;
        
        ByteArray (byte[] array) {
            this.array = array;
        }
    }
    
    /** class SingleSpace is the map for a single nameSpace.
     */
    private static class SingleSpace {
        private final String nameSpace;
        private TreeMap entries = new TreeMap(); 
        
        private SingleSpace (String nameSpace) {
            this.nameSpace = nameSpace;
        }
        
        /** method dispose - releases all locks the caller holds in this nameSpace.
         */
        private void dispose (String objID, String JVMinstance) throws CoordServiceException {
            // the lockObject is retrieved via its ID.
            LockClient.JobNsLockObject lObj = LockClient.getJobNsLockObject(objID, SPACELOCKS_NSPREFIX + nameSpace);
            lObj.releaseLocks(JVMinstance);
        }
        
        /** method contains checks whether a key exists in the KV store.
         */
        private synchronized boolean contains (String key) {
            return entries.containsKey(key);
        }
        
        /** method keys retrieves all keys currently in the KV store.
         *  @return - an array of strings storing the keys.
         */
        synchronized String[] keys () {
            String[] ret = new String[0];
            Set keys = entries.keySet();
            return (String[])keys.toArray(ret);
        }
        
        /** method remove removes an entry from the KV store.
         *  @return 
         *      - number &gt;= 0 signifying number of entries left in this nameSpace.
         *      - nummber &lt; 0 signifying that the lock could not be acquired.
         */
        private int remove (String objID, String key, int timeout, String JVMinstance) throws CoordServiceException {
            boolean got = false;
            LockClient.JobNsLockObject lObj = LockClient.getJobNsLockObject(objID, SPACELOCKS_NSPREFIX + nameSpace);
            try {
                got = lObj.acquireLock(JVMinstance, key, timeout);
                if (!got) return -1;
                
                synchronized (this) {
                    entries.remove(key);
                    return entries.size();
                }
            }
            finally {
                if (got) lObj.releaseLock(JVMinstance, key);
            }
        }
        
        /** method take reads an entry while simultaneously deleting it from the KV store.
         *  to take - the lock must be exclusive!
         */
        private byte[] take (String objID, String key, int timeout, String JVMinstance) throws CoordServiceException {
            boolean got = false;
            LockClient.JobNsLockObject lObj = LockClient.getJobNsLockObject(objID, SPACELOCKS_NSPREFIX + nameSpace);
            try {
                got = lObj.acquireLock(JVMinstance, key, timeout); // always acquiring exclusive lock!
                if (!got) return null;
                
                synchronized (this) {
                    ByteArray ret = (ByteArray)entries.remove(key);
                    if (ret == null) return null;
                    return ret.array;
                }
            }
            finally {
                if (got) lObj.releaseLock(JVMinstance, key);
            }
        }
        
        /** method read reads an entry and checks the resulting value.
         *  @param objID - a UUID specifying the lock-object.
         *  @param key - the key to acquire the lock on.
         *  @param timeout - milliSeconds until the read gets error'ed out.
         *  @param forUpdate - true if the lock has to be exclusive then.
         *  @return the byte array stored in the space if successfull.
         *  @exception CoordServiceException - if anything goes astray.
         */
        private byte[] read (String objID, String key, int timeout, boolean forUpdate, String JVMinstance) throws CoordServiceException {
            boolean got = false;
            LockClient.JobNsLockObject lObj = LockClient.getJobNsLockObject(objID, SPACELOCKS_NSPREFIX + nameSpace);
            try {
                if (forUpdate) got = lObj.acquireLock(JVMinstance, key, timeout);
                else got = lObj.acquireRLock(JVMinstance, key, timeout);
                
                if (!got) return null;
                
                synchronized (this) {
                    ByteArray ret = (ByteArray)entries.get(key);
                    if (ret == null) return null;
                    return ret.array;
                }
            }
            finally {
                if (got && !forUpdate) lObj.releaseLock(JVMinstance, key);
            }
        }
    
        /** method write stores an entry in the KV store.
         *  @param objID - a UUID specifying the lock-object.
         *  @param key - the key to acquire the lock on.
         *  @param timeout - milliSeconds until the read gets error'ed out.
         *  @param entry - the array to store.
         */
        private boolean write (String objID, String key, int timeout, byte[] entry, String JVMinstance) throws CoordServiceException {
            boolean got = false;
            LockClient.JobNsLockObject lObj = LockClient.getJobNsLockObject(objID, SPACELOCKS_NSPREFIX + nameSpace);
            try {
                got = lObj.acquireLock(JVMinstance, key, timeout); // always acquiring exclusive lock!
                if (!got) return false;
                    
                synchronized (this) {
                    ByteArray data = new ByteArray(entry);
                    entries.put(key, data);
                    return true;
                }
            }
            finally {
                if (got) lObj.releaseLock(JVMinstance, key);
            }
        }
    }

    private static TreeMap spaces = new TreeMap();
    
    /** method spaces() returns all currently maintained nameSpaces.
     *  @return string-array containing all nameSpaces.
     */
    String[] spaces() throws CoordServiceException {
        synchronized (spaces) {
            String ret[] = new String[0];
            Set nameSpaces = spaces.keySet();
            return (String[])nameSpaces.toArray(ret);
        }
    }
    
    /** method contains() returns true if the key exists in the nameSpace.
     *  @param nameSpace - key does and does not exist in.
     *  @param key - the key in question.
     *  @return true or false accordingly.
     */
    boolean contains (String nameSpace, String key) throws CoordServiceException {
        synchronized (spaces) {
            SingleSpace curr = (SingleSpace)spaces.get(nameSpace);
            if (curr == null) return false;
            return curr.contains(key);
        }
    }
    
    /** method dispose() - releases the locks the caller holds in a nameSpace.
     *  @param JVMinstance - caller.
     *  @param nameSpace - of interest.
     *  @param objID - a UUID specifying the lock-object.
     */
    void dispose (String JVMinstance, String nameSpace, String objID) throws CoordServiceException {
        synchronized (spaces) {
            SingleSpace curr = (SingleSpace)spaces.get(nameSpace);
            if (curr == null) return;
            curr.dispose(objID, JVMinstance);
        }
    }
    
    /** method keys() returns all keys maintained in a nameSpace.
     *  @param nameSpace - of interest.
     *  @return an array of key-strings.
     */
    String[] keys (String nameSpace) throws CoordServiceException {
        String[] ret = new String[0];
        SingleSpace curr = null;
        synchronized (spaces) {
            curr = (SingleSpace)spaces.get(nameSpace);
        }
        if (curr == null) return ret;
        return curr.keys();
    }

    
    /** method read reads an entry and checks the resulting value.
     *  @param objID - a UUID specifying the lock-object.
     *  @param key - the key to acquire the lock on.
     *  @param timeout - milliSeconds until the read gets error'ed out.
     *  @param forUpdate - true if the lock has to be exclusive then.
     *  @return the byte array stored in the space if successfull.
     *  @exception CoordServiceException - if anything goes astray.
     */
    MSPasser read (String JVMinstance, String nameSpace, String objID, String key, int timeout, boolean forUpdate, String oldSrvID)
        throws CoordServiceException
    {
        if (oldSrvID != null && !oldSrvID.equals(CoordService.getJVMID())) return new MSPasser();

        SingleSpace curr = null;
        synchronized (spaces) {
            curr = (SingleSpace)spaces.get(nameSpace);
        }
        if (curr == null) return new MSPasser((byte[])null);
        
        byte[] ret = curr.read(objID, key, timeout, forUpdate, JVMinstance);
        return new MSPasser(ret);
    }
    
    /** method take reads an entry while simultaneously deleting it from the KV store.
     */
    MSPasser take (String JVMinstance, String nameSpace, String objID, String key, int timeout, String oldSrvID)
        throws CoordServiceException
    {
        if (oldSrvID != null && !oldSrvID.equals(CoordService.getJVMID())) return new MSPasser();

        SingleSpace curr = null;
        synchronized (spaces) {
            curr = (SingleSpace)spaces.get(nameSpace);
        }
        if (curr == null) return new MSPasser((byte[])null);
        
        byte[] ret = curr.take(objID, key, timeout, JVMinstance);
        return new MSPasser(ret);
    }
    
    /** method remove removes an entry from the kv-store on the server.
     *  @param JVMinstance - hostname/PID
     *  @param nameSpace - of the space
     *  @param objID - a UUID specifying the lock-object.
     *  @param key - the key to acquire the lock on.
     *  @param timeout - milliSeconds until the read gets error'ed out.
     *  @param oldSrvID - in case of reco. enter the old server, otherwise null.
     *  @return MSPasser true or false, or neither: in case oldSrvID names another server.
     */
    MSPasser remove (String JVMinstance, String nameSpace, String objID, String key, int timeout, String oldSrvID) 
        throws CoordServiceException
    {      
        if (oldSrvID != null && !oldSrvID.equals(CoordService.getJVMID())) return new MSPasser();
        SingleSpace curr = null;
        synchronized (spaces) {
            curr = (SingleSpace)spaces.get(nameSpace);
        }
        if (curr == null) return new MSPasser(true);
        
        int ret = curr.remove(objID, key, timeout, JVMinstance);
        if (ret == -1) return new MSPasser(false);
    
        return new MSPasser(true);
    }

    /** method write writes entry into the KV Store of the backend.
     *  @param JVMinstance - 
     *  @param nameSpace - of the new register
     *  @param objID - an ID of the calling object.
     *  @param key - inside nameSpace
     *  @param timeout - requested
     *  @param entry - bytes to store.
     *  @param oldSrvID - in case of reco. if null or the same server - will get serviced.
     *  @return returns true or false accordingly. Distinguishing between false and cannot happen on success.
     */
    MSPasser write (String JVMinstance, String nameSpace, String objID, String key, int timeout, byte[] entry, String oldSrvID)
        throws CoordServiceException
    {
        if (oldSrvID != null && !oldSrvID.equals(CoordService.getJVMID())) return new MSPasser();

        SingleSpace curr = null;
        synchronized (spaces) {
            curr = (SingleSpace)spaces.get(nameSpace);
            if (curr == null) {
                curr = new SingleSpace(nameSpace);
                spaces.put(nameSpace, curr);
            }
        }
        boolean ret = curr.write(objID, key, timeout, entry, JVMinstance);
        return new MSPasser(ret);
    }
}
