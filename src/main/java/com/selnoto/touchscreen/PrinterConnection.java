/*
 * Opens a byte stream to a receipt printer from a connection type and a URL, and picks the
 * matching printer driver. For COM, LPT and USB, connect uses a native port connection. For TCP/IP
 * it uses a native link or falls back to a socket, and for PAX it uses in-memory streams. Every
 * connect, failed ones included, must be followed by close, because connect takes a write lock
 * keyed by the connection string that only close releases. When caching is on, native COM and LPT
 * connections are kept open in a static cache shared by all instances and are reused.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.system.NativeLookup;
import com.selnoto.device.EpsonT88;
import com.selnoto.device.PAXPrinter;
import com.selnoto.device.PAXPrinterBluetooth;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;

public class PrinterConnection {
    /**
     * Write locks keyed by connection string; connect takes one and close releases it.
     */
    private static ObjectSafe connectionSafe = new ObjectSafe();
    /**
     * Maps each connection string to the PrinterConnection that opened it. Only the COM and LPT
     * branch of connect adds entries.
     */
    private static Hashtable cache = new Hashtable();
    private static boolean cacheConnections = false;
    
    public static void setCacheConnections(boolean b) {
        // The purge runs only when caching changes from on to off. Each cached connection is then
        // closed, errors are logged, and the cache is emptied.
        boolean purge = PrinterConnection.cacheConnections && !b;
        PrinterConnection.cacheConnections = b;
        if (purge) {
            Iterator it = cache.values().iterator();
            while(it.hasNext()) {
                try {
                    PrinterConnection conn = (PrinterConnection)it.next();
                    conn.close();
                } catch(Exception err) {
                    Log.e(err);
                }
            }
            cache.clear();
        }
    }

    public static boolean isCacheConnections() {
        return cacheConnections;
    }
    
    /**
     * Receives the Codename One socket callbacks. Each callback sets or clears the outer streams
     * and calls notify to wake connect, which waits on this object.
     */
    class Socket extends SocketConnection {

        public Socket(final int connectionTimeout) {
            super(connectionTimeout);
        }

        @Override
        public synchronized void connectionError(int errorCode, String message) {
            PrinterConnection.this.in = null;
            PrinterConnection.this.out = null;
            notify();
        }

        @Override
        public synchronized void connectionEstablished(InputStream in, OutputStream out) {
            PrinterConnection.this.in = in;
            PrinterConnection.this.out = out;
            notify();
        }        

        /**
         * Closes only the input stream and clears both stream fields; does nothing if the socket
         * is not connected.
         */
        public synchronized void close() {
            if (isConnected()) {
                try {
                    PrinterConnection.this.in.close();
                } catch(IOException ioe) {
                    Log.e(ioe);
                }
                PrinterConnection.this.in = null;
                PrinterConnection.this.out = null;
            }
            
        }        
    }
    
    class NativeInputStream extends InputStream {
        com.selnoto.one.device.PrinterConnection printerConnection;

        public NativeInputStream(final com.selnoto.one.device.PrinterConnection printerConnection) {
            this.printerConnection = printerConnection;
        }        
        
        @Override
        public int read() throws IOException {
            return printerConnection.read();
        }

        @Override
        public int available() throws IOException {
            return printerConnection.available();
        }
    }
    
    class NativeOutputStream extends OutputStream {
        com.selnoto.one.device.PrinterConnection printerConnection;

        public NativeOutputStream(final com.selnoto.one.device.PrinterConnection printerConnection) {
            this.printerConnection = printerConnection;
        }        
        
        @Override
        public void write(int b) throws IOException {
            // A false result from the native write is turned into an IOException.
            if (!printerConnection.write(b)) {
                throw new IOException();
            }
        }
    }    
    
    protected com.selnoto.one.device.PrinterConnection nativePrinterConnection;
    protected Socket socket = null;
    protected InputStream in = null;
    protected OutputStream out = null;
    /**
     * Holds paymentType + "/" + url, which is the key for both the lock and the cache.
     */
    protected String connectString = null;
    protected boolean timedOut = false;

    public void connect(String paymentType, String url) throws Exception {
        connect(paymentType, url, new Status());
    }    

    public void connect(String paymentType, String url, final Status status) throws Exception {
        connectString = paymentType + "/" + url;
        Log.p("ConnectionString: " + connectString);
        // The lock is taken before any step that can throw, so a caller must still call close
        // after an exception.
        connectionSafe.lockWriteLock(connectString);
        
        PrinterConnection printerConnection = null;
        // USB is never looked up or cached. On a hit, only the cached streams are copied and
        // nativePrinterConnection stays null, so close leaves the shared port open.
        if (cacheConnections && !paymentType.startsWith("USB")) {
            printerConnection = (PrinterConnection)cache.get(connectString);
            if (printerConnection != null) {
                in = printerConnection.in;
                out = printerConnection.out;
            }
        }
        if (printerConnection == null) {
            if (paymentType.startsWith("COM") ||
                paymentType.startsWith("LPT") ||
                paymentType.startsWith("USB")) {
                nativePrinterConnection = NativeLookup.create(com.selnoto.one.device.PrinterConnection.class);
                // If the native layer is not supported, no exception is thrown and in and out stay
                // null.
                if(nativePrinterConnection.isSupported()) {
                    if (!nativePrinterConnection.connect(paymentType, url)) {
                        throw new Exception("Connection failed to: " + connectString);
                    }
                    in = new NativeInputStream(nativePrinterConnection);
                    out = new NativeOutputStream(nativePrinterConnection);   
                    
                    // Caches this very instance, so later hits share its streams and its native
                    // connection stays open.
                    if (cacheConnections && !paymentType.startsWith("USB")) {
                        cache.put(paymentType + "/" + url, this);
                    }
                }
            } else if (paymentType.equals("TCP/IP")) {
                nativePrinterConnection = NativeLookup.create(com.selnoto.one.device.PrinterConnection.class);
                int pos = url.indexOf(":");
                String address = null;
                int port = 9100;
                int connectTimeout = Configuration.getPrinterSocketConnectTimeout();
                // A configured timeout below 2000 is raised to 2000; for example, 500 becomes
                // 2000.
                if (connectTimeout < 2000) {
                    connectTimeout = 2000;
                }
                if (pos == -1) {
                    address = url.substring(0);                
                } else {
                    address = url.substring(0, pos);                
                    port = Integer.parseInt(url.substring(pos + 1));
                }
                // No dot in the address: it is a terminal id, resolve it to that terminal's network name
                if (address.indexOf(".") == -1) {
                    try {
                        // A bad id or an unknown terminal is logged and rethrown, so connect
                        // fails.
                        Terminal t = Manager.getStore().getTerminal(Long.parseLong(address));
                        address = t.getNetworkName();
                    } catch(Exception e) {
                        Log.e(e);
                        throw e;
                    }
                }
                
                // The native layer is tried first. The timeout computed above is used only by the
                // socket fallback.
                if(nativePrinterConnection.isSupported()) {
                    if(!nativePrinterConnection.connect(paymentType, address + ":" + port)) { 
                        throw new Exception("Connection timeout to: " + address + ":" + port);
                    }
                        in = new NativeInputStream(nativePrinterConnection);
                        out = new NativeOutputStream(nativePrinterConnection);
                } else {
                    socket = new PrinterConnection.Socket(connectTimeout);
                    // The monitor is held before connecting, and both callbacks synchronize on the
                    // same socket, so notify cannot run before wait releases the monitor. The wait
                    // has no time limit and ends only when a callback arrives.
                    synchronized(socket) {
                        com.codename1.io.Socket.connect(address, port, socket);
                        socket.wait();
                    }
                    // After connectionError the socket is not connected, so the failure is
                    // reported here.
                    if (!socket.isConnected()) { 
                        socket = null;
                        throw new Exception("Connection timeout to: " + address + ":" + port);
                    }
                }
            }  else if (paymentType.equals("PAX") || paymentType.equals("PAX_BT")) {
                // PAX gets an empty input stream and an in-memory output stream; nothing is sent
                // over a connection here.
                Log.p("PAX PrinterConnection");
                in = new ByteArrayInputStream(new byte[0]);
                out = new ByteArrayOutputStream();
            }
        }            
    }

    /**
     * The native connection is closed unless this object is the cached one; the plain streams are
     * closed only when caching is off. A socket is
     * always flushed and closed. The write lock is released in finally even if flush or close
     * throws.
     */
    public void close() throws Exception {
        try {
            if (nativePrinterConnection != null
                    && (!cacheConnections || cache.get(connectString) != this)) {
                nativePrinterConnection.close();
            }
            if (!cacheConnections || socket != null) {
                if (socket != null) {
                    out.flush();
                    socket.close();
                } else {
                    if (out != null) {
                        out.flush();
                        out.close();
                        out = null;
                    }
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                }
            } 

            if (socket != null) {
                socket = null;
            }
        } finally {
            if (connectString != null) {
                connectionSafe.unlockWriteLock(connectString);
            }
        }
    }
    
    /**
     * Returns null if connect has not run or if the chosen branch opened no stream.
     */
    public OutputStream getOutputStream() throws IOException {
        return out;
    }
    
    public InputStream getInputStream() throws IOException {
        return in;
    }
    
    public String getConnectionString() {
        return connectString;
    }

    public com.selnoto.device.Printer getPrinter() {
        // PAX_BT is tested first because it also starts with PAX. Any other connection string, or
        // a null one, gives an EpsonT88.
        if(connectString != null && connectString.startsWith("PAX_BT")) {
            return new PAXPrinterBluetooth();
        } else if(connectString != null && connectString.startsWith("PAX")) {
            return new PAXPrinter();
        } 
        return new EpsonT88();
    }
}
