/*
 * Static network helpers that use a native NetUtils when the platform supports it and otherwise
 * return fixed answers. These are "localhost", a null hardware address, IP checks that pass, and
 * reachability that fails.
 */
package com.selnoto.net;

import com.codename1.system.NativeLookup;
import com.selnoto.one.util.NetUtils;

public class Utils {
    private static final NetUtils netUtils;

    static {
        netUtils = NativeLookup.create(NetUtils.class);
    }

    public static String getLocalHostAddress() {
        // The native address is fetched twice, once for the null check and once for the result;
        // null falls back to "localhost".
        return netUtils.isSupported() && netUtils.getLocalHostAddress() != null ? netUtils.getLocalHostAddress() : "localhost";
    }

    public static byte[] getHardwareAddress() {
        return netUtils.isSupported() ? netUtils.getHardwareAddress() : null;
    }

    public static boolean hasValidIP() {
        return netUtils.isSupported() ? netUtils.hasValidIP() : true;
    }

    public static boolean isValidIP(String ipAddress) {
        return netUtils.isSupported() ? netUtils.isValidIP(ipAddress) : true;
    }

    public static boolean isLoopbackOrLocalHostIP(String ipAddress){
        return ipAddress != null && (ipAddress.startsWith("127.0.0.") || ipAddress.equals("localhost"));
    }

    public static boolean isReachable(String url, int connectTimeout){
        return netUtils.isSupported() ? netUtils.isReachable(url, connectTimeout) : false;
    }
}
