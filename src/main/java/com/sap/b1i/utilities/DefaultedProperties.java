package com.sap.b1i.utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * Properties whose defaults are filled by a list of defaulters;
 * values given or loaded from a file override the defaults.
 */
public class DefaultedProperties extends Properties {
    
    /* Fills the defaults from all defaulters */
    private static Properties mkDefaults(PropertyDefaulter[] defaulters) {
        Properties defaults = new Properties();
        for (int i = 0; i < defaulters.length; i++) {
            defaulters[i].setDefaults(defaults);
        }
        return defaults;
    }
    
    /**
     * Constructs a set of properties holding the defaults only.
     */
    public DefaultedProperties(PropertyDefaulter[] defaulters) {
        super(mkDefaults(defaulters));
    }
    
    /**
     * Constructs a set of properties from the given ones and the defaults.
     */
    public DefaultedProperties(PropertyDefaulter[] defaulters, Properties props) {
        this(defaulters);
        Iterator it = props.stringPropertyNames().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            setProperty(name, props.getProperty(name));
        }
    }
    
    /**
     * Constructs a set of properties from the given file and the defaults.
     */
    public DefaultedProperties(PropertyDefaulter[] defaulters, String propFile) throws UtilException {
        this(defaulters);
        try (InputStream in = new FileInputStream(propFile)) {
            load(in);
        } catch (IOException ex) {
            throw new UtilException("Cannot read property file " + propFile + ": " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Returns the named property as an integer.
     */
    public int getIntProperty(String name) {
        return Integer.parseInt(getProperty(name).trim());
    }
    
}
