/*
 * Implements NetUtils by forwarding each call to one NetUtilsImpl; only the String overload of
 * isValidIP is reachable through it, and isSupported reports true.
 */
package com.selnoto.one.util;

public class NetUtilsStub implements NetUtils {
    private NetUtilsImpl impl = new NetUtilsImpl();

    @Override
    public boolean isValidIP(String ip) {
        return impl.isValidIP(ip);
    }

    @Override
    public byte[] getHardwareAddress() {
        return impl.getHardwareAddress();
    }

    @Override
    public boolean hasValidIP() {
        return impl.hasValidIP();
    }

    @Override
    public String getLocalHostAddress() {
        return impl.getLocalHostAddress();
    }

    @Override
    public boolean isReachable(String ip, int timeout) {
        return impl.isReachable(ip, timeout);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }
}
