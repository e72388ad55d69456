/*
 * Queues callers that wait for a change, ordered by priority level, then creation time, then a
 * sequence number, and hands each change report only to the head of that queue. A caller gets a
 * Notifier from applyForNotification and then calls take, which blocks until its timer runs out,
 * or poll, which does not block. A reporter calls reportChange, which sets the flag of whichever
 * Notifier is first. Each removal from the queue passes a report on to the new head. The queue is
 * guarded by the messenger's lock, and each Notifier's flag by its own monitor.
 */
package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.CmdPrompt;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.TreeSet;

class ChangeMessenger
{
    /**
     * Sequence number given to each new Notifier; it breaks ties between notifiers with the same
     * priority and timestamp.
     */
    private long
        counter = 0;
        
    /**
     * Waiting notifiers in compareTo order. Stays null until the first applyForNotification, and
     * every reader treats null as an empty queue.
     */
    private TreeSet
        appliers = null;

        
    class Notifier implements Comparable
    {
        private int
            priorityLevel;
            
        private long
            timestamp,
            counter;
            
        private ExpiryTimer
            timeout;
            
        private ChangeMessenger
            embedder;
            
        private NotificationFlag
            flag = new NotificationFlag();
            
        /**
         * Volatile because reporter threads read it without holding the flag's lock.
         */
        private volatile boolean
            disposed = false;
        
        private class NotificationFlag
        {
            /**
             * status holds a report that has not been consumed yet; notified records that set was
             * called while get was running.
             */
            private boolean
                notified = false,
                status   = false;

            /**
            *   Called by the reporter.
            */
            private synchronized void set( boolean status )
            {
                this.status = status;
                this.notified = true;
                // Wakes the thread blocked in get on this flag.
                notify();
            }

            /**
            *   @param timeout  0= do not block, -1= no timeout       
            *   @return 0= no, 1= empty, 2= yes, 3= lost
            */
            private synchronized int get( long timeout )
            {
                try
                {
                    // Only a set that arrives during this call ends the wait; a report from before
                    // the call is still held in status.
                    this.notified = false;
                    
                    // Either the call must not block or a report is already waiting, so the result
                    // is returned at once and status is cleared.
                    if( (timeout == 0) || this.status )
                    {
                        boolean
                            ret = this.status;
                                    
                        this.status = false;
                        if( ret )
                        {
                            if( timeout == 0 )
                                return 3;
                            else
                                return 2;
                        }
                        else
                            return 1;
                    }
                    else
                    {
                        // -1 becomes 0 because wait(0) waits with no time limit; to then stays 0,
                        // which marks that there is no deadline.
                        if( timeout == -1 )
                            timeout = 0;
                            
                        long
                            to = 0,
                            deltaT = timeout;
                            
                        if( timeout > 0 )
                        {
                            Date
                                now = new Date();
                                            
                            to = now.getTime() + timeout;
                        }
                         
                        while( true )
                        {
                            // Checked at the top of each pass so that a wakeup without a set goes
                            // back to waiting.
                            if( this.notified )
                                break;
                        
                            wait( deltaT );
                            // without a deadline keep waiting until notified
                            if( to == 0 )
                                continue; 
            
                            Date
                                now = new Date();
                            long
                                currT = now.getTime();
                            // The wait is shortened to the time left. For example, with a timeout
                            // of 5000 and a wakeup after 2000 without notification, the next wait
                            // is 3000.
                            if( currT < to )
                                deltaT = to - currT;
                            else
                            {
                                // The deadline has passed. A report whose set landed at the
                                // deadline gives 3; otherwise the result is 0.
                                boolean
                                    ret = this.status;
                                this.status = false;
                                if( ret )
                                    return 3;
                                else
                                    return 0;
                            }
                        }
                        
                        boolean
                            ret = this.status;
                        this.status = false;                    
                        if( ret )
                            return 2;
                        else
                            return 1;
                    }
                }
                catch( InterruptedException ex )
                {
                    // An interrupt is reported as 1, so take returns false but does not retire the
                    // notifier.
                    return 1;
                }
                finally
                {
                    // Clears notified on every way out, including the interrupt path.
                    this.notified = false;
                }
            }
        }
            
