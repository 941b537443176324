/*
 * Runs the file-server jobs by changing the store server's data and then calling
 * StoreManager.process. The file server is a FileServer on a free port in a temp directory, and
 * the store's upload and download URLs point at it, restored after the class. Each test polls for
 * up to 10 seconds at 100 ms intervals, because the transfers finish after process returns.
 * Changes to the ServerStore are made while holding its lock and are followed by changed(...), so
 * the next process picks them up.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Util;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.selnoto.Menu;
import com.selnoto.Terminal;
import com.selnoto.TestSupport;
import com.selnoto.one.ui.Utilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import fileserver.FileServer;
import storeserver.ServerStore;
import storeserver.StoreServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The file server's jobs as the sync thread runs them, against the file server stand-in: the log
 * the back office asks for is uploaded whole, and a menu icon the store names is downloaded
 * and shown, and a setup the back office puts on the terminal is downloaded and reported (running
 * it needs Windows' cmd).
 */
public class FileServerTest {
    private static StoreServer server;
    private static FileServer files;
    private static String[] previous;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.engine();
        int port = TestSupport.freePort();
        files = new FileServer(Files.createTempDirectory("fileserver").toFile());
        files.start(port);
        String url = "http://127.0.0.1:" + port;
        // Keeps the old values of both URLs for stop() to restore.
        previous = TestSupport.storeParams("UPLOAD_FILE_URL", url + "/UploadFile.jsp", "DOWNLOAD_FILE_URL", url + "/DownloadFile.jsp");
    }

    @AfterClass
    public static void stop() throws Exception {
        TestSupport.storeParams(previous);
        files.stop();
    }

    @Test
    public void logAskedForByTheBackOfficeArrivesWhole() throws Exception {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        String log = com.selnoto.one.Log.getInstance().getFileURL();
        ServerStore store = server.getStore();
        // Sets the retrieve-log flag on terminal 901 and marks it changed in one locked step, so
        // the next process call sees both.
        synchronized (store) {
            store.getTerminal(901).setRetrieveLog(true);
            store.changed(store.getTerminal(901));
        }
        Manager.getStoreManager().process();
        // The upload is stored under area "0", named by "1001-901-" followed by the log's path
        // relative to the app home.
        File uploaded = files.file("0", "1001-901-" + log.substring(fs.getAppHomePath().length()));
        byte[] written = Util.readInputStream(fs.openInputStream(log));
        // Waits until the upload both exists and matches the log byte for byte, or until 10
        // seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; !(uploaded.exists() && Arrays.equals(written, Files.readAllBytes(uploaded.toPath()))) && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        // A missing upload is compared as null, so the assertion fails instead of throwing.
        assertArrayEquals(written, uploaded.exists() ? Files.readAllBytes(uploaded.toPath()) : null);
    }

    @Test
    public void pendingSetupIsDownloadedAndReportedUntilInstalled() throws Exception {
        String name = "SelnotoOne-1.1.exe";
        File setup = files.file("0", name);
        setup.getParentFile().mkdirs();
        // The file only needs to exist with known bytes for its size to be compared after the
        // download.
        Files.write(setup.toPath(), new byte[] {'M', 'Z', 1, 2, 3});
        ServerStore store = server.getStore();
        synchronized (store) {
            // Puts the setup on terminal 901 as pending on the server.
            store.getTerminal(901).add(name, null, new Date(0), false);
            store.changed(store.getTerminal(901));
        }
        Manager.getStoreManager().process();
        Terminal.Setup held = Manager.getTerminal().getSetup(name);
        // Waits while the download status is 0 or 2, for up to 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; (held.getDownloadStatus() == 0 || held.getDownloadStatus() == 2) && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        assertEquals(setup.length(), Selnoto.getFileSize(name));
        // running it needs Windows' cmd: the station comes back on the setup's version
        Display.getInstance().setProperty("AppVersion", "1.1");
        try {
            Manager.getStoreManager().process();
        } finally {
            Display.getInstance().setProperty("AppVersion", "1.0");
        }
        // Once installed, the setup is gone from the server's terminal and from the station's.
        assertNull(store.getTerminal(901).getSetup(name));
        assertNull(Manager.getTerminal().getSetup(name));
    }

    @Test
    public void menuIconNamedByTheBackOfficeIsDownloadedAndShown() throws Exception {
        ServerStore store = server.getStore();
        // Uses the store's first menu.
        Menu menu = (Menu) store.getMenus().nextElement();
        // The icon is stored under area "7", named by the menu's id.
        File icon = files.file("7", Long.toString(menu.getId()));
        icon.getParentFile().mkdirs();
        // A 24×16 PNG, so the width check below confirms this exact image was shown.
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", icon);
        try {
            synchronized (store) {
                // Naming the icon on the menu is what makes process download it.
                menu.setIconPath("lunch.png");
                store.changed(menu);
            }
            Manager.getStoreManager().process();
            // Waits until the local icon has the same size as the served file.
            for (long end = System.currentTimeMillis() + 10000; Selnoto.getFileSize("./icons/lunch.png") != icon.length() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            }
            Image image = Utilities.getImage("./icons/lunch.png");
            assertEquals(24, image.getWidth());
        } finally {
            synchronized (store) {
                // Clearing the icon path makes process remove the local icon, leaving the file
                // size at -1; the finally also keeps the menu clean for other tests.
                menu.setIconPath(null);
                store.changed(menu);
            }
            Manager.getStoreManager().process();
        }
        assertEquals(-1, Selnoto.getFileSize("./icons/lunch.png"));
    }
}
