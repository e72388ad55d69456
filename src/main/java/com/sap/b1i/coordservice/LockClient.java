package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.CmdPrompt;
import com.sap.b1i.utilities.UtilException;

import java.util.Vector;

/**
 * <p>
 * This class provides methods to acquire and release locks.
 * Any code segment using lock objects defined in this class should
 * be surrounded by a try-finally block during which <code>dispose</code> is
 * called.
 * </p>
 *
 */

public class LockClient { 
    
    /**
     * <p>
     * The purpose of this class is to provide a notion of a general lock object
     * that only allows to dispose the lock object and manage all locks
     * acquired by the owning JVM instance as a whole.
     * <p>
     * The following should be observed by the user:
     * <ul>
     *   <li>
     *     A lock object has to be created (successfully) in order to
     *     be usable.
     *   </li>   
     *   <li>
     *     The <code>dispose</code> method <b>must</b> be called in order
     *     to release any internal resources. In addition, any locks acquired
     *     in the context of this client should be released.
     *   </li>
     *   <li>
     *     Whenever a situation arises where exact information on what locks are
     *     held is inaccessible (like after a communication failure), the
     *     <code>releaseAllLocks</code> method should be called.
     *   </li>
     * </ul>    
     * </p>
     *
     */
    
    public static class GeneralLockObject{
        
        protected ClientAdapter cli = null;
        protected boolean disposed = false;
        protected int opMode = CoordService.getOperationMode();
        
        /**
         * This constructor generates a new GeneralLockObject. 
         *
         * @throws CoordServiceException if generation of the CoordService client fails.
         */
        
        private GeneralLockObject() throws CoordServiceException{
            cli = new ClientAdapter();
        }
        
        /**
         * This method disposes the lock object. 
         * Use it if you know that you do not need the object any more.
         * After usage, any further invocation would result in
         * a suitable exception of the type CoordServiceException.
         */        

        public synchronized void dispose(){
            
            if(disposed) return;
            
            try{
                
                cli.disposeL(null,null);
                
            }finally{
             
                cli = null;
                disposed = true;
                
            }
            
        }

        /**
         * This method releases all locks acquired in the name
         * of this JVM instance, and "in unknown jobs and namespaces".
         * Use this operation only if exact information
         * on the lock situation gets lost, like after a communication failure.
         */        
        
        public synchronized void releaseJVMLocks() throws CoordServiceException{
            if(disposed) throw new CoordServiceException(false, 2);
            cli.releaseLocks(CoordService.getJVMID(), null, null, null);
        }
        
        /**
         * This operation is a synchronous operation returning the number of
         * pending lock operations of this JVM instance valid for unknown jobs and namespaces. 
         */ 
        
        
        public synchronized int pendingJVMLocks() throws CoordServiceException {
            return pendingJVMLocks(CoordService.getJVMID());
        }
        
        
        /**
         * This operation is a synchronous operation returning the number of
         * pending lock operations of the given JVM instance valid for unknown jobs and namespaces. 
         */ 
        
        
        public synchronized int pendingJVMLocks(String JVMinstance) throws CoordServiceException {
            if(disposed) throw new CoordServiceException(false, 2);
            return cli.pendingLocks(JVMinstance, null, null);
        }
        
        /**
         * This method releases ALL locks acquired for this client by any JVM.
         * Use this only in emergencies. Pending locks
         * can be counted using <code>allPendingLocks</code>. 
         */   
        
        
        public synchronized void releaseAllLocks() throws CoordServiceException {
            if(disposed) throw new CoordServiceException(false, 2);
            cli.releaseLocks(null, null, null, null);
        }
          
        
        public synchronized int allPendingLocks() throws CoordServiceException {
            if(disposed) throw new CoordServiceException(false, 2);
            return cli.pendingLocks(null, null, null);
        }
        

        
        /**
         * Nice try to find out whether the server is there ....
         */
        
        public synchronized boolean Ping() throws CoordServiceException{
            
            if(disposed) throw new CoordServiceException(false, 2);
            
            return cli.PingL(null,null,false);
            
        }    
        
    }
 
    /**
     * <p>
     * The purpose of this class is to provide a notion of a JobID based lock object
     * that only allows to dispose the lock object and manage it for a specific job.
     * <p>
     * For the usage constraints of a GeneralLockObject see there.
     * </p>
     *
     */
    
    

