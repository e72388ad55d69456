package com.sap.b1i.utilities;

import java.util.UUID;

/**
 * Creates keys that are unique across JVMs.
 */
public class PseudoGUID {
    
    /**
     * Returns a new key on every call.
     */
    public static String getPseudoGUIDSequenceKey() {
        return UUID.randomUUID().toString();
    }
    
}
