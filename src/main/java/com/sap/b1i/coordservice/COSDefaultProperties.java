package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.PropertyDefaulter;

import java.util.Properties;

/**
 * Class containing the default properties for the Coord-Service.
 */
public class COSDefaultProperties implements PropertyDefaulter {
    
    /* Default operation mode */
    public static final int OPERATIONMODE = 2;
    
    /* The Remote Registry Port */
    public static final int REGISTRYPORT = 1099;
    
    /* The Remote Connect Timeout */
    public static final int RCTIMEOUT = 600;
    
    /* Default acquire timeout for waiting locks  */
    public static final int DEFAULTACQUIRETIMEOUT = 10;
    
    /* Default hostname of Coordination Server */
    public static final String HOSTNAME = "localhost";
    
    /* The local name of Coordination Server for RMI registration (alias) */
    public static final String LOCALNAME = "Coord-Server";
    
    /* The default cleanup interval of the service */
    public static final int SRV_CLEANUPINTERVAL = 60;
    /**
     * The cleanup interval for the client side, where cleanup is disabled (-1).
     */
    public static final int CLT_CLEANUPINTERVAL = -1;
    
    /* (non-Javadoc)
     * @see com.sap.b1i.utilities.PropertyDefaulter#setDefaults(java.util.Properties)
     */
    public void setDefaults(Properties props) {
        props.setProperty("cos.operationmode", String.valueOf(OPERATIONMODE));
        props.setProperty("cos.registryport", String.valueOf(REGISTRYPORT));
        props.setProperty("cos.rctimeout", String.valueOf(RCTIMEOUT));
        props.setProperty("cos.hostname", HOSTNAME);
        props.setProperty("cos.localname", LOCALNAME);
        props.setProperty("cos.acquiretimeout", String.valueOf(DEFAULTACQUIRETIMEOUT));
        props.setProperty("cos.cleanupinterval", String.valueOf(SRV_CLEANUPINTERVAL));
    }
    
}
