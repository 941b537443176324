// Stand-in for the PAX POSLink SDK's SerialPortParameters (com.pax.poslink.peripheries.SerialPortParameters).
package com.pax.poslink.peripheries;

public class SerialPortParameters {
    private int comPort;
    private int baudRate;
    private int dataBits;
    private int parityCheck;
    private int stopBits;

    public void setComPort(int comPort) {
        this.comPort = comPort;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setParityCheck(int parityCheck) {
        this.parityCheck = parityCheck;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }
}
