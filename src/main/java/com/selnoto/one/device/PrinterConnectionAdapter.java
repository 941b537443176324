/*
 * Opens a byte-stream link to a printer over a TCP socket, a POSLink serial port or a USB bulk
 * interface, and exposes it as one shared in/out stream pair. connect picks the transport from the
 * connection type, fills the stream fields, and close tears down what was opened. Every connect
 * must be paired with close, because connect calls lockWriteLock on the connect string and only
 * close calls unlockWriteLock. The inner stream classes read this instance's port, device and
 * interface fields, so they throw IOException once close has cleared them. A static cache,
 * switched by setCacheConnections, holds serial and USB adapters, and connect only looks up
 * non-USB types in it.
 */
package com.selnoto.one.device;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.codename1.impl.android.AndroidNativeUtil;
import com.codename1.io.Log;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Status;
import com.pax.poslink.peripheries.POSLinkSerialPort;
import com.pax.poslink.peripheries.SerialPortParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;

public class PrinterConnectionAdapter {
    /**
     * Shared by all instances; connect locks the connect-string key here and close unlocks the
     * same key.
     */
    private static ObjectSafe connectionSafe = new ObjectSafe();
    /**
     * Keyed by type + "/" + config, e.g. type "COM" with config "1:9600" gives "COM/1:9600"; only
     * the serial and USB branches put entries.
     */
    private static Hashtable<String, PrinterConnectionAdapter> cache = new Hashtable<String, PrinterConnectionAdapter>();
    /**
     * While false, close disconnects every transport and connect neither reads nor fills the
     * cache.
     */
    private static boolean cacheConnections = false;
    POSLinkSerialPort posLinkSerialPort = null;

    SerialPortParameters serialPortParameters = null;

    UsbDevice usbDevice = null;
    UsbDeviceConnection usbConnection = null;
    UsbInterface usbInterface = null;

    Socket socket = null;
    InputStream in = null;
    OutputStream out = null;
    /**
     * Set by each connect and used by close for the unlock; while it is null, close skips
     * unlocking.
     */
    String connectString = null;