    public static class JobIDLockObject extends GeneralLockObject{
        
        protected String jobID;
        
        /**
         * This constructor generates a new JobIDLockObject.
         * @param jobID the jobID for this object.
         * @throws CoordServiceException if generation of the CoordService client fails.
         */
        
        private JobIDLockObject(String jobID) throws CoordServiceException{
            super();
            this.jobID = jobID;
        }
        
        /**
         * This method disposes the lock object. 
         * Use it if you know that you do not need the object any more.
         * After usage, any further invocation would result in
         * a suitable exception of the type CoordServiceException.
         */  
        
        public synchronized void dispose(){
            
            if(disposed) return;
            
            try{
                
                cli.disposeL(jobID, null);
                
            } finally {
                
                cli = null;
                disposed = true;
                
            }
               
        }
        
        
        
       /**
        * Resets the reconnection detection for this client.
        * Call this once you feel a reconnection has been handled properly.
        */
        
        public synchronized void resetReconnectionDetection() throws CoordServiceException{
            if(disposed) throw new CoordServiceException(false, 2);
            cli.resetReconnectDetectionL(jobID,null);
        }
        
        
        /**
         * This method releases ALL locks acquired for the current job 
         * and the current JVM instance.
         * Use this if exact information
         * on the lock situation gets lost, like
         * after a communication failure.
         */ 
        
        
        public synchronized void releaseJobLocks() throws CoordServiceException {
            if(disposed) throw new CoordServiceException(false, 2);
            cli.releaseLocks(CoordService.getJVMID(), jobID, null, null);
        }
        
        /**
         * This operation is a synchronous operation returning the number of
         * pending lock operations of this JVM instance and this job. 
         */   
        
        
        public synchronized int pendingJobLocks() throws CoordServiceException {
            if(disposed) throw new CoordServiceException(false, 2);
            return cli.pendingLocks(CoordService.getJVMID(), jobID, null);
        }
        
        /**
         * Tries to find out whether the server is there ....
         */
        
        public synchronized boolean Ping() throws CoordServiceException{
            
            if(disposed) throw new CoordServiceException(false, 2);
            
            return cli.PingL(jobID,null,true);
            
        }   
        
        
        
    }

   
    /**
     * <p>
     * The purpose of this class is to provide a notion of a JobID/namespace based
     * lock object that allows to dispose the lock object, manage locks for 
     * a specific job id in the lock object and acquire and release locks
     * for the various items identified by a unique name in the namespace
     * context of the client object.
     * <p>
     * For the usage constraints of a GeneralLockObject see there.
     * </p>
     *
     */

    public static class JobNsLockObject extends JobIDLockObject{
        
        private String nameSpace;
        
        /**
         * This constructor generates a new JobNsLockObject.
         * @param jobID the jobID for this object.
         * @param nameSpace the namespace for this object.
         * @throws CoordServiceException if generation of the CoordService client fails.
         */
        
        private JobNsLockObject(String jobID, String nameSpace) throws CoordServiceException{
            super(jobID);
            this.nameSpace = nameSpace;
        }
        
        
        /**
         * This method disposes the lock object. 
         * Use it if you know that you do not need the object any more.
         * After usage, any further invocation would result in
         * a suitable exception of the type CoordServiceException.
         */  
        
        
        public synchronized void dispose(){
            
            if(disposed) return;
            
            try{
            
                cli.disposeL(jobID, nameSpace);
                
            }finally{
                
                cli = null;
                disposed = true;
                
            }
            
        }
        
        /**
        * Resets the reconnection detection for this client and namespace.
        * Call this once you feel a reconnection has been handled properly.
        */
        
        public synchronized void resetReconnectionDetection() throws CoordServiceException{
            if(disposed) throw new CoordServiceException(false, 2);
            cli.resetReconnectDetectionL(jobID, nameSpace);
        }
        
        
/** Acquire Lock(s) Section **/        
        
        /**
         * Tries to acquire a SINGLE RW-lock of the given name. Returns only after either success or failure.
         */
        

