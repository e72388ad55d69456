/*
 * Gives a client one entry point to a coordination service with locks, publish/subscribe and a
 * keyed mini space, run either in this JVM or on a remote server over RMI. Each operation checks
 * the disposed flag and service availability, then calls the local server objects directly or
 * wraps its arguments in a passer. It hands the passer and itself, as Executor, to the shared
 * RemoteConnector, whose retry loop calls run, which dispatches on passer type and mode to the
 * remote session. The connector is static, so all adapters share one session and one recorded
 * server JVMID, and it reconnects on failure until a timeout expires. Static maps remember the
 * server JVMID seen when a lock scope or event was first used; a different current ID means the
 * server was replaced, so lock calls throw code 8 and pub/sub calls run a caller-supplied
 * Runnable.
 */
package com.sap.b1i.coordservice;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Package private class which is the interface to the client.
 * This class is responsible for the reconnect logic.
 *
 */
class ClientAdapter implements Executor
{
   /**
    * Static and volatile, so a setRcTimeout call is seen by every adapter and every thread. Each
    * operation reads it when it starts its retry loop, and reconnect reads it when it builds its
    * own timer, so a change applies from the next call on.
    */
   private static volatile int rcTimeout = COSDefaultProperties.RCTIMEOUT;      // reconnect timeout in seconds

   /**
    * Mode codes stored in the passers and matched in run_Lck2, run_LckPsc and run_Msp.
    * ACQUIRELOCKS is used by both lock passers; run tells them apart by the passer's class, not by
    * the code.
    */
   private static final int RELEASELOCKS    = 1;
   private static final int ACQUIRELOCKS    = 2;
   private static final int PENDINGLOCKS    = 3;
   private static final int SUBSCRIBE       = 4;
   private static final int UNSUBSCRIBE     = 5;
   private static final int PUBLISH         = 6;
   private static final int CONTAINS        = 7;
   private static final int KEYS            = 8;
   private static final int READ            = 9;
   private static final int REMOVE          = 10;
   private static final int TAKE            = 11;
   private static final int WRITE           = 12;
   private static final int SPACES          = 13;
   private static final int DISPOSE         = 14;

   /**
    * Fixed in the constructor and never changed, so an instance either always uses the local
    * server objects or always goes through conn.
    */
   private boolean here;                 // true if COS client and server run in same JVM
   /**
    * Set by disposeL, disposeP or MSP_dispose. Afterwards most operations throw code 2, while the
    * dispose methods return at once, so repeated disposal is harmless.
    */
   private boolean disposed = false;

   private LockServer lockServer = null;
   private PubSubServer pubSubServer = null;
   private MiniSpaceServer miniSpaceServer = null;
   /**
    * Filled only by MSP_read with forUpdate, and emptied per key by read without forUpdate, take,
    * remove and write. Example: a forUpdate read of "k" while the server ID is "A" stores "k"→"A";
    * a later write of "k" sends "A" as oldSrvID and then drops the entry. It is set to null on
    * dispose.
    */
   private TreeMap spaceSrvID = new TreeMap();     // a list for the miniSpace service with the key as key and the server JVMID as value

   /**
    * One connector per JVM, so every adapter shares its session and server JVMID, and its
    * synchronized methods serialize remote calls across all adapters.
    */
   private static RemoteConnector conn = new RemoteConnector();

   /**
    * Immutable argument bundle for the per-key read-only variant; run sends any instance of this
    * class to run_Lck2.
    */
   private class LockModesPasser       // for acquireLocks2
   {
      private final int mode;
      private final String  JVMinstance;
      private final String  jobIDOrEvent;
      private final String  nameSpace;
      private final String[] keysOrMessages;
      private final int timeout;
      private final boolean atomic;
      private final boolean[] readOnly;

      private LockModesPasser(
         int mode,
         String  JVMinstance,
         String  jobIDOrEvent,
         String  nameSpace,
         String[] keysOrMessages,
         int timeout,
         boolean atomic,
         boolean[] readOnly
      )
      {
         this.mode           = mode;
         this.JVMinstance    = JVMinstance;
         this.jobIDOrEvent   = jobIDOrEvent;
         this.nameSpace      = nameSpace;
         this.keysOrMessages = keysOrMessages;
         this.timeout        = timeout;
         this.atomic         = atomic;
         this.readOnly    = readOnly;
      }
   }

   /**
    * Argument bundle for lock, pending-lock and pub/sub calls. jobIDOrEvent carries the jobID for
    * lock modes and the event name for pub/sub modes, and keysOrMessages carries lock keys or
    * published messages.
    */
   private class LockEventPasser       // for all other cases but acquireLocks2
   {
      private final int mode;
      private final String  JVMinstance;
      private final String  jobIDOrEvent;
      private final String  nameSpace;
      private final String[] keysOrMessages;
      private final int timeout;
      private final boolean atomic;
      private final boolean readOnly;

      private LockEventPasser(
         int mode,
         String  JVMinstance,
         String  jobIDOrEvent,
         String  nameSpace,
         String[] keysOrMessages,
         int timeout,
         boolean atomic,
         boolean readOnly
      )
      {
         this.mode           = mode;
         this.JVMinstance    = JVMinstance;
         this.jobIDOrEvent   = jobIDOrEvent;
         this.nameSpace      = nameSpace;
         this.keysOrMessages = keysOrMessages;
         this.timeout        = timeout;
         this.atomic         = atomic;
         this.readOnly    = readOnly;
      }
   }

   /**
    * Argument bundle for mini space calls. oldSrvID is the server ID recorded in spaceSrvID for
    * the key, or null, and is forwarded so the server can flag a reconnect in its answer.
    */
   private class SpacePasser
   {
      private final int mode;
      private final String nameSpace;
      private final String objID;
      private final String key;
      private final int timeout;
      private boolean forUpdate;
      private final byte[] data;
      private final String oldSrvID;

