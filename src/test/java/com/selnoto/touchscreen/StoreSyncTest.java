/*
 * Exercises what the sync threads do by calling their process() steps directly against the shared
 * server. A change is made to the server's store under its lock and marked changed. Then the
 * station's StoreManager or OrderManager runs once, and the station's state is compared with the
 * server's. Tests that change the param or the safe put the server back in finally blocks, so
 * later tests on the same engine see the original store. Orders go both ways: written at the
 * station and pushed, then closed on the server and pulled back.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Util;
import com.selnoto.TerminalCommand;
import com.selnoto.TestSupport;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import storeserver.Held;
import storeserver.ServerStore;
import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What the back office and the station exchange through their syncs, as the sync threads run
 * them: a changed store object and a terminal command (StoreManager), and orders both ways
 * (OrderManager, OrderClient).
 */
public class StoreSyncTest {
    private static StoreServer server;

    @BeforeClass
    public static void engine() throws Exception {
        server = TestSupport.engine();
    }

    @Test
    public void changedTerminalParamReachesTheStationAndItsStyleSheet() throws Exception {
        ServerStore store = server.getStore();
        try {
            // Edits happen while holding the store's monitor, and changed() marks the object for
            // the next station sync.
            synchronized (store) {
                store.getTerminal(901).addParam("TS_BASE_FONT_SIZE", "75");
                store.changed(store.getTerminal(901));
            }
            // One sync pass sets the param in the station's configuration before process()
            // returns. The style sheet is rewritten later, so the check below polls for it every
            // 100 ms for up to 10 s.
            Manager.getStoreManager().process();
            assertEquals("75", Configuration.getParam("TS_BASE_FONT_SIZE"));
            // the style sheet is rewritten for the new base font size as the params change
            for (long end = System.currentTimeMillis() + 10000; !css().contains("font-size: 75%;") && System.currentTimeMillis() < end; Thread.sleep(100)) {
            }
            assertTrue(css().contains("font-size: 75%;"));
        } finally {
            // Runs even when an assertion failed, so no later test inherits the font size. The
            // check after finally confirms the removal reached the station.
            synchronized (store) {
                store.getTerminal(901).removeParam("TS_BASE_FONT_SIZE");
                store.changed(store.getTerminal(901));
            }
            Manager.getStoreManager().process();
        }
        assertNull(Configuration.getParam("TS_BASE_FONT_SIZE"));
    }

    @Test
    public void safeDepositMadeElsewhereIsCountedOnceAtTheStation() throws Exception {
        ServerStore store = server.getStore();
        synchronized (store) {
            // Deposits 1234 in USD into safe 751 from terminal 901 as user 301. The finally block
            // withdraws the same amount with -1234.
            store.getSafe(751).addDepositWithdrawal("USD", store.getTerminal(901), store.getUser(301), null, false, 1234);
            store.changed(store.getSafe(751));
        }
        try {
            Manager.getStoreManager().process();
            // the station counts what the back office counts, the 12.34 included once
            TreeMap<Long, Integer> counted;
            synchronized (store) {
                // Read under the server's lock and compared whole, so a deposit counted twice at
                // the station makes the maps differ.
                counted = store.getSafe(751).getBreakDown("USD");
            }
            assertEquals(counted, Manager.getStore().getSafe(751).getBreakDown("USD"));
        } finally {
            synchronized (store) {
                store.getSafe(751).addDepositWithdrawal("USD", store.getTerminal(901), store.getUser(301), null, false, -1234);
                store.changed(store.getSafe(751));
            }
            Manager.getStoreManager().process();
        }
    }

    @Test
    public void commandHeldByTheServerIsProcessedAndCleared() throws Exception {
        ServerStore store = server.getStore();
        synchronized (store) {
            // One sync pass must run this command and clear it both on the server and locally.
            store.getTerminal(901).setCommand(TerminalCommand.EMAIL_FILE_LIST);
            store.changed(store.getTerminal(901));
        }
        Manager.getStoreManager().process();
        assertNull(store.getTerminal(901).getCommand());
        assertNull(Manager.getTerminal().getCommand());
    }

    @Test
    public void orderWrittenAtTheStationReachesTheServerAndItsCloseThereComesBack() throws Exception {
        Store store = Manager.getStore();
        User ann = store.getUserByEmployeeNumber("1111");
        // A new order written locally with a fresh OrderBackupManager and all three flags false,
        // then pushed by one order sync pass.
        CustomerOrder order = Manager.newOrder(Manager.getTerminal(), ann);
        order.setName("Window table");
        CustomerOrder.writeOrder(store, Manager.getTerminal(), ann, order, new OrderBackupManager(), false, false, false);
        Manager.getOrderManager().process();

        // The server's copy must carry the name, and its id must equal, as a string, the id the
        // station's order manager now holds.
        Map held = Held.get(server, "order", order.getRemoteId());
        assertEquals("Window table", held.get("name"));
        assertEquals(held.get("id"), Long.toString(Manager.getOrderManager().getOrder(order.getRemoteId()).getId()));

        // another station closes it
        synchronized (server.getStore()) {
            // An adapter with no store context only sets fields on the held map. dateUpdated one
            // second ahead makes the server copy newer than the station's.
            MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
            factory.put(held, "closeDate", new Date());
            factory.put(held, "dateUpdated", new Date(System.currentTimeMillis() + 1000));
        }
        // Pulls orders by remote id. The newer closed copy replaces the station's, so the order
        // reads as closed.
        Manager.getOrderManager().getOrdersByRemoteId(OrderClient.getServerUrl(store), false);
        assertTrue(Manager.getOrderManager().getOrder(order.getRemoteId()).isClosed());
    }

    private static String css() throws Exception {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        String css = fs.getAppHomePath() + "css" + fs.getFileSystemSeparator() + "main.css";
        // Empty when the file does not exist yet, so the polling loop keeps waiting instead of
        // failing.
        return fs.exists(css) ? Util.readToString(fs.openInputStream(css), "UTF-8") : "";
    }
}
