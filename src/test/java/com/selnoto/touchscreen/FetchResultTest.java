/*
 * Calls the store server through FetchResult.fetchAsString and checks how each kind of outcome is
 * reported. Credentials for an unknown device get a 499 response, an error status, and a
 * TerminalNotAuthorized message delivered to an exclusive listener the test registers. A missing
 * deposit gets a 404 with the server's message. A port with nothing listening makes fetchAsString
 * throw IOException.
 */
package com.selnoto.touchscreen;

import com.codename1.io.rest.Rest;
import com.selnoto.TestSupport;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.FormManager;
import com.selnoto.touchscreen.ui.TerminalNotAuthorized;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * How a store server call's outcome reaches the jobs: 499 (the server no longer knows this
 * station) raises the not-authorised screen, another error code is an error status with the
 * server's message, and no connection at all is thrown to the caller.
 */
public class FetchResultTest {

    @BeforeClass
    public static void engine() throws Exception {
        TestSupport.engine();
    }

    @Test
    public void refusedStationRaisesTheNotAuthorisedScreen() throws Exception {
        final BlockingQueue<EventMessage> shown = new LinkedBlockingQueue<EventMessage>();
        // Every message the listener receives is queued, so the test can wait for it on its own
        // thread.
        EventMessageListener screen = shown::add;
        // Exclusive registration by class name sends TerminalNotAuthorized messages to this
        // listener, and the finally removes it again.
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(screen, TerminalNotAuthorized.class.getName());
        try {
            // The store id is right but the device is not the station's udid, so the server
            // refuses with 499.
            FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl() + "/store/ping").basicAuth(TestSupport.STORE_ID, "another device").jsonContent(), 5000, 5000);
            assertEquals(Integer.valueOf(499), result.getResponseCode());
            assertTrue(result.getStatus().isError());
            // Waits up to 10 seconds for the message to arrive.
            assertTrue(shown.poll(10, TimeUnit.SECONDS).getMappable() instanceof TerminalNotAuthorized);
        } finally {
            FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(screen, TerminalNotAuthorized.class.getName());
        }
    }

    @Test
    public void otherErrorCodeGivesAnErrorStatusWithTheServersMessage() throws Exception {
        // The station's real udid is used, so the 404 comes from the unknown deposit 987654 and
        // not from authorisation.
        FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl() + "/deposit/987654").basicAuth(TestSupport.STORE_ID, SelnotoOne.getUdid()).jsonContent(), 5000, 5000);
        assertEquals(Integer.valueOf(404), result.getResponseCode());
        assertTrue(result.getStatus().isError());
        assertEquals("No deposit 987654", result.getStatus().getMessage());
    }

    @Test
    public void noConnectionIsThrownToTheCaller() throws Exception {
        // A freshly found free port, so nothing answers the request.
        int port = TestSupport.freePort();
        try {
            FetchResult.fetchAsString(Rest.get("http://127.0.0.1:" + port + "/rest/internal/store/ping"), 2000, 2000);
            // Reached only if fetchAsString returned instead of throwing.
            fail("no connection, no exception");
        } catch (IOException expected) {
        }
    }
}