    /**
     * Clears the cache only on a true-to-false switch; turning caching on, or setting the same
     * value again, keeps every entry.
     */
    public static void setCacheConnections(boolean cacheConnections) {
        boolean clear = PrinterConnectionAdapter.cacheConnections && !cacheConnections;
        // The flag is stored before the loop, so each cached adapter's close sees caching off and
        // also disconnects its serial port.
        PrinterConnectionAdapter.cacheConnections = cacheConnections;
        if (clear) {
            for (PrinterConnectionAdapter connection : cache.values()) {
                try {
                    // A failing close is logged and the loop continues, so one bad entry doesn't
                    // stop the rest from closing.
                    connection.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            cache.clear();
        }
    }

    public static boolean isCacheConnections() {
        return cacheConnections;
    }

    public void connect(String connectionType, String connectionConfig) throws Exception {
        connect(connectionType, connectionConfig, new Status());
    }

    public void connect(String connectionType, String connectionConfig, Status status) throws Exception {
        // e.g. "TCP/IP" and "host:9200" give "TCP/IP/host:9200", which serves as both the lock key
        // and the cache key.
        connectString = connectionType + "/" + connectionConfig;
        Log.p("Connecting to " + connectString);
        // Taken before any I/O, so if connect throws, the lock stays held until close is called on
        // this instance.
        connectionSafe.lockWriteLock(connectString);
        PrinterConnectionAdapter connection = null;
        // On a hit, only the serial port, its parameters and the two streams are copied from the
        // cached adapter; the socket and USB handles are not.
        if (cacheConnections && !connectionType.startsWith("USB")) {
            connection = cache.get(connectString);
            if (connection != null) {
                posLinkSerialPort = connection.posLinkSerialPort;
                serialPortParameters = connection.serialPortParameters;
                in = connection.in;
                out = connection.out;
            }
        }
        if (connection == null) {
            if (connectionType.equals("TCP/IP")) {
                int splitPos = connectionConfig.indexOf(":");
                int printerSocketConnectTimeout = Configuration.getPrinterSocketConnectTimeout();
                int printerSocketReadTimeout = Configuration.getPrinterSocketReadTimeout();
                int port;
                String ip;
                // "host" alone gives port 9100; "host:9200" splits at the first colon into ip
                // "host" and port 9200, and a non-numeric port throws NumberFormatException.
                if (splitPos == -1) {
                    ip = connectionConfig.substring(0);
                    port = 9100;
                } else {
                    ip = connectionConfig.substring(0, splitPos);
                    port = Integer.parseInt(connectionConfig.substring(splitPos + 1));
                }
                // NO_PROXY makes the socket connect directly even when a default proxy is
                // configured.
                socket = new Socket(Proxy.NO_PROXY);
                socket.connect(new InetSocketAddress(ip, port), printerSocketConnectTimeout);
                // The read timeout is in milliseconds, so a blocking read with no data throws
                // SocketTimeoutException instead of waiting forever.
                socket.setSoTimeout(printerSocketReadTimeout);
                out = (socket).getOutputStream();
                in = socket.getInputStream();
            } else if (connectionType.startsWith("COM")) {
                int portSettingsPos = connectionConfig.indexOf(":");
                Integer parityType = null;
                final int baudRate;
                String comPort;
                // Config is port[:baud[:parity]]: no colon means port "1" at 9600; "2:19200" means
                // port "2" at 19200; "2:19200:1" also sets parity code 1.
                if (portSettingsPos == -1) {
                    comPort = "1";
                    baudRate = 9600;
                } else {
                    String portSettingsString = connectionConfig.substring(portSettingsPos + 1);
                    int parityPos = portSettingsString.indexOf(":");
                    comPort = connectionConfig.substring(0, portSettingsPos);
                    if (parityPos == -1) {
                        baudRate = Integer.parseInt(portSettingsString);
                    } else {
                        baudRate = Integer.parseInt(portSettingsString.substring(0, parityPos));
                        parityType = Integer.parseInt(portSettingsString.substring(parityPos + 1));
                    }
                }
                // The serial port is opened only when the architecture string contains "PAX";
                // otherwise this branch sets no streams and they stay null.
                if (Manager.getTerminal().getArchitecture().indexOf("PAX") != -1) {
                    serialPortParameters = new SerialPortParameters();
                    serialPortParameters.setBaudRate(baudRate);
                    // Port names map to zero-based indexes, "1" to 0 and "2" to 1; any other name
                    // sets no index.
                    switch (comPort) {
                        case "1":
                            serialPortParameters.setComPort(0);
                            break;
                        case "2":
                            serialPortParameters.setComPort(1);
                            break;
                    }
                    serialPortParameters.setDataBits(8);
                    if (parityType == null) {
                        serialPortParameters.setParityCheck(0);
                    } else {
                        // Parity code 1 maps to -1 and code 2 to 1; with no code the setting is 0,
                        // and any other code sets nothing.
                        switch (parityType) {
                            case 1:
                                serialPortParameters.setParityCheck(-1);
                                break;
                            case 2:
                                serialPortParameters.setParityCheck(1);
                                break;
                        }
                    }
                    serialPortParameters.setStopBits(1);
                    posLinkSerialPort = new POSLinkSerialPort(AndroidNativeUtil.getContext(), serialPortParameters);
                    Log.p("Connect: " + connectionType + " - " + connectionConfig);
                    POSLinkSerialPort.ConnectResult result = posLinkSerialPort.connect();
                    Log.p("Connect result: " + result.getResult());
                    // Any result other than "OK" aborts with that text as the message, before the
                    // streams or the cache are set.
                    if (!result.getResult().equals("OK")) {
                        throw new Exception(result.getResult());
                    }
                    out = new POSLinkOutputStream();
                    in = new POSLinkInputStream();
                    if (cacheConnections) {
                        // Stores this instance itself, so later hits share its posLinkSerialPort
                        // and streams.
                        cache.put(connectionType + "/" + connectionConfig, this);
                    }
                }
            } else if (connectionType.startsWith("USB")) {
                UsbManager usbManager = (UsbManager) AndroidNativeUtil.getContext().getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(deviceList));
                if (connectionConfig != null && !connectionConfig.isEmpty()) {
                    // First tries the config as a key of getDeviceList, whose keys are USB device
                    // names.
                    usbDevice = deviceList.get(connectionConfig);
                }
                if (usbDevice == null) {
                    // Prefer a name match, then a generic "USB Printer", else the first unnamed device
                    for (UsbDevice usbDevice : deviceList.values()) {
                        if (connectionConfig != null && !connectionConfig.isEmpty() && usbDevice.getProductName() != null && usbDevice.getProductName().equals(connectionConfig)) {
                            this.usbDevice = usbDevice;
                            break;
                        } else if (usbDevice.getProductName() != null && usbDevice.getProductName().equals("USB Printer")) {
                            this.usbDevice = usbDevice;
                            break;
                        } else if (this.usbDevice == null && (usbDevice.getProductName() == null || usbDevice.getProductName().isEmpty())) {
                            this.usbDevice = usbDevice;
                        }
                    }
                }
                if (usbDevice == null) {
                    throw new Exception("USB Device not found: " + connectionConfig);
                } else {
                    // Only interface 0 is used; passing true to claimInterface lets it detach a
                    // kernel driver bound to that interface.
                    usbInterface = usbDevice.getInterface(0);
                    usbConnection = usbManager.openDevice(usbDevice);
                    usbConnection.claimInterface(usbInterface, true);
                    // The streams must be built after usbInterface is set, because their
                    // constructors scan its endpoints.
                    out = new UsbDeviceOutputStream();
                    in = new UsbDeviceInputStream();
                    if (cacheConnections) {
                        cache.put(connectionType + "/" + connectionConfig, this);
                    }
                }
            }
        }
    }

    /**
     * With caching on, socket streams are closed and USB connections released, and serial ports
     * stay open for reuse. The lock is always released.
     */
    public void close() throws Exception {
        try {
            // Streams are closed when caching is off, or whenever a socket exists, since TCP
            // adapters are never stored in the cache.
            if (!cacheConnections || socket != null) {
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    out = null;
                } catch (Exception ex) {
                    Log.e(ex);
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                    in = null;
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }
            // USB handles are released whether or not caching is on, and the streams are cleared
            // with them.
            if (usbConnection != null) {
                try {
                    if (usbInterface != null) {
                        usbConnection.releaseInterface(usbInterface);
                    }
                    usbConnection.close();
                } catch (Exception ex) {
                    Log.e(ex);
                }
                usbDevice = null;
                usbConnection = null;
                usbInterface = null;
                out = null;
                in = null;
            }
            // With caching on, the serial port stays connected and keeps its parameters for the
            // next cached connect.
            if (!cacheConnections && posLinkSerialPort != null) {
                try {
                    posLinkSerialPort.disconnect();
                } catch (Exception ex) {
                    Log.e(ex);
                }
                posLinkSerialPort = null;
                serialPortParameters = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    Log.e(ex);
                }
                try {
                    // Waits 200 ms after closing the socket before close returns.
                    Thread.sleep(200);
                } catch (Exception ex) {
                    Log.e(ex);
                }
                socket = null;
            }
        } finally {
            // Runs even if a step above throws, so the key locked by connect is always unlocked
            // once connect has set it.
            if (connectString != null) {
                connectionSafe.unlockWriteLock(connectString);
            }
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return out;
    }

    public InputStream getInputStream() throws IOException {
        return in;
    }

    /**
     * Writes through the outer instance's current posLinkSerialPort, so it fails as soon as close
     * has cleared that field.
     */
    class POSLinkOutputStream extends OutputStream {
        public void write(int b) throws IOException {
            // One byte becomes a one-element array; OutputStream's offset write calls this once
            // per byte, so each byte is sent separately.
            write(new byte[]{(byte) b});
        }

        @Override
        public void write(byte[] toWrite) throws IOException {
            if (posLinkSerialPort == null) {
                throw new IOException("Port disconnected");
            }
            // reset is called before every send, including every single-byte write.
            posLinkSerialPort.reset();
            posLinkSerialPort.send(toWrite);
        }

    }

    class POSLinkInputStream extends InputStream {

        /**
         * Holds bytes received ahead of read, either by available or left over from a multi-byte
         * receive.
         */
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        /**
         * Takes the first buffered byte and puts the rest back: buffered A,B,C returns A and
         * leaves B,C. With nothing buffered, it calls recvBlocking and returns -1 if that yields
         * no bytes.
         */
        public int read() throws IOException {
            if (posLinkSerialPort == null) {
                throw new IOException("Port disconnected");
            }
            byte[] buffer = bout.toByteArray();
            bout.reset();
            if (buffer.length == 0) {
                buffer = posLinkSerialPort.recvBlocking(1, 0);
            } else if (buffer.length > 1) {
                bout.write(buffer, 1, buffer.length - 1);
            }
            return buffer.length == 0 ? -1 : (buffer[0] & 0xFF);
        }

        /**
         * Pulls what recvBlocking yields into the buffer and returns the buffered count, or -1
         * rather than 0 when nothing is buffered.
         */
        public int available() throws IOException {
            byte[] buffer = posLinkSerialPort.recvBlocking(1, 0);
            if (buffer.length != 0) {
                bout.write(buffer);
            }
            return bout.size() == 0 ? -1 : bout.size();
        }

    }

    /**
     * Keeps the last OUT endpoint of the claimed interface, since the loop doesn't stop at the
     * first match.
     */
    class UsbDeviceOutputStream extends OutputStream {

        UsbEndpoint usbEndpoint = null;

        public UsbDeviceOutputStream() {
            for (int i = 0; i < usbInterface.getEndpointCount(); i++)
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbEndpoint = usbInterface.getEndpoint(i);
                }
        }

        public void write(int b) throws IOException {
            write(new byte[]{(byte) b});
        }

        @Override
        public void write(byte[] toWrite) throws IOException {
            if (usbDevice == null || usbConnection == null || usbInterface == null) {
                throw new IOException("Usb disconnected");
            }
            // bulkTransfer returns a negative value on failure; the 1000 ms timeout bounds each
            // write.
            if (usbConnection.bulkTransfer(usbEndpoint, toWrite, toWrite.length, 1000) < 0) {
                throw new IOException("Usb write failed");
            }
        }

    }

