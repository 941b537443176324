/*
 * Starts the Android activity under Robolectric before each test and checks the native interfaces
 * the program looks up: printer, cash drawer, card terminal client, barcode and local address.
 * profile() must run before any activity is built. It points user.home at a directory under target
 * and writes there the profile the program reads at start. The profile's store URL leads to a port
 * where nothing listens here, and no devices are attached, so every device check expects the error
 * that a missing device gives.
 */
package com.selnoto.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.codename1.io.JSONParser;
import com.codename1.system.NativeLookup;
import com.selnoto.Contact;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.db.Mappable;
import com.selnoto.one.util.Barcode;
import com.selnoto.one.util.NetUtils;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.util.Status;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The Android jobs, with Robolectric as the host: the activity registers the native interfaces and
 * starts the program for a terminal whose store server is not running here.
 */
@RunWith(RobolectricTestRunner.class)
public class SelnotoOneStubRoboTest {

    @BeforeClass
    public static void profile() throws Exception {
        // Robolectric sets java.awt.headless; the Codename One port under the activity draws on the (Xvfb) display.
        System.setProperty("java.awt.headless", "false");
        // The app home, ${user.home}/.cn1, under target, with the profile of a terminal whose store server is not running here.
        System.setProperty("user.home", Paths.get("target", "robo-home").toAbsolutePath().toString());
        Path home = Files.createDirectories(Paths.get(System.getProperty("user.home"), ".cn1"));
        // The profile names the current profile and one store and terminal, which is all the
        // program reads to pick the terminal it starts as.
        Files.writeString(home.resolve("profile.dat"), "{\"@class\":\"com.selnoto.touchscreen.Profile\",\"currentProfile\":\"Selnoto\","
                + "\"profiles\":{\"Selnoto\":{\"URL\":\"http://127.0.0.1:9/selnoto\",\"STORE_ID\":\"1\",\"TERMINAL_ID\":\"1\"}}}");
    }

    @Before
    public void start() throws Exception {
        Robolectric.buildActivity(SelnotoOneStub.class).setup();
        // Polls up to 300 times at 100 ms, about 30 seconds, for the store manager. The loop ends
        // quietly on timeout, so a slow start shows up later as a failing assertion, not here.
        for (int i = 0; i < 300 && Manager.getStoreManager() == null; i++) {
            Thread.sleep(100);
        }
    }

    private static <T> T create(String json) throws Exception {
        return (T) new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore())
                .create(Mappable.class, new JSONParser().parseJSON(new StringReader(json)));
    }

    @Test
    public void activityStartsProgramWithNativeInterfaces() {
        // isStarted and the operating-system string both come from the start the activity set off
        // in start().
        assertTrue(SelnotoOne.isStarted());
        // The store load took the terminal's system from the TerminalInfo the activity registered.
        assertEquals("Android (" + Build.VERSION.RELEASE + ")", Manager.getTerminal().getOperatingSystem());
    }

    @Test
    public void paxPrinterPrints() {
        // The native printer of PAXPrinter; no PAX printer is attached here, so POSLink reports an error.
        com.selnoto.one.pax.Printer printer = NativeLookup.create(com.selnoto.one.pax.Printer.class);
        String status = printer.print("\\CSelnoto\\n\\LTotal: 12.50\\n");
        assertTrue(status, status.contains("No PAX printer"));
    }

    @Test
    public void paxCashDrawerKick() throws Exception {
        // A PAX E700 has the drawer; none is attached here, so opening it fails.
        ShadowBuild.setManufacturer("PAX");
        ShadowBuild.setModel("E700");
        // getInfo() is called after the shadow values change, so the terminal info is read with
        // the new manufacturer and model.
        Manager.getTerminal().getInfo();
        CashDrawer drawer = create("{\"@class\":\"com.selnoto.touchscreen.CashDrawer\",\"id\":7,\"name\":\"Drawer 1\"}");
        Manager.getTerminal().add(drawer, "-1");
        Status status = new Status();
        drawer.openDrawer(Manager.getTerminal(), status);
        // The failed kick is reported through Status with the bundle's OPEN_DRAWER_ERROR text
        // rather than thrown.
        assertEquals(Selnoto.getResourceBundle().getString("OPEN_DRAWER_ERROR"), status.getMessage());
    }

    @Test
    public void paxTerminalSale() throws Exception {
        PaymentTerminal paymentTerminal = create("{\"@class\":\"com.selnoto.touchscreen.PaymentTerminal\",\"id\":5,\"name\":\"PAX\","
                + "\"params\":{\"TYPE\":\"com.selnoto.terminal.pax.TerminalClient\",\"IP\":\"127.0.0.1\",\"PORT\":\"10009\"}}");
        Payment payment = new com.selnoto.touchscreen.Payment(new CustomerOrder());
        payment.setRemoteId(StoreManager.generateRemoteId(Manager.getTerminal()));
        payment.setType(2);
        payment.setSubTotal(1250);
        Store store = Manager.getStore();
        // The engine's client for the type hands the sale to the Android PAX client; no PAX terminal answers here.
        assertFalse(Manager.getTerminalClient(store, paymentTerminal).sale(store, Manager.getTerminal(), payment, new Contact()));
        assertEquals("No PAX terminal answered", payment.getResponseMsg());
    }

    @Test
    public void barcodeBitmap() {
        byte[] png = NativeLookup.create(Barcode.class).generate("0123456789", "CODE_128", 300, 50);
        // Decoding the PNG back shows that the requested width of 300 and height of 50 are kept
        // exactly.
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(300, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
    }

    @Test
    public void deviceIp() throws Exception {
        String ip = NativeLookup.create(NetUtils.class).getLocalHostAddress();
        // a site-local address of this machine, when it has one
        List<String> siteLocal = new ArrayList<>();
        // Collects every site-local address of this machine, except one fixed address left out, to
        // compare with what NetUtils reports.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address.isSiteLocalAddress() && !address.getHostAddress().equals("192.168.44.1")) {
                    siteLocal.add(address.getHostAddress());
                }
            }
        }
        // Either NetUtils finds nothing and the machine has no site-local address, or it returns
        // one of them.
        assertTrue(ip == null ? siteLocal.isEmpty() : siteLocal.contains(ip));
    }
}