      private SpacePasser(
         int mode,
         String nameSpace,
         String objID,
         String key,
         int timeout,
         boolean forUpdate,
         byte[] data,
         String oldSrvID
      )
      {
         this.mode      = mode;
         this.nameSpace = nameSpace;
         this.objID     = objID;
         this.key       = key;
         this.timeout   = timeout;
         this.forUpdate = forUpdate;
         this.data = data;
         this.oldSrvID = oldSrvID;
      }
   }

   /**
    * Holder used because run returns Object; callers cast the result of onErrorReconnectAndRetry
    * back to this type and read res.
    */
   private class BooleanArray
   {
      private final boolean[] res;

      BooleanArray(
         boolean[] bool
      )
      {
         res = bool;
      }
   }

   /**
    * Same role as BooleanArray for the String[] results of MSP_keys and MSP_spaces.
    */
   private class StringArray
   {
      private final String[] array;
      StringArray(
         String[] array
      )
      {
         this.array = array;
      }
   }

   private class ByteArray
   {
      private final byte[] array;
      ByteArray(
         byte[] array
      )
      {
         this.array = array;
      }
   }

   /**
    * Holds the RMI lookup objects and the session. It implements Executor so getSrvJVMID can pass
    * itself into its own retry loop as a cheap round trip that refreshes srvJVMID.
    */
   private static class RemoteConnector implements Executor
   {
      private COSServerSessionFactory fac  = null;
      private COSServerSession remote = null;
      private COSPropsExch prop   = null;
      private String host   = "";      // RMI URL of the server, set once by initHost
      private String srvJVMID = "";    // JVMID of the server; empty until the first connect

      /**
       * Builds the URL only once. It must run before the first reconnect, which joins host with
       * the property and factory names; the constructor calls it in remote mode.
       */
      private synchronized void initHost()
      {
         if ( host.equals("") )
         {
            host = CoordService.mkCltRMIURL();
         }
      }

      /**
       * Runs code.run(param) and gets a result from the first attempt that does not throw. attach
       * opens a session if none exists. After the first failure it reconnects and retries at once;
       * after each later failure it pauses with et.sleep(1) and retries until the timer built from
       * timeout has expired, then rethrows the last failure. A CoordServiceException thrown by
       * reconnect counts as one failed attempt. The method holds the connector's lock while
       * code.run executes, and callers already hold their adapter's lock.
       */
      private synchronized Object onErrorReconnectAndRetry(
         Executor code, Object param, int timeout
      ) throws Throwable
      {
         attach();
         final ExpiryTimer et = new ExpiryTimer(timeout);
         int retries = 0;
         while(true)
         {
            try
            {
               if ( retries > 0 )
               {
                  // Only from the second attempt on: the first attempt uses the session that
                  // attach just made or found.
                  conn.reconnect();
               }
               return code.run(param);
            }
            catch (Throwable th)
            {  // could be Throwable
               // Counts failures: failure one gives an immediate retry with reconnect; from
               // failure two on, the timer decides between waiting and giving up.
               if ( ++retries == 1 )
               {
                  // retry will happen immediately!
               }
               else
               {
                  if ( et.expired() )
                  {
                     throw th;
                  }
                  else
                  {
                     et.sleep(1);
                  }
               }
               continue;
            }
         }
      }

      /**
       * Connects only when no factory is held, i.e. on first use or after disconnect; otherwise it
       * just logs message 61.
       */
      private synchronized void attach() throws CoordServiceException
      {
         if ( fac == null )
         {
            reconnect();
         }
         else
         {
            CoordService.doMessage(false, Level.FINE, 61, "");
         }
      }

      /**
       * Drops the current session, then loops. Each pass looks up the property exchange object,
       * checks the server version both ways, records the server JVMID, looks up the factory and
       * opens a session that registers a publish callback. A CoordServiceException raised inside
       * the pass (codes 10, 11, 12) is rethrown at once. Any other failure, such as a lookup
       * error, is retried until rcTimeout expires and is then reported as code 13 with the cause
       * text.
       */
      private synchronized void reconnect() throws CoordServiceException
      {
         String srvVersion;
         String is090Version;
         String COSfactoryClass;
         boolean isCompatible;
         // Built from host, so initHost must have run before.
         final String COSPropertiesURL = host + "/" + COSPropsExch.PROPERTYURL;
         disconnect();
         final ExpiryTimer et = new ExpiryTimer(rcTimeout);
         while(true)
         {
            try
            {
               prop = (COSPropsExch)Naming.lookup(COSPropertiesURL);
               is090Version = prop.getCOSProperty("is090Version");
               // A server reporting is090Version as true is refused before any further property is
               // read.
               if ( is090Version.equals("true") )
               {
                  throw new CoordServiceException(false, 10);
               }
               srvVersion = prop.getCOSProperty("getVersion");
               if ( !Version.isCompatibleTo(srvVersion, false) )
               {
                  throw new CoordServiceException(false, 11, Version.getVersion() + " " + srvVersion);
               }
               isCompatible = prop.setCOSProperty("checkCompatibility", Version.getVersion());
               if ( ! isCompatible )
               {
                  throw new CoordServiceException(false, 12, Version.getVersion() + " " + srvVersion);
               }
               String srvJVMIDnew = prop.getCOSProperty("getJVMID");
               // The first connect just takes the ID. Later connects go through detectReconnect,
               // and the changed ID is what reconnectHasHappenedL and reconnectHasHappenedP
               // compare with their stored entries.
               if ( srvJVMID.equals("") )
               {
                  srvJVMID = srvJVMIDnew;
               }
               else
               {
                  detectReconnect(srvJVMIDnew);
               }
               COSfactoryClass = prop.getCOSProperty("COSFactoryClass");
               // The factory's RMI name comes from the server's properties, so this lookup depends
               // on the property exchange above succeeding.
               fac = (COSServerSessionFactory)Naming.lookup(host + "/" + COSfactoryClass);
               // Registers this JVM's ID with the session; disconnect later disposes by the same
               // ID.
               remote = fac.getSession(CoordService.getVersion(), CoordService.getJVMID(), new COSPubCallbackImpl());
               CoordService.doMessage(false, Level.FINE, 37, srvVersion);
               return;   // ok reconnect complete
            }
            catch (CoordServiceException e)        // never repeat then
            {
               throw e;
            }
            catch (Throwable th)  // may be Throwable
            {
               // Only non-CoordServiceException failures get here, so version mismatches never
               // wait for the timeout.
               if ( et.expired() )
               {
                  throw new CoordServiceException(false, 13, th.toString());
               }
               else
               {
                  et.sleep(1);
               }
            }
         }
      }

