// Stand-in for the PAX POSLink SDK's POSLinkSerialPort (com.pax.poslink.peripheries.POSLinkSerialPort); no PAX serial port is attached here.
package com.pax.poslink.peripheries;

import android.content.Context;

public class POSLinkSerialPort {
    private final SerialPortParameters parameters;

    public POSLinkSerialPort(Context context, SerialPortParameters parameters) {
        this.parameters = parameters;
    }

    public ConnectResult connect() {
        // Returns at once with a failure message; nothing is ever connected.
        return new ConnectResult("No PAX serial port");
    }

    public void disconnect() {
    }

    public void reset() {
    }

    /**
     * Nothing is connected, so the bytes go nowhere.
     */
    public void send(byte[] data) {
    }

    /**
     * Nothing is connected, so nothing is ever received.
     */
    public byte[] recvBlocking(int length, int timeout) {
        // Returns at once with no bytes; it does not wait out the timeout.
        return new byte[0];
    }

    public static class ConnectResult {
        private final String result;

        ConnectResult(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }
    }
}
