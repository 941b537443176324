/*
 * Reports the RFID reader as unsupported: connect always returns false, and disconnect does
 * nothing.
 */
package com.selnoto.one.device;

public class RFIDReaderImpl {

    public boolean connect(String connectString) {
        return false;
    }

    public void disconnect() {
    }

    public boolean isSupported() {
        return false;
    }

}
