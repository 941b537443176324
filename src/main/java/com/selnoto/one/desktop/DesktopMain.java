/*
 * Starts the app on the desktop in a fixed order. Native interfaces are registered first, so every
 * native lookup the app makes while starting finds an implementation. Then the Swing window is
 * built on the Swing thread, the Codename One display is bound to its content pane, and the app's
 * init and start run on the EDT. The nested Unsupported answers every interface that has no
 * desktop support, and DesktopNetUtils answers network queries with java.net.
 */
package com.selnoto.one.desktop;

import com.codename1.system.NativeLookup;
import com.codename1.ui.Display;
import com.selnoto.host.javase.GiftHandler;
import com.selnoto.host.javase.GiftHandlerStub;
import com.selnoto.host.javase.PaymentHandler;
import com.selnoto.host.javase.PaymentHandlerStub;
import com.selnoto.one.Cmd;
import com.selnoto.one.CmdStub;
import com.selnoto.one.KeyStore;
import com.selnoto.one.KeyStoreStub;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.TerminalInfo;
import com.selnoto.one.WSServer;
import com.selnoto.one.WSServerStub;
import com.selnoto.one.device.BiometricReader;
import com.selnoto.one.device.BiometricReaderStub;
import com.selnoto.one.device.CallerIDDotCom;
import com.selnoto.one.device.CallerIDDotComStub;
import com.selnoto.one.device.CallerIDDotComUDP;
import com.selnoto.one.device.CallerIDDotComUDPStub;
import com.selnoto.one.device.IDTechReader;
import com.selnoto.one.device.IDTechReaderStub;
import com.selnoto.one.device.KeyEventDispatcher;
import com.selnoto.one.device.MagTekReader;
import com.selnoto.one.device.MagTekReaderStub;
import com.selnoto.one.device.PeripheralManager;
import com.selnoto.one.device.PrinterConnection;
import com.selnoto.one.device.PrinterConnectionStub;
import com.selnoto.one.device.PrinterHandlerManager;
import com.selnoto.one.device.PrinterHandlerManagerStub;
import com.selnoto.one.device.RFIDReader;
import com.selnoto.one.device.RFIDReaderStub;
import com.selnoto.one.device.ScaleECR;
import com.selnoto.one.device.ScaleECRStub;
import com.selnoto.one.device.ScaleNCI;
import com.selnoto.one.device.ScaleNCIStub;
import com.selnoto.one.device.Speaker;
import com.selnoto.one.pax.CashDrawer;
import com.selnoto.one.pax.Printer;
import com.selnoto.one.pax.PrinterBluetooth;
import com.selnoto.one.push.Monitor;
import com.selnoto.one.push.MonitorStub;
import com.selnoto.one.util.android.AppUtils;
import com.selnoto.one.util.ApplicationInstanceManager;
import com.selnoto.one.util.ApplicationInstanceManagerStub;
import com.selnoto.one.util.Barcode;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.one.util.DateFormatterStub;
import com.selnoto.one.util.NetUtils;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.ordyximpl.locks.ReentrantLockStub;
import com.selnoto.ordyximpl.locks.ReentrantReadWriteLock;
import com.selnoto.ordyximpl.locks.ReentrantReadWriteLockStub;
import com.selnoto.touchscreen.wineemotion.manager.WineEmotionManager;
import com.selnoto.touchscreen.wineemotion.manager.WineEmotionManagerStub;

import com.codename1.impl.javase.JavaSEPort;
import com.codename1.io.Log;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Desktop start: runs SelnotoOne on Codename One's JavaSE port in a window, with the app home
 * under the folder given by -Duser.home. Like the Android start class, it first registers the
 * native interfaces: those with a desktop implementation by their stubs, and those only Android
 * implements by Unsupported.
 */
public class DesktopMain {
    public static void main(String[] args) throws Exception {
        // Must come before Display.init and the app's start, since the app looks up native
        // interfaces while it starts.
        registerNatives();

        final JFrame frame = new JFrame("Selnoto One");
        // Frame setup runs on the Swing event thread, and invokeAndWait makes main wait until it
        // is done.
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().setLayout(new BorderLayout());
            frame.setSize(1280, 800);
            // Closing the window exits the JVM.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        });
        // the port's own guess goes by the pixel count; the screen's resolution gives the real density
        JavaSEPort.setDefaultPixelMilliRatio(Toolkit.getDefaultToolkit().getScreenResolution() / 25.4 * JavaSEPort.getRetinaScale());
        // The ratio is set before Display.init so the display is created with it.
        Display.init(frame.getContentPane());
        Display.getInstance().setProperty("AppVersion", "1.0");
        // The frame is shown only after the display is bound to its content pane.
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        final SelnotoOne app = new SelnotoOne();
        // init and start are queued on the EDT together, so start always follows init, and main
        // returns right after queuing them.
        Display.getInstance().callSerially(() -> {
            app.init(frame);
            app.start();
        });
    }

