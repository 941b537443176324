/*
 * Checks two dispatcher answers. A path after internal/ui that no handler claims gives a null
 * response when handled directly and no mappables when sent through send. A checkOut of an order
 * id this station does not hold gives an error Status.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.TestSupport;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.util.Status;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The dispatcher's answers to requests no handler serves: a name after internal/ui that no handler
 * has, and an order id the station does not hold.
 */
public class ApplicationTest {

    @BeforeClass
    public static void engine() throws Exception {
        TestSupport.engine();
    }

    @Test
    public void unknownHandlerAnsweredWithNothing() throws Exception {
        UIRequestEventMessage request = new UIRequestEventMessage("GET", "http://localhost/rest/internal/ui/nothing/here");
        assertNull(Application.handleRequest(request, Manager.getStore(), Manager.getTerminal()));
        assertNull(send("GET", "/ui/nothing/here", null).getMappables());
    }

    @Test
    public void unknownOrderNotFound() throws Exception {
        // Logs in first so the request reaches the order handler; logout in finally keeps a failed
        // assertion from leaving the user logged in.
        login("1111");
        try {
            Status status = (Status)get("/ui/order/424242/checkOut");
            assertTrue(status.isError());
            assertEquals("Order not found", status.getMessage());
        } finally {
            logout();
        }
    }
}
