/*
 * Does nothing for every command: executeAndWait reports exit code 0, and isAlive and isSupported
 * report false.
 */
package com.selnoto.one;

public class CmdImpl {
    public int executeAndWait(String app) {
        return 0;
    }

    public void execute(String app) {
    }

    public void executeIfNotAlive(String app) {
    }
    
    public boolean isAlive(String app) {
        return false;
    }

    public void destroy(String app) {
    }    

    public boolean isSupported() {
        return false;
    }
}