    /**
     * Registers the native interfaces: those with a desktop implementation by their stubs, and
     * those only Android implements by Unsupported.
     */
    public static void registerNatives() {
        // Each call pairs an interface with the class that NativeLookup builds when that interface
        // is asked for.
        NativeLookup.register(DateFormatter.class, DateFormatterStub.class);
        NativeLookup.register(ApplicationInstanceManager.class, ApplicationInstanceManagerStub.class);
        NativeLookup.register(com.selnoto.one.teamsable.TerminalClientWrapper.class, com.selnoto.one.teamsable.TerminalClientWrapperStub.class);
        NativeLookup.register(com.selnoto.one.pax.TerminalClientWrapper.class, com.selnoto.one.pax.TerminalClientWrapperStub.class);
        NativeLookup.register(Monitor.class, MonitorStub.class);
        NativeLookup.register(CallerIDDotComUDP.class, CallerIDDotComUDPStub.class);
        NativeLookup.register(BiometricReader.class, BiometricReaderStub.class);
        NativeLookup.register(RFIDReader.class, RFIDReaderStub.class);
        NativeLookup.register(MagTekReader.class, MagTekReaderStub.class);
        NativeLookup.register(IDTechReader.class, IDTechReaderStub.class);
        NativeLookup.register(ScaleNCI.class, ScaleNCIStub.class);
        NativeLookup.register(ScaleECR.class, ScaleECRStub.class);
        NativeLookup.register(PrinterHandlerManager.class, PrinterHandlerManagerStub.class);
        NativeLookup.register(PrinterConnection.class, PrinterConnectionStub.class);
        NativeLookup.register(CallerIDDotCom.class, CallerIDDotComStub.class);
        NativeLookup.register(WSServer.class, WSServerStub.class);
        NativeLookup.register(KeyStore.class, KeyStoreStub.class);
        NativeLookup.register(Cmd.class, CmdStub.class);
        NativeLookup.register(PaymentHandler.class, PaymentHandlerStub.class);
        NativeLookup.register(GiftHandler.class, GiftHandlerStub.class);
        NativeLookup.register(WineEmotionManager.class, WineEmotionManagerStub.class);
        NativeLookup.register(ReentrantLock.class, ReentrantLockStub.class);
        NativeLookup.register(ReentrantReadWriteLock.class, ReentrantReadWriteLockStub.class);
        // NetUtils is the one interface mapped to a class in this file that does real work on the
        // desktop.
        NativeLookup.register(NetUtils.class, DesktopNetUtils.class);
        // Every interface that Unsupported declares is registered to it, so adding an Android-only
        // interface to its implements list is enough to cover it here.
        for (Class nativeInterface : Unsupported.class.getInterfaces()) {
            NativeLookup.register(nativeInterface, Unsupported.class);
        }
    }

    /**
     * The native interfaces that only Android implements. On the desktop, as on any platform
     * without a native implementation, isSupported() is false and nothing else is called.
     */
    public static class Unsupported implements TerminalInfo, KeyEventDispatcher, PeripheralManager, Speaker, Barcode, AppUtils, CashDrawer, Printer, PrinterBluetooth {
        /**
         * Every other method returns 0, null or false, or does nothing, so a call made anyway has
         * no effect.
         */
        public boolean isSupported() {
            return false;
        }

        public int getCpus() {
            return 0;
        }

        public String getOperatingSystem() {
            return null;
        }

        public String getArchitecture() {
            return null;
        }

        public long getRam() {
            return 0;
        }

        public void connect() {
        }

        public void disconnect() {
        }

        public String getUsbDeviceList() {
            return null;
        }

        public String getPrintServices() {
            return null;
        }

        public void beep() {
        }

        public byte[] generate(String code, String standard, int width, int height) {
            return null;
        }

        public boolean reorderToFront() {
            return false;
        }

        public boolean openDrawer() {
            return false;
        }

        public void setMacAddress(String macAddress) {
        }

        public String printBitmap(byte[] bitmap) {
            return null;
        }

        public void cutPaper(int mode) {
        }

        public void setMonospace(boolean monospace) {
        }

        public String print(String text) {
            return null;
        }
    }

    /**
     * The desktop's network queries, on java.net: the hardware address of the first network
     * interface that has one (the station's udid is made from it), and the first site-local
     * address, unless the setting selnoto.localHostAddress gives the station's address.
     */
    public static class DesktopNetUtils implements NetUtils {
        public boolean isSupported() {
            return true;
        }

        /**
         * Interfaces are taken in the order java.net lists them, and the first non-loopback one
         * with a non-empty address wins. The udid can therefore change if interfaces are added or
         * listed in a different order, and null is returned when none has an address or listing
         * fails.
         */
        public byte[] getHardwareAddress() {
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] address = networkInterface.getHardwareAddress();
                    if (!networkInterface.isLoopback() && address != null && address.length > 0) {
                        return address;
                    }
                }
            } catch (SocketException e) {
                Log.e(e);
            }
            return null;
        }

        public String getLocalHostAddress() {
            // Set with -Dselnoto.localHostAddress, and the value is returned as given, without any
            // check.
            String localHostAddress = System.getProperty("selnoto.localHostAddress");
            if (localHostAddress != null) {
                return localHostAddress;
            }
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        // Site-local covers the private ranges 10.x, 172.16 to 172.31 and
                        // 192.168.x, and IPv6 fec0::/10; public addresses are passed over, even
                        // when no other address exists.
                        if (!address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            } catch (SocketException e) {
                Log.e(e);
            }
            // Null when no interface has a site-local address or listing fails.
            return null;
        }

        public boolean hasValidIP() {
            // Valid means only that some local address is known, either from the setting or from a
            // site-local interface.
            return getLocalHostAddress() != null;
        }

        public boolean isReachable(String ip, int timeout) {
            try {
                // A host name may need a DNS lookup, and an unknown host throws
                // UnknownHostException, an IOException, so the result is false; the timeout is in
                // milliseconds.
                return InetAddress.getByName(ip).isReachable(timeout);
            } catch (IOException e) {
                return false;
            }
        }

        public boolean isValidIP(String ip) {
            return true;
        }
    }
}
