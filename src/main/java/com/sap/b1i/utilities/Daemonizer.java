package com.sap.b1i.utilities;

/**
 * Runs the registered tasks when the JVM shuts down.
 */
public class Daemonizer {
    
    /**
     * Registers the task as a shutdown hook named by its task name.
     */
    public static void registerDaemonization(final Daemonize task) {
        Runtime.getRuntime().addShutdownHook(new Thread(task.getTaskName()) {
            public void run() {
                task.daemonize();
            }
        });
    }
    
}
