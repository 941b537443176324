/*
 * Tests the push subscription with a local push server and the engine's store server in one JVM.
 * start() puts the push server on a free port and passes its address in the selnoto.pushAddress
 * system property, which is set before any secret is given. secret() changes terminal 901's
 * SECRET_PUSH on the server store, marks the terminal changed and has the station's store manager
 * process the change. Results are read back from the station's log file.
 */
package com.selnoto.one.push;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Util;
import com.selnoto.TestSupport;
import com.selnoto.touchscreen.Manager;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pushserver.PushServer;
import storeserver.ServerStore;
import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The push monitor against the push server stand-in: the terminal's SECRET_PUSH, set in
 * the back office, subscribes the station to its store's topic, and an event published there runs
 * the handler's action; a subscription with another secret is refused.
 */
public class PushMonitorTest {
    private static StoreServer server;
    private static PushServer push;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.engine();
        int port = TestSupport.freePort();
        push = new PushServer("s3cret");
        push.start(port);
        System.setProperty("selnoto.pushAddress", "http://127.0.0.1:" + port);
    }

    @AfterClass
    public static void stop() {
        push.stop();
    }

    @After
    public void noSecret() throws Exception {
        // Each test ends by removing the secret, so the next one starts unsubscribed.
        secret(null);
    }

    private static void secret(String secret) throws Exception {
        ServerStore store = server.getStore();
        synchronized (store) {
            if (secret == null) {
                store.getTerminal(901).removeParam("SECRET_PUSH");
            } else {
                store.getTerminal(901).addParam("SECRET_PUSH", secret);
            }
            store.changed(store.getTerminal(901));
        }
        Manager.getStoreManager().process();
    }

    private static String log() throws Exception {
        return new String(Util.readInputStream(FileSystemStorage.getInstance().openInputStream(com.selnoto.one.Log.getInstance().getFileURL())), StandardCharsets.UTF_8);
    }

    /** Waits until the log, from the given length on, holds the text. */
    private static boolean logged(int from, String text) throws Exception {
        // Polls every 100 ms for up to 10 seconds. The last check decides, so a timeout returns
        // false rather than throwing.
        for (long end = System.currentTimeMillis() + 10000; !log().substring(from).contains(text) && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        return log().substring(from).contains(text);
    }

    @Test
    public void eventPublishedForTheStoreRunsTheHandlersAction() throws Exception {
        // Only log text written after this length counts, so lines from earlier tests cannot
        // satisfy the wait.
        int from = log().length();
        secret("s3cret");
        assertTrue(logged(from, "Push Monitor onOpen"));
        assertEquals(1, push.publish("1001", "{\"type\":\"terminal\",\"id\":901,\"action\":\"update\"}"));
        assertTrue(logged(from, "Updated terminal 901"));
        // The monitor keeps the id of the last event it took; this event is expected to carry id
        // 1, and the wait gives it up to 10 seconds to arrive.
        for (long end = System.currentTimeMillis() + 10000; !"1".equals(OkSseMonitor.getLastId()) && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        assertEquals("1", OkSseMonitor.getLastId());
    }

    @Test
    public void anotherSecretIsRefused() throws Exception {
        int from = log().length();
        secret("wrong");
        // With the wrong secret the push server answers 401, and the monitor logs it as a retry
        // error instead of opening.
        assertTrue(logged(from, "Push Monitor onRetryError: HTTP 401"));
    }
}
