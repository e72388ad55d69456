package com.sap.b1i.utilities;

/**
 * Exception thrown by the utilities, e.g. when a property file cannot be read.
 */
public class UtilException extends Exception {
    
    public UtilException(String text, Throwable cause) {
        super(text, cause);
    }
    
}
