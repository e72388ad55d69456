package com.sap.b1i.utilities;

/**
 * A task that is to run when the JVM shuts down.
 */
public interface Daemonize {
    
    public void daemonize();
    
    public String getTaskName();
    
}