        /**
        *   Used by the embedder.
        */
        private Notifier( ChangeMessenger embedder, 
                          long timeout, int prio,
                          long counter )
        {
            this.priorityLevel = prio;
            this.timestamp = System.currentTimeMillis();
            this.counter = counter;
            // The deadline is fixed at creation; take asks the timer for the time still left.
            this.timeout = new ExpiryTimer( timeout, false );
            this.embedder = embedder;
        }
            
        /**
         * Because the counter values differ, two distinct notifiers never compare equal, so the
         * TreeSet keeps both even when they share a priority and a millisecond. For example,
         * counters 4 and 5 at prio 1 sort 4 first.
         */
        public int compareTo( Object other )
        {
            Notifier
                oth = (Notifier)other;
                
            if( this.priorityLevel < oth.priorityLevel )
                return -1;
            if( this.priorityLevel > oth.priorityLevel )
                return 1;
                
            if( this.timestamp < oth.timestamp )
                return -1;
            if( this.timestamp > oth.timestamp )
                return 1;
                
            if( this.counter < oth.counter )
                return -1;
            if( this.counter > oth.counter )
                return 1;
                
            return 0;
        }
            
        /**
        *   This is called by the reporter.
        */
        private void reportChange()
        {
            // A disposed notifier ignores reports, so a late report cannot set its flag.
            if( !this.disposed )
                this.flag.set( true );
        }
        
        boolean poll()
        {
            if( this.disposed )
                return false;
                
            // Non-blocking read: a pending report gives 3 and returns true, and no report gives 1
            // and returns false.
            int
                ret = this.flag.get( 0 );
            
            // 0 means the notifier has expired; it is taken out of the queue so later reports go
            // to the next one.
            if( ret == 0 )
            {
                this.embedder.removeApplier( this );
                this.disposed = true;
            }
            
            if( ret < 2 )
                return false;
            else
                return true;
        }    
            
        boolean take()
        {
            if( this.disposed )
                return false;
                
            long
                rest = this.timeout.remaining( false );
                        
            // Blocks for the time left on the timer. Codes 2 and 3 mean a report arrived; 0 and 1
            // mean none did.
            int
                ret = this.flag.get( rest );
            
            // The deadline has passed; on 3 the report is still returned as true, but the notifier
            // is retired.
            if( (ret == 0) || (ret == 3) )
            {
                this.embedder.removeApplier( this );
                this.disposed = true;
            }

            if( ret < 2 )
                return false;
            else
                return true;
        }

        void dispose()
        {
            // The order matters: the notifier leaves the queue and is marked disposed before its
            // flag is set.
            this.embedder.removeApplier( this );
            this.disposed = true;
            // Setting false wakes a take blocked on this flag; take then gets 1 and returns false.
            this.flag.set( false );
        }
    }

/******************************************************************************/
    
    private void lazyInit()
    {
        // Called only from a synchronized method, so only one set is ever created.
        if( this.appliers == null )
            this.appliers = new TreeSet();
    }
    
    /**
    *   Called by Notifiers.
    */
    private synchronized void removeApplier( Notifier candidate )
    {
        if( this.appliers != null )
        {
            this.appliers.remove( candidate );
            // Passes a report on to whichever notifier is now first. The removed one may not have
            // been the head.
            reportChange();
        }
    }
    
    /**
    *   Entry point for callers.
    *   @param timeout  in msecs. -1= do not block, 0= no timeout
    *   @param priolevel  priority level of the caller. The lower, the higher priority.
    */
    synchronized Notifier applyForNotification( long timeout, int priolevel )
    {
        lazyInit();
        
        // The post-increment gives each notifier a distinct number, starting at 0.
        Notifier
            ntf = new Notifier( this, timeout, priolevel, this.counter++ );
        
        this.appliers.add( ntf );

        return ntf;        
    }
    
    /**
    *   Entry point for those callers which have the operation status
    *   reported by the observed object itself.
    */
    synchronized void reportChange()
    {
        if( this.appliers == null )
            return;
            
        try
        {
            // first() throws NoSuchElementException on an empty queue; that is caught below, so a
            // report with no one waiting is dropped and not kept.
            Notifier
                current = (Notifier)this.appliers.first();
            
            current.reportChange();
        }
        catch( NoSuchElementException ex )
        {}
    }
    