        public boolean acquireLock(String key, int timeout) throws CoordServiceException{

            return acquireLock(CoordService.getJVMID(), key, timeout);            
            
        }

        
        /**
         * Tries to acquire a SINGLE RW-lock of the given name for the given JVM instance.
         * Returns only after either success or failure.
         */
        
        
        synchronized boolean acquireLock(String JVMid, String key, int timeout) throws CoordServiceException{

            if(disposed) throw new CoordServiceException(false, 2);
            
            String[] keys = new String[1];
            keys[0] = key;
            
            if(timeout == -2){
                timeout = acDefTo;
            }
            
            boolean[] ret = cli.acquireLocks(JVMid, jobID, nameSpace, keys, timeout, false, false);
            return ret[0];
            
        }

        
        /**
         * Tries to acquire a SINGLE RO-lock of the given name. Returns only after either success or failure.
         */
        

        public boolean acquireRLock(String key, int timeout) throws CoordServiceException{

            return acquireRLock(CoordService.getJVMID(), key, timeout);            
            
        }

        
        /**
         * Tries to acquire a SINGLE RO-lock of the given name for the given JVM instance.
         * Returns only after either success or failure.
         */
        
        
        synchronized boolean acquireRLock(String JVMid, String key, int timeout) throws CoordServiceException{

            if(disposed) throw new CoordServiceException(false, 2);
            
            String[] keys = new String[1];
            keys[0] = key;
            
            if(timeout == -2){
                timeout = acDefTo;
            }

            boolean[] ret = cli.acquireLocks(JVMid, jobID, nameSpace, keys, timeout, false, true);
            return ret[0];
            
        }
      
            
      /**
       * Tries to acquire several RW-locks with individual success for each key.
       * Returns an array of success booleans for each key in the given order after
       * either success or final failure.
       */
      
      
        public synchronized boolean[] acquireLocks(String[] keys, int timeout) throws CoordServiceException {

            if(disposed) throw new CoordServiceException(false, 2);
            if(timeout == -2){
                timeout = acDefTo;
            }
            return cli.acquireLocks(CoordService.getJVMID(), jobID, nameSpace, keys, timeout, false, false);

        }

        public synchronized boolean[] acquireLocks2(String[] keys, boolean[] readOnly, int timeout) throws CoordServiceException {

            if(disposed) throw new CoordServiceException(false, 2);
            if(timeout == -2){
                timeout = acDefTo;
            }
            return cli.acquireLocks2(CoordService.getJVMID(), jobID, nameSpace, keys, timeout, false, readOnly);

        }

        
      /**
       * Tries to acquire several RO-locks with individual success for each key.
       * Returns an array of success booleans for each key in the order given after
       * either success or final failure.
       */

        public synchronized boolean[] acquireRLocks(String[] keys, int timeout) throws CoordServiceException {

            if(disposed) throw new CoordServiceException(false, 2);
            if(timeout == -2){
                timeout = acDefTo;
            }
            return cli.acquireLocks(CoordService.getJVMID(), jobID, nameSpace, keys, timeout, false, true);

        }
        
      /**
       * Tries to acquire several RW-locks at once.
       * Return is true if all locks could be acquired.
       */
      
       public synchronized boolean acquireAllLocks(String[] keys, int timeout) throws CoordServiceException {

            if(disposed) throw new CoordServiceException(false, 2);
            
            if(keys.length == 0) return true;

            if(timeout == -2){
                timeout = acDefTo;
            }
            
          boolean[] ret =  cli.acquireLocks(CoordService.getJVMID(), jobID, nameSpace, keys, timeout, true, false);
          // The first flag is enough here, since all others better have the same value ...
          return ret[0];

      }


       /**
       * Tries to acquire several locks at once, each one RO or RW as given by readOnly.
       * Return is true if all locks could be acquired.
       */
      
       public synchronized boolean acquireAllLocks2(String[] keys, boolean[] readOnly, int timeout) throws CoordServiceException {

            if(disposed) throw new CoordServiceException(false, 2);
            
            if(timeout == -2){
                timeout = acDefTo;
            }
            
          boolean[] ret =  cli.acquireLocks2(CoordService.getJVMID(), jobID, nameSpace, keys, timeout, true, readOnly);
          // An empty result counts as success
          boolean allAcquired = true;
          if(ret.length > 0){
              allAcquired = ret[0];
          }
          return allAcquired;

      }

       /**
       * Tries to acquire several RO-locks at once.
       * Return is true if all locks could be acquired.
       */
      
