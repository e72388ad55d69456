package com.sap.b1i.utilities;

import java.util.Properties;

/**
 * Implemented by classes which fill in the default values of a set of properties.
 */
public interface PropertyDefaulter {
    
    /**
     * Sets the default values into the given properties.
     */
    public void setDefaults(Properties props);
    
}
