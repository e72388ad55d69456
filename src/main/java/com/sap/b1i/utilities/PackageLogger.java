package com.sap.b1i.utilities;

import java.util.logging.Logger;

/**
 * Hands out the logger of a package.
 */
public class PackageLogger {
    
    public static Logger getLogger(String packageName) {
        return Logger.getLogger(packageName);
    }
    
}
