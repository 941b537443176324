// Stand-in for the Codename One websockets cn1lib (com.codename1.io.websocket.WebSocket): a websocket client handing on to Java-WebSocket's client.
package com.codename1.io.websocket;

import com.codename1.ui.Display;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A websocket client. Subclasses get the open, message, error and close callbacks, on the EDT
 * unless setCallbacksOnEdt(false) was called.
 */
public abstract class WebSocket {
    private static final Timer reconnectTimer = new Timer("WebSocket-reconnect", true);
    private final String url;
    private volatile boolean callbacksOnEdt = true;
    private volatile int reconnectInterval;
    private volatile Client client;

    public WebSocket(String url) {
        this.url = url;
    }

    protected abstract void onOpen();

    protected abstract void onClose(int statusCode, String reason);

    protected abstract void onMessage(String message);

    protected abstract void onMessage(byte[] message);

    protected abstract void onError(Exception ex);

    public void setCallbacksOnEdt(boolean callbacksOnEdt) {
        this.callbacksOnEdt = callbacksOnEdt;
    }

    /**
     * After each close, a failed connect included, connects again after the given milliseconds;
     * 0 turns it off.
     */
    public void autoReconnect(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    /**
     * Connects and waits at most timeout milliseconds for the connection to open.
     */
    public void connect(int timeout) {
        try {
            Client c = newClient(timeout);
            c.connect();
            c.opened.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void send(String message) {
        client.send(message);
    }

    public void close() {
        Client c = client;
        if (c != null) {
            c.close();
        }
    }

    public WebSocketState getReadyState() {
        Client c = client;
        if (c == null) {
            return WebSocketState.CLOSED;
        }
        switch (c.getReadyState()) {
            case OPEN:
                return WebSocketState.OPEN;
            case CLOSING:
                return WebSocketState.CLOSING;
            case CLOSED:
                return WebSocketState.CLOSED;
            default:
                return WebSocketState.CONNECTING;
        }
    }

    private synchronized Client newClient(int timeout) {
        client = new Client(URI.create(url), timeout);
        return client;
    }

    private void callback(Runnable r) {
        if (callbacksOnEdt) {
            Display.getInstance().callSerially(r);
        } else {
            r.run();
        }
    }

    private class Client extends WebSocketClient {
        private final int timeout;
        // Counted down before the callbacks run, so a callback that blocks can't hold up connect.
        final CountDownLatch opened = new CountDownLatch(1);

        Client(URI uri, int timeout) {
            super(uri, new Draft_6455(), null, timeout);
            this.timeout = timeout;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            opened.countDown();
            callback(() -> WebSocket.this.onOpen());
        }

        @Override
        public void onMessage(String message) {
            callback(() -> WebSocket.this.onMessage(message));
        }

        @Override
        public void onMessage(ByteBuffer buffer) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            callback(() -> WebSocket.this.onMessage(bytes));
        }

        @Override
        public void onError(Exception ex) {
            callback(() -> WebSocket.this.onError(ex));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            opened.countDown();
            callback(() -> WebSocket.this.onClose(code, reason));
            if (reconnectInterval > 0) {
                reconnectTimer.schedule(new TimerTask() {
                    public void run() {
                        synchronized (WebSocket.this) {
                            // Only the socket's latest connection reconnects, and only while still asked to.
                            if (client == Client.this && reconnectInterval > 0) {
                                newClient(timeout).connect();
                            }
                        }
                    }
                }, reconnectInterval);
            }
        }
    }
}
