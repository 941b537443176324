/*
 * Checks a station's own jobs on the engine that TestSupport.engine starts, with the store server
 * it returns. It covers association by code through the profile request, saving a profile, the
 * loaded store and managers, disabling the terminal by a permitted user, health status requests,
 * master election, and the reset code prompt. Requests go through FormManager.WSSERVICE, the way
 * the screens make them, and dialogs are driven on the display thread by the helpers at the end.
 * Every test that changes settings or state puts them back, because the tests share one engine.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.selnoto.TestSupport;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import org.junit.BeforeClass;
import org.junit.Test;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The station's own jobs on the engine started as a new station starts (associated through the
 * profile screen with the store server stand-in, its store loaded): association behind its code,
 * the loaded store, master election, enable/disable, health, and the reset behind its code.
 */
public class StationTest {
    /**
     * The store server of the engine, used to check what the station sent to it.
     */
    private static StoreServer server;

    @BeforeClass
    public static void engine() throws Exception {
        server = TestSupport.engine();
    }

    @Test
    public void associationWithAWrongCodeIsRefusedAndWithTheRightCodeAccepted() throws Exception {
        // A code that is not the association code gets an error status and no terminal id.
        ResponseEventMessage refused = FormManager.WSSERVICE.putRequest("/ui/system/profile", TestSupport.profile("135790"));
        assertTrue(((Status) refused.getMappable()).isError());
        assertNull(Profile.getInstance().get("TERMINAL_ID"));

        // The right code associates the station as terminal 901.
        ResponseEventMessage accepted = FormManager.WSSERVICE.putRequest("/ui/system/profile", TestSupport.profile(TestSupport.ASSOCIATION_CODE));
        assertEquals("901", ((Profile) accepted.getMappable()).get("TERMINAL_ID"));
        // The association code is not kept in the profile once it has been used.
        assertNull(Profile.getInstance().get("ASSOCIATION_CODE"));
    }

    @Test
    public void profileSentWithoutACodeIsSaved() throws Exception {
        // Copies the current profile's settings so that only the URL is changed.
        Map settings = new HashMap(Profile.getInstance().getProfile("Selnoto"));
        String url = (String) settings.get("URL");
        // The URL is changed to a different spelling of the same host, so the station can still
        // reach the server.
        settings.put("URL", url.replace("127.0.0.1", "localhost"));
        MappableMap body = new MappableMap(new HashMap(Map.of("currentProfile", "Selnoto", "profiles", Map.of("Selnoto", settings))));
        try {
            assertTrue(FormManager.WSSERVICE.putRequest("/ui/system/profile", body).getMappable() instanceof Profile);
            // Reads the profile file from storage to check that the change was written, not just
            // held in memory.
            try (InputStream in = FileSystemStorage.getInstance().openInputStream(Profile.getPath())) {
                Map saved = ObjectMapperProvider.getJSONParser().parseJSON(new InputStreamReader(in));
                assertEquals(settings.get("URL"), ((Map) ((Map) saved.get("profiles")).get("Selnoto")).get("URL"));
            }
        } finally {
            // The original URL is sent back so later tests use the profile as it was.
            settings.put("URL", url);
            FormManager.WSSERVICE.putRequest("/ui/system/profile", body);
        }
    }

    @Test
    public void loadingGivesTheStoreTheTerminalAndTheRunningManagers() throws Exception {
        Store store = Manager.getStore();
        assertEquals(1001, store.getId());
        assertEquals("Corner Bistro", store.getName());
        assertTrue(store.isLoaded());
        assertEquals(901, Manager.getTerminal().getId());
        assertEquals("Ann Miller", store.getUserByEmployeeNumber("1111").getName());
        assertTrue(Selnoto.storeFileExists());
        assertNotNull(Manager.getStoreManager());
        assertNotNull(Manager.getOrderManager());
        assertNotNull(Manager.getPrinterManager());
        assertNotNull(Manager.getEmailManager());
    }

    @Test
    public void disablingNeedsAGrantedUserAndReachesTheServer() throws Exception {
        User ann = Manager.getStore().getUserByEmployeeNumber("1111");
        // A request made with no user is refused with a permission denied status.
        Status denied = (Status) FormManager.WSSERVICE.request("/ui/terminal/enable/false", 0, false, "GET", null, null).getMappable();
        assertTrue(denied.getStatus() instanceof PermissionDenied);

        // With a user who has the right, the station is disabled both locally and in the server's
        // copy of terminal 901.
        assertTrue(((Status) FormManager.WSSERVICE.getRequest("/ui/terminal/enable/false", ann).getMappable()).isSuccess());
        assertEquals(ann, Manager.getTerminal().getDisabledByUser());
        assertEquals(ann.getId(), server.getStore().getTerminal(901).getDisabledByUser().getId());

        // Enabling again leaves the terminal usable by the other tests.
        assertTrue(((Status) FormManager.WSSERVICE.getRequest("/ui/terminal/enable/true", ann).getMappable()).isSuccess());
        assertFalse(Manager.getTerminal().isDisabledByUser());
        assertFalse(server.getStore().getTerminal(901).isDisabledByUser());
    }

    @Test
    public void healthReportsTheStoreServerReachable() throws Exception {
        // as the health screen reads a status: anything but an error status is up
        assertNull(FormManager.WSSERVICE.getRequest("/ui/tools/status/store/ping").getMappable());
        // A null answer means no error status, so the service is up.
        assertNull(FormManager.WSSERVICE.getRequest("/ui/tools/status/orderHandler").getMappable());
    }