    class UsbDeviceInputStream extends InputStream {

        UsbEndpoint usbEndpoint = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        /**
         * Reused by every transfer; read buffers any surplus bytes before this array can be
         * overwritten.
         */
        byte[] buffer = new byte[1024];

        public UsbDeviceInputStream() {
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    usbEndpoint = usbInterface.getEndpoint(i);
                }
            }
        }

        /**
         * Uses buffered bytes first; otherwise one bulk transfer of up to 1024 bytes waits at most
         * 1000 ms. If it returns 5, byte 0 is returned and bytes 1 to 4 are buffered; 0 or a
         * negative length gives -1.
         */
        public int read() throws IOException {
            if (usbDevice == null || usbConnection == null || usbInterface == null) {
                throw new IOException("Usb disconnected");
            }
            byte[] toRead = bout.toByteArray();
            int len = toRead.length;
            bout.reset();
            if (len == 0) {
                toRead = buffer;
                len = usbConnection.bulkTransfer(usbEndpoint, toRead, toRead.length, 1000);
            }
            if (len > 1) {
                bout.write(toRead, 1, len - 1);
            }
            return len <= 0 ? -1 : (toRead[0] & 0xFF);
        }

        /**
         * Each call makes one more bulk transfer, which can wait up to 1000 ms, and appends what
         * arrives; it returns -1 rather than 0 when nothing is buffered.
         */
        public int available() throws IOException {
            int size = usbConnection.bulkTransfer(usbEndpoint, buffer, buffer.length, 1000);
            if (size > 0) {
                bout.write(buffer, 0, size);
            }
            return bout.size() == 0 ? -1 : bout.size();
        }

    }

}
