package com.sap.b1i.coordservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface for exchanging properties between client and server. 
 */
interface COSPropsExch extends Remote {
    
    /* The url under which an instance of this object can be registered */
    final static String PROPERTYURL = "COSPropsExch";
    
    /**
     * Returns a single property as a string. 
	 * @param  name  The name of the desired property. 
	 * @return        The value associated with <code>name</code>. 
     */
    public abstract String getCOSProperty(String name) throws RemoteException;
    
    /**
     * Sets a single property as a string. 
	 * @param  name  The name of the desired property. 
	 * @param  value  The new value of the desired property. 
	 * @return        success code. 
     */
	public abstract boolean setCOSProperty(String name, String value) throws RemoteException;
    
}
