package com.selnoto.wsserver;

import com.selnoto.TestSupport;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.EventMessage;
import com.selnoto.event.ObjectMapperProvider;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.UIConnectEvent;
import com.selnoto.event.UIManagerConnectEvent;
import com.selnoto.event.UIRequestEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.event.UndeliverableEvent;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The relay routing messages between two stations' sockets on loopback addresses of their own:
 * the station 127.0.0.2 registers as a peer session (ConnectEvent) and as the engine socket, the
 * station 127.0.0.3 as a UI socket. Messages are written and read as the program does.
 */
public class WSServerTest {
    private WSServer relay;
    private Client engine;
    private Client ui;

    @BeforeClass
    public static void display() throws Exception {
        TestSupport.display();
    }

    @Before
    public void start() throws Exception {
        int port = TestSupport.freePort();
        final CountDownLatch started = new CountDownLatch(1);
        // The anonymous subclass counts the latch down after the server's own onStart, so set-up
        // waits until the relay is listening before any client connects.
        relay = new WSServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onStart() {
                super.onStart();
                started.countDown();
            }
        };
        relay.start();
        // The 10-second bound makes a relay that never starts fail the test instead of hanging it.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        engine = new Client(port, "127.0.0.2");
        ui = new Client(port, "127.0.0.3");
        engine.send(new UIManagerConnectEvent());
        ConnectEvent connect = new ConnectEvent();
        connect.setHostAddress("127.0.0.2");
        engine.send(connect);
        // the relay hands a ConnectEvent on to the session of its hostAddress: registered
        assertTrue(engine.next() instanceof ConnectEvent);
        // No reply is awaited here. The registration travels on the same socket ahead of any
        // request this socket sends later.
        ui.send(new UIConnectEvent());
    }

    @After
    public void stop() throws Exception {
        // The clients close first, then the relay, which waits up to 1000 ms.
        engine.closeBlocking();
        ui.closeBlocking();
        relay.stop(1000);
    }

    @Test
    public void uiRequestGoesToTheEngineAndItsResponseBackToTheUi() throws Exception {
        // The URL is a bare /ui path with no host; the relay delivers it to the engine socket.
        UIRequestEventMessage request = new UIRequestEventMessage(5, 0, "GET", "/ui/store/isOpen", (Mappable) null);
        ui.send(request);
        EventMessage received = engine.next();
        assertEquals(UIRequestEventMessage.class, received.getClass());
        assertEquals("/ui/store/isOpen", ((UIRequestEventMessage) received).getUrl());

        // The response is built from the request as received, so it carries id 5 back to the UI.
        engine.send(new UIResponseEventMessage((UIRequestEventMessage) received, new MappableMap(Collections.singletonMap("open", "true"))));
        UIResponseEventMessage response = (UIResponseEventMessage) ui.next();
        assertEquals(5, response.getId());
        assertEquals("true", ((MappableMap) response.getMappable()).getMap().get("open"));
    }

    @Test
    public void requestGoesToTheSessionOfItsUrlsHostOrComesBackUndeliverable() throws Exception {
        RequestEventMessage request = new RequestEventMessage(7, 0, "GET", "http://127.0.0.2:4442/rest/internal/store/isOpen", (Mappable) null);
        request.setHostAddress("127.0.0.3");
        ui.send(request);
        assertEquals("http://127.0.0.2:4442/rest/internal/store/isOpen", ((RequestEventMessage) engine.next()).getUrl());

        // No session is registered for 127.0.0.9.
        RequestEventMessage toNobody = new RequestEventMessage(8, 0, "GET", "http://127.0.0.9:4442/rest/internal/store/isOpen", (Mappable) null);
        toNobody.setHostAddress("127.0.0.2");
        engine.send(toNobody);
        // The request returns to its own sender as an UndeliverableEvent that wraps the original,
        // id 8 included.
        EventMessage back = engine.next();
        assertEquals(UndeliverableEvent.class, back.getClass());
        assertEquals(8, ((RequestEventMessage) back.getMappable()).getId());
    }

    /** A station's socket, opened from the given loopback address. */
    private static class Client extends WebSocketClient {
        private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        Client(int port, String address) throws Exception {
            // Every client dials the relay at 127.0.0.1.
            super(new URI("ws://127.0.0.1:" + port));
            // An unconnected socket bound to the given address, port 0, makes the relay see that
            // address as this client's remote address.
            Socket socket = new Socket();
            socket.bind(new InetSocketAddress(address, 0));
            setSocket(socket);
            // Fails the test if the handshake does not finish within 10 seconds.
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        void send(EventMessage message) {
            send(ObjectMapperProvider.getDefaultMapper().writeValueAsString(message));
        }

        EventMessage next() throws InterruptedException {
            // Waits up to 10 seconds and gives null on timeout, so a message that never comes
            // fails the caller's check instead of blocking it.
            String message = received.poll(10, TimeUnit.SECONDS);
            return message == null ? null : ObjectMapperProvider.getDefaultMapper().readValue(message, EventMessage.class);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            // Runs on the client's own thread. The blocking queue hands each text frame over to
            // the test thread.
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }
}
