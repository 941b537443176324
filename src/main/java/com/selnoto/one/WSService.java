/*
 * Every request overload funnels into request(url, ...), which builds a UIRequestEventMessage and
 * passes it through sendMessageAndWait to handleRequest. There the engine answers, and a denial
 * sends control through ManagerAuthRunnable to showManagerAuth, which can call handleRequest again
 * with the manager's id. Adding a listener lazily opens the EventSocket, whose incoming messages
 * go to fireEvent. The two listener collections are each guarded by their own monitor, and the
 * socket by lock.
 */
package com.selnoto.one;

import com.codename1.io.Log;
import com.codename1.io.websocket.WebSocket;
import com.codename1.ui.Display;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIConnectEvent;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.RemoteAuth;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The screens' channel to the engine. Requests ("/ui/..." paths or full internal URLs) are handled
 * by the engine's UI handlers and answered with a UIResponseEventMessage; a PermissionDenied answer
 * can be overridden by a manager on an AuthKeypad, and the request is then sent again. Pushed
 * UIEventMessages, from the engine or through the relay on port 4442, go to the registered
 * listeners; a listener registered for a mappable class name takes those events alone.
 */
public class WSService {
    /**
     * Broadcast listeners without duplicates, guarded by synchronizing on the list itself.
     */
    protected final ArrayList<EventMessageListener> eventMessageListeners = new ArrayList<EventMessageListener>();
    /**
     * Class name to its listeners in registration order, guarded by synchronizing on the map; only
     * the last one in each list receives events.
     */
    protected final HashMap<String, ArrayList<EventMessageListener>> exclusiveEventMessageListeners = new HashMap<String, ArrayList<EventMessageListener>>();
    /**
     * Guards client so that the socket is created and cleared by one thread at a time.
     */
    protected final Object lock = new Object();
    /**
     * Null until the first listener registers, and null again after resetEventClientEndPoint.
     */
    protected EventSocket client = null;

    public WSService() {
    }

    public void addEventMessageListener(EventMessageListener eventMessageListener) {
        synchronized(eventMessageListeners) {
            if(!eventMessageListeners.contains(eventMessageListener)) {
                eventMessageListeners.add(eventMessageListener);
            }
        }
        // Registering a listener is what opens the relay connection; if none is ever added, no
        // socket is made.
        getEventClientEndPoint();
    }

    public void removeEventMessageListener(EventMessageListener eventMessageListener) {
        synchronized(eventMessageListeners) {
            eventMessageListeners.remove(eventMessageListener);
        }
    }

    public void addExclusiveEventMessageListenerByClassname(EventMessageListener eventMessageListener, String className) {
        synchronized(exclusiveEventMessageListeners) {
            ArrayList<EventMessageListener> listeners = exclusiveEventMessageListeners.get(className);
            if(listeners == null) {
                listeners = new ArrayList<EventMessageListener>();
                exclusiveEventMessageListeners.put(className, listeners);
            }
            // Removing before adding moves an already registered listener to the end, making it
            // the active one again without a duplicate entry.
            listeners.remove(eventMessageListener);
            listeners.add(eventMessageListener);
        }
        getEventClientEndPoint();
    }

    public void removeExclusiveEventMessageListenerByClassname(EventMessageListener eventMessageListener, String className) {
        synchronized(exclusiveEventMessageListeners) {
            ArrayList<EventMessageListener> listeners = exclusiveEventMessageListeners.get(className);
            if(listeners != null) {
                // The list stays in the map even when it becomes empty; fireEvent treats an empty
                // list like no entry.
                listeners.remove(eventMessageListener);
            }
        }
    }