       public synchronized boolean acquireAllRLocks(String[] keys, int timeout) throws CoordServiceException {

            if(disposed) throw new CoordServiceException(false, 2);
            
            if(keys.length == 0) return true;

            if(timeout == -2){
                timeout = acDefTo;
            }
            
          boolean[] ret = cli.acquireLocks(CoordService.getJVMID(), jobID, nameSpace, keys, timeout, true, true);
          // The first flag is enough here, since all others better have the same value ...
          return ret[0];

      }


        
    /** Release Lock(s) section **/      
       
       
        /**
         * Releases a SINGLE lock of the given name. Returns only after
         * either success or failure.
         * On failure, no such lock has been acquired for this JVM/job pair. 
         */

        public boolean releaseLock(String key) throws CoordServiceException{

            return releaseLock(CoordService.getJVMID(), key);            
            
        }

        
        /**
         * Releases a SINGLE lock of the given name for the given JVM instance.
         * Returns only after either success or failure.
         * On failure, no such lock has been acquired for this JVM/job pair. 
         */
        
        
        synchronized boolean releaseLock(String JVMid, String key) throws CoordServiceException{

            if(disposed) throw new CoordServiceException(false, 2);
            
            String[] keys = new String[1];
            keys[0] = key;
            boolean[] ret = cli.releaseLocks(JVMid, jobID, nameSpace, keys);
            return ret[0];
            
        }
        
        
       /**
        * Releases a certain set of locks of the given job id for this JVM instance.
        * For those where the release succeeded, "true" is returned at the
        * corresponding position of the return array, else "false".
        */

        
        public synchronized boolean[] releaseLocks(String[] keys) throws CoordServiceException {

            if(disposed) throw new CoordServiceException(false, 2);
            return cli.releaseLocks(CoordService.getJVMID(), jobID, nameSpace, keys);

        }
        
        /**
         * This method releases ALL locks acquired for the current job 
         * and the current JVM instance, and this specific namespace.
         * Use this if you want to be safe, or if exact information
         * on the lock situation gets lost, like
         * after a communication failure.
         */   
        
        
        public void releaseLocks() throws CoordServiceException{
            releaseLocks(CoordService.getJVMID());
        }
        
        
        /**
         * Same as <code>releaseLocks()</code>, but for the given JVM instance.
         */   
        
        
        synchronized void releaseLocks(String JVMid) throws CoordServiceException {
            
            if(disposed) throw new CoordServiceException(false, 2);
            cli.releaseLocks(JVMid, jobID, nameSpace, null);
                    
        }
        
        
        /**
         * This operation is a synchronous operation returning the number of
         * pending lock operations of this JVM instance, Job id and ns instance. 
         */   
        
        
        public synchronized int pendingLocks() throws CoordServiceException{
            if(disposed) throw new CoordServiceException(false, 2);
            return cli.pendingLocks(CoordService.getJVMID(), jobID, nameSpace);
        }
        
        
        /**
         * Tries to find out whether the server is there ....
         */
        
        public synchronized boolean Ping() throws CoordServiceException{
            
            if(disposed) throw new CoordServiceException(false, 2);
            
            return cli.PingL(jobID,nameSpace,true);
            
        }     
        
        
    }

    
    /**
     * This static method returns a General Lock Object for arbitrary locks.
     * A call to this method <b>must</b> be issued from within a try block that
     * is <b>guaranteed</b> to reach a corresponding <code>dispose</code> call.
     * This <code>dispose</code> call has to be ensured by the user.
     */
    
    public static GeneralLockObject getGeneralLockObject() throws CoordServiceException{
        return new GeneralLockObject();
    }
    
    /**
     * This static method returns a JobID Lock Object to use for a given job id.
     * The same restrictions as for <code>getGeneralLockObject</code> apply.
     */
    
    public static JobIDLockObject getJobIDLockObject(String jobID) throws CoordServiceException{
        return new JobIDLockObject(jobID);
    }
    
    
    /**
     * This static method returns a JobID/Namespace Lock Object to use for a given job id.
     * The same restrictions as for <code>getGeneralLockObject</code> apply.
     * @param jobID the job to use in the object.
     * @param nameSpace the namespace for the object created.
     */
    
    
    
    public static JobNsLockObject getJobNsLockObject(String jobID, String nameSpace) throws CoordServiceException{
        return new JobNsLockObject(jobID, nameSpace);
    }

    
    /**
     * This static method simply disposes any LockObject provided.
     * It is provided for convenience only, the preferred call would
     * always be the <code>dispose</code> method of the provided lock
     * object directly.
     * @param obj the object to be disposed.
     */
    
