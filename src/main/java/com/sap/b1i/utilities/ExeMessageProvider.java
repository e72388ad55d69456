package com.sap.b1i.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * Provides the numbered messages of a bundle, i.e. a property file
 * <code>bundleName.properties</code> on the class path whose keys are the message numbers.
 */
public class ExeMessageProvider {
    
    /* The messages, indexed by their number */
    private String[] messages = new String[0];
    
    public ExeMessageProvider(String bundleName) {
        Properties props = new Properties();
        String res = bundleName.replace('.', '/') + ".properties";
        try (InputStream in = ExeMessageProvider.class.getClassLoader().getResourceAsStream(res)) {
            if (in == null)
                throw new IllegalStateException("Message bundle not found: " + res);
            props.load(in);
        } catch (IOException ex) {
            throw new IllegalStateException("Message bundle not readable: " + res, ex);
        }
        int max = -1;
        Iterator it = props.stringPropertyNames().iterator();
        while (it.hasNext()) {
            max = Math.max(max, Integer.parseInt((String) it.next()));
        }
        messages = new String[max + 1];
        it = props.stringPropertyNames().iterator();
        while (it.hasNext()) {
            String no = (String) it.next();
            messages[Integer.parseInt(no)] = props.getProperty(no);
        }
    }
    
    /**
     * Returns message no. <i>no</i>.
     */
    public String getMessage(int no) {
        return messages[no];
    }
    
    /**
     * Returns all messages; the index is the message number.
     */
    public String[] getMessages() {
        return messages;
    }
    
}
