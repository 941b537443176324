/*
 * Native interface for local network queries: device id bytes, local IP, IP checks and
 * reachability.
 */
package com.selnoto.one.util;

import com.codename1.system.NativeInterface;

public interface NetUtils extends NativeInterface {

    byte[] getHardwareAddress();

    String getLocalHostAddress();

    boolean hasValidIP();

    boolean isReachable(String ip, int timeout);

    boolean isValidIP(String ip);
}
