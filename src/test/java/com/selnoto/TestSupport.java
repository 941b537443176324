/*
 * Shared start-up for tests that need Codename One or the running program, kept in static fields
 * so each start happens once per JVM. display() brings up the JavaSE port in a Swing frame.
 * engine() calls display(), starts a StoreServer on a free local port, starts SelnotoOne against
 * it, associates the station through the profile request and waits for the store to load. app()
 * returns null until engine() has run, and storeParams calls engine() itself. Both start methods
 * are synchronized, so concurrent callers share one start.
 */
package com.selnoto;

import com.codename1.ui.Display;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.desktop.DesktopMain;
import com.selnoto.one.ui.FormManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;

import java.awt.BorderLayout;
import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import storeserver.ServerStore;
import storeserver.StoreServer;

/**
 * Starts Codename One's JavaSE port once per test JVM, as the desktop start does (native interfaces
 * registered, a window, AppVersion), on a fresh app home under the user.home that surefire sets.
 * engine() then starts the program as a new station does: the store server stand-in on a free port,
 * the profile screen's association, and the store loaded.
 */
public final class TestSupport {
    public static final String STORE_ID = "1001";
    public static final String ASSOCIATION_CODE = "246810";
    /**
     * Set only once display() has finished, so a failure part-way leaves it false and the next
     * call tries again.
     */
    private static boolean started;
    /**
     * Non-null once engine() has started the server; later engine() calls return it at once.
     */
    private static StoreServer server;
    private static SelnotoOne app;
    /**
     * The server's REST base URL; profile() puts it into the settings, so it is null before
     * engine() runs.
     */
    private static String url;

    private TestSupport() {
    }

    /**
     * The program engine() started.
     */
    public static SelnotoOne app() {
        return app;
    }

    public static synchronized void display() throws Exception {
        if (started) {
            return;
        }
        // Clears the .cn1 folder under user.home, where the JavaSE port keeps app storage, so no
        // data from an earlier run is read.
        delete(new File(System.getProperty("user.home"), ".cn1"));
        DesktopMain.registerNatives();
        final JFrame frame = new JFrame("test");
        // Swing components are set up on the event dispatch thread, and invokeAndWait has the
        // frame ready before Display.init uses its content pane.
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().setLayout(new BorderLayout());
            frame.setSize(1280, 800);
        });
        Display.init(frame.getContentPane());
        Display.getInstance().setProperty("AppVersion", "1.0");
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        started = true;
    }

    /** A port no one listens on now, for a stand-in a test starts. */
    public static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; try-with-resources closes the socket so
        // that the server can bind that port next.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The program started, associated with the store server stand-in and its store loaded.
     */
    public static synchronized StoreServer engine() throws Exception {
        if (server != null) {
            return server;
        }
        display();
        int port = freePort();
        // The server's data is read from stubs/storeserver/store.json, relative to the directory
        // the tests run in.
        server = new StoreServer(new File("stubs/storeserver/store.json"), null);
        server.start(port);
        url = "http://127.0.0.1:" + port + "/rest";
        app = new SelnotoOne();
        // init and start run on Codename One's EDT, and the call waits until both have finished.
        Display.getInstance().callSeriallyAndWait(() -> {
            app.init(null);
            app.start();
        });
        // The association request carries ASSOCIATION_CODE; anything but a Profile in the response
        // means it was refused, and start-up stops here.
        ResponseEventMessage response = FormManager.WSSERVICE.putRequest("/ui/system/profile", profile(ASSOCIATION_CODE));
        if (!(response.getMappable() instanceof Profile)) {
            throw new IllegalStateException("association refused: " + response.getMappable());
        }
        app.load();
        // Polls every 200 ms for up to 120 seconds while the load runs on other threads.
        for (long end = System.currentTimeMillis() + 120000; !Selnoto.isLoaded(); Thread.sleep(200)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("store not loaded");
            }
        }
        return server;
    }

    /**
     * Sets params on the engine's store as a sync sets them: the store reads its own map with the
     * params changed, then tells its listeners. The store server's store gets them too, so that a
     * later sync of the store carries the same. params: name, value, name, value, ... (a null value
     * removes the param). Returns the previous values in the same form, to put them back.
     */
    public static String[] storeParams(String... params) throws Exception {
        engine();
        Store store = Manager.getStore();
        // The clone keeps the names at even indexes, and the loop overwrites the odd ones with the
        // old values, so passing the result back restores each param. For example,
        // storeParams("A", "x") with A unset returns {"A", null}, which later removes A.
        String[] previous = params.clone();
        // Holding the store's lock across write, edit and read makes the change one step for other
        // code that also locks the store.
        synchronized (store) {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map map = store.write(factory, false);
            // A store with no params yet gets an empty map.
            Map<String, String> p = map.get("params") == null ? new HashMap<>() : (Map<String, String>) map.get("params");
            for (int i = 0; i < params.length; i += 2) {
                // Map.remove and Map.put both return the value that was there, or null.
                previous[i + 1] = params[i + 1] == null ? p.remove(params[i]) : p.put(params[i], params[i + 1]);
            }
            map.put("params", p);
            store.read(factory, map);
        }
        // The server's store is changed too, under its own lock, so a later sync from the server
        // carries the same values.
        ServerStore served = server.getStore();
        synchronized (served) {
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] == null) {
                    served.params.removeParam(params[i]);
                } else {
                    served.params.addParam(params[i], params[i + 1]);
                }
            }
        }
        // Listeners are told only after both stores hold the new values.
        store.fireParamsChange();
        return previous;
    }

    /**
     * The body the profile screen sends for the given association code.
     */
    public static MappableMap profile(String code) {
        // profiles maps the profile name to its settings, and currentProfile names the one to use.
        Map settings = new HashMap();
        settings.put("URL", url);
        settings.put("STORE_ID", STORE_ID);
        settings.put("ASSOCIATION_CODE", code);
        Map profiles = new HashMap();
        profiles.put("Selnoto", settings);
        Map config = new HashMap();
        config.put("profiles", profiles);
        config.put("currentProfile", "Selnoto");
        return new MappableMap(config);
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path; a directory's contents go first
        // because File.delete fails on a directory that is not empty.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }
}
