/*
 * Drives the Sacoa endpoints of Application in process against a partners.Sacoa HTTP server that
 * each test starts in start and stops in stop. start stores the parameters pointing the Sacoa
 * module at that server, and stop restores the earlier values. Reads go through get, which builds
 * a UIRequestEventMessage under /rest/internal/ui/sacoa/ and answers with the store and terminal
 * of Manager. A sale instead goes through SacoaRest.commitCart on an order built here. The tests
 * cover selling a card from the Sacoa menu button, a refused login, a session the server no longer
 * knows, and a server that refuses everything but the login.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import static com.selnoto.one.ui.Screen.edt;
import static com.selnoto.one.ui.Screen.within;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnoto.TestSupport;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.ui.SacoaButton;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.util.Status;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sacoa game cards: the products the order screen's Sacoa menu offers, a card sold in an order
 * (committed to Sacoa with the selection's quantity) and its balance, logging in to Sacoa as needed.
 */
public class SacoaTest {
    private partners.Sacoa sacoa;
    /**
     * Holds the parameter values storeParams returned in start, so stop can put them back.
     */
    private String[] previous;

    @Before
    public void start() throws Exception {
        // The port actually used is read back with getPort when a test restarts the server on the
        // same port.
        sacoa = new partners.Sacoa(0);
        sacoa.addUser("pos", "pw");
        sacoa.addCard("5001");
        sacoa.addProduct("P10", "10 Credits", 5.0, 10);
        // The module is enabled with this server's URL and the user added above, so the station
        // can log in.
        previous = TestSupport.storeParams("MODULE_SACOA", "true", "SACOA_URL", sacoa.getUrl(), "SACOA_USERNAME", "pos", "SACOA_PASSWORD", "pw",
                "SACOA_COMMIT_CART_ON_SEND", "true");
    }

    @After
    public void stop() throws Exception {
        TestSupport.storeParams(previous);
        sacoa.stop();
    }

    /**
     * Callers read either the JSON reply with getRawMappables or a Status with getMappable.
     */
    static UIResponseEventMessage get(String path) throws Exception {
        return Application.handleRequest(new UIRequestEventMessage("GET", "http://localhost/rest/internal/ui/sacoa/" + path), Manager.getStore(), Manager.getTerminal());
    }

    @Test
    public void aCardSoldInAnOrderGetsTheCreditsOfEachUnitSold() throws Exception {
        // Builds the Sacoa menu on the event thread and finds the button labelled with the product
        // added in start.
        SacoaButton button = edt(() -> within(new Menu(null, false, true, true, 1000, 600), SacoaButton.class, b -> "10 Credits".equals(b.getText())));
        assertEquals("@SELL2", button.getSource().getMap().get("command"));
        // as the button makes it: the command with its params, the card number filled in
        List<Map> params = button.getParams();
        // The first param takes the card number, as the cashier's entry would fill it in.
        params.get(0).put("value", "5001");
        CustomerOrder order = Manager.getOrderManager().newOrder();
        order.setServer(Manager.getStore().getUserByEmployeeNumber("1111"));
        order.setTerminal(Manager.getTerminal());
        SacoaSelection selection = new SacoaSelection(order);
        selection.setName("10 Credits");
        // Three units of the 10-credit product: 3 x 10 = 30 credits are expected on card 5001.
        selection.setQuantity(3);
        selection.setJsonData(new JSONObject().put("command", "@SELL2").put("params", params).toString());
        order.add(selection);

        assertTrue(SacoaRest.commitCart(Manager.getStore(), Manager.getTerminal(), order, new Status()));
        assertTrue(selection.isFinalized());
        // The balance reply wraps credits and status in a body object, both as strings.
        JSONObject balance = new JSONObject(get("card/balance/5001").getRawMappables()).getJSONObject("body");
        assertEquals("30", balance.getString("credits"));
        assertEquals("A", balance.getString("status"));
    }

    @Test
    public void aRefusedLoginIsReturnedAsAnError() throws Exception {
        // The wrong password is stored only for this test; finally puts back the one start stored.
        String[] password = TestSupport.storeParams("SACOA_PASSWORD", "old");
        try {
            Status status = (Status) get("login").getMappable();
            assertTrue(status.isError());
            assertEquals("Invalid user or password", status.getMessage());
        } finally {
            TestSupport.storeParams(password);
        }
    }

    @Test
    public void aSessionSacoaForgotIsRenewedByALogin() throws Exception {
        get("login");
        // Restarts the server on the same port with the same user and card but none of its
        // sessions. The session from the login above is then unknown to it, so the balance read
        // only succeeds if the station logs in again; the new card has 0 credits.
        int port = sacoa.getPort();
        sacoa.stop();
        sacoa = new partners.Sacoa(port);
        sacoa.addUser("pos", "pw");
        sacoa.addCard("5001");
        JSONObject balance = new JSONObject(get("card/balance/5001").getRawMappables()).getJSONObject("body");
        assertEquals("0", balance.getString("credits"));
    }

    /**
     * The timeout fails the test instead of letting it hang if the request never returns.
     */
    @Test(timeout = 30000)
    public void aSessionRefusedRightAfterALoginIsAnError() throws Exception {
        int port = sacoa.getPort();
        sacoa.stop();
        sacoa = new partners.Sacoa(port) {
            @Override
            protected String answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws Exception {
                String answer = super.answer(exchange, body);
                // Only /login gets the real answer; every other path answers 401, so the session a
                // login yields is refused at once.
                return exchange.getRequestURI().getPath().endsWith("/login") ? answer : "{\"statusCode\":401}";
            }
        };
        sacoa.addUser("pos", "pw");
        assertTrue(((Status) get("card/balance/5001").getMappable()).isError());
    }
}
