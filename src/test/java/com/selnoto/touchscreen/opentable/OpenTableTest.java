/*
 * Checks that the integration manager reports orders to OpenTable at the URL and token of a
 * partners.OpenTable server, whose getOrders lists every id it received. Reporting happens apart
 * from the add call, so the first test polls until the expected id arrives. The second test calls
 * sendOrderId directly with a revoked token.
 */
package com.selnoto.touchscreen.opentable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnoto.TestSupport;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The closed-order notice to OpenTable: the integration manager reports a saved order's id when
 * its workstation closes.
 */
public class OpenTableTest {
    private partners.OpenTable openTable;
    private String[] previous;

    @Before
    public void start() throws Exception {
        openTable = new partners.OpenTable(0, "token-o");
        previous = TestSupport.storeParams("OPEN_TABLE_ENABLED", "true", "OPEN_TABLE_URL", openTable.getUrl(), "TOKEN_OPENTABLE", "token-o");
    }

    @After
    public void stop() throws Exception {
        TestSupport.storeParams(previous);
        openTable.stop();
    }

    /**
     * Builds an order that counts as saved here only because it is given an id.
     */
    static CustomerOrder saved(long id) {
        CustomerOrder order = new CustomerOrder();
        order.setId(id);
        return order;
    }

    @Test
    public void onlyASavedOrderWhoseWorkstationClosesIsReported() throws Exception {
        // Adds three orders: an unsaved one, a saved one with false, and a saved one with true.
        // Only 4712 may arrive.
        Manager.getIntegrationManager().add(new CustomerOrder(), true);
        Manager.getIntegrationManager().add(saved(4711), false);
        Manager.getIntegrationManager().add(saved(4712), true);
        // Polls every 50 ms for up to 10 s; the assertions below run whether or not the id
        // arrived.
        for (long end = System.currentTimeMillis() + 10000; !openTable.getOrders().contains(4712L) && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }
        // the station's own saved orders may be reported meanwhile too
        assertTrue(openTable.getOrders().contains(4712L));
        assertFalse(openTable.getOrders().contains(4711L));
        assertFalse(openTable.getOrders().contains(-1L));
    }

    @Test
    public void aRefusedTokenIsReportedAsFailure() throws Exception {
        String[] token = TestSupport.storeParams("TOKEN_OPENTABLE", "revoked");
        try {
            // sendOrderId answers false when the server refuses the token, and the server then
            // records no id at all.
            assertFalse(OpenTable.sendOrderId(Manager.getStore(), 4713));
        } finally {
            TestSupport.storeParams(token);
        }
        assertTrue(openTable.getOrders().isEmpty());
    }
}