    /**
     * The listener registered last for the class of the event's mappable takes the event alone;
     * without one, every listener gets it.
     */
    public void fireEvent(EventMessage eventMessage) {
        EventMessageListener exclusiveEventMessageListener = null;
        // An event without a mappable always goes to the broadcast listeners.
        if(eventMessage.getMappable() != null) {
            synchronized(exclusiveEventMessageListeners) {
                ArrayList<EventMessageListener> listeners = exclusiveEventMessageListeners.get(eventMessage.getMappable().getClass().getName());
                if(listeners != null && !listeners.isEmpty()) {
                    // For example, if A and then B registered for the class, B gets the event;
                    // after B is removed, A gets it again.
                    exclusiveEventMessageListener = listeners.get(listeners.size() - 1);
                }
            }
        }
        if(exclusiveEventMessageListener != null) {
            exclusiveEventMessageListener.fireEvent(eventMessage);
        } else {
            ArrayList<EventMessageListener> eventMessageListenersCopy;
            synchronized(eventMessageListeners) {
                // Listeners are called on a copy, outside the lock, so a listener can add or
                // remove listeners while it is being called.
                eventMessageListenersCopy = new ArrayList<EventMessageListener>(eventMessageListeners);
            }
            for(EventMessageListener eventMessageListener : eventMessageListenersCopy) {
                eventMessageListener.fireEvent(eventMessage);
            }
        }
    }

    public ResponseEventMessage getRequest(String url) throws Exception {
        // The short overloads default to a timeout of 0, handlePermissionDenied true and no
        // authorizer.
        return request(url, 0, true, "GET", null, null);
    }

    public ResponseEventMessage getRequest(String url, User authorizer) throws Exception {
        return request(url, 0, true, "GET", null, authorizer);
    }

    public ResponseEventMessage getRequest(String url, int timeout, boolean handlePermissionDenied) throws Exception {
        return request(url, timeout, handlePermissionDenied, "GET", null, null);
    }

    public ResponseEventMessage postRequest(String url, Mappable... mappables) throws Exception {
        // An empty varargs call gives an empty list, not null.
        return request(url, 0, true, "POST", Arrays.asList(mappables), null);
    }

    public ResponseEventMessage postRequest(String url, int timeout, Mappable... mappables) throws Exception {
        return request(url, timeout, true, "POST", Arrays.asList(mappables), null);
    }

    public ResponseEventMessage postRequest(String url, int timeout, boolean handlePermissionDenied, List<Mappable> mappables) throws Exception {
        return request(url, timeout, handlePermissionDenied, "POST", mappables, null);
    }

    public ResponseEventMessage putRequest(String url, Mappable mappable) throws Exception {
        return putRequest(url, mappable, null);
    }

    public ResponseEventMessage putRequest(String url, Mappable mappable, User authorizer) throws Exception {
        return request(url, 0, true, "PUT", Arrays.asList(mappable), authorizer);
    }

    public ResponseEventMessage deleteRequest(String url, Mappable... mappables) throws Exception {
        return request(url, 0, true, "DELETE", Arrays.asList(mappables), null);
    }

    public ResponseEventMessage request(Button button) throws Exception {
        return request(button, true);
    }

    public ResponseEventMessage request(Button button, boolean handlePermissionDenied) throws Exception {
        return request(button, 0, handlePermissionDenied, null);
    }

    /**
     * Sends the button's method and URL with the given mappables.
     */
    public ResponseEventMessage request(Button button, int timeout, boolean handlePermissionDenied, List<Mappable> mappables) throws Exception {
        return request(button.getRequestEventMessage().getUrl(), timeout, handlePermissionDenied, button.getRequestEventMessage().getMethod(), mappables, null);
    }

    public ResponseEventMessage request(String url, int timeout, boolean handlePermissionDenied, String method, List<Mappable> mappables) throws Exception {
        return request(url, timeout, handlePermissionDenied, method, mappables, null);
    }