      /**
       * Only adopts a changed ID and signals nothing itself; detection happens when the
       * reconnect-detection methods compare against IDs stored earlier. Its callers, reconnect and
       * run, run inside synchronized connector methods.
       */
      private void detectReconnect(String srvJVMIDNew)
      {
         if ( !srvJVMID.equals(srvJVMIDNew) )
         {
            srvJVMID = srvJVMIDNew;
         }
      }

      /**
       * Asks the server to dispose this JVM's sessions and ignores a RemoteException, since the
       * server may already be gone. It then clears the fields so the next attach reconnects.
       * srvJVMID is kept, so the next connect compares with it.
       */
      private synchronized void disconnect() throws CoordServiceException
      {
         if ( fac != null )
         {
            try
            {
               fac.dispose(CoordService.getJVMID());
            }
            catch (RemoteException e)
            {
            }
         }
         remote = null;
         fac = null;
         prop = null;
         System.gc();
      }

      /**
       * Throws code 14 when no session is held, for example after disconnect. Inside the retry
       * loop that exception leads to a reconnect on the next attempt.
       */
      private synchronized COSServerSession getServerSession() throws CoordServiceException
      {
         if ( remote == null )
         {
            throw new CoordServiceException(false, 14);
         }
         return remote;
      }

      /**
       * Returns the cached ID without contacting the server; used by reconnect detection and by
       * MSP_read to fill spaceSrvID.
       */
      private synchronized String getSrvJVMID()
      {
         return srvJVMID;
      }

      /**
       * Forces a round trip through the retry loop with this connector's run, so the cached ID
       * matches the server currently reachable. The constructor passes rcTimeout and the ping
       * methods pass 0. With 0 the outer loop gives up after the second failure, but the reconnect
       * on the second attempt still waits up to rcTimeout. Any failure is wrapped into a
       * CoordServiceException.
       */
      private synchronized String getSrvJVMID(int timeout) throws CoordServiceException
      {
         try
         {
            onErrorReconnectAndRetry(this, null, timeout);
         }
         catch (Throwable th)  // could be Throwable
         {
            throw new CoordServiceException(false, th);
         }
         return srvJVMID;
      }

      /**
       * Ignores param and returns null. Its purpose is the remote getJVMID read, which throws when
       * the link is broken, and adopting the ID if it changed.
       */
      @Override
      public Object run(Object param) throws Throwable     // a complete round trip with extra Delegation needed for reconnect / onErrorReconnectAndRetry
      {
         String srvJVMIDnew = prop.getCOSProperty("getJVMID");
         detectReconnect(srvJVMIDnew);
         return null;
      }
   }

   /**
    * Constructor for creation of a new client.
    * Unless the operation mode is 4, the lock, pub/sub and mini space servers are created locally;
    * otherwise the connection to the remote server is established.
    */
   ClientAdapter() throws CoordServiceException
   {
      // Only OUTPROC_CLIENT mode talks to a remote server; every other mode builds local server
      // objects. In remote mode the constructor blocks until a first round trip succeeds or the
      // retry loop gives up, and any failure is wrapped.
      here = CoordService.getOperationMode() != CoordService.OUTPROC_CLIENT;
      if ( here )
      {
         lockServer = new LockServer();
         pubSubServer = new PubSubServer();
         miniSpaceServer = new MiniSpaceServer();
         CoordService.doMessage(false, Level.FINE, 37, CoordService.getVersion());
      }
      else
      {
         try
         {
            conn.initHost();
            conn.getSrvJVMID(rcTimeout);
         }
         catch (Throwable th)  // could be Throwable
         {
            throw new CoordServiceException(false, th);
         }
      }
   }

   /**
    * Allows to configure the timeout used to do reconnect. Default is 10 min.
    * <br>
    * <br>Important: call this method only if you have good knowledge what you are doing!
    * @param timeout The timeout in seconds.
    */
   static void setRcTimeout(int timeout)
   {
      // Not validated; the value feeds the ExpiryTimer of every retry loop and of reconnect.
      rcTimeout = timeout;
   }

   /**
    * Returns the reconnect timeout. Default is 10 min.
    * <br>
    * <br>Important: call this method only if you have good knowledge what you are doing!
    * @return The timeout in seconds.
    */
   static int getRcTimeout()
   {
      return rcTimeout;
   }

   /**
    * Idempotent. In remote mode it clears the reconnect entries of the scope: the single
    * jobID/nameSpace key, all keys of the job when nameSpace is null, or the whole map when jobID
    * is null. It does not close the shared connection, which other adapters may still use.
    */
   synchronized void disposeL(String jobID, String nameSpace)
   {
      if (disposed)
      {
         return;
      }
      spaceSrvID = null;
      if ( here )
      {
         lockServer = null;
         pubSubServer = null;
         miniSpaceServer = null;
      }
      else
      {
         resetReconnectDetectionL(jobID, nameSpace);
      }
      disposed = true;
   }

   /**
    * Same as disposeL for pub/sub, but the event's reconnect entry is cleared only when resRecDet
    * is true.
    */
   synchronized void disposeP(EventNode ev, boolean resRecDet)
   {
      if (disposed)
      {
         return;
      }
      spaceSrvID = null;
      if ( here )
      {
         lockServer = null;
         pubSubServer = null;
         miniSpaceServer = null;
      }
      else if ( resRecDet )
      {
         resetReconnectDetectionP(ev);
      }
      disposed = true;
   }

