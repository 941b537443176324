/*
 * Turns this engine's station into a kitchen display once for the class, then follows one order
 * across the display. The sync is fed a kitchen display record whose url is this terminal's id,
 * and the manager then builds its KVD manager; only after that does the class log in and open the
 * store. The order is checked in and polled on /ui/kvd/order until it appears, then bumped and
 * recalled. After each step the local database's announcer_status rows are checked: shown() probes
 * the UI request and stored() probes the database.
 */
package com.selnoto.touchscreen;

import com.codename1.db.Cursor;
import com.selnoto.TestSupport;
import com.selnoto.db.Mappable;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.touchscreen.ui.KVDOrders;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The kitchen display (/ui/kvd, KVDManager) on a station that becomes one: the store sync brings a
 * kitchen display whose URL is this terminal's id, showing the cheeseburger's recipe, and Manager
 * sets up its KVD manager as it does at start-up. Nothing turns a station back from a kitchen
 * display, so this class runs in its own JVM (the kvd-test execution in pom.xml).
 */
public class KVDTest {
    /**
     * Id of the display record fed to the sync. stored() filters announcer_status rows by it, so
     * the two must match.
     */
    private static final long DISPLAY = 9501;

    @BeforeClass
    public static void becomeKitchenDisplay() throws Exception {
        // Started first because Manager's store and terminal are read just below and must already
        // be loaded.
        TestSupport.engine();
        DataResponse data = new DataResponse();
        data.setDateUpdated(new Date());
        // A raw map as the server would send it. The url is the terminal id as a string, which
        // ties the display to this station, and recipes lists the one recipe id it shows.
        data.setData(new ArrayList<>(List.of(new HashMap(Map.of("@class", "com.selnoto.KitchenDisplay", "id", Long.toString(DISPLAY),
                "name", "Grill", "url", Long.toString(Manager.getTerminal().getId()), "recipes", new ArrayList<>(List.of("601")))))));
        // The list collects what is read. The display joins the store here, before the KVD manager
        // is built from it.
        StoreClient.processData(Manager.getStore(), data, RestClient.getServerUrl(Manager.getStore()), new ArrayList<>());
        // Must follow processData: the KVD manager reads the store as it stands, and earlier it
        // would find no display for this terminal.
        Selnoto.getManager().initKVDManager(Manager.getStore(), Manager.getTerminal());
        login("1111");
        openStore();
    }

    @AfterClass
    public static void logOut() throws Exception {
        logout();
    }

    @Test
    public void sentOrderShownBumpedAndRecalled() throws Exception {
        // The order holds a lemonade and a cheeseburger, but only the cheeseburger is routed here,
        // which the size-1 check below relies on.
        Order order = addItem(addItem(newOrder(-1, "Grill"), LEMONADE, 1), CHEESEBURGER, 1);
        assertTrue(((Status)get("/ui/order/" + order.getRemoteId() + "/checkIn")).isSuccess());
        awaitOrdersSent();

        Order shown = shown(order.getRemoteId());
        // Polls every 200 ms for up to 10 s because the order reaches the display asynchronously.
        // If it never shows, shown stays null and the next line fails with a NullPointerException.
        for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            shown = shown(order.getRemoteId());
        }
        assertEquals(1, shown.getSelections().size());
        assertEquals("Cheeseburger", shown.getSelections().get(0).getName());
        String burger = shown.getSelections().get(0).getRemoteId();

        // Bumps by remote id and the display's own kvd id. The order must then leave the list, and
        // the burger's row must be at status 4.
        assertTrue(((Status)get("/ui/kvd/bump/" + order.getRemoteId() + "/" + shown.getKvdId())).isSuccess());
        assertNull(shown(order.getRemoteId()));
        assertTrue(stored(burger, 4));

        // Recall returns the order inside the Status. The shown copy must come back with the same
        // kvd id, and the row must move to status 5.
        Mappable recalled = ((Status)get("/ui/kvd/recall/" + order.getRemoteId())).getStatus();
        assertEquals(order.getRemoteId(), ((Order)recalled).getRemoteId());
        assertEquals(shown.getKvdId(), shown(order.getRemoteId()).getKvdId());
        assertTrue(stored(burger, 5));
    }

    @Test
    public void bumpOfAnOrderNotShownIsAnError() throws Exception {
        // No order "none" is shown, so the bump answers with an error status rather than throwing.
        assertTrue(((Status)get("/ui/kvd/bump/none/0")).isError());
    }

    private static Order shown(String remoteId) throws Exception {
        // Linear scan of the displayed orders. It returns null when none matches, which callers
        // read as "not shown".
        for (Order order : ((KVDOrders)get("/ui/kvd/order")).getOrders()) {
            if (order.getRemoteId().equals(remoteId)) {
                return order;
            }
        }
        return null;
    }

    /** Whether selnoto.db keeps the selection at the status on this display. */
    private static boolean stored(String selection, int status) throws Exception {
        // Counts rows matching display, selection and status; true only when the count is above
        // zero, and false if no row comes back.
        Cursor cursor = Manager.getDatabase().executeQuery("select count(*) from announcer_status where announcer_id=? and selection_remote_id=? and status=?",
                DISPLAY, selection, status);
        try {
            return cursor.next() && cursor.getRow().getInteger(0) > 0;
        } finally {
            // Closed in finally so the cursor is released even when reading the row throws.
            cursor.close();
        }
    }
}