    /**
     * A path such as "/ui/order/checkOut" gets the internal prefix the UI handlers look for. A
     * timeout of 0 leaves it unset, and an authorizer is sent as the user who forces the request.
     */
    public ResponseEventMessage request(String url, int timeout, boolean handlePermissionDenied, String method, List<Mappable> mappables, User authorizer) throws Exception {
        UIRequestEventMessage request = new UIRequestEventMessage(method, url.startsWith("/") ? "http://localhost/rest/internal" + url : url);
        request.setTimeout(timeout);
        request.setMappables(mappables);
        // Manager.getTerminal() must be set before any request, because the source id and host
        // address come from it.
        request.setSourceId(Manager.getTerminal().getId());
        request.setHostAddress(Manager.getTerminal().getNetworkName());
        request.setDate(new Date());
        if(authorizer != null) {
            request.setForcedBy(authorizer.getId());
        }
        return sendMessageAndWait(request, handlePermissionDenied);
    }

    public ResponseEventMessage sendMessageAndWait(UIRequestEventMessage request, boolean handlePermissionDenied) throws Exception {
        // Store and terminal are read from Manager each time a request is sent.
        return handleRequest(request, Manager.getStore(), Manager.getTerminal(), handlePermissionDenied);
    }

    /**
     * Blocks until the engine answers. With handlePermissionDenied, a PermissionDenied answer shows
     * the manager keypad on the EDT; a manager's override sends the request again, and its answer
     * replaces the denied one.
     */
    public ResponseEventMessage handleRequest(UIRequestEventMessage request, Store store, Terminal terminal, boolean handlePermissionDenied) throws Exception {
        UIResponseEventMessage response = Application.handleRequestAndWait(request, store, terminal);
        // Only a Status mappable whose status is a PermissionDenied counts as a denial; any other
        // answer, including other Status values, is returned as is.
        if(handlePermissionDenied && response.getMappable() instanceof Status && ((Status)response.getMappable()).getStatus() instanceof PermissionDenied) {
            Runnable runnable = ManagerAuthRunnable.create(this, (Status)response.getMappable(), request, store, terminal, handlePermissionDenied, response);
            // In both branches the method goes on only after the dialog has closed and any
            // override has been copied into response.
            if(Display.getInstance().isEdt()) {
                runnable.run();
            } else {
                Display.getInstance().callSeriallyAndWait(runnable);
            }
        }
        // The same object the engine returned, with its mappables replaced if a manager forced the
        // request.
        return response;
    }