   // performs one remote call; the kind of call is chosen by the type of the passer
   @Override
   public Object run(Object param) throws Throwable
   {
      // Fetched on every attempt, so after a reconnect inside the retry loop the new session is
      // used.
      COSServerSession remote = conn.getServerSession();
      if ( param instanceof LockModesPasser )
      {
         return run_Lck2(param, remote);
      }
      if ( param instanceof LockEventPasser )
      {
         return run_LckPsc(param, remote);
      }
      // Any param that is neither lock passer is treated as a SpacePasser.
      return run_Msp(param, remote);
   }

   /**
    * Only ACQUIRELOCKS is handled; any other mode returns null.
    */
   private Object run_Lck2(Object param, COSServerSession remote) throws Throwable
   {
      LockModesPasser pa = (LockModesPasser)param;
      if ( pa.mode == ACQUIRELOCKS )
      {
         return new BooleanArray(remote.acquireLocks2(pa.JVMinstance, pa.jobIDOrEvent, pa.nameSpace, pa.keysOrMessages, pa.timeout, pa.atomic, pa.readOnly));
      }
      return null;
   }

   /**
    * Lock modes return wrapped results, while subscribe, unsubscribe and publish return null,
    * which their callers ignore.
    */
   private Object run_LckPsc(Object param, COSServerSession remote) throws Throwable
   {
      LockEventPasser pa = (LockEventPasser)param;
      if ( pa.mode == RELEASELOCKS )
      {
         return new BooleanArray(remote.releaseLocks(pa.JVMinstance, pa.jobIDOrEvent, pa.nameSpace, pa.keysOrMessages));
      }
      if ( pa.mode == ACQUIRELOCKS )
      {
         return new BooleanArray(remote.acquireLocks(pa.JVMinstance, pa.jobIDOrEvent, pa.nameSpace, pa.keysOrMessages, pa.timeout, pa.atomic, pa.readOnly));
      }
      if ( pa.mode == PENDINGLOCKS )
      {
         // Boxed so the count can travel through run's Object result; pendingLocks unboxes it.
         return new Integer(remote.pendingLocks(pa.JVMinstance, pa.jobIDOrEvent, pa.nameSpace));
      }
      if ( pa.mode == SUBSCRIBE )
      {
         remote.Subscribe(pa.JVMinstance, pa.nameSpace, pa.jobIDOrEvent);
      }
      else if ( pa.mode == UNSUBSCRIBE )
      {
         remote.Unsubscribe(pa.JVMinstance, pa.nameSpace, pa.jobIDOrEvent);
      }
      else if ( pa.mode == PUBLISH )
      {
         remote.Publish(pa.JVMinstance, pa.nameSpace, pa.jobIDOrEvent, pa.keysOrMessages);
      }
      return null;
   }

   /**
    * READ, REMOVE, TAKE and WRITE return the server's MSPasser unchanged, with data, retVal and
    * the reConnected flag. They pass this JVM's ID and the expected server ID, which the server
    * uses to set reConnected.
    */
   private Object run_Msp(Object param, COSServerSession remote) throws Throwable
   {
      SpacePasser pa = (SpacePasser)param;
      if ( pa.mode == CONTAINS )
      {
         return new Boolean(remote.MSP_contains(pa.nameSpace, pa.key));
      }
      if ( pa.mode == KEYS )
      {
         return new StringArray(remote.MSP_keys(pa.nameSpace));
      }
      if ( pa.mode == READ )
      {
         return remote.MSP_read(CoordService.getJVMID(), pa.nameSpace, pa.objID, pa.key, pa.timeout, pa.forUpdate, pa.oldSrvID);
      }
      if ( pa.mode == REMOVE )
      {
         return remote.MSP_remove(CoordService.getJVMID(), pa.nameSpace, pa.objID, pa.key, pa.timeout, pa.oldSrvID);
      }
      if ( pa.mode == TAKE )
      {
         return remote.MSP_take(CoordService.getJVMID(), pa.nameSpace, pa.objID, pa.key, pa.timeout, pa.oldSrvID);
      }
      if ( pa.mode == WRITE )
      {
         return remote.MSP_write(CoordService.getJVMID(), pa.nameSpace, pa.objID, pa.key, pa.timeout, pa.data, pa.oldSrvID);
      }
      if ( pa.mode == SPACES )
      {
         return new StringArray(remote.MSP_spaces());
      }
      if ( pa.mode == DISPOSE )
      {
         remote.MSP_dispose(CoordService.getJVMID(), pa.nameSpace, pa.objID);
      }
      return null;
   }

// --- Lock Service Interface ---

   private static TreeMap reconnectedL = new TreeMap();     // the key (String) is formed of jobID concat "||" concat nameSpace (String,String) which means that the scope is a T1 jobID+nameSpace
      // Element is wiped by client for that when getting exception
      // The list is a static member, hence different clients (after recreating them) can be recognized as having run into a reconnect which cut locks in a transaction
      // Hint: all this fumbling is only required to process during an ongoing reconnect - else we could go ahead with the same srvJVMID

