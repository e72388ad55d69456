package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.DefaultedProperties;
import com.sap.b1i.utilities.UtilException;

import java.util.Properties;

/**
 * A class holding the properties for the Coordination Service.
 */
public class COSProperties extends DefaultedProperties {
    
    /* The line separator */
    private static final String crlf = System.getProperty("line.separator");
    
    /* Return an array of properties defaulters for the Coord-Service. */
    private static COSDefaultProperties[] initArray() {
    	COSDefaultProperties[] arr = new COSDefaultProperties[1];
         arr[0] = new COSDefaultProperties();
        return arr;
    }
    
    /**
     * Constructs an empty set of properties with the defaulted properties and the specified defaults.
     */
    public COSProperties() {
        super(initArray());
    }
    
    /**
     * Constructs a property object from the specified properties and defaults.
     */
    public COSProperties(Properties props) {
        super(initArray(), props);
        disableClientCleanup();
    }
    
    /**
     * Constructs a property object from the given config file
     * and the specified defaults.
     */
    public COSProperties(String propFile) throws UtilException {
        super(initArray(), propFile);
        disableClientCleanup();
	}
	
	/* Disables the cleanup interval for operation mode 4 */
	private void disableClientCleanup() {
		int opMode = getIntProperty("cos.operationmode");
		opMode = Math.abs(opMode);
        if (opMode == CoordService.OUTPROC_CLIENT) {
			setProperty("cos.cleanupinterval", String.valueOf(COSDefaultProperties.CLT_CLEANUPINTERVAL));
		}
	}
    
}
