package com.selnoto.one;

import com.codename1.system.NativeInterface;

/**
 * Native extension to execute a native command line app
 */
public interface Cmd extends NativeInterface {
    /**
     * Executes a native command line process and waits for it to complete. 
     * Returns the exit code
     */
    public int executeAndWait(String app);

    /**
     * Starts the native app process if it is not already started. If the process is 
     * running, this will have no effect.
     */
    public void executeIfNotAlive(String app);

    /**
     * Returns whether the native app process is running.
     */    
    public boolean isAlive(String app);

    /**
     * Starts the native app process. 
     */ 
    public void execute(String app);

    /**
     * Stops the process
     */
    public void destroy(String app);

    
}