    @Test
    public void healthReportsWhetherTheNosherDisplayIsReachable() throws Exception {
        // Opening and closing a socket on port 0 finds a port that nothing is listening on.
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        CountDownLatch started = new CountDownLatch(1);
        // The socket server is made but not started, so the display is unreachable at first.
        WebSocketServer nosher = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {}
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
            public void onMessage(WebSocket conn, String message) {}
            public void onError(WebSocket conn, Exception ex) {}
            public void onStart() { started.countDown(); }
        };
        // The display is switched on at the free port; the previous parameter values are kept so
        // they can be restored.
        String[] previous = TestSupport.storeParams("TS_NOSHER_DISPLAY_ENABLED", "true", "TS_NOSHER_DISPLAY_URL", "127.0.0.1:" + port);
        try {
            // With nothing listening, the health request returns an error status.
            Status down = (Status) FormManager.WSSERVICE.getRequest("/ui/tools/status/nosherDisplay").getMappable();
            assertTrue(down != null && down.isError());
            // Once the server is listening, the same request reports no error.
            nosher.start();
            started.await();
            assertNull(FormManager.WSSERVICE.getRequest("/ui/tools/status/nosherDisplay").getMappable());
        } finally {
            TestSupport.storeParams(previous);
            // The display's socket is reset, so a connection made here is not reused by later
            // tests.
            com.selnoto.touchscreen.Display.resetNosherEventSocket();
            nosher.stop();
        }
    }

    @Test
    public void aLoneStationElectsItselfMasterThroughItsRelay() throws Exception {
        // Polls every 200 ms, for up to 60 seconds, until the election makes this station master.
        for (long end = System.currentTimeMillis() + 60000; !Manager.getDynamicMasterSlave().isMaster() && System.currentTimeMillis() < end; Thread.sleep(200)) {
        }
        assertTrue(Manager.getDynamicMasterSlave().isMaster());
        assertEquals("127.0.0.1", Manager.getDynamicMasterSlave().getMaster().getHostAddress());
    }

    @Test
    public void resetIsRefusedForAWrongCodeAndOfferedForTheCodeOfTheHour() throws Exception {
        // Collects the codes for the current hour and the hours on either side of it. Adding -1,
        // then 2, then 0 hours visits hour h, then h-1, then h+1, so a code valid near an hour
        // boundary is never chosen as the wrong one.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Set<String> accepted = new HashSet<String>();
        for (int step : new int[] {-1, 2, 0}) {
            accepted.add(Utilities.generateResetCode(now));
            now.add(Calendar.HOUR_OF_DAY, step);
        }
        // Counts up from 0000 as four digits until a code outside the accepted set is found.
        String wrong = "0000";
        for (int i = 1; accepted.contains(wrong); i++) {
            wrong = String.format("%04d", i);
        }
        final boolean[] prompted = new boolean[1];
        // callSerially is used instead of waiting, because the prompt blocks the display thread
        // until it is answered.
        Display.getInstance().callSerially(() -> {
            FormManager.promptForReset(false);
            prompted[0] = true;
        });
        // After the wrong code the prompt shows a refusal notice, which is closed so that the
        // prompt returns.
        enter(wrong);
        final Notification refused = shown(Notification.class);
        Display.getInstance().callSeriallyAndWait(() -> refused.dispose());
        // The prompt returning with the app not exiting and the profile still present shows that
        // the reset was not done.
        await(prompted);
        assertFalse(Selnoto.isExiting());
        assertTrue(Profile.exists());

        // Each flag is set on the display thread and read here after await.
        final boolean[] verified = new boolean[1];
        final boolean[] answered = new boolean[1];
        Display.getInstance().callSerially(() -> {
            verified[0] = FormManager.verifyResetCode();
            answered[0] = true;
        });
        // A code made for the current hour at the time of entry is accepted.
        enter(Utilities.generateResetCode(Calendar.getInstance(TimeZone.getTimeZone("UTC"))));
        await(answered);
        assertTrue(verified[0]);
    }

    /**
     * Polls the flag every 50 ms for up to 10 seconds, and fails if it is still unset.
     */
    private static void await(boolean[] done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }
        assertTrue(done[0]);
    }

    /** Types a code on the numpad shown and submits it. */
    private static void enter(final String code) throws Exception {
        // The code is typed and submitted in one step on the display thread, after the numpad is
        // shown.
        final Numpad numpad = shown(Numpad.class);
        Display.getInstance().callSeriallyAndWait(() -> {
            numpad.setInput(code);
            numpad.getSubmitButton().press(true);
        });
    }

    /** The component of the given type on the dialog shown. */
    private static <T> T shown(final Class<T> type) throws Exception {
        // Looks for the component on the display thread every 50 ms for up to 10 seconds, and only
        // in a form that is a Dialog.
        final Object[] found = new Object[1];
        for (long end = System.currentTimeMillis() + 10000; found[0] == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            // The form's component tree is read on the display thread while that thread is held.
            Display.getInstance().callSeriallyAndWait(() -> {
                Form current = Display.getInstance().getCurrent();
                found[0] = current instanceof Dialog ? find(current, type) : null;
            });
        }
        assertNotNull(type + " shown", found[0]);
        return (T) found[0];
    }

    /**
     * Depth-first search that returns the first component of the type, the component itself
     * included, or null if none is found.
     */
    private static Object find(Component component, Class type) {
        if (type.isInstance(component)) {
            return component;
        }
        if (component instanceof Container) {
            Container container = (Container) component;
            for (int i = 0; i < container.getComponentCount(); i++) {
                Object found = find(container.getComponentAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
