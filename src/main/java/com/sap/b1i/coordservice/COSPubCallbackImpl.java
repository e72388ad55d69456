package com.sap.b1i.coordservice;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.logging.Level;

/**
 * Callback function for publish/subscribe
 */
class COSPubCallbackImpl extends UnicastRemoteObject implements COSPubCallback, Unreferenced {
    
    /* The constructor. */
    COSPubCallbackImpl() throws RemoteException {
        super();
    }
    
    /**
     * The function called by the RMI infrastructure when the remote side does not
     * have a reference any longer. Only traced here.
     */
    public void unreferenced() {
        CoordService.doMessage(false, Level.FINER, 49);
        return;
    }
    
    /**
     * Used to transmit publish/subscribe events. 
     */
    public void ReceiveEvent(String nameSpace, String event, String[] messages) {
        PubSubClient.ReceiveEvent(nameSpace, event, messages);
    }
    
    /**
     * Used to check the heartbeat. A "shutdown" input shuts the client adapter down.
     */
    public String Ping(String input) {
        if (input.equals("shutdown")) {
            try {
                ClientAdapter.shutdown();
            } catch (CoordServiceException ignore) { 
                // ignored
            }
        }
        return input;
    }
    
}
