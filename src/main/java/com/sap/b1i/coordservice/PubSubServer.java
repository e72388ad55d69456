/*
 * Keeps, per nameSpace and event, the JVM instances subscribed on this server and fans each
 * published message array out to them. Subscribe and Unsubscribe edit the static recipients map,
 * and Publish looks up a session per recipient, starting an AsyncPublisher with that session's
 * callback. This server's own JVM without a session is served with no callback; any other
 * recipient without a session is dropped. All access to recipients is locked on the map itself.
 */
package com.sap.b1i.coordservice;

import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

/** class PubSubServer implements a zookeeper-like PubSub system, as BE-engine.
 */
class PubSubServer {
    /**
     * Maps EventNode to a Vector of JVM instance strings.
     */
    private static TreeMap recipients = new TreeMap();
    /** method Subscribe - registers the caller as recipient of the event.
     */
    void Subscribe (String JVMinstance, String nameSpace, String event) throws CoordServiceException {
        Vector subscribers = null;
        EventNode search = new EventNode(nameSpace, event);
        CoordService.doMessage(true, Level.FINE, 25, JVMinstance, search);
        synchronized (recipients) {
            subscribers = (Vector)recipients.get(search);
            if (subscribers == null) subscribers = new Vector();
            // Subscribing twice from the same JVM instance keeps a single entry, so it is
            // published to once.
            if (!subscribers.contains(JVMinstance)) subscribers.add(JVMinstance);
            recipients.put(search, subscribers);
        }
    }
    
    /** method Unsubscribe - removes the caller as recipient of the event.
     */
    void Unsubscribe (String JVMinstance, String nameSpace, String event) throws CoordServiceException {
        Vector subscribers = null;
        EventNode search = new EventNode(nameSpace, event);
        CoordService.doMessage(true, Level.FINE, 26, JVMinstance, search);
        synchronized (recipients) {
            subscribers = (Vector)recipients.get(search);
            if (subscribers == null) return;
            subscribers.remove(JVMinstance);
            // Unsubscribe removes an event once its list becomes empty.
            if (subscribers.size() == 0) recipients.remove(search);
            else recipients.put(search, subscribers);
        }
    }
    
    /** method Publish -  publishes a list of entries.
     */
    void Publish (String JVMinstance, String nameSpace, String event, String[] messages) throws CoordServiceException {
        Vector subscribers = null;
        EventNode search = new EventNode(nameSpace, event);
        CoordService.doMessage(true, Level.FINE, 27, JVMinstance, search, 
                               CoordService.resolve(messages, false));
        synchronized (recipients) {
            subscribers = (Vector)recipients.get(search);
            if (subscribers == null) return;
            for (int i=0;i<subscribers.size();i++) {
                // send the event; recipients without a session are dropped unless it is this server.
                String recipient = (String)subscribers.get(i);
                CoordService.doMessage(true, Level.FINER, 29,
                        JVMinstance, search, recipient);
                COSServerSessionImpl sess = COSServerSessionFactoryImpl.retrieveSession(recipient, false);
                if (sess == null) {
                    // The server's own JVM ID is kept even without a session.
                    if (recipient.equals(CoordService.getJVMID())) {
                        // publish to ourself.
                        AsyncPublisher pub = new AsyncPublisher(JVMinstance, nameSpace, event, messages, (COSPubCallback)null);
                        pub.start();
                    }
                    else {
                        CoordService.doMessage(true, Level.FINER, 40, 
                                JVMinstance, search, recipient);
                        // Removing shifts the next subscriber into index i, so i steps back: with
                        // [A, B, C] and B lacking a session, B is removed at i=1, i drops to 0,
                        // and the loop continues at 1 with C.
                        subscribers.remove(i);
                        i--;
                    }
                }
                else {
                    AsyncPublisher pub = new AsyncPublisher(recipient, nameSpace, event, messages, sess.getCB());
                    pub.start();
                }
            }
        }
    }
}
