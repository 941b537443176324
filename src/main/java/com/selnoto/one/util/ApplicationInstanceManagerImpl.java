/*
 * Fallback implementation: registration always fails and isSupported reports false.
 */
package com.selnoto.one.util;

public class ApplicationInstanceManagerImpl {
    public boolean registerInstance(int appId, String applicationInstanceId) {
        return false;
    }
    
    public boolean isSupported() {
        return false;
    }
}
