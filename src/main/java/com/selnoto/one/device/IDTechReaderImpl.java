/*
 * Does nothing on disconnect, and returns false from both connect and the support check.
 */
package com.selnoto.one.device;

public class IDTechReaderImpl {

    public void disconnect() {
    }

    public boolean connect(char startSentinel, char endSentinel, String pack) {
        return false;
    }

    public boolean isSupported() {
        return false;
    }

}
