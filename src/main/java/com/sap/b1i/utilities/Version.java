package com.sap.b1i.utilities;

/**
 * Version of the utilities.
 */
public class Version {
    private final static int MAJOR    = 0;
    private final static int MINOR    = 32;
    private final static int FIXLEVEL = 0;
    
    public static int getMajor() { return MAJOR; }
    
    public static int getMinor() { return MINOR; }
    
    public static String getVersion() {
        return MAJOR + "." + MINOR + "." + FIXLEVEL;
    }
    
    /**
     * @return problems concerning the versions of other parts; none here.
     */
    public static String[][] checkCompatibility() {
        return new String[0][];
    }
    
}
