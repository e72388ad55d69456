package com.sap.b1i.coordservice;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;

class LockServer
  {
  
  // this is how we keep track of our locks
  // locks are stored in LockInstance structs, and have a "view" of:
  //  - JVMinstance ID, Job ID and a Name Space
  //  - key/ns strings
  
  private static TreeSet    jobIDView    = new TreeSet();
  private static TreeMap    keyNsView    = new TreeMap();
  
  // we sync through this object
  private static Object     locker       = new Object(); 
  

  LockServer()
    { 
    super();
    }
  
  
  boolean[] acquireLocks(String JVMinstance, String jobID, String nameSpace, String[] keys, 
                          int timeout, boolean atomic, boolean readOnly)
              throws CoordServiceException
    {
    boolean failure = false;
    boolean[] results = new boolean[keys.length];
    String[] fresh = notHeld(JVMinstance, jobID, nameSpace, keys);
    

    ExpiryTimer exp = new ExpiryTimer(timeout);
    
    try
      {
      for(int i = 0; i < keys.length; i++)
        {
        // handle "blocking" locks
        if(acquireLock(JVMinstance, jobID, nameSpace, readOnly, keys[i], exp.remaining(false)))
          {
          results[i] = true;
          }
        else
          {
          results[i] = false;
          failure = true;
          }  
        }  
      }
    catch(CoordServiceException ex)
      {
      failure = true;
      throw new CoordServiceException(true, ex);
      }
    catch (Throwable th)
      {
      failure = true;
      throw new CoordServiceException(true, th);
      }
    finally
      {
      if(atomic && failure)
        {
        // release any leftovers
        CoordService.doMessage(true, Level.FINER, 1, JVMinstance, 
                                                 jobID, nameSpace, "", timeout+"", readOnly?1:0);
        releaseLocks(JVMinstance, jobID, nameSpace, fresh);
        }
      }
    
    // in atomic mode a single failed lock makes all of them fail
    if(atomic && failure)
      {
      for(int i = 0; i < keys.length; i++)
        results[i] = false;
      }
    
    return results;
    }
  
  
  boolean[] acquireLocks2(String JVMinstance, String jobID, String nameSpace, String[] keys, 
                                int timeout, boolean atomic, boolean[] readOnly)
                throws CoordServiceException
    {
    boolean failure = false;
    boolean[] results = new boolean[keys.length];
    String[] fresh = notHeld(JVMinstance, jobID, nameSpace, keys);
    
    ExpiryTimer exp = new ExpiryTimer(timeout);
    
    try
      {
      for(int i = 0; i < keys.length; i++)
        {
        // handle "blocking" locks
        if(acquireLock(JVMinstance, jobID, nameSpace, readOnly[i], keys[i], exp.remaining(false)))
          {
          results[i] = true;
          }
        else
          {
          results[i] = false;
          failure = true;
          }  
        }  
      }
    catch(CoordServiceException ex)
      {
      failure = true;
      throw new CoordServiceException(true, ex);
      }
    catch (Throwable th)
      {
      failure = true;
      throw new CoordServiceException(true, th);
      }
    finally
      {
      // release any leftovers
      if(atomic && failure)
        {
        CoordService.doMessage(true, Level.FINER, 1, JVMinstance, 
                                                 jobID, nameSpace, "", timeout+"", -1);
        releaseLocks(JVMinstance, jobID, nameSpace, fresh);
        }
      }
    
    // in atomic mode a single failed lock makes all of them fail
    if(atomic && failure)
      {
      for(int i = 0; i < keys.length; i++)
        results[i] = false;
      }
    
    return results;
    }
  
  
  // the keys the job does not hold yet; a failed atomic request releases only these
  private static String[] notHeld(String JVMinstance, String jobID, String nameSpace, String[] keys)
    {
    Vector ret = new Vector();
    synchronized(locker)
      {
      for(int i = 0; i < keys.length; i++)
        {
        LockAnchor found = (LockAnchor) keyNsView.get(new LockAnchor(keys[i], nameSpace, true));
        if((found == null) || !found.items.contains(new LockItem(jobID, JVMinstance)))
          ret.add(keys[i]);
        }
      }
    String retStr[] = new String[ret.size()];
    return (String[])ret.toArray(retStr);
    }
  
  
  // -- blocking proposition --
  static boolean acquireLock(String JVMinstance, String jobID, String nameSpace, boolean readOnly, String key, long timeout)
        throws CoordServiceException
    {
    ChangeMessenger.Notifier notifier = null;
    
    boolean ret;
    try
      {
      do
        {
        synchronized(locker)
          {
          LockAnchor search = new LockAnchor(key, nameSpace, readOnly);
          LockItem   item   = new LockItem(jobID, JVMinstance);
          LockInstance inf = new LockInstance(search, item);
            
          CoordService.doMessage(true, Level.FINER, 2, inf);
            
          // find a lock with the same key space...
          LockAnchor found = (LockAnchor) keyNsView.get(search);
            
          if(found == null)
            {
            // this is a new key/ns -lock !
            search.items.add(item);
            jobIDView.add(inf);
            keyNsView.put(search, search);
            CoordService.doMessage(true, Level.FINE, 62, inf);
            return true;
            }
        
          // ok... there is one already!
          // it might as well exist with no items/locks 
          if(found.items.size() == 0)
            {
            found.setLockMode(readOnly); // override if required
            found.items.add(item);
            LockInstance inf2 = new LockInstance(found, item);
            jobIDView.add(inf2);
            CoordService.doMessage(true, Level.FINE, 66, inf2);
            return true;
            }
          // a read-lock will "upgrade" to writable lock only if we are its only holder

          // the existing lock has the other mode than the requested one
          if(found.isRLock() != search.isRLock())
            {
            if(!found.isRLock())  // existing is W and this is request for R
              {
              // a write lock we already hold covers the read request
              if(found.items.contains(item))
                {
                CoordService.doMessage(true, Level.FINE, 58, inf);
                return true;
                }
              CoordService.doMessage(true, Level.FINE, 63, inf);
              if(notifier == null)
                notifier = found.msg.applyForNotification(timeout, 3);
              }
            else    // existing is R and request is for W
              {
              // if there is just one and we are it, we bring it to a W -lock
              if(found.items.size() == 1)
                {
                if(found.items.contains(item))
                  {
                  found.setLockMode(false);
                  CoordService.doMessage(true, Level.FINE, 59, inf);
                  return true;
                  }
                // not in there
                CoordService.doMessage(true, Level.FINE, 52, inf);
                if(notifier == null)
                  notifier = found.msg.applyForNotification(timeout, 3);
                }
                // more than one...
              else
                {
                // we share it with others, wait for them to leave
                if(found.items.contains(item))
                  {
                  CoordService.doMessage(true, Level.FINE, 65, inf);
                  if(notifier == null)
                    notifier = found.msg.applyForNotification(timeout, 2);
                  }
                else
                  {
                  CoordService.doMessage(true, Level.FINE, 52, inf);
                  if(notifier == null)
                    notifier = found.msg.applyForNotification(timeout, 3);
                  }
                }
              }    
            }
          else
            {
            // here is potential for retains from multiple instances
            if(found.items.contains(item))
              {
              // already there...
              CoordService.doMessage(true, Level.FINE, 3, inf);
              return true;              
              }
            else
              {
              // read locks can be shared
              if(found.isRLock())
                {
                boolean doit = true;
                // there is a chance that our addition blocks another sequence
                // so check if there is anyone before us
                if(notifier == null)
                  {
                  if(found.msg.hasPendingSolicitations())
                    {
                    notifier = found.msg.applyForNotification(timeout, 3);
                    doit = false;
                    }
                  }
                if(doit)
                  {
                  found.items.add(item);
                  LockInstance instance = new LockInstance(found, item);
                  jobIDView.add(instance);
                  CoordService.doMessage(true, Level.FINE, 64, inf);
                  return true;
                  }
                }
              else
                {                         
                // wouldn't go through due to exclusive lock... we are not in it
                CoordService.doMessage(true, Level.FINE, 4, inf);
                if(notifier == null)
                  notifier = found.msg.applyForNotification(timeout, 3);
                }
              }
            }
          }
        if(notifier == null)
          throw new CoordServiceException(true, 15);
        // if no change... just return... we have been "timeouted" out...
        ret = notifier.take();
        }
      while(ret);
      }
    finally
      {
      if(notifier != null)
        notifier.dispose();
      }
    return false;
    }
  
  
  boolean[] releaseLocks(String JVMinstance, String jobID, String nameSpace, String[] keys)
              throws CoordServiceException
    {
    if((nameSpace == null) && (keys != null))
      throw new CoordServiceException(true, 0);
    if((nameSpace != null) && ((jobID == null) || (JVMinstance == null)))
      throw new CoordServiceException(true, 1);
    
    synchronized(locker)
      {
      // we wish to remove everything with the JVMinstance, jobID filter
      if(keys == null)
        {
        // we do not support wildcards in release or any other methods as we do not want
        // possible errors in args to result into disastrous wide release...
        iterateLocksFiltered(JVMinstance, jobID, nameSpace, true);
        return null;
        }
      // release of single key/ns pairs
      boolean[] result = new boolean[keys.length];
      
      for(int i = 0; i < keys.length; i++)
        {
        LockInstance  curr = new LockInstance(keys[i], nameSpace, jobID, JVMinstance);
        result[i] = releaseLock(curr, null);
        }
      return result;
      }
    }
  
  
  // filters that are null match any value
  private static int iterateLocksFiltered(String JVMinstance, String jobID, String nameSpace, boolean release)
    {
    int count = 0;
        
    // in case jobID is null, then it is "any"
    if(jobID == null)
      {
      if(JVMinstance == null)
        { CoordService.doMessage(true, Level.FINER, 9); }
      else
        { CoordService.doMessage(true, Level.FINER, 8, JVMinstance); }
      Iterator it = jobIDView.iterator();
      
      count = loopLocks(it, JVMinstance, jobID, nameSpace, release);
      }
    else
      {
      // we are interested in a definite jobID range
      LockInstance search = new LockInstance(jobID);
      CoordService.doMessage(true, Level.FINER, 5, search);
      SortedSet tail = jobIDView.tailSet(search);
      
      // iterate through the whole tailSet() trying each...
      Iterator it = tail.iterator();
      
      count = loopLocks(it, JVMinstance, jobID, nameSpace, release);
      }
    
    return count;
    }
  
  
  private static int loopLocks(Iterator it, String JVMinstance, String jobID, String nameSpace, boolean release)
    {
    int count = 0;
    while(it.hasNext())
      {
      LockInstance curr = (LockInstance)it.next();
      // the set is ordered by job ID, so stop at the first entry of another job
      if((jobID != null) && (!jobID.equals(curr.item.jobID)))
        break;
        
      // all semantics required by filters
      if(((nameSpace == null) || (nameSpace.equals(curr.anchor.nameSpace))) && 
         ((JVMinstance == null) || (JVMinstance.equals(curr.item.JVMinstance))))
        {
        count++;
        if(release)
          releaseLock(curr, it);
        }
      }
    return count;
    }
  
  
  private static boolean releaseLock(LockInstance instance, Iterator it)
    {
    LockAnchor found = (LockAnchor)keyNsView.get(instance.anchor);
        
    if(found == null)
      {
      CoordService.doMessage(true, Level.FINE, 10, instance);
      return true;
      }
    
    // remove item from the anchor
    if(!found.items.remove(instance.item))
      {
      CoordService.doMessage(true, Level.FINE, 7, instance);
      // already dropped...
      return false;
      }
        
    if(it == null)
      {
      jobIDView.remove(instance);
      }
    else
      it.remove();
        
    if(found.items.size() == 0)
      {
      // get rid of the key/ns mapping in case nobody is pending                      
      if(!found.msg.hasPendingSolicitations())
        keyNsView.remove(found);
      else
        found.msg.reportChange();
      }
    else
      {
      // indicate all messages in the queue
      found.msg.reportChange();
      }
        
    CoordService.doMessage(true, Level.FINE, 6, instance);
    return true;
    }
  
  
  int pendingLocks(String JVMinstance, String jobID, String nameSpace)
    throws CoordServiceException
    {
    LockInstance inf = new LockInstance("", nameSpace, jobID, JVMinstance);
    CoordService.doMessage(true, Level.FINER, 12, inf);
            
    synchronized(locker)
      {
      return iterateLocksFiltered(JVMinstance, jobID, nameSpace, false);
      }
    }
  
  
  static String[] pendingLocks(String JVMinstance)
    throws CoordServiceException
    {
    synchronized(locker)
      {
      Vector ret = new Vector();
      Iterator it = jobIDView.iterator();
      while(it.hasNext())
        {
        LockInstance curr = (LockInstance)it.next();
        if((JVMinstance == null) || (JVMinstance.equals(curr.item.JVMinstance)))
          ret.add(curr.toStringEntry());
        }
      String retStr[] = new String[ret.size()];
      return (String[])ret.toArray(retStr);
      }
    }
        
    
    }