   synchronized boolean[] acquireLocks(String JVMinstance, String jobID, String nameSpace, String[] keys, int timeout, boolean atomic, boolean readOnly) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      // Logs the readOnly flag as 1 or 0; the other lock methods pass -1 here.
      CoordService.doMessage(false, Level.FINE, 20, JVMinstance, jobID, nameSpace, CoordService.resolve(keys, true), "", readOnly ? 1 : 0);
      if ( here )
      {
         return lockServer.acquireLocks(JVMinstance, jobID, nameSpace, keys, timeout, atomic, readOnly);
      }
      else
      {
         try
         {
            // setAlso is true, so the first acquire in a jobID/nameSpace scope records the current
            // server ID. If a later acquire finds a different recorded ID, an earlier lock of the
            // scope may have been lost: the entry is removed and code 8 thrown, and the locks just
            // returned by the server are not handed to the caller. Example: first acquire under ID
            // "A" stores "A"; the server restarts and the retry reconnects to "B"; the next
            // acquire sees "A"≠"B" and throws.
            LockEventPasser pa = new LockEventPasser(ACQUIRELOCKS, JVMinstance, jobID, nameSpace, keys, timeout, atomic, readOnly);
            BooleanArray bol = (BooleanArray)(conn.onErrorReconnectAndRetry(this, pa, rcTimeout));
            if ( reconnectHasHappenedL(jobID, nameSpace, true) )
            {
               resetReconnectDetectionL(jobID, nameSpace);      // clears the entry for the next round
               throw new CoordServiceException(false, 8);
            }
            return bol.res;
         }
         catch (CoordServiceException ex)
         {
            // CoordServiceException passes through unchanged so code 8 and timeout codes reach the
            // caller; every other Throwable is wrapped.
            throw ex;      // e.g. after timeout or for reconnect
         }
         catch (Throwable th)
         {  // could be Throwable
            throw new CoordServiceException(false, th);
         }
      }
   }

   /**
    * Same flow as acquireLocks, except that each key has its own readOnly flag, which travels in a
    * LockModesPasser.
    */
   synchronized boolean[] acquireLocks2(String JVMinstance, String jobID, String nameSpace, String[] keys, int timeout, boolean atomic, boolean[] readOnly) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      CoordService.doMessage(false, Level.FINE, 20, JVMinstance, jobID, nameSpace, CoordService.resolve(keys, true), "", -1);
      if ( here )
      {
         return lockServer.acquireLocks2(JVMinstance, jobID, nameSpace, keys, timeout, atomic, readOnly);
      }
      else
      {
         try
         {
            LockModesPasser pa = new LockModesPasser(ACQUIRELOCKS, JVMinstance, jobID, nameSpace, keys, timeout, atomic, readOnly);
            BooleanArray bol = (BooleanArray)(conn.onErrorReconnectAndRetry(this, pa, rcTimeout));
            if ( reconnectHasHappenedL(jobID, nameSpace, true) )
            {
               resetReconnectDetectionL(jobID, nameSpace);      // clears the entry for the next round
               throw new CoordServiceException(false, 8);
            }
            return bol.res;
         }
         catch (CoordServiceException ex)
         {
            throw ex;      // e.g. after timeout or for reconnect
         }
         catch (Throwable th)
         {  // could be Throwable
            throw new CoordServiceException(false, th);
         }
      }
   }

   /**
    * Compares with setAlso false, so a release never starts tracking. With nameSpace null the
    * check is skipped. The finally block always clears the scope's entry, the whole job's entries
    * when nameSpace is null, or all entries when jobID is null, even after code 8 or a failure, so
    * the next acquire starts a fresh scope.
    */
   synchronized boolean[] releaseLocks(String JVMinstance, String jobID, String nameSpace, String[] keys) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      CoordService.doMessage(false, Level.FINE, 21, JVMinstance, jobID, nameSpace, CoordService.resolve(keys, true), "", -1);
      if ( here )
      {
         return lockServer.releaseLocks(JVMinstance, jobID, nameSpace, keys);
      }
      else
      {
         try
         {
            LockEventPasser pa = new LockEventPasser(RELEASELOCKS, JVMinstance, jobID, nameSpace, keys, 0, false, false);
            BooleanArray bol = (BooleanArray)(conn.onErrorReconnectAndRetry(this, pa, rcTimeout));
            if ( nameSpace != null && reconnectHasHappenedL(jobID, nameSpace, false) )      // skip for unconditional releaseLocks as then a fresh service might be used for further invocations - if none has started before, reconnect is no problem and should be swallowed
            {
               throw new CoordServiceException(false, 8);
            }
            return bol.res;
         }
         catch (CoordServiceException ex)
         {
            throw ex;      // e.g. after timeout
         }
         catch (Throwable th)
         {  // could be Throwable
            throw new CoordServiceException(false, th);
         }
         finally
         {
            resetReconnectDetectionL(jobID, nameSpace);      // clears the entry for the next round
         }
      }
   }

   /**
    * Checks for a reconnect like acquireLocks but with setAlso false, so asking for the pending
    * count never starts tracking a scope.
    */
   synchronized int pendingLocks(String JVMinstance, String jobID, String nameSpace) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      CoordService.doMessage(false, Level.FINE, 22, JVMinstance, jobID, nameSpace, "", "", -1);
      if ( here )
      {
         return lockServer.pendingLocks(JVMinstance, jobID, nameSpace);
      }
      else
      {
         try
         {
            LockEventPasser pa = new LockEventPasser(PENDINGLOCKS, JVMinstance, jobID, nameSpace, null, 0, false, false);
            Integer ret = (Integer)(conn.onErrorReconnectAndRetry(this, pa, rcTimeout));
            if ( nameSpace != null && reconnectHasHappenedL(jobID, nameSpace, false) )      // don't include hack for unconditional releaseLocks as reconnect is no problem at all - see above
            {
               resetReconnectDetectionL(jobID, nameSpace);      // clears the entry for the next round
               throw new CoordServiceException(false, 8);
            }
            return ret.intValue();
         }
         catch (CoordServiceException ex)
         {
            throw ex;      // e.g. after timeout or for reconnect
         }
         catch (Throwable th)
         {  // could be Throwable
            throw new CoordServiceException(false, th);
         }
      }
   }

