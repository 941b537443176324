/*
 * Models one point-of-sale terminal of a store, both as a data record synced from the server and
 * as the socket endpoint used to talk to that terminal. read() merges incoming data, reconciling
 * pending setups with local download progress, then fires PARAMS_CHANGE. getEventClientEndPoint()
 * lazily opens an EventSocket; incoming JSON is parsed on a per-terminal EasyThread and routed by
 * fireEvent either to the request waiting in sendMessageAndWait or to the shared listener list.
 * Setups and downloads move through numeric status codes in checkTerminalPendingSetups and
 * checkTerminalPendingDownloads. processCommand runs remote text commands, acknowledges them and
 * may schedule an exit.
 */
package com.selnoto.touchscreen;

import com.codename1.io.BufferedInputStream;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.io.websocket.WebSocket;
import com.codename1.io.websocket.WebSocketState;
import com.codename1.system.NativeLookup;
import com.codename1.util.EasyThread;
import com.selnoto.DownloadFile;
import com.selnoto.Item;
import com.selnoto.TerminalCommand;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.DisableTerminalEvent;
import com.selnoto.event.DisconnectEvent;
import com.selnoto.event.EventClientEndPoint;
import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIManagerConnectEvent;
import com.selnoto.event.UndeliverableEvent;
import com.selnoto.net.HeartBeatEchoEvent;
import com.selnoto.net.Utils;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.TerminalInfo;
import com.selnoto.ordyximpl.ExecutorService;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.MalformedURLException;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.rest.internal.StoreRest;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.EventObject;
import com.selnoto.util.EventObjectListener;
import com.selnoto.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.sf.zipme.ZipEntry;
import net.sf.zipme.ZipOutputStream;

/**
 * Adds to the shared terminal model the live connection, listener registries and install/download
 * handling that run on the device. SettableId lets the id change after construction, which moves
 * the key used in messageThreads and in every id comparison below.
 */
public class Terminal extends com.selnoto.Terminal implements EventClientEndPointProvider, SettableId {
    
    /**
     * Event name passed to the property change listeners; fireParamsChange sends it at the end of
     * every read(), whether or not anything changed.
     */
    public static final String PARAMS_CHANGE = "PARAMS_CHANGE";
    /**
     * Event name sent by handlePendingSetups() only when every pending setup has status -1.
     */
    public static final String READY_FOR_INSTALL = "READY_FOR_INSTALL";
    
    /**
     * Static and keyed by terminal id, so all Terminal objects with the same id share one
     * single-threaded EasyThread, and messages for that terminal are handled in the order they
     * were queued.
     */
    public static final HashMap<Long, EasyThread> messageThreads = new HashMap<Long, EasyThread>();
    
    /**
     * Returns the thread already stored for this terminal's id, or starts one named
     * "MessageThread-" plus the id and stores it. Example: id 7 gives a thread named
     * "MessageThread-7", and later calls for id 7 get that same thread back.
     */
    public static EasyThread getMessageThread(Terminal terminal) {
        HashMap<Long, EasyThread> messageThreads = Terminal.messageThreads;
        EasyThread messageThread = messageThreads.get(terminal.getId());
        if(messageThread == null) {
            synchronized(messageThreads) {
                messageThread = EasyThread.start("MessageThread-" + terminal.getId());
                messageThreads.put(terminal.getId(), messageThread);
            }
        }
        return messageThread;
    }
    
