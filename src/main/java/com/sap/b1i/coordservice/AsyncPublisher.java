/*
 * Delivers one pub/sub event on its own thread, so a slow or dead receiver does not hold up the
 * caller. The constructor used picks the target: the remote-callback form sets srvPub, the
 * consumer form clears it. run() calls the callback, or PubSubClient when no callback is set, or
 * the local consumer. It then logs the delivery.
 */
package com.sap.b1i.coordservice;

import java.rmi.RemoteException;
import java.util.logging.Level;

/* Publishes a single event asynchronously in its own thread, either to a remote callback or to a local consumer */
class AsyncPublisher extends Thread {
  private String destJVM;
  private String nameSpace;
  private String event;
  private String[] messages;
  private COSPubCallback cb = null;
  private Consumer consumer = null;
  private boolean srvPub;
  /**
   * A counter shared by every instance, used only to number thread names.
   */
  private static volatile long threadNo = 0;
  
  /* ctor for service publisher */
  AsyncPublisher(String destJVM, String nameSpace, String event, String[] messages, COSPubCallback cb) {
    super();
    this.destJVM = destJVM;
    this.nameSpace = nameSpace;
    this.event = event;
    this.messages = messages;
    this.cb = cb;
    srvPub = true;
  }

  /* ctor for proprietary subscribers */
  AsyncPublisher(String destJVM, String nameSpace, String event, String[] messages, Consumer consumer) {
    super();
    this.destJVM = destJVM;
    this.nameSpace = nameSpace;
    this.event = event;
    this.messages = messages;
    this.consumer = consumer;
    srvPub = false;
  }
  
  public void run() {
    // The name is set inside run(), so it applies only once the thread is executing.
    Thread.currentThread().setName("Coord-Service AsyncPublisher-" + ++threadNo);
    if(srvPub) {
      // In service mode a null callback means the event is handed to PubSubClient in this JVM
      // instead of over RMI.
      if(cb == null) {
        PubSubClient.ReceiveEvent(nameSpace, event, messages);
      } else {
        try {
          cb.ReceiveEvent(nameSpace, event, messages);
        } catch(RemoteException e) { // destination JVM is gone, release its session
          CoordService.doMessage(srvPub, Level.WARNING, 42, destJVM);
          COSServerSessionFactoryImpl.release(destJVM);
          // Returning here skips the success log below.
          return;
        }
      }
    } else {
      consumer.ConsumeEvent(nameSpace, event, messages);
    }
    
    // The EventNode is built only to be passed to the delivery log message.
    EventNode ev = new EventNode(nameSpace, event);
    CoordService.doMessage(srvPub, Level.FINE, 41, destJVM, ev, "");
  }
}