    public static void dispose(GeneralLockObject obj) throws CoordServiceException{
        obj.dispose();
    }
    
    /**
     * This static method allows to check whether the coordination service is
     * available. A CoordServiceException is reported as not available.
     */
    
    
    public static boolean isAvailable(){
        try{
            return CoordService.isAvailable();
        }catch(CoordServiceException ex){
            return false;
        }
    }
    
    /**
     * Access mode of the coordination servicer from within the user jvm
     */
    
    public static int getOperationMode(){
        return CoordService.getOperationMode();
    }
    
    
    // Sets the timeout used by acquire calls that pass -2 as timeout.
    
    static void setDefaultAcquireTimeout(int seconds){
        acDefTo = seconds;
    }
    
    private static int acDefTo = 0;
    
    
    private static void mapbox(String jobID) throws CoordServiceException{

        JobNsLockObject lo = null;
        
        try{

            lo = getJobNsLockObject(jobID, "MBX");
            boolean succ = lo.acquireLock("Henry", 0);
            
            succ = lo.acquireLock("Otto", 0);
            
        }finally{
            
            if(lo != null){
                lo.dispose();
            }
            
        }
        
    }
    
    private static void spq(String jobID) throws CoordServiceException{

        JobNsLockObject lo = null;
        
        try{

            lo = getJobNsLockObject(jobID, "SPQ");
            boolean succ = lo.acquireLock("Henry", 0);
            
            succ = lo.acquireLock("Otto", 0);
            
        }finally{
            
            if(lo != null){
                lo.dispose();
            }
            
        }
        
    }
    
    private static void processMessage() throws CoordServiceException{
        
        String jobID = "1234";
        JobIDLockObject job = null;
        
        try{
            
            job = getJobIDLockObject(jobID);
            spq(jobID);
            mapbox(jobID);
            
        }finally{
            
            if(job != null){
                try{
                    job.releaseJobLocks();
                }finally{
                    job.dispose();
                }
            }
            
        }
        
    }  
    
    private static void runConsole(String args[]){
        
        if (args.length != 1){
            System.out.println("LockClient " + CoordService.getVersion());
            System.out.println("Usage: LockClient <property-file>");
            return; 
        }   
        
        CmdPrompt prm = new CmdPrompt();   
        
        try{
            COSProperties prop = new COSProperties(args[0]);
            CoordService.operate(prop, true);
            prompt(prm);
        }catch(UtilException e){
            System.out.println(e.toString());
        }catch(CoordServiceException e){
            System.out.println(e.toString());
        }finally{
            try{
                CoordService.shutdown();
            }catch(CoordServiceException e1){
                System.out.println(e1.toString());
            }
        }           
          
    }
    
