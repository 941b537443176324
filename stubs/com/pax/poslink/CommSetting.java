// Stand-in for the PAX POSLink SDK's CommSetting (com.pax.poslink.CommSetting).
package com.pax.poslink;

public class CommSetting {
    private String type;
    private String destIP;
    private String destPort;
    private String timeOut;

    public void setType(String type) {
        this.type = type;
    }

    public void setDestIP(String destIP) {
        this.destIP = destIP;
    }

    public void setDestPort(String destPort) {
        this.destPort = destPort;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }
}