    static void showManagerAuth(WSService wsService, Status status, UIRequestEventMessage request, Store store, Terminal terminal, boolean handlePermissionDenied, UIResponseEventMessage response) {
        PermissionDenied permissionDenied = (PermissionDenied)status.getStatus();
        // The keypad and the dialog are built fresh for every denial.
        AuthKeypad authKeypad = new AuthKeypad(Selnoto.getResourceBundle().getString("AUTHENTICATE").toUpperCase());
        Modal dialog = new Modal(Selnoto.getResourceBundle().getString("MANAGER_AUTH"), FlowLayout.encloseCenter(authKeypad));
        // Managers who may grant the permission remotely are offered an auth request instead.
        if(permissionDenied.getPromptAuthRequest() != null && !permissionDenied.getPromptAuthRequest().isEmpty()) {
            dialog.addTopRight(new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("AUTH_REQUEST").toUpperCase())
                    .setBgColor(SelnotoButton.TURQUOISE)
                    .setIcon("remote")
                    .addActionListener(RemoteAuthRequestListener.create(authKeypad, request, permissionDenied)).build());
        }
        // The swipe is only hooked up when a swipe terminal client is present.
        if(Utilities.getSwipeButtonTerminalClient() != null) {
            dialog.setSwipe(AuthKeypadSwipeListener.create(authKeypad));
        }
        // isSubmitted is read as soon as show returns, so the override path relies on show
        // returning only after the keypad is done.
        dialog.show();
        if(authKeypad.isSubmitted()) {
            // The manager's id goes on the same request object, so the resend is marked as forced
            // by that manager.
            request.setForcedBy(authKeypad.getAuthUser().getUser().getId());
            try {
                // The resend passes handlePermissionDenied again, so a second denial opens another
                // keypad.
                ResponseEventMessage forced = wsService.handleRequest(request, store, terminal, handlePermissionDenied);
                // Copying into the existing response, rather than returning the new one, is how
                // the forced answer reaches handleRequest's caller, which already holds that
                // object.
                response.setMappables(forced.getMappables());
                response.setRawMappables(forced.getRawMappables());
            } catch(Exception e) {
                // A failed resend is only logged, and the caller then gets the original denied
                // response.
                Log.e(e);
            }
        }
    }

    static void requestRemoteAuth(AuthKeypad authKeypad, UIRequestEventMessage request, PermissionDenied permissionDenied, ActionEvent actionEvent) {
        Utilities.close(authKeypad);
        RemoteAuth.show(request, permissionDenied.getPromptAuthRequest());
    }

    static void swipeAuthKeypad(AuthKeypad authKeypad, ActionEvent actionEvent) {
        authKeypad.swipe();
    }

    /**
     * Connects to the relay once, then reconnects on its own until the end point is reset.
     */
    protected EventSocket getEventClientEndPoint() {
        synchronized(lock) {
            if(client == null) {
                client = new EventSocket(this);
                // After the link drops, the socket tries to reconnect every 10000 milliseconds.
                client.autoReconnect(10000);
                client.connect(Configuration.getSocketConnectTimeout());
            }
            return client;
        }
    }

    public void resetEventClientEndPoint() {
        synchronized(lock) {
            if(client != null) {
                try {
                    // EventSocket.close also sets auto reconnect to 0, so the dropped socket does
                    // not reopen itself.
                    client.close();
                } catch(Exception e) {
                    Log.e(e);
                } finally {
                    // Cleared even when close fails, so the next listener registration builds a
                    // new socket.
                    client = null;
                }
            }
        }
    }

    /**
     * The relay's UI connection: it announces itself with a UIConnectEvent and hands every event
     * it receives to fireEvent.
     */
    protected static class EventSocket extends WebSocket {
        protected final WSService wsService;

        public EventSocket(WSService wsService) {
            super("ws://127.0.0.1:4442");
            // Callbacks run off the EDT, so fireEvent and every listener are called on the
            // socket's thread.
            this.setCallbacksOnEdt(false);
            this.wsService = wsService;
        }

        public void close() {
            // Auto reconnect is turned off before closing, or the closed socket would reconnect on
            // its own.
            autoReconnect(0);
            super.close();
        }

        @Override
        protected void onOpen() {
            try {
                UIConnectEvent connectEvent = new UIConnectEvent();
                connectEvent.setDate(new Date());
                // onOpen runs on each open, so the relay gets a new UIConnectEvent after every
                // reconnect as well.
                send(ObjectMapperProvider.getDefaultMapper().writeValueAsString(connectEvent));
            } catch(Exception e) {
                Log.e(e);
            }
        }

        @Override
        protected void onClose(int statusCode, String reason) {
        }

        @Override
        protected void onMessage(String message) {
            // Only text that starts with "{" and ends with "}" is parsed; anything else, such as
            // "ping", is dropped without logging.
            if(message != null && message.startsWith("{") && message.endsWith("}")) {
                try {
                    wsService.fireEvent(ObjectMapperProvider.getDefaultMapper().readValue(message, EventMessage.class));
                } catch(Exception e) {
                    // A message that fails to parse, or a listener that throws, is logged and the
                    // socket keeps running.
                    Log.e(e);
                }
            }
        }

        @Override
        protected void onMessage(byte[] message) {
            // Binary frames are read as UTF-8 text and go through the same filter and parse.
            onMessage(new String(message, StandardCharsets.UTF_8));
        }

        @Override
        protected void onError(Exception e) {
        }
    }
}