// --- Pub/Sub Service Interface ---

   private static TreeMap reconnectedP = new TreeMap();     // the key is an EventNode; the value is a srvJVMID. If different it is a reconnect.
      // The list is a static member, hence recreated clients can be recognized as having run into a reconnect which cut Pub/Sub in a nameSpace/event scenario

   synchronized void Subscribe(String JVMinstance, String nameSpace, String event, Runnable reConnect) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      CoordService.doMessage(false, Level.FINE, 25, JVMinstance, new EventNode(nameSpace, event));
      if ( here )
      {
         pubSubServer.Subscribe(JVMinstance, nameSpace, event);
      }
      else
      {
         // Any remote failure, including a CoordServiceException from the retry loop, is reported
         // as code 13. After success, reconnectHasHappenedP records the event's server ID on first
         // use. If the ID has changed, reConnect runs synchronously while this adapter's lock is
         // held, so the caller can restore subscriptions.
         EventNode ev = new EventNode(nameSpace, event);
         try
         {
            LockEventPasser pa = new LockEventPasser(SUBSCRIBE, JVMinstance, event, nameSpace, null, 0, false, false);
            conn.onErrorReconnectAndRetry(this, pa, rcTimeout);
         }
         catch (Throwable th)  // may be Throwable
         {
            throw new CoordServiceException(false, 13, th.toString());
         }
         if ( reconnectHasHappenedP(ev) )
         {
            if ( reConnect != null )
            {
               reConnect.run();
            }
         }
      }
   }

   synchronized void Unsubscribe(String JVMinstance, String nameSpace, String event, Runnable reConnect) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      CoordService.doMessage(false, Level.FINE, 26, JVMinstance, new EventNode(nameSpace, event));
      if ( here )
      {
         pubSubServer.Unsubscribe(JVMinstance, nameSpace, event);
      }
      else
      {
         // Same detection as Subscribe: a changed server ID runs reConnect once, after the
         // unsubscribe call has gone to the new server.
         EventNode ev = new EventNode(nameSpace, event);
         try
         {
            LockEventPasser pa = new LockEventPasser(UNSUBSCRIBE, JVMinstance, event, nameSpace, null, 0, false, false);
            conn.onErrorReconnectAndRetry(this, pa, rcTimeout);
         }
         catch (Throwable th)  // may be Throwable
         {
            throw new CoordServiceException(false, 13, th.toString());
         }
         if ( reconnectHasHappenedP(ev) )
         {
            if ( reConnect != null )
            {
               reConnect.run();
            }
         }
      }
   }

   synchronized void Publish(String JVMinstance, String nameSpace, String event, String[] messages, Runnable reConnect) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      CoordService.doMessage(false, Level.FINE, 27, JVMinstance, new EventNode(nameSpace, event), CoordService.resolve(messages, false));
      if ( here )
      {
         pubSubServer.Publish(JVMinstance, nameSpace, event, messages);
      }
      else
      {
         // Same detection as Subscribe; the messages travel in keysOrMessages.
         EventNode ev = new EventNode(nameSpace, event);
         try
         {
            LockEventPasser pa = new LockEventPasser(PUBLISH, JVMinstance, event, nameSpace, messages, 0, false, false);
            conn.onErrorReconnectAndRetry(this, pa, rcTimeout);
         }
         catch (Throwable th)  // may be Throwable
         {
            throw new CoordServiceException(false, 13, th.toString());
         }
         if ( reconnectHasHappenedP(ev) )
         {
            if ( reConnect != null )
            {
               reConnect.run();
            }
         }
      }
   }