    /**
    *   Entry point for those callers which report the change to themselves.
    */
    synchronized boolean hasPendingSolicitations()
    {
        if( this.appliers == null )
            return false;

        return this.appliers.size() > 0;
    }
    
    /**
    *   Entry point for those callers which report the change to themselves.
    *   @param ntf   is the notifier that is just calling this function, null if none.
    */
    synchronized boolean hasOtherPendingSolicitationsThan( Notifier ntf )
    {
        if( this.appliers == null )
            return false;

        int
            cnt = this.appliers.size();
            
        if( cnt == 0 )
            return false;
    
        // The caller's own entry is left out of the count. For example, a queue holding ntf and
        // one other gives 2 minus 1, which is true; a queue holding only ntf gives false. A null
        // or absent ntf counts all entries.
        if( ntf != null )
        {
            if( this.appliers.contains( ntf ) )
                cnt--;
        }
            
        if( cnt == 0 )
            return false;
        else
            return true;
    }

/******************************************************************************/
/*TEST UTILS*/

    public static void main( String[] args )
    {
        CmdPrompt
            prm = new CmdPrompt();
        
        try
        {
            prompt( prm );
        }
        catch( CoordServiceException ex )
        {
            System.out.println( ex.toString() );
        }
    }
    
    private static void help()
    {
	System.out.println( " help" );
	System.out.println( " apply <secsTo> <prio>" );
	System.out.println( " pending" );
	System.out.println( " change" );
	System.out.println( " exit" );
    }
    
    private static void prompt( CmdPrompt prm )
	throws CoordServiceException
    {
	int
	    cnt = 0;
                    
	System.out.println( "ChangeMessenger" );
	help();
                        
	ChangeMessenger
	    msg = new ChangeMessenger();
                            
	String
	    command = "";
	
	loop: while( true )
	{
	    prm.prompt();
	    if( prm.hasMoreArguments() )
	    {
		command = prm.getNextArg();
		if( command.equals( "exit" ) )
		    break;
		else
		if( command.equals( "help" ) )
		{
		    help();
		    continue;
		}
		else
		if( command.equals( "apply" ) )
		{
		    // An apply command with a missing argument goes back to the prompt without doing
		    // anything.
		    if( !prm.hasMoreArguments() )
			continue loop;
		    String
			to = prm.getNextArg();
		    if( !prm.hasMoreArguments() )
			continue loop;
		    String
			prio = prm.getNextArg();
		    
		    try
		    {
			long
			    tol = Long.parseLong( to );
			int
			    prioi = Integer.parseInt( prio );
			
			// Console test waiter: its constructor starts its own thread, which applies for
			// notification and calls take until it returns false.
			class Waiter
			    implements Runnable
			{
			    private ChangeMessenger
				msg;
				
			    private int
				cnt,
				prio;
				
			    private long
				timeout;
				
			    Waiter( ChangeMessenger
					msg,
				    int cnt,
				    long timeout,
				    int prio )
			    {
				this.msg = msg;
				this.cnt = cnt;
				this.timeout = timeout;
				this.prio = prio;
				Thread
				    th = new Thread( this );
				th.start();
			    }
			    
			    public void run()
			    {
				System.out.println( "\nStart solicitation #"+this.cnt+", to="+this.timeout+", prio="+this.prio );
				Notifier
				    nfy = this.msg.applyForNotification( this.timeout, this.prio );
				boolean
				    ok = true;
				while( ok )
				{
				    ok = nfy.take();
				    System.out.println( "\nNotific.status of #"+this.cnt+": "+ok );
				}
			    }
			}
			
			// Seconds are converted to milliseconds, for example 3 becomes 3000. The Waiter
			// reference can be dropped because the constructor has already started the thread.
			new Waiter( msg, ++cnt, tol*1000, prioi );
		    }
		    catch( NumberFormatException ex )
		    {}
		}
		else
		if( command.equals( "pending" ) )
		{
		    System.out.println( "\nSolicitations pending: "+msg.hasPendingSolicitations() );
		}
		else
		if( command.equals( "change" ) )
		{
		    // Hands a report to the head of the queue, if there is one, and wakes its waiter.
		    msg.reportChange();
		}
	    }
	}
    }
}
