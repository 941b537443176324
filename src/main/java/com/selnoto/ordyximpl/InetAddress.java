/*
 * Stores a host name without resolving it: getByName wraps any name in a new instance, and
 * getLocalHost returns one shared instance. Both address checks always return false.
 */
package com.selnoto.ordyximpl;

import com.selnoto.net.Utils;

public class InetAddress {
    private static final InetAddress localhost = new InetAddress("localhost");
    protected String host;
    protected InetAddress(String host) {
        this.host = host;
    }
    
    public static InetAddress getLocalHost() throws UnknownHostException {
        return localhost;
    }
    
    public String getHostAddress() {
        // Compares by identity, so only the shared instance asks Utils; a getByName("localhost")
        // instance returns the plain name.
        return this == localhost ? Utils.getLocalHostAddress() : host;
    }

    public static InetAddress getByName(String host) throws UnknownHostException {
        return new InetAddress(host);
    }

    public boolean isAnyLocalAddress() {
        return false;
    }

    public boolean isLoopbackAddress() {
        return false;
    }
}
