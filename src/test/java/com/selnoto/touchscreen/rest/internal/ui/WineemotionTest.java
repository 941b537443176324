/*
 * Drives the wineemotion endpoints of Application in process against a partners.WineEmotion server
 * created per test with the password "cellar". start stores its host, port and password as
 * parameters, and stop restores the old values and stops the server. Each test inserts a card into
 * the server's reader, sends requests through request, and then reads the fields the server
 * recorded on that card, all compared as strings.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnoto.TestSupport;
import com.selnoto.db.MappableMap;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Status;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * WineEmotion cards written on the card reader through WineREST: a guest card activated, locked
 * and unlocked; a staff card issued to a user and terminated again.
 */
public class WineemotionTest {
    private partners.WineEmotion wineEmotion;
    private String[] previous;

    @Before
    public void start() throws Exception {
        wineEmotion = new partners.WineEmotion(0, "cellar");
        // The REST port is the one the server reports, and the password matches the one it was
        // created with.
        previous = TestSupport.storeParams("WINE_EMOTION_ENABLED", "true", "WINE_EMOTION_REST_HOST", "127.0.0.1",
                "WINE_EMOTION_REST_PORT", Integer.toString(wineEmotion.getPort()), "WINE_EMOTION_REST_PASSWORD", "cellar", "WINE_EMOTION_HOST", "127.0.0.1");
    }

    @After
    public void stop() throws Exception {
        TestSupport.storeParams(previous);
        wineEmotion.stop();
    }

    /**
     * Every request carries an empty MappableMap body, and the answer is taken as a Status.
     */
    static Status request(String method, String path) throws Exception {
        UIRequestEventMessage message = new UIRequestEventMessage(method, "http://localhost/rest/internal/ui/wineemotion/" + path);
        message.setMappable(new MappableMap(new HashMap()));
        return (Status) Application.handleRequest(message, Manager.getStore(), Manager.getTerminal()).getMappable();
    }

    @Test
    public void aBlankCardIsActivatedForItsGuestThenLockedAndUnlocked() throws Exception {
        wineEmotion.insert("C100");
        // Activating for loyalty id 77 writes kind "3" and owner "77" on the inserted card.
        assertFalse(request("GET", "card/activate/loyalty/77").isError());
        assertEquals("3", wineEmotion.getCard().getString("kind"));
        assertEquals("77", wineEmotion.getCard().getString("ownerId"));

        // Lock and unlock toggle the card's locked field between "1" and "0".
        assertFalse(request("GET", "card/lock").isError());
        assertEquals("1", wineEmotion.getCard().getString("locked"));
        assertFalse(request("GET", "card/unlock").isError());
        assertEquals("0", wineEmotion.getCard().getString("locked"));
    }

    @Test
    public void aStaffCardIsIssuedToAUserAndTerminated() throws Exception {
        wineEmotion.insert("C200");
        // User 302 gets the card id as its WINE_EMOTION_CARD_ID parameter, and the card's owner is
        // that user's WINE_EMOTION_OWNER_ID.
        Status issued = request("POST", "card/associateUser/302");
        assertFalse(issued.getMessage(), issued.isError());
        User bob = (User) Manager.getStore().getUser(302);
        assertEquals("C200", bob.getParam("WINE_EMOTION_CARD_ID"));
        assertEquals("5", wineEmotion.getCard().getString("kind"));
        assertEquals(bob.getParam("WINE_EMOTION_OWNER_ID"), wineEmotion.getCard().getString("ownerId"));

        // Terminating clears the user's card parameter and sets the card's kind to "1".
        assertFalse(request("GET", "card/terminate").isError());
        assertNull(bob.getParam("WINE_EMOTION_CARD_ID"));
        assertEquals("1", wineEmotion.getCard().getString("kind"));
    }

    @Test
    public void aPasswordWineRestRefusesLeavesTheCardAsItIs() throws Exception {
        wineEmotion.insert("C300");
        // With the wrong password stored, the lock is refused with "Invalid token"; finally
        // restores the password.
        String[] password = TestSupport.storeParams("WINE_EMOTION_REST_PASSWORD", "old");
        try {
            Status refused = request("GET", "card/lock");
            assertTrue(refused.isError());
            assertEquals("Invalid token", refused.getMessage());
        } finally {
            TestSupport.storeParams(password);
        }
        // The refused lock left the card unlocked.
        assertEquals("0", wineEmotion.getCard().getString("locked"));
    }
}