// --- Mini Space Service Interface ---

   synchronized String[] MSP_spaces() throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      // The remote path catches every Throwable, including CoordServiceException, and reports code
      // 13; there is no reconnect check.
      if ( here )
      {
         return miniSpaceServer.spaces();
      }
      else
      {
         try
         {
            SpacePasser pa = new SpacePasser(SPACES, null, null, null, 0, false, null, null);
            StringArray ret = (StringArray)(conn.onErrorReconnectAndRetry(this, pa, rcTimeout));
            return ret.array;
         }
         catch (Throwable th)
         {  // may be Throwable
            throw new CoordServiceException(false, 13, th.toString());
         }
      }
   }

   synchronized boolean MSP_contains(String nameSpace, String key) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      // No reconnect detection; a reconnect inside the retry loop is not reported to the caller.
      if ( here )
      {
         return miniSpaceServer.contains(nameSpace, key);
      }
      else
      {
         try
         {
            SpacePasser pa = new SpacePasser(CONTAINS, nameSpace, null, key, 0, false, null, null);
            Boolean ret = (Boolean)(conn.onErrorReconnectAndRetry(this, pa, rcTimeout));
            return ret.booleanValue();
         }
         catch (Throwable th)
         {  // could be Throwable
            throw new CoordServiceException(false, 13, th.toString());
         }
      }
   }

   /**
    * Disposes the object in the space and then marks this adapter disposed. In local mode the
    * server objects are dropped after the local dispose. In remote mode a failure throws code 13
    * before disposed is set, so disposed is set only after the remote call succeeds.
    */
   synchronized void MSP_dispose(String nameSpace, String objID) throws CoordServiceException
   {
      if (disposed)
      {
         return;
      }
      spaceSrvID = null;
      if ( here )
      {
         miniSpaceServer.dispose(CoordService.getJVMID(), nameSpace, objID);
         lockServer = null;
         pubSubServer = null;
         miniSpaceServer = null;
      }
      else
      {
         try
         {
            SpacePasser pa = new SpacePasser(DISPOSE, nameSpace, objID, null, 0, false, null, null);
            conn.onErrorReconnectAndRetry(this, pa, rcTimeout);
         }
         catch (Throwable th)
         {  // could be Throwable
            throw new CoordServiceException(false, 13, th.toString());
         }
      }
      disposed = true;
   }

   synchronized String[] MSP_keys(String nameSpace) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      if (here)
      {
         return miniSpaceServer.keys(nameSpace);
      }
      else
      {
         try
         {
            SpacePasser pa = new SpacePasser(KEYS, nameSpace, null, null, 0, false, null, null);
            StringArray ret = (StringArray)(conn.onErrorReconnectAndRetry(this, pa, rcTimeout));
            return ret.array;
         }
         catch (Throwable th)
         {  // could be Throwable
            throw new CoordServiceException(false, 13, th.toString());
         }
      }
   }

   synchronized byte[] MSP_read(String nameSpace, String objID, String key, int timeout, boolean forUpdate) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      byte[] retVal;
      if (here)
      {
         // The local path passes null as the expected server ID, since no reconnect can occur in
         // the same JVM.
         MSPasser ret = miniSpaceServer.read(CoordService.getJVMID(), nameSpace, objID, key, timeout, forUpdate, null);
         retVal = ret.data;
      }
      else
      {
         // Null unless an earlier forUpdate read of the same key recorded a server ID.
         final String oldSrvID = (String)spaceSrvID.get(key);
         try
         {
            final SpacePasser pa = new SpacePasser(READ, nameSpace, objID, key, timeout, forUpdate, null, oldSrvID);
            MSPasser ret = (MSPasser)(conn.onErrorReconnectAndRetry(this, pa, rcTimeout));
            // Set by the server, and code 8 is thrown when it is set.
            if ( ret.reConnected )
            {
               throw new CoordServiceException(false, 8);
            }
            retVal = ret.data;
         }
         catch (CoordServiceException ex)
         {
            throw ex;      // e.g. after timeout or for reconnect
         }
         catch (Throwable th)
         {  // could be Throwable
            throw new CoordServiceException(false, 13, th.toString());
         }
         finally
         {
            // Runs on success and on failure. A forUpdate read records the current server ID for
            // the key, so the following take, remove or write can detect a server change; a plain
            // read forgets the key.
            if (forUpdate)
            {
               spaceSrvID.put(key, conn.getSrvJVMID());
            }
            else
            {
               spaceSrvID.remove(key);
            }
         }
      }
      return retVal;
   }

   synchronized byte[] MSP_take(String nameSpace, String objID, String key, int timeout) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      byte[] retVal;
      if (here)
      {
         MSPasser ret = miniSpaceServer.take(CoordService.getJVMID(), nameSpace, objID, key, timeout, null);
         retVal = ret.data;
      }
      else
      {
         try
         {
            // Same expected-ID handling as MSP_read; the finally block then forgets the key
            // whatever the outcome.
            final String oldSrvID = (String)spaceSrvID.get(key);
            final SpacePasser pa = new SpacePasser(TAKE, nameSpace, objID, key, timeout, false, null, oldSrvID);
            MSPasser ret = (MSPasser)(conn.onErrorReconnectAndRetry(this, pa, rcTimeout));
            if ( ret.reConnected )
            {
               throw new CoordServiceException(false, 8);
            }
            retVal = ret.data;
         }
         catch (CoordServiceException ex)
         {
            throw ex;      // e.g. after timeout / for reconnect
         }
         catch (Throwable th)
         {  // could be Throwable
            throw new CoordServiceException(false, 13, th.toString());
         }
         finally
         {
            spaceSrvID.remove(key);
         }
      }
      return retVal;
   }

   synchronized boolean MSP_remove(String nameSpace, String objID, String key, int timeout) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      boolean retVal;
      if (here)
      {
         MSPasser ret = miniSpaceServer.remove(CoordService.getJVMID(), nameSpace, objID, key, timeout, null);
         retVal = ret.retVal;
      }
      else
      {
         try
         {
            // The server's reConnected flag turns into code 8, and the key's recorded ID is
            // dropped in finally.
            final String oldSrvID = (String)spaceSrvID.get(key);
            final SpacePasser pa = new SpacePasser(REMOVE, nameSpace, objID, key, timeout, false, null, oldSrvID);
            MSPasser ret = (MSPasser)(conn.onErrorReconnectAndRetry(this, pa, rcTimeout));
            if ( ret.reConnected )
            {
               throw new CoordServiceException(false, 8);
            }
            retVal = ret.retVal;
         }
         catch (CoordServiceException ex)
         {
            throw ex;      // e.g. after timeout/for reconnect
         }
         catch (Throwable th)
         {  // could be Throwable
            throw new CoordServiceException(false, 13, th.toString());
         }
         finally
         {
            spaceSrvID.remove(key);
         }
      }
      return retVal;
   }

   synchronized boolean MSP_write(String nameSpace, String objID, String key, int timeout, byte[] entry) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      boolean retVal;
      if (here)
      {
         MSPasser ret = miniSpaceServer.write(CoordService.getJVMID(), nameSpace, objID, key, timeout, entry, null);
         retVal = ret.retVal;
      }
      else
      {
         try
         {
            // entry travels as the passer's data, and the key's recorded ID is dropped in finally
            // whether the write succeeds or fails.
            final String oldSrvID = (String)spaceSrvID.get(key);
            final SpacePasser pa = new SpacePasser(WRITE, nameSpace, objID, key, timeout, false, entry, oldSrvID);
            MSPasser ret = (MSPasser)(conn.onErrorReconnectAndRetry(this, pa, rcTimeout));
            if ( ret.reConnected )
            {
               throw new CoordServiceException(false, 8);
            }
            retVal = ret.retVal;
         }
         catch (CoordServiceException ex)
         {
            throw ex;      // e.g. after timeout/for reconnect
         }
         catch (Throwable th)
         {  // could be Throwable
            throw new CoordServiceException(false, 13, th.toString());
         }
         finally
         {
            spaceSrvID.remove(key);
         }
      }
      return retVal;
   }

   synchronized boolean PingL(String jobID, String nameSpace, boolean detectReconnect) throws CoordServiceException
   {
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      // The local path always reports true without contacting anything.
      CoordService.doMessage(false, Level.FINE, 48);
      if ( here )
      {
         return true;
      }
      try
      {
         // Round trip with outer timeout 0; a broken link still gets one reconnect attempt, which
         // waits up to rcTimeout.
         conn.getSrvJVMID(0);
         // Checks the job/nameSpace scope without starting tracking, clears it and throws code 8
         // when the server changed.
         if ( detectReconnect && reconnectHasHappenedL(jobID, nameSpace, false) )
         {
            resetReconnectDetectionL(jobID, nameSpace);      // clears the entry for the next round
            throw new CoordServiceException(false, 8);
         }
         return true;
      }
      catch (CoordServiceException ex)
      {
         // Only exceptions reporting reConnected() propagate; failures wrapped by getSrvJVMID and
         // any other Throwable turn into false.
         if ( !ex.reConnected() )
         {
            return false;      // the server cannot be reached
         }
         throw ex;      // for reconnect
      }
      catch (Throwable th)
      {
         return false;
      }
   }

   synchronized boolean PingP(EventNode ev, Runnable reConnect) throws CoordServiceException
   {
      boolean ret = true;
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      CoordService.doMessage(false, Level.FINE, 48);
      if ( here )
      {
         return true;
      }
      try
      {
         // A failed round trip only sets the result to false; the reconnect check below still
         // runs, so reConnect can fire even when the ping reports false.
         conn.getSrvJVMID(0);
      }
      catch (Throwable th)
      {
         ret = false;
      }
      if ( reconnectHasHappenedP(ev) )
      {
         if ( reConnect != null )
         {
            reConnect.run();
         }
      }
      return ret;
   }

   synchronized boolean MSP_ping() throws CoordServiceException
   {
      boolean ret = true;
      if (disposed)
      {
         throw new CoordServiceException(false, 2);
      }
      if ( !CoordService.isAvailable() )
      {
         throw new CoordServiceException(false, 3);
      }
      CoordService.doMessage(false, Level.FINE, 48);
      if ( here )
      {
         return true;
      }
      try
      {
         // Reports only reachability; no reconnect detection is done.
         conn.getSrvJVMID(0);
      }
      catch (Throwable th)
      {
         ret = false;
      }
      return ret;
   }

