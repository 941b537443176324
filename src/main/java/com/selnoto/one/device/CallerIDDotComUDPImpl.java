/*
 * Both port operations are empty here, and support is always reported false.
 */
package com.selnoto.one.device;

public class CallerIDDotComUDPImpl {

    public void disconnect() {
    }

    public void connect(int port) {
    }

    public boolean isSupported() {
        return false;
    }

}
