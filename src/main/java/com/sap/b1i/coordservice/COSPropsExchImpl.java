package com.sap.b1i.coordservice;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Implementation for exchanging properties between client and server. 
 */
class COSPropsExchImpl extends UnicastRemoteObject implements COSPropsExch {
 
    private static String COSfactoryClass = "COSServerSessionFactory";
    
    /**
     * Constructor of this class.
     *
     */
    COSPropsExchImpl() throws RemoteException {
        super();
    }
    
    /**
     * Returns a single property as a string. 
     */
    public String getCOSProperty(String name) throws RemoteException {
        
        if (name.equals("is090Version")) return "false";
        if (name.equals("getVersion")) return Version.getVersion();
        if (name.equals("getMajor")) return ""+Version.getMajor();
        if (name.equals("getMinor")) return ""+Version.getMinor();
        if (name.equals("getFixLevel")) return ""+Version.getFixlevel();
        if (name.equals("getJVMID")) return CoordService.getJVMID();
        if(name.equals("COSFactoryClass")) {
           return COSfactoryClass;
        }

        return "";
        
    }
    
    /**
     * Sets a single property as a string. 
     */
    public boolean setCOSProperty(String name, String value) throws RemoteException {

        if (name.equals("checkCompatibility")) return Version.isCompatibleTo(value, true);
        return (false);
 
    }
    
}
