/*
 * Android network helpers: the local address lookup runs on a background AsyncTask and blocks for
 * its result, reachability uses a TCP connect or InetAddress.isReachable, and the IP checks return
 * true.
 */
package com.selnoto.one.util;

import android.os.AsyncTask;

import com.codename1.io.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.UUID;

public class NetUtilsImpl {

    /**
     * Each validity check here returns true without inspecting its input.
     */
    public boolean isValidIP(String ip) {
        return true;
    }

    public boolean isValidIP(InetAddress address) {
        return true;
    }

    /**
     * Returns the bytes of a new random UUID string, so the value differs on each call and is not
     * read from a network device.
     */
    public byte[] getHardwareAddress() {
        return UUID.randomUUID().toString().getBytes();
    }

    public boolean hasValidIP(){
        return true;
    }

    /**
     * Returns null when no qualifying site-local address is found or the lookup fails.
     */
    public String getLocalHostAddress() {
        InetAddress localHost = getLocalHost();
        if(localHost != null) {
            return localHost.getHostAddress();
        }
        return null;
    }

    public boolean isReachable(String ip, int timeout) {
        // This one address is checked by opening a TCP connection to port 53 within timeout
        // milliseconds; a failed connect returns false.
        if (ip.equals("8.8.8.8")) {
            try ( Socket s = new Socket()) {
                s.connect(new InetSocketAddress(ip, 53), timeout);
                return true;
            } catch (IOException ex) {
                return false;
            }
        }

        // Other hosts use InetAddress.isReachable; an unresolvable name or any error gives false.
        try {
            InetAddress ipLocal;
            ipLocal = InetAddress.getByName(ip);
            return ipLocal.isReachable(timeout);
        } catch (Exception err) {
            // unknown or unreachable host counts as not reachable
        }
        return false;
    }

    public boolean isSupported() {
        return true;
    }

    public static InetAddress getLocalHost() {
        InetAddress localHost = null;
        try {
            GetLocalHostTask task = new GetLocalHostTask();
            // get() blocks the caller until the background task finishes; an interrupted or failed
            // task is logged and yields null.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            localHost = task.get();
        } catch (Exception err) {
            Log.e(err);
        }
        return localHost;
    }
    
    public static class GetLocalHostTask extends AsyncTask<Void, Void, InetAddress> {

        @Override
        protected InetAddress doInBackground(Void... params) {
            InetAddress localHost = null;
            try {
                Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                // Keeps the last non-loopback, site-local address on an interface, skipping the
                // one address excluded below, and stops at the first interface that yields one.
                while (e.hasMoreElements()) {
                    Enumeration<InetAddress> ee = e.nextElement().getInetAddresses();
                    while (ee.hasMoreElements()) {
                        InetAddress localAddress = ee.nextElement();
                        if (!localAddress.isLoopbackAddress()) {
                            if (localAddress.isSiteLocalAddress()) {
                                if (!localAddress.getHostAddress().equals("192.168.44.1")) {
                                    localHost = localAddress;
                                }
                            }
                        }
                    }
                    if (localHost != null) {
                        break;
                    }
                }
            } catch (Exception err) {
                Log.e(err);
            }
            return localHost;
    
        }

    }
    
}
