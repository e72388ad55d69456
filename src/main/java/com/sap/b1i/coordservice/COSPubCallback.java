package com.sap.b1i.coordservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface for publish/subscribe callback of server.
 * 
 */
interface COSPubCallback extends Remote {
    
    /**
     * Used to transmit publish/subscribe events. 
	 *  @param nameSpace   The namespace/channel where the event occurred.
     *  @param event       A name describing the event type.
     *  @param messages    A list of string messages describing the event.
	 * 
     */
    public void ReceiveEvent(String nameSpace, String event, String[] messages) throws RemoteException;
    
    /**
     * Used to check the heartbeat. 
     */
    public String Ping(String input) throws RemoteException;
    
}