// --- Reconnect Detection ---

   private boolean reconnectHasHappenedL(String jobID, String nameSpace, boolean setAlso)
   {
      // Synchronizes on the static map, since adapters share it but hold different instance locks.
      synchronized (reconnectedL)
      {
         // With nameSpace null, every scope of the job is checked. tailMap starts at "jobID||" and
         // the keys are sorted, so the job's keys come first and the first key without the prefix
         // ends the scan. Example: "j1||a"→"A", "j1||b"→"B", current "B": "j1||a" differs, so the
         // result is true.
         if ( nameSpace == null && jobID != null )     // reconnects only interesting if there was a set up before
         {
            final SortedMap som = reconnectedL.tailMap(jobID + "||");      // get all with "jobID || " prefix
            final Set range = som.keySet();
            Iterator it = range.iterator();
            while ( it.hasNext() )
            {
               String curr = (String)it.next();
               if ( curr.startsWith(jobID + "||") )
               {
                  String entry = (String)reconnectedL.get(curr);
                  if ( entry.equals(conn.getSrvJVMID()) )
                  {
                     continue;
                  }
                  else
                  {
                     return true;   // reconnect has happened
                  }
               }
               else
               {
                  return false;   // no reconnect has performed so far
               }
            }
            return false;   // no reconnect has performed
         }

         // Also reached when jobID is null; string concatenation then puts "null" into the key.
         final String entry = (String)reconnectedL.get(jobID + "||" + nameSpace);
         if ( entry == null )
         {
            // Only acquire calls pass true; every other caller just compares. On a mismatch the
            // entry is left in place for the caller to reset.
            if ( setAlso )
            {
               reconnectedL.put(jobID + "||" + nameSpace, conn.getSrvJVMID());
            }
            return false;  // no reconnect has performed
         }

         if ( entry.equals(conn.getSrvJVMID()) )
         {
            return false;  // no reconnect has performed
         }
         else
         {
            return true;   // reconnect has happened
         }
      }
   }

   /**
    * Three cases: one scope key, every key of the job, or the whole map when jobID is null. It
    * locks the map, not the adapter.
    */
   void resetReconnectDetectionL(String jobID, String nameSpace)
   {
      synchronized (reconnectedL)
      {
         if ( jobID != null && nameSpace != null )     // for the normal case
         {
            reconnectedL.remove(jobID + "||" + nameSpace);
         }
         else if ( nameSpace == null && jobID != null )     // remove all with that prefix
         {
            final SortedMap som = reconnectedL.tailMap(jobID + "||");      // get all with "jobID || " prefix
            final Set range = som.keySet();
            Iterator it = range.iterator();
            while ( it.hasNext() )
            {
               String curr = (String)it.next();
               if ( curr.startsWith(jobID + "||") )
               {
                  // Removing through the tailMap key set iterator removes the key from
                  // reconnectedL itself.
                  it.remove();
               }
               else
               {
                  break;   // done as sorted
               }
            }
         }
         else     // no jobID given: remove all
         {
            reconnectedL.clear();
         }
      }
   }

   /**
    * Records the server ID on first sight for every caller. The TreeMap without comparator
    * requires EventNode keys that are Comparable.
    */
   private boolean reconnectHasHappenedP(EventNode ev)
   {
      synchronized (reconnectedP)
      {
         final String entry = (String)reconnectedP.get(ev);
         if ( entry == null )
         {
            reconnectedP.put(ev, conn.getSrvJVMID());
            return false;  // no reconnect has performed
         }

         if ( entry.equals(conn.getSrvJVMID()) )
         {
            return false;  // no reconnect has performed
         }
         else
         {
            // Removing the entry means the next call records the new ID, so after one reconnect
            // only the first check for this event in the JVM returns true.
            reconnectedP.remove(ev);   // was only used for detection - get rid of anything
            return true;   // reconnect has happened
         }
      }
   }

   private void resetReconnectDetectionP(EventNode ev)
   {
      synchronized (reconnectedP)
      {
         reconnectedP.remove(ev);
      }
   }

   /**
    * Disconnects the connection shared by every adapter. The next remote call's attach reconnects,
    * and because srvJVMID is kept, that reconnect compares with the old ID.
    */
   public static void shutdown() throws CoordServiceException
   {
      conn.disconnect();
   }
}