    private static void prompt(CmdPrompt prm) throws CoordServiceException{

        System.out.println("LockClient " + CoordService.getVersion());
        help();
        
        String command = "";
        JobNsLockObject cli = null;
        
        while(true){

            try{
        
                prm.prompt();
                if(!prm.hasMoreArguments()) continue;
                command = prm.getNextArg();

                if(command.equals("exit")){
                        
                    if(cli != null){
                        try{
                            cli.releaseJVMLocks();
                        }finally{
                            cli.dispose();
                            cli = null;
                        }
                    }
                    ClientAdapter.shutdown();
                    System.out.println("\n\n" + CSMessages.getMessage(34));
                    prm.setPrompt(CSMessages.getMessage(45));
                    command = prm.getCmd();
                    prm.setPrompt("");
                    if(command.equals("yes")) return;
                    
                }else if(command.equals("help")){
                    
                    help();
                    
                }else if(command.equals("client")){
                    
                    if(!prm.hasMoreArguments()) continue;
                    String nameSpace = prm.getNextArg();
                    if(!prm.hasMoreArguments()) continue;
                    String jobID = prm.getNextArg();
                    
                    if(cli != null){
                        dispose(cli);
                        cli = null;
                    }
                    
                    cli = new JobNsLockObject(jobID, nameSpace);
                    prm.setPrompt("nameSpace=" + nameSpace + "/" + "jobID=" + jobID);
                    
                }else if(command.equals("pending")){
                    
                    if(cli == null){
                        System.out.println("\n" + CSMessages.getMessage(43));
                        continue;
                    }
                    
                    int pnd = cli.pendingLocks();
                    System.out.println("\n" + CSMessages.getMessage(46) + pnd);
                    
                }else if(command.equals("getrw")){
                    
                    acquireFromPrompt(cli, prm, false, false);
                    
                }else if(command.equals("getrwall")){
                    
                    acquireFromPrompt(cli, prm, false, true);
                    
                }else if(command.equals("getro")){
                    
                    acquireFromPrompt(cli, prm, true, false);
                    
                }else if(command.equals("getroall")){
                    
                    acquireFromPrompt(cli, prm, true, true);
                    
                }else if(command.equals("release")){
                    
                    if(cli == null){
                        System.out.println("\n" + CSMessages.getMessage(43));
                        continue;
                    }
                    
                    Vector keys = new Vector();
                    while(prm.hasMoreArguments()){
                        String key = prm.getNextArg();
                        keys.add(key);
                    }

                    if(keys.size() == 0){
                        cli.releaseLocks();
                        continue;
                    }

                    String[] res = new String[keys.size()];

                    for(int i = 0; i < res.length; i++){
                        res[i] = (String)keys.get(i);
                    }

                    boolean[] ret = cli.releaseLocks(res);
                    System.out.println("");
                    for(int i = 0; i < res.length; i++){
                        System.out.println(res[i] + ": " + (ret[i] ? "OK" : "FAIL"));
                    }

                    
                }else if(command.equals("ping")){
                    if(cli == null){
                        System.out.println("\n" + CSMessages.getMessage(43));
                        continue;
                    }
                    
                    boolean ret = cli.Ping();
                    System.out.println(ret ? "Server there!" : "Server absent!");
                }
                
            }catch(CoordServiceException ex){
                System.out.println("\n" + ex.toString());
            }
            
        }
            
    }
    
    private static void acquireFromPrompt(JobNsLockObject cli, CmdPrompt prm, boolean ro, boolean all) throws CoordServiceException{
        
        if(cli == null){
            System.out.println("\n" + CSMessages.getMessage(43));
            return;
        }
        
        Vector keys = new Vector();
        while(prm.hasMoreArguments()){
            String key = prm.getNextArg();
            keys.add(key);
        }
        
        if(keys.size() == 0) return;
        
        String[] res = new String[keys.size()];
        
        for(int i = 0; i < res.length; i++){
            res[i] = (String)keys.get(i);
        }
        
        boolean[] ret = new boolean[0];
        boolean allAcquired = false;
        
        if(all){
            if(ro){
                allAcquired = cli.acquireAllRLocks(res, -2);
            }else{
                allAcquired = cli.acquireAllLocks(res, -2);
            }            
        }else{
            if(ro){
                ret = cli.acquireRLocks(res, -2);
            }else{
                ret = cli.acquireLocks(res, -2);
            }            
        }
        
        System.out.println("");
        
        if(all){
            System.out.println(allAcquired ? "SUCCESS" : "FAILURE");
        
        }else{
            for(int i = 0; i < res.length; i++){
                System.out.println(res[i] + ": " + (ret[i] ? "OK" : "FAIL"));
            }
        }
        
    }
    
    private static void help(){
        System.out.println(CSMessages.getMessage(44));
        System.out.println(" help");
        System.out.println(" client <nameSpace> <jobID>");
        System.out.println(" pending");
        System.out.println(" release [<key1>, ... <keyN>]");
        System.out.println(" getrw <key1> [, ... <keyN>]");
        System.out.println(" getrwall <key1> [, ... <keyN>]");
        System.out.println(" getro <key1> [, ... <keyN>]");
        System.out.println(" getroall <key1> [, ... <keyN>]");
        System.out.println(" ping");
        System.out.println(" exit");
    }
    
    private static void runExample(String[] args){
            
        GeneralLockObject gen = null;

        try{

            gen = getGeneralLockObject();

            for(int i = 0; i < 2; i++){
                processMessage();
            }

        }catch(CoordServiceException ex){
            System.out.println(ex.toString());
        }finally{
            if(gen != null){
                try{
                    gen.releaseJVMLocks();
                }catch(CoordServiceException ex){
                    System.out.println(ex.toString());
                }finally{
                    gen.dispose();
                }
            }
        }    
        
    }
    
    public static void main(String[] args){
        runConsole(args);
        
        System.exit(0);
    }

}
