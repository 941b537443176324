/*
 * Exercises the screens' request channel, FormManager.WSSERVICE, against the engine started once
 * for the class. Each test runs with employee 2222 clocked in and logged in. @After logs out and
 * clocks out, so the next test starts from the same state. noSale() sends the NO_SALE permission
 * check on another thread, because the call blocks until the keypad on screen is answered.
 * Meanwhile the test thread waits for the modal and drives it.
 */
package com.selnoto.one;

import com.codename1.ui.Display;
import com.selnoto.TestSupport;
import com.selnoto.db.MappableBoolean;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.selnoto.one.ui.Screen.*;
import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The screens' channel to the engine: a request a server is not granted brings up the manager
 * keypad, a manager's number sends it again in the manager's name, and closing the keypad leaves
 * the refusal; pushed events go to the listener registered for their class alone, else to all.
 */
public class WSServiceTest {

    @BeforeClass
    public static void engine() throws Exception {
        TestSupport.engine();
    }

    @Before
    public void serverLoggedIn() throws Exception {
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(new Date());
        // The clock-in is posted through the REST path under the user's id; login then uses the
        // employee number.
        post("/ui/attendance/" + user("2222").getId() + "/clockIn", clockIn);
        login("2222");
    }

    @After
    public void serverGone() throws Exception {
        logOut();
        ClockOut clockOut = new ClockOut();
        clockOut.setDate(new Date());
        post("/ui/attendance/" + user("2222").getId() + "/clockOut", clockOut);
    }

    private static CompletableFuture<ResponseEventMessage> noSale() {
        // getRequest blocks while the manager keypad is open, so it must not run on the test
        // thread that has to press the keys.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return FormManager.WSSERVICE.getRequest("/ui/auth/isGranted/NO_SALE");
            } catch (Exception e) {
                // Checked exceptions are wrapped so the supplier compiles; they reach the test as
                // an ExecutionException from get().
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void managerOverridesThePermissionDenied() throws Exception {
        CompletableFuture<ResponseEventMessage> response = noSale();
        // Waits for a modal that holds the keypad; it appears only after the engine refuses the
        // logged-in server.
        await(() -> Display.getInstance().getCurrent() instanceof Modal && find(AuthKeypad.class) != null);
        keypad("1111", "AUTHENTICATE");
        // Getting the very same user object as user("1111") shows the request was answered in the
        // manager's name.
        assertSame(user("1111"), response.get(30, TimeUnit.SECONDS).getMappable());
    }

    @Test
    public void keypadClosedLeavesTheRefusal() throws Exception {
        CompletableFuture<ResponseEventMessage> response = noSale();
        await(() -> Display.getInstance().getCurrent() instanceof Modal && find(AuthKeypad.class) != null);
        // BACK closes the keypad without a number being entered.
        press(await(() -> find(PlainButton.class, b -> "BACK".equals(b.getName()))));
        Status status = (Status)response.get(30, TimeUnit.SECONDS).getMappable();
        // The refusal comes back as a Status whose status is PermissionDenied, not as an
        // exception.
        assertTrue(status.getStatus() instanceof PermissionDenied);
        // The refusal leaves the logged-in user unchanged.
        assertEquals("2222", Manager.getUser().getEmployeeNumber());
    }

    @Test
    public void eventToItsExclusiveListenerAloneElseToAll() {
        List<String> heard = new ArrayList<>();
        EventMessageListener all = e -> heard.add("all");
        EventMessageListener statuses = e -> heard.add("statuses");
        FormManager.WSSERVICE.addEventMessageListener(all);
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(statuses, Status.class.getName());
        try {
            // A Status event reaches only its exclusive listener, so the general listener does not
            // hear it.
            FormManager.WSSERVICE.fireEvent(new EventMessage(new Status()));
            assertEquals(List.of("statuses"), heard);
            // MappableBoolean has no exclusive listener, so it falls through to the general one.
            FormManager.WSSERVICE.fireEvent(new EventMessage(new MappableBoolean(true)));
            assertEquals("all", heard.get(heard.size() - 1));
        } finally {
            // Both listeners are removed in finally, because WSSERVICE is static and later tests
            // share it.
            FormManager.WSSERVICE.removeEventMessageListener(all);
            FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(statuses, Status.class.getName());
        }
    }
}
