/*
 * Leaves both connection operations empty and reports the interface as unsupported.
 */
package com.selnoto.one.device;

public class CallerIDDotComImpl {

    public void disconnect() {
    }

    public void connect(String ip) {
    }

    public boolean isSupported() {
        return false;
    }

}
