/*
 * Relays JSON event text between WebSocket clients on one machine or network: terminal
 * connections, UI connections and a single UI manager connection. onOpen records every connection,
 * then connect events sent over it register it in sessions or uiWebSockets, keyed by the remote IP
 * string. handleEvent reads the event's "@class" field to choose the receivers and forwards the
 * original text to them unchanged, or wraps an undeliverable request and returns it to its origin.
 * onClose and send failures call removeWebSocket and removeUIWebSocket to clear all maps. Non-JSON
 * text is echoed back to its sender.
 */
package com.selnoto.wsserver;

import com.codename1.io.Log;
import com.codename1.ui.Display;
import com.selnoto.one.desktop.DesktopMain;
import com.selnoto.touchscreen.Manager;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class WSServer extends WebSocketServer {
    /**
     * Every connection seen by onOpen; addWebSocket and addUIWebSocket close any connection not
     * listed here, so a connect event only registers after onOpen has run. Both remove methods
     * drop the connection from this list.
     */
    private ArrayList<WebSocket> openedWebSockets = new ArrayList<>();
    private static final String loopbackAddress = "127.0.0.1";
    /**
     * Terminal connections keyed by remote host address, one per host; a later connection from the
     * same host replaces the earlier one under that key.
     */
    private HashMap<String,WebSocket> sessions = new HashMap<String, WebSocket>();
    /**
     * Sole target for UI request messages; the last UIManagerConnectEvent wins, and only send
     * clears it, when a send to this connection fails.
     */
    private WebSocket uiManagerWebSocket = null;
    /**
     * UI connections keyed by remote host address; every UI event and UI response is broadcast to
     * all of them.
     */
    private HashMap<String,WebSocket> uiWebSockets = new HashMap<String, WebSocket>();
    private boolean debug = false;

    /**
     * Address reuse lets a restarted server bind the port again while the old socket lingers;
     * lost-connection checks run every 60 seconds and drop peers that stop answering.
     */
    public WSServer(InetSocketAddress address) {
        super( address );
        Log.p(address.getAddress().getHostAddress());
        setReuseAddr(true);
        setConnectionLostTimeout(60);
    }

    public WSServer(int port) throws UnknownHostException {
        // InetSocketAddress(0) yields the wildcard address, so the server listens on every
        // interface at the given port.
        this( new InetSocketAddress(new InetSocketAddress(0).getAddress(), port));
    }

    @Override
    public void onOpen( WebSocket conn, ClientHandshake handshake ) {
        if(WSServerTask.isDebug()) Log.p( "******************* onOpen: " + conn);
        // The contains check keeps a connection from being listed twice if onOpen is ever repeated
        // for it.
        synchronized(openedWebSockets) {
            if (!openedWebSockets.contains(conn)) {
                openedWebSockets.add(conn);
            }
        }
    }

    @Override
    public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
        if(WSServerTask.isDebug()) {
            Log.p( "******************* onClose: " + conn + ", code: " + code + ", reason: " + reason + ", remote: " + remote);
            Log.e(new Exception());
        }
        // Both removals also drop the connection from openedWebSockets, so nothing is left tracked
        // after close.
        removeWebSocket(conn);
        removeUIWebSocket(conn);
    }

    @Override
    public void onMessage( WebSocket conn, String message ) {
        try {
            // Parse or routing errors, such as a missing "@class" key, are logged and swallowed so
            // the connection stays open.
            handleEvent(conn, message);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    @Override
    public void onMessage( WebSocket conn, ByteBuffer message ) {
        try {
            // Binary frames are decoded as UTF-8 and routed exactly like text frames.
            handleEvent(conn, StandardCharsets.UTF_8.decode(message).toString());
        } catch (Exception e) {
            Log.e(e);
        }
    }

    @Override
    public void onError( WebSocket conn, Exception e ) {
        // Only a BindException (port already taken) is acted on: if store, terminal and email
        // manager are all available an alert email naming the store and terminal is queued, the
        // thread pauses one second, and the application exits. Other errors are only logged by
        // nothing here.
        if(e instanceof BindException) {
            if (Manager.getEmailManager() != null && Manager.getStore() != null && Manager.getTerminal() != null) {
                Manager.getEmailManager().addEmail("alerts@mail.example", "", "",
                        "BindException " + Manager.getStore().getName() + ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")", "");
                try {
                    Thread.sleep(1000);
                } catch (Exception e2) {
                }
            }
            Display.getInstance().exitApplication();
        }
    }

    @Override
    public void onStart() {
        Log.p("************ Android Server started successfully ************");
    }

    private void handleEvent(WebSocket conn, String message) throws JSONException, MalformedURLException, UnknownHostException {
        if(message != null && !message.isEmpty()) {
            if(message.startsWith("{") && message.endsWith("}")) {
                JSONObject event = new JSONObject(message);
                String hostAddress = null;
                // A null remote address means the socket is already gone, which the final else
                // branch handles by purging it.
                InetSocketAddress inetSocketAddress = conn.getRemoteSocketAddress();
                String receiverHostAddress = null;
                ArrayList<WebSocket> receivers = new ArrayList<WebSocket>();
                if(WSServerTask.isDebug()) Log.p("******************* handleEvent message: " + event.getString("@class"));

                if(inetSocketAddress != null) {
                    hostAddress = inetSocketAddress.getAddress().getHostAddress();

                    // Either package prefix of the event class is accepted here and in the
                    // branches below. The sender becomes the terminal session for its IP, and the
                    // event is also forwarded to the host named in "hostAddress".
                    if(event.getString("@class").equals("com.torberix.event.ConnectEvent") || event.getString("@class").equals("com.selnoto.event.ConnectEvent")) {
                        addWebSocket(conn);
                        receiverHostAddress = event.getString("hostAddress");
                    } else if (event.getString("@class").equals("com.torberix.event.UIConnectEvent") || event.getString("@class").equals("com.selnoto.event.UIConnectEvent")) {
                        // addUIWebSocket moves the sender out of sessions if it was there; no
                        // receivers are set, so the event itself is not forwarded.
                        addUIWebSocket(conn);
                    } else if (event.getString("@class").equals("com.torberix.event.UIManagerConnectEvent") || event.getString("@class").equals("com.selnoto.event.UIManagerConnectEvent")) {
                        if(WSServerTask.isDebug()) Log.p("******************* uiManagerWebSocket set: " + hostAddress);
                        // Unlike the other registrations, this one does not check
                        // openedWebSockets.
                        uiManagerWebSocket = conn;
                    } else if (event.getString("@class").equals("com.torberix.event.UIEventMessage") || event.getString("@class").equals("com.torberix.event.UIResponseEventMessage") ||
                            event.getString("@class").equals("com.selnoto.event.UIEventMessage") || event.getString("@class").equals("com.selnoto.event.UIResponseEventMessage")) {
                        synchronized (uiWebSockets) {
                            if(WSServerTask.isDebug()) Log.p("******************* " + event.getString("@class") + ": " + conn + " -> " + uiWebSockets);
                            // A copy of the current UI sockets is taken under the lock; a sender
                            // that is itself a UI socket gets its own message back.
                            receivers.addAll(uiWebSockets.values());
                        }
                    } else if (event.getString("@class").equals("com.torberix.event.UIRequestEventMessage") || event.getString("@class").equals("com.valvaza.touchscreen.UIRequestEventMessage") || event.getString("@class").equals("com.selnoto.event.UIRequestEventMessage") || event.getString("@class").equals("com.selnoto.touchscreen.UIRequestEventMessage")) {
                        if(WSServerTask.isDebug()) Log.p("******************* UIRequestEventMessage: " + conn + " -> " + uiManagerWebSocket);
                        if(uiManagerWebSocket != null) {
                            // With no manager set the list stays empty, and because the class name
                            // contains "RequestEvent", the undeliverable fallback below applies.
                            receivers.add(uiManagerWebSocket);
                        }
                    } else if (event.getString("@class").equals("com.torberix.event.ResponseEventMessage") || event.getString("@class").equals("com.selnoto.event.ResponseEventMessage")) {
                        if(WSServerTask.isDebug()) Log.p("******************* ResponseEventMessage: " + event.getString("url"));
                        receiverHostAddress = event.getString("hostAddress");
                    } else if (event.getString("@class").equals("com.torberix.event.RequestEventMessage") || event.getString("@class").equals("com.selnoto.event.RequestEventMessage")) {
                        if(WSServerTask.isDebug()) Log.p("******************* RequestEventMessage: " + event.getString("url"));
                        receiverHostAddress = new URL(event.getString("url")).getHost();
                    } else { // Forward to all
                        synchronized (sessions) {
                            for (Map.Entry<String, WebSocket> next : sessions.entrySet()) {
                                if (!next.getKey().equals(Manager.getTerminal().getNetworkName()) && !next.getKey().equals(loopbackAddress)) {
                                    receivers.add(next.getValue());
                                }
                            }
                        }
                    }

                    // Resolution order: exact session key; else, for a loopback target, the
                    // session under this machine's address; else, if a loopback session exists,
                    // that session only when the target resolves to this host; else the
                    // TerminalEnableData case.
                    if(receiverHostAddress != null) {
                        if(WSServerTask.isDebug()) Log.p("************ hostAddress: " + receiverHostAddress + " ************");
                        WebSocket receiver = null;
                        synchronized(sessions) {
                            if(sessions.get(receiverHostAddress) != null) {
                                receiver = sessions.get(receiverHostAddress);
                            } else if(receiverHostAddress.equals(loopbackAddress)) {
                                if(WSServerTask.isDebug()) Log.p("******************* loopbackAddress: " + receiverHostAddress);
                                String localAddress = InetAddress.getLocalHost().getHostAddress();
                                if(sessions.get(localAddress) != null) {
                                    receiver = sessions.get(localAddress);
                                }
                            } else if(sessions.get(loopbackAddress) != null) {
                                if(WSServerTask.isDebug()) Log.p("******************* loopbackAddress sessions: " +String.valueOf(sessions.get(loopbackAddress)));
                                // Name resolution runs while the sessions lock is held; an
                                // UnknownHostException leaves handleEvent and is logged by
                                // onMessage.
                                InetAddress inetAddress = InetAddress.getByName(receiverHostAddress);
                                if (inetAddress.equals(InetAddress.getLocalHost())) {
                                    receiver = sessions.get(loopbackAddress); // Only if the target is this host
                                }
                            } else if(message.indexOf("TerminalEnableData") != -1 && openedWebSockets.contains(conn)) {
                                String localAddress = InetAddress.getLocalHost().getHostAddress();
                                if(WSServerTask.isDebug()) {
                                    Log.p("******************* TerminalEnableData: " + message);
                                    Log.p("******************* hostAddress:        " + event.getString("hostAddress"));
                                    Log.p("******************* localHostAdrress:   " + localAddress);
                                }
                                if(sessions.get(localAddress) != null && event.getString("hostAddress") != null && !event.getString("hostAddress").equals(localAddress)) {
                                    receiver = sessions.get(localAddress);
                                }
                            }
                        }

                        if(receiver != null) {
                            receivers.add(receiver);
                        }
                    }

                    if(receivers.isEmpty() && event.getString("@class").indexOf("RequestEvent") != -1) {
                        if(event.getString("hostAddress") != null) {
                            message = "{\"@class\": \"com.selnoto.event.UndeliverableEvent\", \"mappables\": [" + message + "]}";
                            if (event.getString("hostAddress") != null) {
                                WebSocket receiver;
                                synchronized (sessions) {
                                    receiver = sessions.get(event.getString("hostAddress"));
                                }
                                if (receiver != null) {
                                    receivers.add(receiver);
                                }
                            }
                        }
                    }

                    if(!receivers.isEmpty()) {
                        if(WSServerTask.isDebug()) Log.p("************ RECEIVERS: " + receivers + " ************");
                        for(WebSocket receiver : receivers) {
                            if(WSServerTask.isDebug()) Log.p("************ RECEIVER: " + (receiver.getRemoteSocketAddress() == null ? "" : receiver.getRemoteSocketAddress().getAddress().getHostAddress()) + " ************");
                            // Each receiver gets the same text; a failed send only removes that
                            // receiver and the loop carries on.
                            send(receiver, message);
                        }
                    }
                } else {
                    // Without a remote address the connection can't be tracked, so clean it up
                    removeUIWebSocket(conn);
                    removeWebSocket(conn);
                    conn.close();
                }

                if(WSServerTask.isDebug()) {
                    Log.p("******************* sessions: " + sessions);
                    Log.p("******************* uiWebSockets: " + uiWebSockets);
                }
            } else {
                // E.g. a plain "ping" frame is returned unchanged to the connection that sent it.
                send(conn, message);
            }
        }
    }

    /**
     * On failure the connection is closed and purged from every map, including the manager slot,
     * so later routing skips it. Errors raised during cleanup are logged, never thrown.
     */
    public void send(WebSocket conn, String message) {
        try {
            conn.send(message);
        } catch (Exception e) {
            Log.e(e);

            try {
                conn.close();
                removeUIWebSocket(conn);
                removeWebSocket(conn);
                if(conn == uiManagerWebSocket) {
                    if(WSServerTask.isDebug()) Log.p("************ uiManagerWebSocket set: null ************");
                    uiManagerWebSocket = null;
                }
            } catch (Exception e2) {
                Log.e(e2);
            }
        }
    }

    /**
     * Closes and purges the connection unless onOpen listed it and its remote address is known.
     * Otherwise it is stored under its IP, replacing any connection from the same host; a
     * connection already stored under any key is left as is.
     */
    public void addWebSocket(WebSocket conn) {
        InetSocketAddress inetSocketAddress = conn.getRemoteSocketAddress();
        String hostAddress;
        if (!openedWebSockets.contains(conn) || inetSocketAddress == null) {
            removeUIWebSocket(conn);
            removeWebSocket(conn);
            conn.close();
        } else {
            hostAddress = inetSocketAddress.getAddress().getHostAddress();
            synchronized (sessions) {
                if(!sessions.values().contains(conn)) {
                    if (WSServerTask.isDebug()) Log.p("************ addWebSocket: " + conn + " ************");
                    sessions.put(hostAddress, conn);
                    if(WSServerTask.isDebug()) Log.p("******************* sessions: " + sessions);
                }
            }
        }
    }

    /**
     * With a known address, the entry is removed only if it holds this exact connection, so
     * closing an older connection from a host does not evict the newer one. With no address, the
     * map is scanned by value instead, and the connection is closed. Both paths drop it from
     * openedWebSockets.
     */
    public void removeWebSocket(WebSocket conn) {
        InetSocketAddress inetSocketAddress = conn.getRemoteSocketAddress();

        if(WSServerTask.isDebug()) Log.p("************ removeWebSocket: " + conn + " ************");

        if(inetSocketAddress != null) {
            String hostAddress = inetSocketAddress.getAddress().getHostAddress();
            synchronized(sessions) {
                if(sessions.get(hostAddress) != null && sessions.get(hostAddress).equals(conn)) {
                    sessions.remove(hostAddress);
                    if (WSServerTask.isDebug()) Log.p("******************* sessions: " + sessions);
                }
            }
        } else {
            String removeSession = null;
            String removeMessage = null;
            synchronized(sessions) {
                for (Map.Entry<String, WebSocket> entry : sessions.entrySet()) { // Tell this terminal's session which host disconnected
                    if (entry.getValue().equals(conn)) {
                        removeSession = entry.getKey();
                        removeMessage = "{\"@class\": \"com.selnoto.event.DisconnectEvent\",\"hostAddress\": \"" + entry.getKey() + "\"}";
                        break;
                    }
                }

                if (removeSession != null) {
                    sessions.remove(removeSession);
                }

                if (removeMessage != null) {
                    // Notifies the session registered under this terminal's own network name. The
                    // send runs inside the sessions lock; if it fails, send calls removeWebSocket
                    // again, which works because Java monitors are reentrant.
                    WebSocket receiver = sessions.get(Manager.getTerminal().getNetworkName());
                    if (receiver != null) {
                        send(receiver, removeMessage);
                    }
                }
            }

            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }

        synchronized(openedWebSockets) {
            openedWebSockets.remove(conn);
        }
    }

    /**
     * Same precondition as addWebSocket. A connection already in sessions is moved out first, and
     * that removal also drops it from openedWebSockets, so a later connect event on the same
     * connection closes it.
     */
    public void addUIWebSocket(WebSocket conn) {
        InetSocketAddress inetSocketAddress = conn.getRemoteSocketAddress();
        String hostAddress;

        if(WSServerTask.isDebug()) Log.p("************ addUIWebSocket: " + conn + " ************");

        if (!openedWebSockets.contains(conn) || inetSocketAddress == null) {
            removeUIWebSocket(conn);
            removeWebSocket(conn);
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        } else {
            hostAddress = inetSocketAddress.getAddress().getHostAddress();
            synchronized(sessions) {
                if(sessions.values().contains(conn)) {
                    removeWebSocket(conn);
                }
            }
            synchronized(uiWebSockets) {
                // Replaces any earlier UI connection from the same host address.
                uiWebSockets.put(hostAddress, conn);
                if(WSServerTask.isDebug()) Log.p("******************* uiWebSockets: " + uiWebSockets);
            }
        }
    }

    /**
     * Mirrors removeWebSocket for uiWebSockets, but sends no DisconnectEvent on the no-address
     * path.
     */
    public void removeUIWebSocket(WebSocket conn) {
        InetSocketAddress inetSocketAddress = conn.getRemoteSocketAddress();
        if(WSServerTask.isDebug()) Log.p("************ removeUIWebSocket: " + conn + " ************");
        if(inetSocketAddress != null) {
            String hostAddress = inetSocketAddress.getAddress().getHostAddress();
            synchronized(uiWebSockets) {
                if(uiWebSockets.get(hostAddress) != null && uiWebSockets.get(hostAddress).equals(conn)) {
                    uiWebSockets.remove(hostAddress);
                    if (WSServerTask.isDebug()) Log.p("******************* uiWebSockets: " + uiWebSockets);
                }
            }
        } else {
            String removeSession = null;
            synchronized(uiWebSockets) {
                for (Map.Entry<String, WebSocket> entry : uiWebSockets.entrySet()) {
                    if (entry.getValue().equals(conn)) {
                        removeSession = entry.getKey();
                        break;
                    }
                }

                if(removeSession != null) {
                    uiWebSockets.remove(removeSession);
                }
            }
            try {
                conn.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }

        synchronized(openedWebSockets) {
            openedWebSockets.remove(conn);
        }
    }

    /**
     * The result comes from the interface lookup, which overwrites the loopback and wildcard
     * check. That first check decides the result only when getByInetAddress throws.
     */
    public boolean isThisMyIpAddress(InetAddress addr) {
        // Check if the address is a valid special local or loop back
        boolean isNetworkInterface = false;
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
            isNetworkInterface = true;

        // Check if the address is defined on any interface
        try {
            if (NetworkInterface.getByInetAddress(addr) != null) {
                isNetworkInterface = true;
            } else {
                isNetworkInterface = false;
            }
        } catch (Exception e) {
        }
        if(WSServerTask.isDebug()) Log.p("******************* isThisMyIpAddress (" + addr.getHostAddress() + "): " + isNetworkInterface);
        return isNetworkInterface;
    }

    /**
     * Runs a WSServer on its own thread. The static debug flag is shared by every instance and
     * gates all the diagnostic logging in WSServer.
     */
    public static class WSServerTask {
        private WSServer server;
        private static boolean debug;

        /**
         * run blocks until the server stops. server is assigned on the background thread, so a
         * stop call made before then does nothing.
         */
        protected Void doInBackground(Integer... ports) {
            try {
                server = new WSServer(ports[0]);
                server.run();
            } catch (UnknownHostException e) {
                Log.e(e);
            }
            return null;
        }

        public void start(int port) {
            // Returns at once; the server binds and runs on the new thread.
            new Thread(() -> doInBackground(port)).start();
        }

        public void stop() throws IOException, InterruptedException {
            if(server != null) {
                server.stop();
            }
        }

        /**
         * Waits up to timeout milliseconds for connections to close before shutting down.
         */
        public void stop(int timeout) throws InterruptedException {
            if(server != null) {
                server.stop(timeout);
            }
        }

        public static boolean isDebug() {
            return debug;
        }

        public static void setDebug(boolean debug) {
            WSServerTask.debug = debug;
        }
    }

    /**
     * Desktop entry point: native registration and Display.init come first, because Log and the
     * exit in onError rely on the Codename One display. The server then runs on fixed port 4442
     * and blocks.
     */
    public static void main( String[] args ) {
        DesktopMain.registerNatives();
        Display.init(null);
        try {
            WSServer server = new WSServer( 4442 );
            server.run();
        } catch (UnknownHostException e) {
            Log.e(e);
        }
    }
}