    public Terminal(long id) {
        this.id = id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    /**
     * For the terminal this device runs as (Manager.getTerminal() with the same id), the argument
     * is ignored and replaced by the host's own address; if that lookup throws
     * UnknownHostException the name is left unchanged and the error is logged. Other terminals
     * keep their current name when given null or a loopback/localhost value, because EventSocket
     * connects to this name and such a value would point back at this device.
     */
    public void setNetworkName(String networkName) {
        if(Manager.getTerminal() != null && Manager.getTerminal().getId() == this.getId()) {
            try {
                networkName = InetAddress.getLocalHost().getHostAddress();
                super.setNetworkName(networkName);
            } catch(UnknownHostException e) {
                Log.e(e);
            }
        } else {
            if(networkName != null && !Utils.isLoopbackOrLocalHostIP(networkName)) {
                super.setNetworkName(networkName);
            }
        }
    }
    
    /**
     * Rebuilds the pending setup list before the superclass reads the rest of the map, all while
     * holding the pendingSetups lock. Setups that already exist locally and also appear in the
     * incoming list are kept as the same objects, which keeps their download state. Local setups
     * missing from the incoming list are dropped, and on this device their downloaded files are
     * deleted.
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        List pendingSetupMapList;
        // An absent "pendingSetups" key is treated as an empty list, so every current setup is
        // dropped and, on this device, its file is deleted.
        if(map.get("pendingSetups") == null) {
            pendingSetupMapList = new ArrayList();
        } else {
            pendingSetupMapList = (List)map.get("pendingSetups");
        }
        
        // Decides below whether this record describes the local device. If the profile value is
        // not a number, parseLong throws and read() stops before any setup is changed.
        long terminalId = Long.parseLong(Profile.getInstance().get("TERMINAL_ID"));
        
        // Maps setup names to the existing local Setup objects that the incoming data still lists;
        // names seen only in the incoming data are not entered.
        Hashtable pendingSetupTable = new Hashtable();
        synchronized(pendingSetups) {
            Iterator iterator = pendingSetupMapList.iterator();
            while(iterator.hasNext()) {
                Map pendingSetupMap = (Map)iterator.next();
                com.selnoto.Terminal.Setup pendingSetup = getSetup((String)pendingSetupMap.get("name"));
                if(pendingSetup != null) {
                    pendingSetupTable.put(pendingSetup.getName(), pendingSetup);
                }
            }
            
            // Files are deleted only when this record's id matches the profile's TERMINAL_ID,
            // since only that terminal's setup files are stored on this device.
            iterator = pendingSetups.iterator();
            while(iterator.hasNext()) {
                com.selnoto.Terminal.Setup pendingSetup = (com.selnoto.Terminal.Setup)iterator.next();
                if(!pendingSetupTable.containsKey(pendingSetup.getName())) {
                    if(getId() == terminalId) {
                        Storage.deleteObject(pendingSetup.getDestinationFilename());
                    }
                }
            }

            // The list is cleared and refilled below. Setups found in pendingSetupTable are
            // re-added as the same objects, so any DownloadFile that registered one of them as a
            // listener still updates the object held in the list.
            removeAllPendingSetups();
            
            iterator = pendingSetupMapList.iterator();
            while(iterator.hasNext()) {
                Map pendingSetupMap = (Map)iterator.next();
                com.selnoto.Terminal.Setup pendingSetup = (com.selnoto.Terminal.Setup)pendingSetupTable.get((String)pendingSetupMap.get("name"));
                // Each setup map receives the parent map's "@url" value before it is read or used
                // to create a Setup.
                factory.put(pendingSetupMap, "@url", factory.getString(map, "@url"));
                // The long log dumps are written only for the local terminal, or while no local
                // terminal is known yet.
                if(Manager.getTerminal() == null || Manager.getTerminal().getId() == this.getId()) {
                    Log.p("************************************************");
                    Log.p("************ INCOMING PENDING SETUP ************");
                    Log.p("************ TERMINAL: " + getName() + " ************");
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(pendingSetupMap));
                }
                if(pendingSetup != null) {
                    if(Manager.getTerminal() == null || Manager.getTerminal().getId() == this.getId()) {
                        Log.p("************* CURRENT PENDING SETUP ************");
                        Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(pendingSetup));
                    }
                    // Local values fill in what the server leaves blank. An empty or missing
                    // currentVersion takes the local one, and a missing or "0" downloadStatus
                    // takes the local status. Example: local status 3, incoming "0", and the setup
                    // keeps 3, so a finished download is not started again.
                    if(pendingSetupMap.get("currentVersion") == null || ((String)pendingSetupMap.get("currentVersion")).isEmpty()) {
                        pendingSetupMap.put("currentVersion", pendingSetup.getCurrentVersion());
                    }
                    if(pendingSetupMap.get("downloadStatus") == null || ((String)pendingSetupMap.get("downloadStatus")).equals(Integer.toString(0))) {
                        pendingSetupMap.put("downloadStatus", Integer.toString(pendingSetup.getDownloadStatus()));
                    }
                    // The merged map is read into the existing object instead of a new one, so the
                    // object's identity is preserved.
                    pendingSetup.read(factory, pendingSetupMap);
                    add(pendingSetup);
                } else {
                    // A setup that is new to the local terminal and has no currentVersion is
                    // stamped with the running app's "AppVersion" property.
                    // checkTerminalPendingSetups later compares that value with the running
                    // version to decide whether the setup is installed.
                    if(Manager.getTerminal() != null && Manager.getTerminal().getId() == this.getId() && (pendingSetupMap.get("currentVersion") == null || ((String)pendingSetupMap.get("currentVersion")).isEmpty())) {
                        pendingSetupMap.put("currentVersion", com.codename1.ui.Display.getInstance().getProperty("AppVersion", ""));
                    }
                    pendingSetup = factory.create(com.selnoto.Terminal.Setup.class, pendingSetupMap);
                    add(pendingSetup);
                }
                if(Manager.getTerminal() == null || Manager.getTerminal().getId() == this.getId()) {
                    Log.p("************ FINAL PENDING SETUP ************");
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(pendingSetup));
                    Log.p("***********************************************");
                }
            }
        }
        
        // The disabled flag is captured before the superclass read so that only an
        // enabled-to-disabled change, made while the store is loaded, broadcasts a
        // DisableTerminalEvent. The event date is the by-user date when one is set, otherwise
        // getDisabled().
        boolean wasDisabled = this.isDisabled();
        super.read(factory, map);
        if(!wasDisabled && this.isDisabled() && Manager.getStore().isLoaded()) {
            sendDisableTerminalEvent((User)getDisabledByUser(), getDisabledByUserOn() == null ? getDisabled() : getDisabledByUserOn());
        }
        
        fireParamsChange();
    }
    
    /**
     * Static, so the list is shared by all Terminal instances. A listener added through any
     * terminal receives the non-exclusive messages that any terminal's fireEvent dispatches.
     */
    protected static final ArrayList<EventMessageListener> eventMessageListeners = new ArrayList<EventMessageListener>();
    
    /**
     * A copy is taken under the lock so that fireEvent can iterate while other threads add or
     * remove listeners.
     */
    public ArrayList<EventMessageListener> getEventMessageListenersCopy() {
        synchronized(eventMessageListeners) {
            return new ArrayList(eventMessageListeners);
        }
    }
    
    /**
     * A listener already in the list (by equals) is not added a second time, so it is never
     * notified twice for one message.
     */
    public void addEventMessageListener(EventMessageListener eventMessageListener) {
        synchronized(eventMessageListeners) {
            if(!eventMessageListeners.contains(eventMessageListener)) {
                eventMessageListeners.add(eventMessageListener);
            }
        }
    }

    public void removeEventMessageListener(EventMessageListener eventMessageListener) {
        synchronized(eventMessageListeners) {
            eventMessageListeners.remove(eventMessageListener);
        }
    }
    
    public void removeEventMessageListeners() {
        synchronized(eventMessageListeners) {
            eventMessageListeners.clear();
        }
    }
    
    /**
     * A one-shot listener bound to a single request. When fired it deregisters itself by request
     * id, keeps the message only if it is a ResponseEventMessage (anything else wakes the waiter
     * with a null response), and calls notify() to release the thread waiting in
     * sendMessageAndWait. fireEvent is synchronized because notify() requires holding the
     * listener's monitor.
     */
    public class ExclusiveEventMessageListener implements EventMessageListener {
        protected RequestEventMessage requestEventMessage;
        protected ResponseEventMessage responseEventMessage;
        
        public ExclusiveEventMessageListener(RequestEventMessage requestEventMessage) {
            this.requestEventMessage = requestEventMessage;
        }

        public synchronized void fireEvent(EventMessage eventMessage) {
            removeExclusiveEventMessageListener(requestEventMessage);
            if(eventMessage instanceof ResponseEventMessage) {
                responseEventMessage = (ResponseEventMessage)eventMessage;
            }
            notify();
        }
        
        public ResponseEventMessage getResponseEventMessage() {
            return responseEventMessage;
        }
    }
    
    /**
     * Source of request ids. getNextExclusiveEventId pre-increments, so the first id is 1 and 0
     * can keep meaning "not assigned yet".
     */
    protected static long lastExclusiveEventId = 0;
    /**
     * Keyed by request id and static, so a response arriving on any terminal's socket finds its
     * waiter. Each entry is added before its request is sent and removed when the request is
     * answered, woken or timed out.
     */
    protected static final HashMap<Long, ExclusiveEventMessageListener> exclusiveEventMessageListeners = new HashMap<Long, ExclusiveEventMessageListener>();
    
    protected HashMap<Long, ExclusiveEventMessageListener> getExclusiveEventMessageListenersCopy() {
        synchronized(exclusiveEventMessageListeners) {
            return new HashMap(exclusiveEventMessageListeners);
        }
    }
    
    protected void addExclusiveEventMessageListener(RequestEventMessage requestEventMessage, ExclusiveEventMessageListener eventMessageListener) {
        synchronized(exclusiveEventMessageListeners) {
            exclusiveEventMessageListeners.put(requestEventMessage.getId(), eventMessageListener);
        }
    }

    protected ExclusiveEventMessageListener removeExclusiveEventMessageListener(RequestEventMessage requestEventMessage) {
        synchronized(exclusiveEventMessageListeners) {
            return exclusiveEventMessageListeners.remove(requestEventMessage.getId());
        }
    }
    
    /**
     * Wakes, without a response, every waiter whose request resolves to this terminal through
     * Manager.getTerminal(request). Called on socket close and error, this makes
     * sendMessageAndWait return null at once instead of waiting out its timeout. Entries are not
     * removed here; each waiter removes its own after it wakes. The snapshot lets the loop run
     * while the map lock is held.
     */
    protected void removeExclusiveEventMessageListeners() {
        synchronized(exclusiveEventMessageListeners) {
            Iterator iterator = new ArrayList<ExclusiveEventMessageListener>(exclusiveEventMessageListeners.values()).iterator();
            while(iterator.hasNext()) {
                ExclusiveEventMessageListener exclusiveEventMessageListener = (ExclusiveEventMessageListener)iterator.next();
                Terminal t = Manager.getTerminal(exclusiveEventMessageListener.requestEventMessage);
                if(t != null && t.getId() == this.getId()) {
                    synchronized(exclusiveEventMessageListener) {
                        try {
                            Log.p("********** notify() **********");
                            // Requests carrying NewPaymentInfo or CustomerOrderRest.GetOrdersInput
                            // are logged by class name only; all others are serialized in full.
                            // Any failure while logging is swallowed so that notify() below still
                            // runs.
                            if(exclusiveEventMessageListener.requestEventMessage.getMappable() != null && (exclusiveEventMessageListener.requestEventMessage.getMappable() instanceof NewPaymentInfo || exclusiveEventMessageListener.requestEventMessage.getMappable() instanceof CustomerOrderRest.GetOrdersInput)) {
                                Log.p("************ com.selnoto.touchscreen.Terminal.removeExclusiveEventMessageListeners: " + (exclusiveEventMessageListener.requestEventMessage.getMappable() == null ? "null" : exclusiveEventMessageListener.requestEventMessage.getMappable().getClass().getName()));
                            } else {
                                Log.p("************ com.selnoto.touchscreen.Terminal.removeExclusiveEventMessageListeners: " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(exclusiveEventMessageListener.requestEventMessage));
                            }
                        } catch(Exception e) {
                        }
                        // notify() needs the listener's monitor, which the enclosing synchronized
                        // block holds.
                        try {
                            exclusiveEventMessageListener.notify();
                        } catch(Exception e) {
                            Log.e(e);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Sends through this terminal's own socket, opening one if needed. The message is silently
     * dropped when getEventClientEndPoint returns null, for example while the app is exiting or
     * when either side is disabled.
     */
    public void sendMessage(EventMessage eventMessage) throws Exception {
        EventClientEndPoint eventClientEndPoint = getEventClientEndPoint();
        if(eventClientEndPoint != null) {
            eventClientEndPoint.sendMessage(eventMessage);
        }
    }
    
    /**
     * Builds the response from the original request and marks the local terminal as its source.
     * Manager.getTerminal() must be non-null here.
     */
    public void sendResponseMessage(RequestEventMessage requestEventMessage, Mappable mappable) throws Exception {
        EventClientEndPoint eventClientEndPoint = getEventClientEndPoint();
        if(eventClientEndPoint != null) {
            ResponseEventMessage responseEventMessage = new ResponseEventMessage(requestEventMessage, mappable);
            responseEventMessage.setSourceId(Manager.getTerminal().getId());
            responseEventMessage.setDate(new Date());
            eventClientEndPoint.sendMessage(responseEventMessage);
        }
    }

    /**
     * Same as the single-object overload, but the response carries a list of mappables.
     */
    public void sendResponseMessage(RequestEventMessage requestEventMessage, ArrayList<Mappable> list) throws Exception {
        EventClientEndPoint eventClientEndPoint = getEventClientEndPoint();
        if(eventClientEndPoint != null) {
            ResponseEventMessage responseEventMessage = new ResponseEventMessage(requestEventMessage, list);
            responseEventMessage.setSourceId(Manager.getTerminal().getId());
            responseEventMessage.setDate(new Date());
            eventClientEndPoint.sendMessage(responseEventMessage);
        }
    }

    /**
     * Sends a request and blocks until its response arrives, the timeout passes, or the socket
     * closes. Returns null when there is no endpoint, on timeout, or when
     * removeExclusiveEventMessageListeners wakes the waiter. The caller's thread blocks, so this
     * should not run on a thread that delivers the response.
     */
    public ResponseEventMessage sendMessageAndWait(RequestEventMessage requestEventMessage) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        EventClientEndPoint eventClientEndPoint = getEventClientEndPoint();
        if(eventClientEndPoint != null) {
            ExclusiveEventMessageListener eventMessageListener = new ExclusiveEventMessageListener(requestEventMessage);
            // Ids are assigned only when unset, so a caller that pre-assigns an id keeps it and
            // must keep it unique.
            if(requestEventMessage.getId() == 0) {
                requestEventMessage.setId(getNextExclusiveEventId());
            }
            // The listener is registered before sending so that even an immediate response finds
            // it.
            addExclusiveEventMessageListener(requestEventMessage, eventMessageListener);
            // Sending and waiting inside the listener's monitor means a response cannot notify()
            // between send and wait(). The responding thread's synchronized fireEvent blocks until
            // wait() releases the monitor.
            synchronized(eventMessageListener) {
                eventClientEndPoint.sendMessage(requestEventMessage);
                // A timeout of -1 waits without limit; any other value is a wait in milliseconds,
                // and 0 also means wait without limit under Object.wait.
                if(requestEventMessage.getTimeout() == -1) {
                    eventMessageListener.wait();
                } else {
                    eventMessageListener.wait(requestEventMessage.getTimeout());
                }
                responseEventMessage = eventMessageListener.getResponseEventMessage();
            }
            // Covers the timeout case, where the listener never fired and would stay in the map.
            // Removing an id that is already gone does nothing.
            removeExclusiveEventMessageListener(requestEventMessage);
        }
        return responseEventMessage;
    }

    /**
     * A response whose id matches a waiting request goes only to that waiter. Every other message,
     * including a response whose waiter already timed out, goes to all shared listeners in
     * registration order on the caller's thread.
     */
    public void fireEvent(EventMessage eventMessage) {
        boolean fired = false;
        
        if(eventMessage instanceof ResponseEventMessage) {
            ResponseEventMessage responseEventMessage = (ResponseEventMessage)eventMessage;
            synchronized(exclusiveEventMessageListeners) {
                ExclusiveEventMessageListener eventMessageListener = exclusiveEventMessageListeners.get(responseEventMessage.getId());
                if(eventMessageListener != null) {
                    eventMessageListener.fireEvent(eventMessage);
                    removeExclusiveEventMessageListener(responseEventMessage);
                    fired = true;
                }
            }
        }
        
        // The copy means a listener that adds or removes listeners while handling a message does
        // not disturb this loop.
        if(!fired) {
            ArrayList<EventMessageListener> eventMessageListenersCopy = getEventMessageListenersCopy();
            Iterator iterator = eventMessageListenersCopy.iterator();
            while(iterator.hasNext()) {
                EventMessageListener eventMessageListener = (EventMessageListener)iterator.next();
                eventMessageListener.fireEvent(eventMessage);
            }
        }
    }
    
    /**
     * One WebSocket per Terminal object, connected to the terminal's port 4442. Frames are parsed
     * on the terminal's message thread and handled by onMessage(EventMessage); sendMessage doubles
     * as the heartbeat when given null.
     */
    public static class EventSocket extends WebSocket implements EventClientEndPoint {
        
        /**
         * Newest event date seen per host address, shared across all sockets and guarded by its
         * own monitor.
         */
        protected static final HashMap<String, Long> lastEventTime = new HashMap<String, Long>();
        /**
         * The address at construction time. sendMessage skips pings once the terminal's current
         * name differs from it, so an outdated socket stops heartbeating.
         */
        protected final String hostAddress;
        protected final Terminal terminal;
        /**
         * When set, connection changes and non-heartbeat messages are written to the log.
         */
        protected boolean debug;
        /**
         * 0 means no ping has been received yet, and the staleness check in sendMessage applies
         * only after the first one.
         */
        protected long lastPingReceived = 0;
        
        public EventSocket(Terminal terminal) {
            super("ws://" + (Manager.getTerminal() != null && Manager.getTerminal().getId() == terminal.getId() && !Utils.hasValidIP() ? "127.0.0.1" : terminal.getNetworkName()) + ":4442");
            // Callbacks run on the socket's own thread instead of the UI thread; onMessage hands
            // the parsing on to the message thread.
            this.setCallbacksOnEdt(false);
            hostAddress = terminal.getNetworkName();
            this.terminal = terminal;
        }

        /**
         * The reconnect interval set in getEventClientEndPoint is reset to 0 before the close.
         */
        public void close() {
            autoReconnect(0);
            super.close();
        }

        /**
         * For a new terminal or the local one, the UI manager is told a connection opened. For
         * every socket a ConnectEvent is sent to the far end, and the terminal status is
         * rebroadcast.
         */
        @Override
        public void onOpen() {
            if(debug) {
                Log.p("onOpenClient: " + getTerminalInfo());
            }
            if(terminal.isNew() || terminal.getId() == Manager.getTerminal().getId()) {
                try {
                    Manager.sendMessage(new UIManagerConnectEvent());
                } catch(Exception e) {
                    Log.e(e);
                }
            }
            terminal.sendConnectEvent();
            Manager.sendTerminalStatus();
        }
        
        @Override
        public void onClose(int statusCode, String reason) {
            onClose();
        }
        
        /**
         * Waiters on this terminal are woken with no response. A status broadcast is sent only
         * when the closed socket belongs to a terminal other than the local one.
         */
        @Override
        public void onClose() {
            if(debug) {
                Log.p("onCloseClient: " + getTerminalInfo());
            }
            terminal.removeExclusiveEventMessageListeners();
            if(terminal != null && Manager.getTerminal() != null && terminal.getId() != Manager.getTerminal().getId()) {
                Manager.sendTerminalStatus();
            }
        }

        @Override
        public void onError(Exception e) {
            // The Exception is wrapped so both error callbacks share the Throwable handler.
            onError(new Throwable(e));
        }
        
        @Override
        public void onError(Throwable e) {
            if(debug) {
                Log.p("onErrorClient: " + getTerminalInfo());
            }
            terminal.removeExclusiveEventMessageListeners();
            if(terminal != null && Manager.getTerminal() != null && terminal.getId() != Manager.getTerminal().getId()) {
                Manager.sendTerminalStatus();
            }
        }

        /**
         * Text frames shaped like a JSON object are parsed and handled on the message thread. The
         * literal "ping" only records its arrival time. Null, empty and other text is ignored.
         */
        @Override
        public void onMessage(String message) {
            if(message == null || message.isEmpty()) {
                return;
            }

            // The message is a lambda capture, so parsing runs after this callback returns;
            // exceptions from parsing or handling are logged on the message thread.
            if(message.startsWith("{") && message.endsWith("}")) {
                getMessageThread(terminal).run(() -> {
                    try {
                        onMessage(ObjectMapperProvider.getDefaultMapper().readValue(message, EventMessage.class));
                    } catch(Exception e) {
                        Log.e(e);
                    }
                });
            } else if(message.equals("ping")) {
                lastPingReceived = System.currentTimeMillis();
            }
        }

        /**
         * Binary frames are decoded as UTF-8 and parsed as an EventMessage without the brace check
         * used for text frames.
         */
        @Override
        public void onMessage(byte[] message) {
            getMessageThread(terminal).run(() -> {
                try {
                    onMessage(ObjectMapperProvider.getDefaultMapper().readValue(new String(message, "UTF-8"), EventMessage.class));
                } catch(Exception e) {
                    Log.e(e);
                }
            });
        }

        /**
         * Nothing is done until a store is loaded. A message tagged with another store's id closes
         * this socket and throws; the throw is logged by the lambda that called this. A null root
         * id is accepted.
         */
        public void onMessage(EventMessage eventMessage) throws Exception {
            if(Manager.getStore() != null) {
                if(eventMessage.getRootId() != null && eventMessage.getRootId() != Manager.getStore().getId()) {
                    terminal.resetEventClientEndPoint();
                    throw new Exception("WRONG STORE!!!");
                }
            
                if(debug && !(eventMessage instanceof HeartBeatEchoEvent)) {
                    Log.p("onMessageClient: " + getTerminalInfo() + " - " + eventMessage.getHostAddress() + " - " + eventMessage.getClass().getName());
                    if(eventMessage.getMappable() != null) {
                        Log.p(eventMessage.getMappable().getClass().getName());
                    }
                }

                // The disabled terminal is the message's source, not this socket's terminal; the
                // local variable shadows the terminal field inside this branch. The user id is
                // read from the "user" key that sendDisableTerminalEvent writes; without one, only
                // the plain disabled date is set.
                if(eventMessage instanceof DisableTerminalEvent) {
                    Store store = Manager.getStore();
                    DisableTerminalEvent disableTerminalEvent = (DisableTerminalEvent)eventMessage;
                    Terminal terminal = store.getTerminal(disableTerminalEvent.getSourceId());;
                    if(terminal != null) {
                        User user = null;
                        if(disableTerminalEvent.getMappable() != null && disableTerminalEvent.getMappable() instanceof MappableMap) {
                            String userId = (String)((MappableMap)disableTerminalEvent.getMappable()).getMap().get("user");
                            if(userId != null) {
                                user = Manager.getStore().getUser(Long.parseLong(userId));
                            }
                        }
                        if(user == null) {
                            terminal.setDisabled(eventMessage.getDate());
                        } else {
                            terminal.setDisabledByUser(user);
                            terminal.setDisabledByUserOn(disableTerminalEvent.getDate());
                        }
                        // Every endpoint is reset so reconnection goes through
                        // getEventClientEndPoint again, which refuses sockets to disabled
                        // terminals. The store manager then records the terminal's id.
                        Manager.resetAllEventClientEndPoints();
                        Manager.getStoreManager().addEnableDisableTerminal(terminal.getId());
                    }
                } else if(eventMessage instanceof DisconnectEvent) {
                    // The socket of the terminal the event identifies is closed, not necessarily
                    // this socket.
                    Terminal terminal = Manager.getTerminal((DisconnectEvent)eventMessage);
                    if(terminal != null) {
                        terminal.resetEventClientEndPoint();
                    }
                } else if(eventMessage instanceof UndeliverableEvent) {
                    // For a request that could not be delivered, an error response is built and
                    // fired on the terminal it resolves to. A sendMessageAndWait waiting on that
                    // request then returns the error instead of waiting out its timeout.
                    UndeliverableEvent undeliverableEvent = (UndeliverableEvent)eventMessage;
                    Terminal terminal = Manager.getTerminal(undeliverableEvent);
                    if(terminal != null && undeliverableEvent.getMappable() instanceof RequestEventMessage) {
                        RequestEventMessage requestEventMessage = (RequestEventMessage)undeliverableEvent.getMappable();
                        terminal.fireEvent(new ResponseEventMessage(requestEventMessage, Application.generateErrorStatus("Unable to connect to: " + requestEventMessage.getUrl())));
                    }
                } else {
                    // A dated event updates the per-host time, which only ever moves forward,
                    // before it is dispatched.
                    if(eventMessage.getDate() != null) {
                        setLastEventTime(eventMessage.getHostAddress(), eventMessage.getDate().getTime());
                    }
                    terminal.fireEvent(eventMessage);
                }
            }
        }

        /**
         * A null message is the heartbeat. If no ping has arrived within 2.5 times the heartbeat
         * interval, the socket is replaced; otherwise "ping" is sent. Example: an interval of
         * 10000 ms gives a limit of 25000 ms, so a last ping 30 s ago triggers reconnection. A
         * real message is stamped with the store id and sent as JSON.
         */
        public void sendMessage(EventMessage eventMessage) throws Exception {
            if(eventMessage == null) {
                if(hostAddress.equals(terminal.getNetworkName())) {
                    if(lastPingReceived != 0 && System.currentTimeMillis() - lastPingReceived > Math.round(Manager.getDynamicMasterSlave().getHeartBeatInterval() * 2.5f)) {
                        terminal.resetEventClientEndPoint();
                        // Builds a fresh EventSocket for the terminal. This object has just been
                        // closed and is no longer the terminal's client.
                        terminal.getEventClientEndPoint();
                    } else {
                        send("ping");
                    }
                }
            } else {
                if(Manager.getStore() != null) {
                    eventMessage.setRootId(Manager.getStore().getId());
                }
                send(ObjectMapperProvider.getDefaultMapper().writeValueAsString(eventMessage));
            }
        }
        
        public boolean isOpen() {
            return getReadyState() == WebSocketState.OPEN;
        }
        
        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
        
        /**
         * Returns 0 for a host that has never sent a dated event.
         */
        public static long getLastEventTime(String hostAddress) {
            synchronized(lastEventTime) {
                Long lastEventTimeLong = lastEventTime.get(hostAddress);
                return lastEventTimeLong == null ? 0 : lastEventTimeLong.longValue();
            }
        }
        
        /**
         * Returns the newest time across all hosts, or null when no dated event has been recorded.
         */
        public static Long getLastEventTime() {
            Long maxLastEventTime = null;
            synchronized(lastEventTime) {
                Collection values = lastEventTime.values();
                Iterator i = values.iterator();
                while(i.hasNext()) {
                    Long value = (Long)i.next();
                    if(maxLastEventTime == null) {
                        maxLastEventTime = value;
                    } else {
                        maxLastEventTime = Math.max(maxLastEventTime, value);
                    }
                }
            }
            return maxLastEventTime;
        }
        
        /**
         * The time is stored only if it is newer. Example: stored 1000, then 900 leaves 1000, and
         * 1200 replaces it. An unseen host reads as 0, so its first positive time is always
         * stored. The monitor is reentrant, so the nested get holds the same lock.
         */
        protected static void setLastEventTime(String hostAddress, long time) {
            synchronized(lastEventTime) {
                Long lastEventTimeLong = getLastEventTime(hostAddress);
                if(lastEventTimeLong == null || lastEventTimeLong < time) {
                    lastEventTime.put(hostAddress, time);
                }
            }
        }
        
        /**
         * Name and network name for log lines, for example "Till 1 (pos2)".
         */
        public String getTerminalInfo() {
            return terminal.getName() + " (" + terminal.getNetworkName() + ")";
        }
    }

    /**
     * The native implementation is looked up once for the class; getInfo checks isSupported before
     * using it.
     */
    private static final TerminalInfo terminalInfo = NativeLookup.create(TerminalInfo.class);
    
    /**
     * With native support, OS, architecture, CPU count and RAM come from the native code.
     * Otherwise only the OS is set, from Display properties formatted as "OS (OSVer)"; the other
     * hardware fields are left unchanged. The SDK and app versions are always refreshed, and the
     * library version is always cleared.
     */
    public void getInfo() {
        TerminalInfo terminalInfoImpl = terminalInfo;
        if(terminalInfoImpl.isSupported()) {
            setOperatingSystem(terminalInfoImpl.getOperatingSystem());
            setArchitecture(terminalInfoImpl.getArchitecture());
            setCpus(terminalInfoImpl.getCpus());
            setRam(terminalInfoImpl.getRam());
        } else {
            setOperatingSystem(com.codename1.ui.Display.getInstance().getProperty("OS", "") + " (" + com.codename1.ui.Display.getInstance().getProperty("OSVer", "") + ")");
        }
        setSdkVersion(com.codename1.ui.Display.getInstance().getPlatformName());
        setAppVersion(com.codename1.ui.Display.getInstance().getProperty("AppVersion", ""));
        setLibVersion("");
    }
    
    /**
     * Compares the running "AppVersion" with minimumVersion part by part, and the first part that
     * differs decides. Also stores the minimum in StoreRest.minimumVersion as a side effect.
     * Non-numeric parts make parseInt throw NumberFormatException.
     */
    public static boolean isUpgradeRequired(String minimumVersion) {
        StoreRest.minimumVersion = minimumVersion;
        boolean updateRequired = false;
        ArrayList<String> version = StringUtils.split(com.codename1.ui.Display.getInstance().getProperty("AppVersion", ""), ".");
        ArrayList<String> minimum = StringUtils.split(minimumVersion, ".");
        // Examples: running "2.3.1" against "2.4" returns true at 3 < 4. "2.5.0" against "2.4.9"
        // stops at 5 > 4 and returns false. "2.4" against "2.4.1" checks only two equal parts and
        // returns false, since the loop runs over the running version's parts.
        for(int i = 0; i < version.size(); i++) {
            int v = Integer.parseInt(version.get(i));
            if(i < minimum.size()) {
                if(v < Integer.parseInt(minimum.get(i))) {
                    updateRequired = true;
                    break;
                } else if(v > Integer.parseInt(minimum.get(i))) {
                    break;
                }
            }
        }
        return updateRequired;
    }
    
    /**
     * Holds the pendingSetups lock while clearing, matching every other access to that list.
     */
    protected void removeAllPendingSetups() {
        synchronized(pendingSetups) {
            pendingSetups.removeAllElements();
        }
    }

    public boolean removeAllParams() {
        return params.removeAllParams();
    }

    /**
     * Clears the flag that setIp sets when the stored IP changes.
     */
    public void resetUpdated() {
        updated = false;
    }
    
    /**
     * Fires READY_FOR_INSTALL only when every pending setup has status -1; the scan stops at the
     * first setup with any other status. An empty list also fires the event.
     */
    public void handlePendingSetups() {
        boolean restart = false;
        boolean readyForInstall = true;
        synchronized(pendingSetups) {
            Iterator iterator = pendingSetups.iterator();
            while(iterator.hasNext()) {
                com.selnoto.Terminal.Setup setup = (com.selnoto.Terminal.Setup)iterator.next();
                // -1: ready for install
                if(setup.getDownloadStatus() == -1) {
                    if(setup.getRestart()) {
                        restart = true;
                    }
                } else {
                    readyForInstall = false;
                    break;
                }
            }
        }
        if(readyForInstall) {
            Log.p("fireReadyForInstallChange");
            fireReadyForInstallChange(restart);
        }
    }
    
    /**
     * Example: name "Till 1" with area "Bar" gives "Till 1 (Bar)"; with no area, just "Till 1".
     */
    @JsonIgnore
    public String getNameAndArea() {
        return name + (getArea() == null ? "" : " (" + getArea().getName() + ")");
    }
    
    /**
     * Per instance, unlike the static eventMessageListeners; these receive the PARAMS_CHANGE and
     * READY_FOR_INSTALL events.
     */
    protected ArrayList<EventObjectListener> propertyChangeListeners = new ArrayList<EventObjectListener>();
    
    private synchronized ArrayList<EventObjectListener> getPropertyChangeListeners() {
        return propertyChangeListeners;
    }
    
    /**
     * A listener already in the list (by equals) is not added again.
     */
    public void addPropertyChangeListener(EventObjectListener eventObjectListener) {
        if(!getPropertyChangeListeners().contains(eventObjectListener)) {
            propertyChangeListeners.add(eventObjectListener);
        }
    }
    
    /**
     * Notifies listeners in registration order on the caller's thread, iterating the list itself
     * rather than a copy.
     */
    public void fireEvent(EventObject eventObject) {
        Iterator iterator = propertyChangeListeners.iterator();
        while(iterator.hasNext()) {
            ((EventObjectListener)iterator.next()).fireEvent(eventObject);
        }
    }
    
    public void fireParamsChange() {
        fireEvent(new EventObject(this, PARAMS_CHANGE));
    }
    
    public void fireReadyForInstallChange(boolean restart) {
        fireEvent(new EventObject(this, READY_FOR_INSTALL));
    }
    
    private synchronized ArrayList<EventMessageListener> getEventMessageListeners() {
        return eventMessageListeners;
    }

    /**
     * Guards the creation and reset of client and eventClientEndPoint, which always change
     * together.
     */
    protected final Object lock = new Object();

    public String toString() {
        return getName();
    }

    /**
     * Set to the same socket as client, and cleared together with it in resetEventClientEndPoint.
     */
    protected EventClientEndPoint eventClientEndPoint = null;
    protected URI sessionURI = null;
    protected EventSocket client = null;
    
    /**
     * Stores the host address as the network name, then sets ip and raises updated only when the
     * value changes, comparing null-safely. Example: ip null and lookup "a" sets "a"; a failed
     * lookup (null) with ip "a" clears ip and also marks the record updated.
     */
    protected void setIp() {
        String localHostAddress = null;
        try {
            localHostAddress = InetAddress.getLocalHost().getHostAddress();
            super.setNetworkName(localHostAddress);
        } catch (UnknownHostException ex) {
        }
        if((this.ip == null && localHostAddress != null) || (this.ip != null && localHostAddress == null) || (this.ip != null && localHostAddress != null && !this.ip.equals(localHostAddress))) {
            this.ip = localHostAddress;
            this.updated = true;
        }
    }

    /**
     * True only while a socket exists and its state is OPEN; a socket that is still connecting
     * counts as not connected.
     */
    public boolean isConnected() {
        return client != null && client.isOpen();
    }
    
    public EventClientEndPoint getEventClientEndPoint() {
        return getEventClientEndPoint(false);
    }
    
    /**
     * Returns the endpoint, creating the socket if needed. A socket is made only when
     * ignoreDisabled is set, or when the network name is non-empty and either this is the local
     * terminal or neither side is disabled. Otherwise the current endpoint, which may be null, is
     * returned unchanged. While the app is exiting the socket is torn down and null is returned.
     */
    public EventClientEndPoint getEventClientEndPoint(boolean ignoreDisabled) {
        if(!Selnoto.isExiting()) {
            if(ignoreDisabled || getNetworkName() != null && getNetworkName().length() > 0 && (Manager.getTerminal().getId() == getId() || (!Manager.getTerminal().isDisabled() && !isDisabled()))) {
                synchronized(lock) {
                    if(client == null) {
                        if(Manager.getTerminal().getId() == getId()) {
                            // For the local terminal, setNetworkName ignores the argument and
                            // looks up the host's own address, so this refreshes the name the
                            // socket will use.
                            setNetworkName("");
                        }
                        
                        Log.p("************ Connect EventSocket: ws://" + getNetworkName() + ":4442 ************");
                        client = new EventSocket(this);
                        
                        // Reconnect attempts use a 10000 interval; close() resets it to 0 before
                        // closing.
                        client.autoReconnect(10000);
                        client.connect(Configuration.getSocketConnectTimeout());
                        eventClientEndPoint = client;
                    } else {
                        // A socket that exists but is not open is thrown away and rebuilt once.
                        // The recursive call finds client null and creates a new one while still
                        // holding the reentrant lock.
                        if(!client.isOpen()) {
                            resetEventClientEndPoint();
                            getEventClientEndPoint();
                        }
                    }
                }
            }
        } else {
            resetEventClientEndPoint();
        }
        return eventClientEndPoint;
    }

    /**
     * Close errors are logged, and both fields are cleared in finally even if close() throws, so
     * the next getEventClientEndPoint always builds a fresh socket.
     */
    public void resetEventClientEndPoint() {
        synchronized(lock) {
            if(client != null) {
                Log.p("************ resetEventClientEndPoint: " + getName());
                try {
                    client.close();
                } catch(Exception e) {
                    Log.e(e);
                } finally {
                    client = null;
                    eventClientEndPoint = null;
                }
            }
        }
    }
    
    /**
     * The source is the local terminal and the target address is this terminal's. The event goes
     * over this terminal's socket, and failures are logged, not thrown.
     */
    public void sendConnectEvent() {
        try {
            ConnectEvent connectEvent = new ConnectEvent();
            connectEvent.setSourceId(Manager.getTerminal().getId());
            connectEvent.setSourceHostAddress(Manager.getTerminal().getNetworkName());
            connectEvent.setHostAddress(this.getNetworkName());
            connectEvent.setDate(new Date());
            sendMessage(connectEvent);
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * The user id is written as a decimal string under "user", the key onMessage reads back. The
     * event is broadcast through Manager. If this is the local terminal, all endpoints are reset
     * 5000 ms later on a new Timer, which leaves the sockets open for a while after the broadcast;
     * a remote terminal's own socket is closed at once.
     */
    public void sendDisableTerminalEvent(User disabledByUser, Date disabledByUserOn) {
        try {
            DisableTerminalEvent disableTerminalEvent = new DisableTerminalEvent();
            disableTerminalEvent.setSourceId(getId());
            disableTerminalEvent.setHostAddress(getNetworkName());
            disableTerminalEvent.setDate(disabledByUserOn);
            if(disabledByUser != null) {
                Map disableTerminalEventMap = new HashMap();
                disableTerminalEventMap.put("user", Long.toString(disabledByUser.getId()));
                disableTerminalEvent.setMappable(new MappableMap(disableTerminalEventMap));
            }
            Manager.sendMessage(disableTerminalEvent);   
        } catch(Exception e) {
            Log.e(e);
        }
        if(Manager.getTerminal().getId() == getId()) {
            try {
                TimerTask timerTask = new TimerTask() {
                    public void run() {
                        Manager.resetAllEventClientEndPoints();
                    }
                };
                new Timer().schedule(timerTask, 5000);
            } catch(Exception e) {
                Log.e(e);
            }
        } else {
            resetEventClientEndPoint();
        }
    }
    
    /**
     * Synchronized on the class so concurrent callers get distinct ids; ids start at 1.
     */
    public static synchronized long getNextExclusiveEventId() {
        return ++lastExclusiveEventId;
    }
    
    /**
     * Walks pendingDownloads under its lock. Completed downloads are collected and removed after
     * the scan, so the list is not changed while its iterator runs. Requested or failed downloads
     * are restarted. Returns true when anything changed and the store should be saved.
     */
    public boolean processPendingDownloads(Store store, ExecutorService executor) {
        boolean needsStoreSave = false;
        synchronized(pendingDownloads) {
            Vector removeDownloads = new Vector();
            Iterator iterator = pendingDownloads.iterator();
            while(iterator.hasNext()) {
                com.selnoto.Terminal.Download download = (com.selnoto.Terminal.Download)iterator.next();
                if(download.getDownloadStatus() == DownloadFile.DOWNLOAD_COMPLETED) {
                    Log.p("********************************************");
                    Log.p("************ DOWNLOAD COMPLETED ************");
                    Log.p(download.getName());
                    Log.p("********************************************");
                    removeDownloads.add(download);
                    long time = download.getLastModified() % 1000;
                } else if(download.getDownloadStatus() == DownloadFile.DOWNLOAD_REQUESTED || download.getDownloadStatus() == DownloadFile.DOWNLOAD_FAILED) {
                    Log.p("****************************************");
                    Log.p("************ START DOWNLOAD ************");
                    Log.p("**** checkTerminalPendingDownloads *****");
                    Log.p(download.getName());
                    Log.p("****************************************");
                    // The status becomes in-progress before the task is queued, so the next scan
                    // does not start the same download twice; the Download object then follows the
                    // DownloadFile's progress as its listener.
                    download.setDownloadStatus(DownloadFile.DOWNLOAD_IN_PROGRESS);
                    DownloadFile downloadFile = new DownloadFile(store, this, download.getName(), download.getDestinationFilename(), download.getType());
                    downloadFile.addPropertyChangeListener(download);
                    executor.execute(downloadFile);
                    needsStoreSave = true;
                }
            }
            
            iterator = removeDownloads.iterator();
            while(iterator.hasNext()) {
                com.selnoto.Terminal.Download download = (com.selnoto.Terminal.Download)iterator.next();
                remove(download);
                needsStoreSave = true;
            }
        }
        return needsStoreSave;
    }
    
    /**
     * Saves the store synchronously, then installs ready setups on a background thread named
     * "handlePendingSetups". With doRestart, orders are processed first; a failure there dumps
     * order status and sends an exception email but does not stop the install. Only Windows .exe
     * setups with command support get scripts written; other setups are skipped.
     */
    public void handlePendingSetups(Store s, boolean doRestart) {
        Log.p("handlePendingSetups");
        s.saveStore(this, false);
        Log.p("handlePendingSetups restart: " + doRestart);
        new Thread(() -> {
            try {
                Log.p("handlePendingSetups run");
                ArrayList executables = new ArrayList();
                if(doRestart) {
                    try {
                        Manager.getOrderManager().process();
                    } catch(Exception e) {
                        com.selnoto.one.Log.dumpOrderManagerStatus();
                        // Send exception to email
                        Exception exception = e;
                        Manager.sendExceptionEmail(s.getExtendedName() + ": Exception on terminal in handlePendingSetups: " + getName() + " (ID: " + getId() + ")", "Log needs to be downloaded from the terminal", exception);
                    }
                }
                synchronized(pendingSetups) {
                    Iterator iterator = pendingSetups.iterator();
                    while(iterator.hasNext()) {
                        com.selnoto.Terminal.Setup setup = (com.selnoto.Terminal.Setup)iterator.next();
                        if(setup.getDownloadStatus() == -1) {
                            Log.p("Terminal.Setup.READY_FOR_INSTALL");
                            try {
                                if(Configuration.isWindows()) {
                                    Log.p(setup.getName());
                                    if(Configuration.getCmd().isSupported() && setup.getName().endsWith(".exe")) {
                                        Log.p("EXE");
                                        FileSystemStorage fileSystem = FileSystemStorage.getInstance();
                                        // The installer path is the app home path plus the setup
                                        // file name, in native form and escaped for cmd. Names
                                        // starting with "win-jre" get " /verysilent" appended.
                                        String path = Storage.escapeWindowsCmd(Storage.getNativePath(fileSystem.getAppHomePath() + setup.getName()));
                                        if(setup.getName().startsWith("win-jre")) {
                                            path += " /verysilent";
                                        }
                                        Log.p(path);
                                        
                                        // setup.bat pauses about five seconds, force-kills
                                        // SelnotoOne.exe, runs the installer and exits. Windows XP
                                        // pauses with a ping to localhost, other versions with
                                        // timeout /T 5 /NOBREAK.
                                        OutputStream os = fileSystem.openOutputStream(Storage.getPath("setup.bat"));
                                        try {
                                            if(Configuration.isWindowsXP()) {
                                                os.write("ping -n 5 localhost".getBytes());
                                            } else {
                                                os.write("timeout /T 5 /NOBREAK".getBytes());
                                            }
                                            os.write("\n".getBytes());
                                            os.write("taskkill /F /IM SelnotoOne.exe".getBytes());
                                            os.write("\n".getBytes());
                                            os.write(path.getBytes());
                                            os.write("\n".getBytes());
                                            os.write("exit".getBytes());
                                            os.write("\n".getBytes());
                                            os.flush();
                                        } finally {
                                            if(os != null) {
                                                os.close();
                                            }
                                        }
                                    
                                        // startSetup.bat changes into the app home directory and
                                        // launches setup.bat with start, so setup.bat runs in its
                                        // own window.
                                        os = fileSystem.openOutputStream(Storage.getPath("startSetup.bat"));
                                        try {
                                            String dir = Storage.getNativePath(fileSystem.getAppHomePath());
                                            // Everything up to and including the first colon is
                                            // dropped, slashes become backslashes, and the path is
                                            // quoted. Example: "C:/app/home" becomes "\app\home"
                                            // in quotes.
                                            int i = dir.indexOf(":");
                                            if(i != -1) {
                                                dir = dir.substring(i + 1);
                                            }
                                            dir = StringUtils.replace(dir, "/", "\\");
                                            dir = "\"" + dir + "\"";
                                            os.write(("cd " + dir).getBytes());
                                            os.write("\n".getBytes());

                                            os.write("start setup.bat".getBytes());
                                            os.flush();
                                        } finally {
                                            if(os != null) {
                                                os.close();
                                            }
                                        }
                                        executables.add(Storage.escapeWindowsCmd(Storage.getNativePath(fileSystem.getAppHomePath() + "startSetup.bat")));
                                    }
                                }
                            } catch(Exception e) {
                                // A failure on one setup is logged and reported as fatal, and the
                                // loop goes on with the next setup.
                                Log.e(e);
                                Manager.fatalException(s, this, e);
                            }
                        }
                    }
                }
                // The application's own shutdown runs before the scripts start, and the process
                // exits after they are launched. Without doRestart the scripts run while the app
                // keeps going, and setup.bat still kills SelnotoOne.exe.
                if(doRestart && !executables.isEmpty()) {
                    Selnoto.getInstance().exitApplication(false, false, false);
                }
                
                Iterator iterator = executables.iterator();
                while(iterator.hasNext()) {
                    Configuration.getCmd().execute((String)iterator.next());
                }

                if(doRestart && !executables.isEmpty()) {
                    Log.p("************ EXIT ************");
                    com.codename1.ui.Display.getInstance().exitApplication();
                }
            } catch(Throwable t) {
                Log.e(t);
            }
        }, "handlePendingSetups").start();
    }
    
    /**
     * Advances each pending setup through the status codes used here: 0 or 1 not started, 2
     * downloading, 3 downloaded, -2 downloaded but waiting for the store to close, -1 ready to
     * install or installed. Saves are scheduled and install handling is triggered after the scan,
     * outside the lock. Returns whether the store needs saving.
     */
    public boolean checkTerminalPendingSetups(String serverURL, Store s, boolean downloadStatusCheck, ExecutorService executor) throws Exception {
        boolean needsStoreSave = false;
        boolean needsHandlePendingSetups = false;
        ArrayList removeSetups = new ArrayList();
        synchronized(pendingSetups) {
            Iterator iterator = pendingSetups.iterator();
            while(iterator.hasNext()) {
                final com.selnoto.Terminal.Setup setup = (com.selnoto.Terminal.Setup)iterator.next();
                String currentVersion = com.codename1.ui.Display.getInstance().getProperty("AppVersion", "");
                // A downloadStatusCheck pass reconciles stale state. Status 0 becomes -1 if the
                // setup already matches the running version, meaning its currentVersion equals it
                // or its name contains "-<version>.". Example: running "1.2.3" with setup
                // "app-1.2.3.exe" gives -1.
                if(downloadStatusCheck) {
                    Log.p("***************************************");
                    Log.p("************ PENDING SETUP ************");
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                    Log.p("***************************************");
                    if(setup.getDownloadStatus() == 0) {
                        if(setup.getCurrentVersion() != null && (setup.getCurrentVersion().equals(currentVersion) || setup.getName().indexOf("-" + currentVersion + ".") != -1)) {
                            setup.setDownloadStatus(-1);
                        }
                        Log.p("*************************************");
                        Log.p("************ FINAL SETUP ************");
                        Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                        Log.p("***************************************");
                        needsStoreSave = true;
                    } else if(setup.getDownloadStatus() == 2) {
                        // An interrupted download (status 2) goes back to 0 when the setup still
                        // targets an older build, meaning currentVersion equals the running
                        // version and the name lacks it; otherwise it becomes -1.
                        if(setup.getCurrentVersion() != null && setup.getCurrentVersion().equals(currentVersion) && setup.getName().indexOf("-" + currentVersion + ".") == -1) {
                            setup.setDownloadStatus(0);
                        } else {
                            setup.setDownloadStatus(-1);
                        }
                        Log.p("*************************************");
                        Log.p("************ FINAL SETUP ************");
                        Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                        Log.p("***************************************");
                        needsStoreSave = true;
                    }
                }
                // After a download completes, the server is told, then the setup waits at -2 while
                // the store is open locally or on the server, or if that check throws. Without a
                // store check it goes straight to -1.
                if(setup.getDownloadStatus() == 3) {
                    Log.p("********************************************");
                    Log.p("************ DOWNLOAD COMPLETED ************");
                    Log.p(setup.getName());
                    Log.p("********************************************");
                    downloadCompleted(serverURL, s, setup.getName());
                    if(setup.isCheckStoreClosed()) {
                        try {
                            if(!s.isOpen() && !Manager.getStoreManager().isOpenOnServer()) {
                                Log.p("Terminal.Setup.READY_FOR_INSTALL");
                                setup.setDownloadStatus(-1);
                                needsHandlePendingSetups = true;
                            } else {
                                setup.setDownloadStatus(-2);
                            }
                        } catch(Exception e) {
                            Log.e(e);
                            setup.setDownloadStatus(-2);
                        }
                    } else {
                        Log.p("Terminal.Setup.READY_FOR_INSTALL");
                        setup.setDownloadStatus(-1);
                        needsHandlePendingSetups = true;
                    }
                    needsStoreSave = true;
                } else if(setup.getDownloadStatus() == -2) {
                    // A -2 setup is retried on every pass. It moves to -1 once the store check is
                    // off or the store is closed both locally and on the server; on an exception
                    // it stays at -2.
                    if(!setup.isCheckStoreClosed()) {
                        setup.setDownloadStatus(-1);
                        needsHandlePendingSetups = true;
                        needsStoreSave = true;
                    } else {
                        try {
                            if(!s.isOpen() && !Manager.getStoreManager().isOpenOnServer()) {
                                setup.setDownloadStatus(-1);
                                needsHandlePendingSetups = true;
                                needsStoreSave = true;
                            }
                        } catch(Exception e) {
                            Log.e(e);
                        }
                    }
                }
                // Runs in the same pass as the changes above, so a setup that has just reached -1
                // is decided immediately.
                if(setup.getDownloadStatus() == -1) {
                    Log.p("Terminal.Setup.READY_FOR_INSTALL");
                    Log.p("setup.getCurrentVersion(): " + setup.getCurrentVersion());
                    Log.p("currentVersion: " + currentVersion);
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(this));
                    // A currentVersion equal to the running version, with a name that lacks it,
                    // means the new build is not running yet and must be installed. Example:
                    // running "1.2.3", currentVersion "1.2.3", setup "app-1.2.4.exe". After
                    // restarting into 1.2.4 the versions differ, so the setup is reported
                    // installed and removed.
                    if(setup.getCurrentVersion() != null && setup.getCurrentVersion().equals(currentVersion) && setup.getName().indexOf("-" + currentVersion + ".") == -1) {
                        needsHandlePendingSetups = true;
                    } else {
                        Log.p("***********************************");
                        Log.p("************ INSTALLED ************");
                        Log.p(setup.getName());
                        Log.p("***********************************");
                        downloadCompleted(serverURL, s, setup.getName(), currentVersion);
                        // The installer file is deleted on the executor so file I/O does not run
                        // under the pendingSetups lock; setup is final so the inner class can
                        // capture it.
                        executor.execute(new Runnable() {
                            public void run() {
                                Storage.deleteObject(setup.getDestinationFilename());
                            }
                        });
                        // The setup is collected here and removed after the loop, so the list is
                        // not changed while its iterator runs.
                        removeSetups.add(setup);
                        needsStoreSave = true;
                    }
                } else if(setup.getDownloadStatus() == 0 || setup.getDownloadStatus() == 1) {
                    // A download starts only after the install date has passed. Status 2 is set
                    // before the task is queued, so the next pass does not start it again, and the
                    // setup listens to the DownloadFile's progress.
                    if(new Date().getTime() > setup.getInstallDate().getTime()) {
                        Log.p("****************************************");
                        Log.p("************ START DOWNLOAD ************");
                        Log.p("***** checkTerminalPendingSetups *******");
                        Log.p(setup.getName());
                        Log.p("****************************************");
                        setup.setDownloadStatus(2);
                        DownloadFile downloadFile = new DownloadFile(s, this, setup.getSourceFilename(), setup.getDestinationFilename(), 0);
                        downloadFile.addPropertyChangeListener(setup);
                        executor.execute(downloadFile);
                        needsStoreSave = true;
                    }
                }
            }
        }
        // Removal happens outside the pendingSetups lock, after iteration has finished.
        if(!removeSetups.isEmpty()) {
            Iterator iterator = removeSetups.iterator();
            while(iterator.hasNext()) {
                com.selnoto.Terminal.Setup setup = (com.selnoto.Terminal.Setup)iterator.next();
                remove(setup);
            }
        }
        // The save is only scheduled, and only when a store manager exists; handlePendingSetups()
        // then fires READY_FOR_INSTALL only if every remaining setup is -1.
        if(needsStoreSave && Manager.getStoreManager() != null) {
            Manager.getStoreManager().saveStoreLater(this);
        }
        if(needsHandlePendingSetups) {
            handlePendingSetups();
        }
        return needsStoreSave;
    }
    
    /**
     * Reports a download with an empty version string.
     */
    public void downloadCompleted(String serverURL, com.selnoto.Store store, String name) throws Exception {
        downloadCompleted(serverURL, store, name, "");
    }
    
    /**
     * Posts JSON with "terminalId", "name" and "version" to serverURL +
     * "/store/<storeId>/downloadCompleted", using basic auth of store id and device UDID. Example:
     * store 12 posts to "<serverURL>/store/12/downloadCompleted". A null name sends nothing.
     */
    public void downloadCompleted(String serverURL, com.selnoto.Store store, String name, String currentVersion) throws Exception {
        if(name != null) {
            Map data = new HashMap();
            data.put("terminalId", Long.toString(getId()));
            data.put("name", name);
            data.put("version", currentVersion);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(serverURL + "/store/" + store.getId() + "/downloadCompleted").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(data)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            // On an error status, the status's own exception is rethrown if it has one, otherwise
            // a new Exception with the status message.
            if(fetchResult.getStatus().isError()) {
                if(fetchResult.getStatus().getException() != null) {
                    throw fetchResult.getStatus().getException();
                } else {
                    throw new Exception(fetchResult.getStatus().getMessage());
                }
            }
        }
    }
    
    /**
     * Queues a download for every store asset whose size is -1. The type codes passed to add are 5
     * logo, 6 receipt logo, 7 menu icon, 8 menu OLO icon, 1 recipe video, 2 recipe icon, 9 recipe
     * OLO icon, 3 combo video, 4 combo icon and 10 combo OLO icon. Only ComboItem items are
     * checked.
     */
    public boolean checkTerminalPendingDownloads(String serverURL, Store store, ExecutorService executor) throws MalformedURLException, IOException {
        if(store.getLogoPath() != null && store.getLogoSize() == -1) {
            add(store.getLogoPath(), store.getLogoFullPath(), 5, store.getLogoLastModifiedOnServer());
        }
        if(store.getReceiptLogoFullPath() != null && store.getReceiptLogoSize() == -1) {
            add(store.getReceiptLogoPath(), store.getReceiptLogoFullPath(), 6, store.getReceiptLogoLastModifiedOnServer());
        }
        Enumeration enumeration = store.getMenus();
        while(enumeration.hasMoreElements()) {
            Menu menu = (Menu)enumeration.nextElement();
            boolean oloIcon = false;
            // On kiosk terminals an OLO icon, when present and not yet downloaded, takes the place
            // of the regular icon for the same object; otherwise the regular icon is queued.
            if(Manager.getTerminal().isKiosk() && menu.getOloIconFullPath() != null && menu.getOloIconSize() == -1) {
                add(Long.toString(menu.getId()), menu.getOloIconFullPath(), 8, menu.getOloIconLastModifiedOnServer());
                oloIcon = true;
            }
            if(!oloIcon && menu.getIconFullPath() != null && menu.getIconSize() == -1) {
                add(Long.toString(menu.getId()), menu.getIconFullPath(), 7, menu.getIconLastModifiedOnServer());
            }
        }
        enumeration = store.getRecipes();
        while(enumeration.hasMoreElements()) {
            Recipe recipe = (Recipe)enumeration.nextElement();
            if(recipe.getVideoFullPath() != null && recipe.getVideoSize() == -1) {
                add(Long.toString(recipe.getId()), recipe.getVideoFullPath(), 1, recipe.getVideoLastModifiedOnServer());
            }
            boolean oloIcon = false;
            if(Manager.getTerminal().isKiosk() && recipe.getOloIconFullPath() != null && recipe.getOloIconSize() == -1) {
                add(Long.toString(recipe.getId()), recipe.getOloIconFullPath(), 9, recipe.getOloIconLastModifiedOnServer());
                oloIcon = true;
            }
            if(!oloIcon && recipe.getIconFullPath() != null && recipe.getIconSize() == -1) {
                add(Long.toString(recipe.getId()), recipe.getIconFullPath(), 2, recipe.getIconLastModifiedOnServer());
            }
        }
        enumeration = store.getItems();
        while(enumeration.hasMoreElements()) {
            Item item = (Item)enumeration.nextElement();
            if(item instanceof ComboItem) {
                ComboItem comboItem = (ComboItem)item;
                if(comboItem.getVideoFullPath() != null && comboItem.getVideoSize() == -1) {
                    add(Long.toString(comboItem.getId()), comboItem.getVideoFullPath(), 3, comboItem.getVideoLastModifiedOnServer());
                }
                boolean oloIcon = false;
                if(Manager.getTerminal().isKiosk() && comboItem.getOloIconFullPath() != null && comboItem.getOloIconSize() == -1) {
                    add(Long.toString(comboItem.getId()), comboItem.getOloIconFullPath(), 10, comboItem.getOloIconLastModifiedOnServer());
                    oloIcon = true;
                }
                if(!oloIcon && comboItem.getIconFullPath() != null && comboItem.getIconSize() == -1) {
                    add(Long.toString(comboItem.getId()), comboItem.getIconFullPath(), 4, comboItem.getIconLastModifiedOnServer());
                }
            }
        }
        
        // Starting and clearing downloads is delegated to processPendingDownloads, and a save is
        // scheduled if it changed anything. The method always returns false.
        if(processPendingDownloads(store, executor)) {
            Manager.getStoreManager().saveStoreLater(this);
        }
        
        return false;
    }

    /**
     * Runs one remote command and returns whether it counts as processed. Processed commands,
     * including a null command, are acknowledged to the store manager and emailed, with any error
     * message. Restart and delete commands exit after a delay, 30000 ms unless an argument is
     * given; EXIT exits after 5000 ms.
     */
    public static boolean processCommand(com.selnoto.touchscreen.Store store, Terminal terminal, String cmd) {
        boolean processed = true;
        String errorMessage = null;
        boolean deleteStore = false;
        boolean delayedExit = false;
        boolean immediateExit = false;
        long delay = 1000 * 30;
        // Arguments follow the command after one separator character, read with substring(length +
        // 1). Example: RESTART, a separator and "60000" sets the delay to 60000 ms. A non-numeric
        // delay makes parseLong throw; only the DELETE_* branches catch that.
        if(cmd != null) {
            processed = false;
            if(TerminalCommand.TOUCH_ORDERS.equals(cmd)) {
                if(Manager.getOrderManager() != null) {
                    Manager.getOrderManager().touchOrders();
                    processed = true;
                }
            } else if(cmd.startsWith(TerminalCommand.REMOVE_PAYMENT_FILE)) {
                if(cmd.length() > TerminalCommand.REMOVE_PAYMENT_FILE.length() + 1) {
                    try {
                        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
                        // The same file name is deleted from every payment archive. Credit, gift
                        // and room-charge archives fall back to default folders; online-credit and
                        // play-card archives are used only when configured. An updated file list
                        // is then emailed.
                        String fileName = cmd.substring(TerminalCommand.REMOVE_PAYMENT_FILE.length() + 1);
                        String creditArchive = store.getParam("PAYMENT_CREDIT_ARCHIVE") == null ? "./archive" : store.getParam("PAYMENT_CREDIT_ARCHIVE");
                        String giftArchive = store.getParam("PAYMENT_GIFT_ARCHIVE") == null ? "./archive/gift" : store.getParam("PAYMENT_GIFT_ARCHIVE");
                        String roomChargeArchive = store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE") == null ? "./archive/roomCharge" : store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE");
                        String oloCreditArchive = store.getParam("PAYMENT_ONLINE_CREDIT_ARCHIVE");
                        String playCardArchive = store.getParam("PAYMENT_PLAY_CARD_ARCHIVE");
                        String creditPathName = creditArchive != null && creditArchive.length() > 0 ? creditArchive + "/" + fileName : null;
                        String giftPathName = giftArchive != null && giftArchive.length() > 0 ? giftArchive + "/" + fileName : null;
                        String roomChargePathName = roomChargeArchive != null && roomChargeArchive.length() > 0 ? roomChargeArchive + "/" + fileName : null;
                        String oloCreditPathName = oloCreditArchive != null && oloCreditArchive.length() > 0 ? oloCreditArchive + "/" + fileName : null;
                        String playCardPathName = playCardArchive != null && playCardArchive.length() > 0 ? playCardArchive + "/" + fileName : null;
                        if(creditPathName != null) {
                            Storage.deleteObject(creditPathName.replace('/', fileSystemStorage.getFileSystemSeparator()));
                        }
                        if(giftPathName != null) {
                            Storage.deleteObject(giftPathName.replace('/', fileSystemStorage.getFileSystemSeparator()));
                        }
                        if(roomChargePathName != null) {
                            Storage.deleteObject(roomChargePathName.replace('/', fileSystemStorage.getFileSystemSeparator()));
                        }
                        if(oloCreditPathName != null) {
                            Storage.deleteObject(oloCreditPathName.replace('/', fileSystemStorage.getFileSystemSeparator()));
                        }
                        if(playCardPathName != null) {
                            Storage.deleteObject(playCardPathName.replace('/', fileSystemStorage.getFileSystemSeparator()));
                        }
                        emailFileList(store, terminal);
                    } catch(Exception e) {
                        errorMessage = e.getMessage();
                        Log.e(e);
                    }
                    processed = true;
                }
            } else if(cmd.equals(TerminalCommand.EMAIL_FILE_LIST)) {
                // Processed only if the list was queued for email, that is, when an email manager
                // exists.
                processed = emailFileList(store, terminal);
            } else if(cmd.equals(TerminalCommand.EMAIL_PAYMENT_FILES)) {
                processed = emailPaymentFiles(store, terminal);
            } else if(cmd.startsWith(TerminalCommand.RESTART)) {
                // Only schedules a delayed exit and relaunch; nothing is deleted.
                if(cmd.length() > TerminalCommand.RESTART.length() + 1) {
                    delay = Long.parseLong(cmd.substring(TerminalCommand.RESTART.length() + 1));
                }
                delayedExit = true;
                processed = true;
            } else if(cmd.startsWith(TerminalCommand.DELETE_ORDERS_AND_STORE)) {
                // Checked before DELETE_ORDERS; if DELETE_ORDERS is a prefix of this command, the
                // shorter check would otherwise claim it. Orders are deleted now, and the store is
                // reset through exitApplication's first argument at the delayed exit.
                try {
                    if(cmd.length() > TerminalCommand.DELETE_ORDERS_AND_STORE.length() + 1) {
                        delay = Long.parseLong(cmd.substring(TerminalCommand.DELETE_ORDERS_AND_STORE.length() + 1));
                    }
                    deleteOrders();
                } catch(Exception e) {
                    errorMessage = e.getMessage();
                    Log.e(e);
                }
                deleteStore = true;
                delayedExit = true;
                processed = true;
            } else if(cmd.startsWith(TerminalCommand.DELETE_ORDERS)) {
                // Deletes stored orders now and schedules a delayed exit without resetting the
                // store.
                try {
                    if(cmd.length() > TerminalCommand.DELETE_ORDERS.length() + 1) {
                        delay = Long.parseLong(cmd.substring(TerminalCommand.DELETE_ORDERS.length() + 1));
                    }
                    deleteOrders();
                } catch(Exception e) {
                    errorMessage = e.getMessage();
                    Log.e(e);
                }
                delayedExit = true;
                processed = true;
            } else if(cmd.startsWith(TerminalCommand.DELETE_STORE)) {
                // Nothing is deleted here; deleteStore is passed as the reset flag to
                // exitApplication when the delayed exit runs.
                try {
                    if(cmd.length() > TerminalCommand.DELETE_STORE.length() + 1) {
                        delay = Long.parseLong(cmd.substring(TerminalCommand.DELETE_STORE.length() + 1));
                    }
                } catch(Exception e) {
                    errorMessage = e.getMessage();
                    Log.e(e);
                }
                deleteStore = true;
                delayedExit = true;
                processed = true;
            } else if(cmd.startsWith(TerminalCommand.UPLOAD_ZIPPED_FILE)) {
                if(cmd.length() > TerminalCommand.UPLOAD_ZIPPED_FILE.length() + 1) {
                    String fileName = cmd.substring(TerminalCommand.UPLOAD_ZIPPED_FILE.length() + 1);
                    // The command is left unprocessed when the name fails isWithinBaseFolder or
                    // the upload does not report success.
                    processed = isWithinBaseFolder(fileName) && uploadZippedFile(store, terminal, fileName);
                }
            } else if(cmd.startsWith(TerminalCommand.REMOVE_FILE)) {
                // Deletes the named file, with '/' mapped to the platform separator, then emails
                // the updated file list.
                if(cmd.length() > TerminalCommand.REMOVE_FILE.length() + 1) {
                    try {
                        String fileName = cmd.substring(TerminalCommand.REMOVE_FILE.length() + 1);
                        if(fileName != null && fileName.length() > 0) {
                            Storage.deleteObject(fileName.replace('/', FileSystemStorage.getInstance().getFileSystemSeparator()));
                        }
                        emailFileList(store, terminal);
                    } catch(Exception e) {
                        errorMessage = e.getMessage();
                        Log.e(e);
                    }
                    processed = true;
                }
            } else if(cmd.equals(TerminalCommand.EMAIL_ATTENDANCE_LIST)) {
                // Processed only when an email manager exists to queue the report.
                processed = emailAttendanceList(store, terminal);
            } else if(cmd.startsWith(TerminalCommand.EXIT)) {
                // Exits after 5000 ms without relaunching; with deleteStore still false, the store
                // is not reset.
                delayedExit = false;
                immediateExit = true;
                processed = true;
            }
        }
        
        // Tries up to five times to tell the store manager the command was handled: attempts++ < 5
        // allows tries 0 through 4. Exceptions count as failed tries. The email is queued even if
        // all five attempts fail.
        if(processed) {
            boolean successful = false;
            int attempts = 0;
            while(!successful && attempts++ < 5) {
                try {
                    successful = Manager.getStoreManager().processedTerminalCommand(terminal);
                } catch(Exception e) {
                    Log.e(e);
                }
            }
            if(Manager.getEmailManager() != null) {
                if(errorMessage == null) {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Processed terminal command: " + cmd + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "");
                } else {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Processed terminal command with errors: " + cmd + " (" + errorMessage + ") " + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "");
                }
            }
        }
        
        // The TimerTask shuts the app down with the reset flag. On Windows with command support it
        // launches ./SelnotoOne.exe before exiting the process, so a restart command brings the
        // app back up.
        if(delayedExit) {
            try {
                final boolean resetOnExit = deleteStore;
                TimerTask timerTask = new TimerTask() {
                    public void run() {
                        Selnoto.getInstance().exitApplication(resetOnExit, false, false);
                        if(Configuration.getCmd().isSupported() && Configuration.isWindows()) {
                            Log.p("************ Execute: ./SelnotoOne.exe ************");
                            Configuration.getCmd().execute("./SelnotoOne.exe");
                        }
                        Log.p("************ EXIT ************");
                        com.codename1.ui.Display.getInstance().exitApplication();
                    }
                };
                new Timer().schedule(timerTask, delay);
            } catch(Exception e) {
                Log.e(e);
            }
        } else if(immediateExit) {
            // Only exitApplication(resetOnExit) runs here, with no relaunch and no Display exit.
            try {
                final boolean resetOnExit = deleteStore;
                TimerTask timerTask = new TimerTask() {
                    public void run() {
                        Selnoto.getInstance().exitApplication(resetOnExit);
                    }
                };
                new Timer().schedule(timerTask, 5 * 1000);
            } catch(Exception e) {
                Log.e(e);
            }
        }
        
        return processed;
    }
    
    private static void deleteOrders() {
        OrderManager.deleteOrdersFromStorage();
    }

    /**
     * Rejects a path after turning backslashes into slashes if it starts with "/", contains any
     * ':' (drive letters or schemes), or has a ".." segment (after trimming). Example:
     * "logs/app.log" passes, while "..\\x" becomes "../x" and fails, and "C:/x" fails.
     */
    private static boolean isWithinBaseFolder(String path) {
        String normalized = path.replace('\\', '/');
        if(normalized.startsWith("/") || normalized.indexOf(':') != -1) {
            return false;
        }
        for (String segment : StringUtils.split(normalized, "/")) {
            if(segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean deleteFutureOrders() {
        return OrderManager.deleteFutureOrdersFromStorage();
    }
    
    public static boolean deleteStore(com.selnoto.touchscreen.Store store) throws Exception {
        return deleteStore(store, true);
    }
    
    /**
     * With checkPending, nothing is deleted while attendance, cash in/out or safe
     * deposit/withdrawal records are pending, and false is returned. Otherwise every file under
     * the store path prefix whose name contains "store_" is deleted. Returns true if at least one
     * deletion succeeded.
     */
    public static boolean deleteStore(com.selnoto.touchscreen.Store store, boolean checkPending) throws Exception {
        boolean deleted = false;
        if(!checkPending || !(store.hasAttendancePending() || store.hasCashInOutsPending() || store.hasSafeDepositWithdrawalPending())) {
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            try {
                String files[] = fileSystemStorage.listFiles(Storage.getPath(StoreManager.storePathPrefix));
                if(files != null) {
                    for(String file : files) {
                        if(file.indexOf("store_") != -1) {
                            try {
                                Storage.deleteObject(StoreManager.storePathPrefix + file);
                                deleted = true;
                            } catch(Exception e) {
                                Log.e(e);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(e);
                // A failure to list the folder is logged and rethrown, unlike per-file failures,
                // which are only logged.
                throw e;
            }
        }
        return deleted;
    }
    
    /**
     * Produces "Path: <home><dir>", a blank line, then one "name (length)" line per entry. Errors
     * on single entries or on the listing are logged, and whatever was built so far is returned.
     * dirName is appended directly to the app home path.
     */
    private static StringBuilder getFileList(String dirName) {
        StringBuilder fileList = new StringBuilder();
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        try {
            fileList.append("Path: ");
            fileList.append(fileSystemStorage.getAppHomePath() + dirName);
            fileList.append("\n\n");
            String files[] = fileSystemStorage.listFiles(fileSystemStorage.getAppHomePath() + dirName);
            if(files != null) {
                for(String file : files) {
                    try {
                        fileList.append(file);
                        fileList.append(" (");
                        fileList.append(fileSystemStorage.getLength(fileSystemStorage.getAppHomePath() + dirName + fileSystemStorage.getFileSystemSeparator() + file));
                        fileList.append(")");
                        fileList.append("\n");
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
        return fileList;
    }
    
    /**
     * Writes every regular file directly inside the folder into archiveName, copying 1024 bytes at
     * a time; subfolders are skipped. Returns true only when the folder could be listed and the
     * archive was written, so an empty folder still gives an empty zip and true.
     */
    private static boolean zipPath(String archiveName, String zipPathName) {
        boolean zipped = false;
        try {
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            OutputStream os = fileSystemStorage.openOutputStream(Storage.getPath(archiveName));
            try {
                String zipPathPrefix = Storage.getPath(zipPathName);
                String files[] = fileSystemStorage.listFiles(zipPathPrefix);
                if(files != null) {
                    ZipOutputStream zos = new ZipOutputStream(os);
                    try {
                        for(String fileName : files) {
                            if(!fileSystemStorage.isDirectory(zipPathPrefix + fileSystemStorage.getFileSystemSeparator() + fileName)) {
                                InputStream is = fileSystemStorage.openInputStream(zipPathPrefix + fileSystemStorage.getFileSystemSeparator() + fileName);
                                try {
                                    ZipEntry zipEntry = new ZipEntry(fileName);
                                    byte buff[] = new byte[1024];
                                    int res = 0;
                                    BufferedInputStream origin = new BufferedInputStream(is);
                                    zos.putNextEntry(zipEntry);
                                    while((res = origin.read(buff)) != -1) {
                                        zos.write(buff, 0, res);
                                    }
                                } finally {
                                    if(is != null) {
                                        is.close();
                                    }
                                }
                            }
                        }
                        zos.finish();
                    } finally {
                        zos.close();
                    }
                    zipped = true;
                }
            } finally {
                if(os != null) {
                    os.close();
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
        return zipped;
    }
    
    /**
     * Zips one file from the app home into "<fileName>.zip" with a single entry named fileName,
     * and returns the zip name, or null if any step fails. Example: "logs/app.log" gives
     * "logs/app.log.zip".
     */
    private static String zipFile(String fileName) {
        String zipFileName = null;
        try {
            FileSystemStorage fileSystem = FileSystemStorage.getInstance();
            InputStream is = fileSystem.openInputStream(fileSystem.getAppHomePath() + fileName);
            try {
                zipFileName = fileName + ".zip";
                OutputStream os = fileSystem.openOutputStream(Storage.getPath(zipFileName));
                try {
                    ZipOutputStream zos = new ZipOutputStream(os);
                    try {
                        ZipEntry zipEntry = new ZipEntry(fileName);
                        byte buff[] = new byte[1024];
                        int res = 0;
                        BufferedInputStream origin = new BufferedInputStream(is);
                        zos.putNextEntry(zipEntry);
                        while((res = origin.read(buff)) != -1) {
                            zos.write(buff, 0, res);
                        }
                        zos.finish();
                    } finally {
                        zos.close();
                    }
                } finally {
                    if(os != null) {
                        os.close();
                    }
                }
            } finally {
                if(is != null) {
                    is.close();
                }
            }
        } catch(Exception e) {
            zipFileName = null;
            Log.e(e);
        }
        return zipFileName;
    }

    /**
     * Lists ".", "./orders", "./store", "./kvd" and each configured payment archive, separated by
     * blank lines. The text is logged and queued as an email. Returns true only when an email
     * manager exists.
     */
    private static boolean emailFileList(com.selnoto.touchscreen.Store store, Terminal terminal) {
        boolean emailed = false;
        StringBuilder fileList = new StringBuilder();
        String creditArchive = store.getParam("PAYMENT_CREDIT_ARCHIVE") == null ? "./archive" : store.getParam("PAYMENT_CREDIT_ARCHIVE");
        String giftArchive = store.getParam("PAYMENT_GIFT_ARCHIVE") == null ? "./archive/gift" : store.getParam("PAYMENT_GIFT_ARCHIVE");
        String roomChargeArchive = store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE") == null ? "./archive/roomCharge" : store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE");
        String onlineCreditArchive = store.getParam("PAYMENT_ONLINE_CREDIT_ARCHIVE");
        String playCardArchive = store.getParam("PAYMENT_PLAY_CARD_ARCHIVE");
        fileList.append(getFileList("."));
        fileList.append("\n\n");
        fileList.append(getFileList("./orders"));
        fileList.append("\n\n");
        fileList.append(getFileList("./store"));
        fileList.append("\n\n");
        fileList.append(getFileList("./kvd"));
        fileList.append("\n\n");
        if(creditArchive != null && creditArchive.length() > 0) {
            fileList.append(getFileList(creditArchive));
            fileList.append("\n\n");
        }
        if(giftArchive != null && giftArchive.length() > 0) {
            fileList.append(getFileList(giftArchive));
            fileList.append("\n\n");
        }
        if(roomChargeArchive != null && roomChargeArchive.length() > 0) {
            fileList.append(getFileList(roomChargeArchive));
            fileList.append("\n\n");
        }
        if(onlineCreditArchive != null && onlineCreditArchive.length() > 0) {
            fileList.append(getFileList(onlineCreditArchive));
            fileList.append("\n\n");
        }
        if(playCardArchive != null && playCardArchive.length() > 0) {
            fileList.append(getFileList(playCardArchive));
            fileList.append("\n\n");
        }
        if(Manager.getEmailManager() != null) {
            Log.p(fileList.toString());
            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "FileList for " + store.getExtendedName() + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), fileList.toString());
            emailed = true;
        }
        return emailed;
    }
    
    /**
     * The report rows are formatted to the receipt printer's characters per line and logged as
     * they are added. Returns false only when there is no email manager.
     */
    private static boolean emailAttendanceList(com.selnoto.touchscreen.Store store, Terminal terminal) {
        boolean emailed = true;
        StringBuilder attendanceList = new StringBuilder();
        for(String row : Reports.getAttendanceReport(store, true, Configuration.getReceiptPrinterCharsPerLine())) {
            attendanceList.append(row + "\n");
            Log.p(row);
        }
        if(Manager.getEmailManager() != null) {
            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", "AttendanceList for " + store.getExtendedName() + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), attendanceList.toString());
        } else {
            emailed = false;
        }
        return emailed;
    }
    
    /**
     * Zips each payment archive, reads every zip that was produced fully into memory, and sends
     * them as attachments through StoreClient. The temporary zips are deleted in finally whether
     * or not sending succeeded. Returns true only when sendMail returns without throwing.
     */
    private static boolean emailPaymentFiles(com.selnoto.touchscreen.Store store, Terminal terminal) {
        boolean emailed = false;
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        String creditArchive = store.getParam("PAYMENT_CREDIT_ARCHIVE") == null ? "./archive" : store.getParam("PAYMENT_CREDIT_ARCHIVE");
        String giftArchive = store.getParam("PAYMENT_GIFT_ARCHIVE") == null ? "./archive/gift" : store.getParam("PAYMENT_GIFT_ARCHIVE");
        String roomChargeArchive = store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE") == null ? "./archive/roomCharge" : store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE");
        String onlineCreditArchive = store.getParam("PAYMENT_ONLINE_CREDIT_ARCHIVE");
        String playCardArchive = store.getParam("PAYMENT_PLAY_CARD_ARCHIVE");
        ArrayList<String> zipPathNames = new ArrayList<String>();
        ArrayList<Map<String, byte[]>> fileAttachments = new ArrayList<Map<String, byte[]>>();
        if(creditArchive != null && creditArchive.length() > 0) {
            if(zipPath("credit.zip", creditArchive.replace('/', fileSystemStorage.getFileSystemSeparator()))) {
                zipPathNames.add("credit.zip");
            }
        }
        if(giftArchive != null && giftArchive.length() > 0) {
            if(zipPath("gift.zip", giftArchive.replace('/', fileSystemStorage.getFileSystemSeparator()))) {
                zipPathNames.add("gift.zip");
            }
        }
        if(roomChargeArchive != null && roomChargeArchive.length() > 0) {
            if(zipPath("roomCharge.zip", roomChargeArchive.replace('/', fileSystemStorage.getFileSystemSeparator()))) {
                zipPathNames.add("roomCharge.zip");
            }
        }
        if(onlineCreditArchive != null && onlineCreditArchive.length() > 0) {
            onlineCreditArchive = onlineCreditArchive.replace('/', fileSystemStorage.getFileSystemSeparator());
            if(zipPath("onlineCredit.zip", onlineCreditArchive)) {
                zipPathNames.add("onlineCredit.zip");
            }
        }
        if(playCardArchive != null && playCardArchive.length() > 0) {
            playCardArchive = playCardArchive.replace('/', fileSystemStorage.getFileSystemSeparator());
            if(zipPath("playCard.zip", playCardArchive)) {
                zipPathNames.add("playCard.zip");
            }
        }
        Iterator iterator = zipPathNames.iterator();
        while(iterator.hasNext()) {
            String zipFileName = (String)iterator.next();
            try {
                if(Storage.exists(zipFileName)) {
                    InputStream is = fileSystemStorage.openInputStream(fileSystemStorage.getAppHomePath() + zipFileName);
                    try {
                        // The buffer is sized from Storage.getLength, and the loop keeps reading
                        // until that many bytes have been counted, since one read may return
                        // fewer.
                        int bytesToRead = (int)Storage.getLength(zipFileName);
                        byte b[] = new byte[bytesToRead];
                        int bytesRead = 0;
                        do {
                            bytesRead += is.read(b, bytesRead, bytesToRead - bytesRead);
                        } while(bytesRead < bytesToRead);
                        // Each attachment is its own one-entry map from zip name to bytes.
                        Map fileMap = new HashMap();
                        fileMap.put(zipFileName, b);
                        fileAttachments.add(fileMap);
                    } finally {
                        if(is != null) {
                            is.close();
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            }
        }
        try {
            StoreClient.getServerUrl(store);
            StoreClient storeClient = new StoreClient();
            storeClient.sendMail(store, Configuration.getSystemEmail(), Configuration.getExceptionEmail(), "", "", "PaymentFiles for " + store.getExtendedName() + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "", fileAttachments);
            emailed = true;
        } catch(Exception e) {
            Log.e(e);
        } finally {
            iterator = zipPathNames.iterator();
            while(iterator.hasNext()) {
                String zipFileName = (String)iterator.next();
                try {
                    Storage.deleteObject(zipFileName);
                } catch(Exception e) {
                    Log.e(e);
                }
            }
        }
        return emailed;
    }
    
    /**
     * Zips the file, then uploads the zip through StoreClient. A null or empty name, or a zip
     * failure, means no upload and false. Success means uploadFile returned without throwing.
     */
    private static boolean uploadZippedFile(com.selnoto.touchscreen.Store store, Terminal terminal, String fileName) {
        boolean uploaded = false;
        String zippedFileName = fileName ;
        if(fileName != null && fileName.length() > 0) {
            zippedFileName = zipFile(fileName);
        }
        if(zippedFileName != null && zippedFileName.length() > 0) {
            StoreClient storeClient = new StoreClient();
            storeClient.uploadFile(store, terminal, zippedFileName, 0, true);
            uploaded = true;
        }
        return uploaded;
    }

}
