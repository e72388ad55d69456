package com.sap.b1i.coordservice;

import com.sap.b1i.utilities.ExeMessageProvider;

/**
 * Used to get the messages setup in property file 
 * <code>com.sap.b1i.coordservice.CSMessages_*</code> for all files.
 */
class CSMessages {
    
    /* The message provider */
    private static ExeMessageProvider csMessages =
        new ExeMessageProvider("com.sap.b1i.coordservice.CSMessages");
    
    /**
     * Returns message no. <i>no</i> from the property file.
     * @see ExeMessageProvider
     */
    static String getMessage(int no) {
        return csMessages.getMessage(no);
    }
    
    /**
     * Returns all messages from the property file in an array.
     * @see ExeMessageProvider
     */
    static String[] getMessages() {
        return csMessages.getMessages();
    }
    
}
