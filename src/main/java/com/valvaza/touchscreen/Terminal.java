/*
 * Models one store terminal on the client and drives its run-time work: a WebSocket link to each
 * peer terminal, request/response messaging over that link, remote maintenance commands, and the
 * download and install cycle for setups and media files. Outgoing messages go through
 * getEventClientEndPoint, which lazily opens an EventSocket. Incoming frames are decoded on a
 * per-terminal message thread and routed by fireEvent either to the exclusive listener blocked in
 * sendMessageAndWait or to the shared listener list. The listener registries, message threads and
 * request-id counter are static, so every Terminal instance shares them. Pending setups move
 * through numeric download statuses that read, checkTerminalPendingSetups and handlePendingSetups
 * advance in turn.
 */
package com.valvaza.touchscreen;

import com.codename1.io.BufferedInputStream;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Rest;
import com.codename1.io.websocket.WebSocket;
import com.codename1.io.websocket.WebSocketState;
import com.codename1.system.NativeLookup;
import com.codename1.util.EasyThread;
import com.torberix.db.Mappable;
import com.torberix.db.MappableMap;
import com.torberix.db.MappingFactory;
import com.torberix.event.ConnectEvent;
import com.torberix.event.DisableTerminalEvent;
import com.torberix.event.DisconnectEvent;
import com.torberix.event.EventClientEndPoint;
import com.torberix.event.EventClientEndPointProvider;
import com.torberix.event.EventMessage;
import com.torberix.event.EventMessageListener;
import com.torberix.event.RequestEventMessage;
import com.torberix.event.ResponseEventMessage;
import com.torberix.event.UIManagerConnectEvent;
import com.torberix.event.UndeliverableEvent;
import com.torberix.net.HeartBeatEchoEvent;
import com.torberix.util.EventObject;
import com.torberix.util.EventObjectListener;
import com.torberix.util.StringUtils;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.TerminalInfo;
import com.valvaza.DownloadFile;
import com.valvaza.Item;
import com.valvaza.TerminalCommand;
import com.valvaza.net.Utils;
import com.valvaza.ordyximpl.ExecutorService;
import com.valvaza.ordyximpl.InetAddress;
import com.valvaza.ordyximpl.JsonIgnore;
import com.valvaza.ordyximpl.MalformedURLException;
import com.valvaza.ordyximpl.UnknownHostException;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.rest.internal.StoreRest;
import com.valvaza.touchscreen.rest.internal.ui.Application;
import com.valvaza.touchscreen.ui.NewPaymentInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Adds client-side behaviour to the base terminal model. The id, network name, ip, params,
 * pendingSetups and pendingDownloads are inherited fields, and this class works on them directly
 * or through inherited accessors.
 */
public class Terminal extends com.valvaza.Terminal implements EventClientEndPointProvider, SettableId {
    /**
     * These are the property names carried by the EventObjects sent to property-change listeners.
     * PARAMS_CHANGE is sent after every read; READY_FOR_INSTALL is sent when every pending setup
     * is ready.
     */
    public static final String PARAMS_CHANGE = "PARAMS_CHANGE";
    public static final String READY_FOR_INSTALL = "READY_FOR_INSTALL";
    
    /**
     * Native terminal-info lookup, created once for the class. getInfo falls back to platform
     * display properties when its isSupported reports false.
     */
    private static final com.selnoto.one.TerminalInfo terminalInfo = NativeLookup.create(TerminalInfo.class);
    
    /**
     * Holds one EasyThread per terminal id and is shared by all Terminal instances. Incoming
     * socket messages for a terminal are queued on its thread, so they are handled one at a time
     * in arrival order and off the socket's callback thread.
     */
    public static final HashMap<Long, EasyThread> messageThreads = new HashMap<Long, EasyThread>();
    
    /**
     * Maps request message id to the sender blocked in sendMessageAndWait. Because the map is
     * static, ids must be unique across all terminals, which getNextExclusiveEventId guarantees by
     * drawing them from one counter.
     */
    protected static final HashMap<Long, ExclusiveEventMessageListener> exclusiveEventMessageListeners = new HashMap<Long, ExclusiveEventMessageListener>();
    /**
     * Holds the last id handed out. It starts at 0, so the first id is 1, which lets
     * sendMessageAndWait treat an id of 0 as not yet assigned.
     */
    protected static long lastExclusiveEventId = 0;
    
    /**
     * Broadcast listeners for messages that no waiting sender claims. The list is static, so a
     * listener added through any Terminal receives messages arriving on every terminal's socket.
     */
    protected static final ArrayList<EventMessageListener> eventMessageListeners = new ArrayList<EventMessageListener>();
    /**
     * Guards creation and teardown of client and eventClientEndPoint, so two threads cannot open
     * two sockets to the same terminal.
     */
    protected final Object lock = new Object();
    protected ArrayList<EventObjectListener> propertyChangeListeners = new ArrayList<EventObjectListener>();
    
    /**
     * Refers to the same object as client while a connection exists; both fields are set and
     * cleared together under lock.
     */
    protected EventClientEndPoint eventClientEndPoint = null;
    protected URI sessionURI = null;
    /**
     * The socket to this terminal. It is null until getEventClientEndPoint opens one and becomes
     * null again after resetEventClientEndPoint.
     */
    protected EventSocket client = null;
    
    public Terminal(long id) {
        super();
        this.id = id;
    }
    
    @Override
    public void setId(long id) {
        this.id = id;
    }
    
    /**
     * Returns the terminal's message thread, starting one named "MessageThread-<id>" on first use.
     * Threads are keyed by terminal id, so a new Terminal object with the same id reuses the same
     * thread and its queue order.
     */
    public static EasyThread getMessageThread(Terminal terminal) {
        EasyThread eventThread = messageThreads.get(terminal.getId());
        if(eventThread == null) {
            synchronized(messageThreads) {
                eventThread = EasyThread.start("MessageThread-" + terminal.getId());
                messageThreads.put(terminal.getId(), eventThread);
            }
        }
        return eventThread;
    }

    @Override
    public void setNetworkName(String networkName) {
        if(Manager.getTerminal() != null && Manager.getTerminal().getId() == getId()) {
            try {
                super.setNetworkName(InetAddress.getLocalHost().getHostAddress());
            } catch (UnknownHostException ex) {
                // If the lookup fails, the earlier network name stays unchanged.
                Log.e(ex);
            }
        } else {
            if(networkName != null && !networkName.equals("127.0.0.1") && !networkName.equals("localhost")) {
                super.setNetworkName(networkName);
            }
        }
    }

    /**
     * Merges the server's terminal map into this object. First the pending setups are rebuilt from
     * the incoming "pendingSetups" list, reusing local Setup objects that have the same name so
     * their download progress survives. Then the superclass reads the remaining fields. Finally, a
     * switch from enabled to disabled is broadcast and listeners are told the params changed. A
     * missing "pendingSetups" entry is treated as an empty list, which clears all setups.
     */
    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        List pendingSetups;
        if(map.get("pendingSetups") != null) {
            pendingSetups = (List)map.get("pendingSetups");
        } else {
            pendingSetups = new ArrayList();
        }
        
        // TERMINAL_ID must be present and numeric, or parseLong throws before any setup is
        // touched. It identifies the terminal this installation runs as, and setup files are
        // deleted from disk only when this object is that terminal.
        long terminalId = Long.parseLong(Profile.getInstance().get("TERMINAL_ID")); 
        
        // Collects, keyed by name, the local setups that also appear in the incoming list; only
        // these objects survive the rebuild below.
        final Hashtable hashtable = new Hashtable();
        synchronized(this.pendingSetups) {
            for (Iterator it = pendingSetups.iterator(); it.hasNext();) {
                Map m = (Map)it.next();
                Setup setup = getSetup((String)m.get("name"));
                if(setup != null) {
                    hashtable.put(setup.getName(), setup);
                }
            }
            //Delete setup files if it's not on the server list
            for (Iterator it = this.pendingSetups.iterator(); it.hasNext();) {
                Setup setup = (Setup)it.next();
                if(!hashtable.containsKey(setup.getName()) && getId() == terminalId) {
                    // Deletes the downloaded file of a local setup that the incoming list no
                    // longer names.
                    Storage.deleteObject(setup.getDestinationFilename());
                }
            }

            // The list is cleared and refilled, so its order follows the server's list. Setups the
            // server dropped disappear, and local objects come back only through hashtable.
            removeAllPendingSetups();
            
            for (Iterator it = pendingSetups.iterator(); it.hasNext();) {
                Map m = (Map)it.next();
                Setup setup = (Setup)hashtable.get((String)m.get("name"));
                
                // Each setup map receives the parent map's "@url" entry before it is read, so both
                // Setup.read and mappingFactory.create see it.
                mappingFactory.put(m, "@url", mappingFactory.getString(map, "@url"));
                
                // Verbose setup logging happens only for the terminal this process runs as, or
                // before any local terminal is known.
                if(Manager.getTerminal() == null || Manager.getTerminal().getId() == getId()) {
                    Log.p("************************************************");
                    Log.p("************ INCOMING PENDING SETUP ************");
                    Log.p("************ TERMINAL: " + getName() + " ************");
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(m));
                }

                if(setup != null) {
                    if(Manager.getTerminal() == null || Manager.getTerminal().getId() == getId()) {
                        Log.p("************* CURRENT PENDING SETUP ************");
                        Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                    }

                    // put all previous values that have not been filled in with the new setup list
                    if(m.get("currentVersion") == null || ((String)m.get("currentVersion")).isEmpty()) {
                        // A blank incoming currentVersion keeps the local one, so the version
                        // comparisons in checkTerminalPendingSetups still have a value.
                        m.put("currentVersion", setup.getCurrentVersion());
                    }
                    // A missing incoming downloadStatus, or one of "0", keeps the local status.
                    // For example, local status -1 with incoming "0" is read back as "-1", so a
                    // setup already ready for install is not reset to waiting.
                    if(m.get("downloadStatus") == null || ((String)m.get("downloadStatus")).equals(Integer.toString(0))) {
                        m.put("downloadStatus", Integer.toString(setup.getDownloadStatus()));
                    }

                    // The map is read into the existing object rather than replacing it. A
                    // DownloadFile that registered this Setup as its property-change listener
                    // therefore still updates the object held in the list.
                    setup.read(mappingFactory, m);
                    this.add(setup);
                } else {
                    // A new setup for the local terminal that arrives with no version is stamped
                    // with the running AppVersion, the value checkTerminalPendingSetups compares
                    // against to decide whether it is installed.
                    if((Manager.getTerminal() != null && Manager.getTerminal().getId() == getId()) && (m.get("currentVersion") == null || ((String)m.get("currentVersion")).isEmpty())) {
                        m.put("currentVersion", com.codename1.ui.Display.getInstance().getProperty("AppVersion", ""));
                    }
                    setup = mappingFactory.create(Setup.class, m);
                    this.add(setup);
                }
                
                if(Manager.getTerminal() == null || Manager.getTerminal().getId() == getId()) {
                    Log.p("************ FINAL PENDING SETUP ************");
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                    Log.p("***********************************************");
                }
            }
        } 
        
        // The disabled state is sampled before super.read, so only a transition from enabled to
        // disabled sends the event; rereading an already disabled terminal does not. Nothing is
        // sent before the store is loaded.
        boolean wasDisabled = isDisabled();
        
        super.read(mappingFactory, map);
        
        if (!wasDisabled && isDisabled() && Manager.getStore().isLoaded()) {
            // The event date is the user-disable time when set, otherwise getDisabled().
            sendDisableTerminalEvent((User)getDisabledByUser(), getDisabledByUserOn() == null ? getDisabled() : getDisabledByUserOn());
        }

        // This fires after every read, whether or not anything changed.
        fireParamsChange();
    }
    
    //-- EventClientEndPointProvider --//
    public ArrayList<EventMessageListener> getEventMessageListenersCopy() {
        // Returning a copy lets fireEvent iterate while listeners add or remove themselves,
        // without a concurrent modification error.
        synchronized(eventMessageListeners) {
            return new ArrayList<EventMessageListener>(eventMessageListeners);
        }
    }

    /**
     * Duplicate registrations are ignored, so each listener is called once per message.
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
    
    /**
     * Clears the static list, so it drops listeners registered through every Terminal instance,
     * not just this one.
     */
    public void removeEventMessageListeners() {
        synchronized(eventMessageListeners) {
            eventMessageListeners.clear();
        }        
    }

    /**
     * Snapshot of all waiting senders across every terminal, since the map is static.
     */
    protected HashMap<Long, ExclusiveEventMessageListener> getExclusiveEventMessageListenersCopy() {
        synchronized(exclusiveEventMessageListeners) {
            return new HashMap<Long, ExclusiveEventMessageListener>(exclusiveEventMessageListeners);
        }        
    }

    /**
     * A second registration with the same request id replaces the first. The replaced sender is no
     * longer found by fireEvent and wakes only on its timeout.
     */
    protected void addExclusiveEventMessageListener(RequestEventMessage requestEventMessage, ExclusiveEventMessageListener exclusiveEventMessageListener) {
        synchronized(exclusiveEventMessageListeners) {
            exclusiveEventMessageListeners.put(requestEventMessage.getId(), exclusiveEventMessageListener);
        }        
    }

    /**
     * Returns the removed listener, or null if it was already gone. Both the listener's own
     * fireEvent and sendMessageAndWait call this, so the second call is a no-op.
     */
    protected ExclusiveEventMessageListener removeExclusiveEventMessageListener(RequestEventMessage requestEventMessage) {
        synchronized(exclusiveEventMessageListeners) {
            return exclusiveEventMessageListeners.remove(requestEventMessage.getId());
        }        
    }

    /**
     * Called when this terminal's socket closes or fails. It wakes every sender still waiting on a
     * request addressed to this terminal. Woken without a response, sendMessageAndWait returns
     * null and removes the entry itself.
     */
    protected void removeExclusiveEventMessageListeners() {
        synchronized(exclusiveEventMessageListeners) {
            Collection exclusiveEventMessageListenerCollection = new ArrayList<ExclusiveEventMessageListener>(exclusiveEventMessageListeners.values());
            for (Iterator it = exclusiveEventMessageListenerCollection.iterator(); it.hasNext();) {
                ExclusiveEventMessageListener exclusiveEventMessageListener = (ExclusiveEventMessageListener)it.next();
                // Manager.getTerminal(request) gives the terminal a request is addressed to. Only
                // requests addressed to this terminal are woken, leaving requests pending on other
                // sockets alone.
                Terminal terminal = Manager.getTerminal(exclusiveEventMessageListener.requestEventMessage);
                if(terminal != null && terminal.getId() == getId()) {
                    synchronized(exclusiveEventMessageListener) {
                        try {
                            Log.p("********** notify() **********");
                            // Requests carrying NewPaymentInfo or GetOrdersInput are logged by
                            // class name only; all others are serialized to the log in full.
                            // Logging failures are swallowed so they cannot prevent the notify
                            // below.
                            if(exclusiveEventMessageListener.requestEventMessage.getMappable() != null && (exclusiveEventMessageListener.requestEventMessage.getMappable() instanceof NewPaymentInfo || exclusiveEventMessageListener.requestEventMessage.getMappable() instanceof CustomerOrderRest.GetOrdersInput)) {
                                Log.p("************ com.valvaza.touchscreen.Terminal.removeExclusiveEventMessageListeners: " + (exclusiveEventMessageListener.requestEventMessage.getMappable() == null ? "null" : exclusiveEventMessageListener.requestEventMessage.getMappable().getClass().getName()));
                            } else {
                                Log.p("************ com.valvaza.touchscreen.Terminal.removeExclusiveEventMessageListeners: " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(exclusiveEventMessageListener.requestEventMessage));
                            }

                        } catch(Exception ex) {}

                        try {
                            // notify must run while holding the listener's monitor, which the
                            // enclosing synchronized block provides; without it Java throws
                            // IllegalMonitorStateException, which would be caught and logged here.
                            exclusiveEventMessageListener.notify();
                        } catch(Exception ex) {
                            Log.e(ex);
                        }
                    }
                }
            }
        }        
    }

    /**
     * Does nothing when getEventClientEndPoint yields no endpoint, for example while the
     * application exits, when a terminal is disabled or when the network name is empty. The caller
     * gets no error in that case.
     */
    public void sendMessage(EventMessage eventMessage) throws Exception {
        EventClientEndPoint eventClientEndPoint = getEventClientEndPoint();
        if(eventClientEndPoint != null) {
            eventClientEndPoint.sendMessage(eventMessage);
        }
    }

    /**
     * The reply's source id is always the local terminal from Manager.getTerminal(), whichever
     * peer this Terminal object represents, because the reply is sent from this process.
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
     * Same as the single-payload overload, but the reply carries a list of payloads.
     */
    public void sendResponseMessage(RequestEventMessage requestEventMessage, ArrayList<Mappable> messages) throws Exception {
        EventClientEndPoint eventClientEndPoint = getEventClientEndPoint();
        if(eventClientEndPoint != null) {
            ResponseEventMessage responseEventMessage = new ResponseEventMessage(requestEventMessage, messages);
            responseEventMessage.setSourceId(Manager.getTerminal().getId());
            responseEventMessage.setDate(new Date());
            eventClientEndPoint.sendMessage(responseEventMessage);
        }
    }

    /**
     * Blocking request/response call. It assigns an id if needed, registers a listener, then sends
     * and waits while holding the listener's monitor. Holding the monitor across send and wait
     * matters because the reply arrives on the message thread, whose
     * ExclusiveEventMessageListener.fireEvent synchronizes on the same listener; it cannot notify
     * until wait releases the monitor, so the wake-up is never lost. Returns null on timeout, on
     * disconnect, or when no endpoint exists.
     */
    public ResponseEventMessage sendMessageAndWait(RequestEventMessage requestEventMessage) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        EventClientEndPoint eventClientEndPoint = getEventClientEndPoint();
        if(eventClientEndPoint != null) {
            ExclusiveEventMessageListener exclusiveEventMessageListener = new ExclusiveEventMessageListener(requestEventMessage);
            // The id must be set before registering, because it is the map key. An id the caller
            // already set is kept.
            if(requestEventMessage.getId() == 0) {
                requestEventMessage.setId(getNextExclusiveEventId());
            }
            addExclusiveEventMessageListener(requestEventMessage, exclusiveEventMessageListener);
            synchronized(exclusiveEventMessageListener) {
                eventClientEndPoint.sendMessage(requestEventMessage);
                // A timeout of -1 waits without limit; other values are milliseconds.
                // Object.wait(0) also waits without limit, so 0 behaves like -1.
                if(requestEventMessage.getTimeout() == -1) {
                    exclusiveEventMessageListener.wait();
                } else {
                    exclusiveEventMessageListener.wait(requestEventMessage.getTimeout());
                }
                responseEventMessage = exclusiveEventMessageListener.getResponseEventMessage();
            }
            // This removal covers timeouts and disconnect wake-ups. After a normal reply, the
            // listener has already removed itself and this call does nothing.
            removeExclusiveEventMessageListener(requestEventMessage);
        }
        return responseEventMessage;
    }

    /**
     * Routes an incoming message. A ResponseEventMessage whose id matches a waiting sender goes
     * only to that sender. Everything else is broadcast to a snapshot of the shared listeners,
     * including responses nobody waits for any more, such as one arriving after its sender timed
     * out.
     */
    public void fireEvent(EventMessage eventMessage) {
        boolean found = false;
        if(eventMessage instanceof ResponseEventMessage) {
            ResponseEventMessage responseEventMessage = (ResponseEventMessage)eventMessage;
            synchronized(exclusiveEventMessageListeners) {
                ExclusiveEventMessageListener exclusiveEventMessageListener = exclusiveEventMessageListeners.get(responseEventMessage.getId());
                if(exclusiveEventMessageListener != null) {
                    // The listener's fireEvent removes itself from the static map and so re-enters
                    // the lock already held here; Java monitors are reentrant, so this does not
                    // deadlock.
                    exclusiveEventMessageListener.fireEvent(eventMessage);
                    removeExclusiveEventMessageListener(responseEventMessage);
                    found = true;
                }
            }
        }
        if(!found) {
            ArrayList<EventMessageListener> eventMessageListenerCollection = getEventMessageListenersCopy();
            for (Iterator it = eventMessageListenerCollection.iterator(); it.hasNext();) {
                EventMessageListener eventMessageListener = (EventMessageListener)it.next();
                eventMessageListener.fireEvent(eventMessage);
            }
        }
    }
    
    //-- JsonIgnore --//
    @JsonIgnore
    public String getNameAndArea() {
        // Builds the name with the area in parentheses when one is set; for example, name "Till 2"
        // in area "Bar" gives "Till 2 (Bar)". The JsonIgnore annotation keeps this derived value
        // out of serialized output.
        return name + (getArea() == null ? "" : " (" + getArea().getName() + ")"); 
    }
    
    //-- Object --//
    public String toString() {
        return getName();
    }

    /*** PRIVATE FUNCTIONS ***/
    
    private synchronized ArrayList<EventObjectListener> getPropertyChangeListeners() {
        return propertyChangeListeners;
    }
        
    private synchronized ArrayList<EventMessageListener> getEventMessageListeners() {
        return eventMessageListeners;
    }

    /**
     * Empties the inherited pendingSetups vector under its own monitor, the same lock that read
     * and the setup methods use.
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
     * Clears the flag that setIp sets when the address changes.
     */
    public void resetUpdated() {
        this.updated = false;
    }
    
    /**
     * Fires READY_FOR_INSTALL only when every pending setup has status -1; the first setup in any
     * other status ends the scan without firing. An empty list counts as ready and fires.
     * readyForBackgroundInstall records whether any scanned setup asks for a restart, and it is
     * passed to fireReadyForInstallChange.
     */
    public void handlePendingSetups() {
        boolean readyForInstall = true;
        boolean readyForBackgroundInstall = false;
        synchronized(pendingSetups) {
            for (Iterator it = pendingSetups.iterator(); it.hasNext();) {
                Setup setup = (Setup)it.next();
                // -1: ready for install
                if(setup.getDownloadStatus() != -1) {
                    readyForInstall = false;
                    break;
                }
                if(setup.getRestart()) {
                    readyForBackgroundInstall = true;
                }
            }
        }
        if(readyForInstall) {
            Log.p("fireReadyForInstallChange");
            fireReadyForInstallChange(readyForBackgroundInstall);
        }
    }
    
    /**
     * Duplicates are ignored, so each listener is called once per event.
     */
    public void addPropertyChangeListener(EventObjectListener eventObjectListener) {
        if(!this.getPropertyChangeListeners().contains(eventObjectListener)) {
            propertyChangeListeners.add(eventObjectListener);
        }
    }    

    /**
     * Listeners are called synchronously on the calling thread, in registration order.
     */
    public void fireEvent(EventObject eventObject) {
        for(EventObjectListener propertyChangeListener : propertyChangeListeners) {
            propertyChangeListener.fireEvent(eventObject);
        }
    }

    public void fireParamsChange() {
        fireEvent(new EventObject(this, PARAMS_CHANGE));
    }

    public void fireReadyForInstallChange(boolean restart) {
        fireEvent(new EventObject(this, READY_FOR_INSTALL));
    }
    
    /*** PUBLIC STATIC FUNCTIONS ***/
    
    public static boolean processCommand(Store store, Terminal terminal, String terminalCommand) {
        // Executes one remote command string. It is matched against TerminalCommand constants by
        // exact value or by prefix. Several commands take an argument that starts one separator
        // character after the prefix; for example, a RESTART command followed by a separator and
        // "60000" sets the delay to 60000 ms instead of the default. When a command is handled,
        // the store manager is told and a notice email is queued. Restart and exit are deferred on
        // a Timer so this method can return first. Returns false for null or unrecognized
        // commands, or when a handler reports that nothing was done.
        boolean result = true;
                
        boolean restart = false;
        boolean resetStore = false;
        boolean exit = false;
        
        // The default delay before a restart is 30000 ms (30 seconds), used when the command
        // carries no delay.
        long restartDelay = 30000;
        
        boolean processedCommands = false;
        String errorMessage = null;
        if(terminalCommand != null) {
            if(TerminalCommand.TOUCH_ORDERS.equals(terminalCommand)) {
                if(Manager.getOrderManager() != null) {
                    Manager.getOrderManager().touchOrders();
                    processedCommands = true;
                }
            } else if(terminalCommand.startsWith(TerminalCommand.REMOVE_PAYMENT_FILE)) {
                // A command no longer than prefix plus separator has no file argument; it is not
                // counted as processed, so the method returns false.
                if(terminalCommand.length() > TerminalCommand.REMOVE_PAYMENT_FILE.length() + 1) {
                    try {
                        FileSystemStorage fileSystem = FileSystemStorage.getInstance();
                        String file = terminalCommand.substring(TerminalCommand.REMOVE_PAYMENT_FILE.length() + 1);
                        // Rejects absolute paths, drive-qualified paths and ".." segments before
                        // the name is joined to any archive folder. The IOException is caught
                        // below, and its message appears in the notice email.
                        if(!isWithinBaseFolder(file)) {
                            throw new IOException("Invalid file name: " + file);
                        }

                        String creditFile = null;
                        String giftFile = null;
                        String roomChargeFile = null;
                        String onlineCreditFile = null;
                        String playCardFile = null;

                        // Each payment archive parameter names a folder. The file is removed from
                        // every configured folder; parameters that are unset or empty are skipped.
                        String paymentCreditArchivePath = store.getParam("PAYMENT_CREDIT_ARCHIVE");
                        String paymentGiftArchivePath = store.getParam("PAYMENT_GIFT_ARCHIVE");
                        String paymentRoomChargeArchivePath = store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE");
                        String paymentOnlineCreditArchivePath = store.getParam("PAYMENT_ONLINE_CREDIT_ARCHIVE");
                        String paymentPlayCardArchivePath = store.getParam("PAYMENT_PLAY_CARD_ARCHIVE");

                        if(paymentCreditArchivePath != null && paymentCreditArchivePath.length() > 0) {
                            creditFile = store.getParam("PAYMENT_CREDIT_ARCHIVE") + "/" + file;
                        }
                        if(paymentGiftArchivePath != null && paymentGiftArchivePath.length() > 0) {
                            giftFile = store.getParam("PAYMENT_GIFT_ARCHIVE") + "/" + file;
                        }
                        if(paymentRoomChargeArchivePath != null && paymentRoomChargeArchivePath.length() > 0) {
                            roomChargeFile = store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE") + "/" + file;
                        }
                        if(paymentOnlineCreditArchivePath != null && paymentOnlineCreditArchivePath.length() > 0) {
                            onlineCreditFile = store.getParam("PAYMENT_ONLINE_CREDIT_ARCHIVE") + "/" + file;
                        }
                        if(paymentPlayCardArchivePath != null && paymentPlayCardArchivePath.length() > 0) {
                            playCardFile = store.getParam("PAYMENT_PLAY_CARD_ARCHIVE") + "/" + file;
                        }

                        if(creditFile != null) {
                            // Paths are assembled with '/' and converted to the platform separator
                            // just before deletion.
                            Storage.deleteObject(creditFile.replace('/', fileSystem.getFileSystemSeparator()));
                        }
                        if(giftFile != null) {
                            Storage.deleteObject(giftFile.replace('/', fileSystem.getFileSystemSeparator()));
                        }
                        if(roomChargeFile != null) {
                            Storage.deleteObject(roomChargeFile.replace('/', fileSystem.getFileSystemSeparator()));
                        }
                        if(onlineCreditFile != null) {
                            Storage.deleteObject(onlineCreditFile.replace('/', fileSystem.getFileSystemSeparator()));
                        }
                        if(playCardFile != null) {
                            Storage.deleteObject(playCardFile.replace('/', fileSystem.getFileSystemSeparator()));
                        }

                        // Mails the refreshed listing so the sender can see the effect of the
                        // removal.
                        emailFileList(store, terminal);

                    } catch(Exception ex) {
                        // Errors are recorded rather than rethrown. The command still counts as
                        // processed, and the notice email subject then says "with errors" and
                        // includes the message.
                        errorMessage = ex.getMessage();
                        Log.e(ex);                    
                    }
                    processedCommands = true;
                }
            } else if(terminalCommand.equals(TerminalCommand.EMAIL_FILE_LIST)) {
                // The result is whether an email was queued; without an email manager, the command
                // counts as not processed.
                processedCommands = emailFileList(store, terminal);
            } else if(terminalCommand.equals(TerminalCommand.EMAIL_PAYMENT_FILES)) {
                processedCommands = emailPaymentFiles(store, terminal);
            } else if(terminalCommand.startsWith(TerminalCommand.RESTART)) {
                if(terminalCommand.length() > TerminalCommand.RESTART.length() + 1) {
                    // This branch has no try block, so a non-numeric suffix makes parseLong throw
                    // out of processCommand.
                    restartDelay = Long.parseLong(terminalCommand.substring(TerminalCommand.RESTART.length() + 1));
                }
                processedCommands = true;
                restart = true;                    
            } else if(terminalCommand.startsWith(TerminalCommand.DELETE_ORDERS_AND_STORE)) {
                try {
                    if(terminalCommand.length() > TerminalCommand.DELETE_ORDERS_AND_STORE.length() + 1) {
                        restartDelay = Long.parseLong(terminalCommand.substring(TerminalCommand.DELETE_ORDERS_AND_STORE.length() + 1));
                    }
                    // Orders are deleted immediately; the restart follows after the delay.
                    deleteOrders();
                } catch(Exception ex) {
                    errorMessage = ex.getMessage();
                    Log.e(ex);                    
                }
                processedCommands = true;
                restart = true;
                resetStore = true;
            } else if(terminalCommand.startsWith(TerminalCommand.DELETE_ORDERS)) {
                try {
                    if(terminalCommand.length() > TerminalCommand.DELETE_ORDERS.length() + 1) {
                        restartDelay = Long.parseLong(terminalCommand.substring(TerminalCommand.DELETE_ORDERS.length() + 1));
                    }
                    deleteOrders();
                } catch(Exception ex) {
                    errorMessage = ex.getMessage();
                    Log.e(ex);                    
                }
                processedCommands = true;
                restart = true;
            } else if(terminalCommand.startsWith(TerminalCommand.DELETE_STORE)) {
                // DELETE_STORE deletes nothing here. It only schedules a restart with resetStore
                // set, so exitApplication receives true.
                try {
                    if(terminalCommand.length() > TerminalCommand.DELETE_STORE.length() + 1) {
                        restartDelay = Long.parseLong(terminalCommand.substring(TerminalCommand.DELETE_STORE.length() + 1));
                    }                    
                } catch(Exception ex) {
                    errorMessage = ex.getMessage();
                    Log.e(ex);                    
                }
                processedCommands = true;
                restart = true;
                resetStore = true;
            } else if(terminalCommand.startsWith(TerminalCommand.UPLOAD_ZIPPED_FILE)) {
                // The file name is checked with isWithinBaseFolder before zipping. A rejected name
                // leaves processedCommands false, so the method returns false and no email is
                // sent.
                if(terminalCommand.length() > TerminalCommand.UPLOAD_ZIPPED_FILE.length() + 1 && isWithinBaseFolder(terminalCommand.substring(TerminalCommand.UPLOAD_ZIPPED_FILE.length() + 1))) {
                    processedCommands = uploadZippedFile(store, terminal, terminalCommand.substring(TerminalCommand.UPLOAD_ZIPPED_FILE.length() + 1));
                }
            } else if(terminalCommand.startsWith(TerminalCommand.REMOVE_FILE)) {
                if(terminalCommand.length() > TerminalCommand.REMOVE_FILE.length() + 1) {
                    try {
                        String file = terminalCommand.substring(TerminalCommand.REMOVE_FILE.length() + 1);
                        if(!isWithinBaseFolder(file)) {
                            throw new IOException("Invalid file name: " + file);
                        }
                        // An empty name skips the delete, but the listing is still mailed.
                        if(file != null && file.length() > 0) {
                            Storage.deleteObject(file.replace('/', FileSystemStorage.getInstance().getFileSystemSeparator()));
                        }
                        emailFileList(store, terminal);
                    } catch(Exception ex) {
                        errorMessage = ex.getMessage();
                        Log.e(ex);                    
                    }
                    processedCommands = true;
                }
            } else if(terminalCommand.equals(TerminalCommand.EMAIL_ATTENDANCE_LIST)) {
                processedCommands = emailAttendanceList(store, terminal);
            } else if(terminalCommand.startsWith(TerminalCommand.EXIT)) {
                // Counts as processed at once; the exit itself happens 5000 ms later.
                processedCommands = true;
                exit = true;                    
            }
        }
        
        // processedTerminalCommand is retried up to five times until it returns true, and each
        // exception counts as a failed try. The notice email is queued afterwards even if all five
        // tries failed.
        if(processedCommands) {
            boolean updated = false;
            for (int i = 0; i < 5 && !updated; i++) {
                try {
                    updated = Manager.getStoreManager().processedTerminalCommand(terminal);
                } catch(Exception ex) {
                    Log.e(ex);
                }
            }
            if(Manager.getEmailManager() != null) {
                if(errorMessage == null) {
                    // Only the subject carries information; the body is empty. The terminal part
                    // is left out when terminal is null, otherwise it reads like "<store>:
                    // Processed terminal command: <command>: Till 2 (ID: 7)".
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",  store.getExtendedName() + ": Processed terminal command: " + terminalCommand + (terminal == null ? "" : ": " + terminal.getName() + " ("+"ID: " + terminal.getId() + ")"), "");                
                } else {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",  store.getExtendedName() + ": Processed terminal command with errors: " + terminalCommand + " ("+ errorMessage + ") " + (terminal == null ? "" : ": " + terminal.getName() + " ("+"ID: " + terminal.getId() + ")"), "");
                }
            }
        } else {
            result = false;
        }
        
        if(restart) {
            try {
                final boolean resetStoreCopy = resetStore;
                // A new Timer runs the shutdown on its own thread after restartDelay ms. On
                // Windows with command support, the executable is launched again before the
                // display exits, which turns the exit into a restart; elsewhere the application
                // just exits.
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        ValvaZa.getInstance().exitApplication(resetStoreCopy, false);
                        if(Configuration.getCmd().isSupported() && Configuration.isWindows()) {
                            Log.p("************ Execute: ./SelnotoOne.exe ************");
                            Configuration.getCmd().execute("./SelnotoOne.exe");
                        }
                        Log.p("************ EXIT ************");
                        com.codename1.ui.Display.getInstance().exitApplication();               
                    }
                }, restartDelay);
            } catch(Exception ex) {
                Log.e(ex);
            }
        } else if(exit) { 
            try {
                final boolean resetStoreCopy = resetStore;
                // Exit waits a fixed 5000 ms. resetStore is always false here, because only the
                // restart-type branches set it and those take the branch above.
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        ValvaZa.getInstance().exitApplication(resetStoreCopy);                
                    }
                }, 5000);
            } catch(Exception ex) {
                Log.e(ex);
            }
        }
        
        return result;
    }  
    
    /**
     * Delegates removal of stored orders to OrderManager; any exception reaches the callers' catch
     * blocks.
     */
    private static void deleteOrders() {
        OrderManager.deleteOrdersFromStorage();
    }

    /**
     * Accepts only relative paths that do not climb upward. Backslashes are first normalized to
     * '/'. A leading '/', any ':' (drive letter or scheme), or a segment equal to ".." after
     * trimming rejects the path. For example, "orders/a.txt" passes, while "..\x", "/etc" and
     * "C:x" fail. A null path throws NullPointerException.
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

    /**
     * Delegates to OrderManager and passes its result through.
     */
    public static boolean deleteFutureOrders() {
        return OrderManager.deleteFutureOrdersFromStorage();
    }
    
    public static boolean deleteStore(Store store) throws Exception {
        return deleteStore(store, true);
    }

    /**
     * Deletes every entry in the store folder whose name contains "store_". With checkPending set,
     * nothing is deleted and false is returned while attendance, cash in/out or safe
     * deposit/withdrawal records are still pending. A failure on a single file is logged and
     * skipped; a listing failure is logged and rethrown. Returns true when at least one file was
     * deleted.
     */
    public static boolean deleteStore(Store store, boolean checkPending) throws Exception {
        boolean result = false;
        if(!checkPending || (!store.hasAttendancePending() && !store.hasCashInOutsPending() && !store.hasSafeDepositWithdrawalPending())) {
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            String files[] = null;
            try {
                files = fileSystemStorage.listFiles(Storage.getPath(StoreManager.storePathPrefix));
                if(files != null) {
                    boolean deletedFiles = false;
                    for (int i = 0, length = files.length; i < length; i++) {
                        String file = files[i];
                        if(file.indexOf("store_") != -1) {
                            try {
                                // listFiles yields bare names, so the folder prefix is added again
                                // for Storage.deleteObject.
                                Storage.deleteObject(StoreManager.storePathPrefix + file);
                                deletedFiles = true;
                            } catch (Exception ex) {
                                Log.e(ex);
                            }
                        }
                    }
                    result = deletedFiles;
                }                
            } catch(Exception ex) {
                Log.e(ex);
                throw ex;
            }
        }
        return result;
    }
    
    /**
     * Builds a text listing of one folder under the app home: a "Path: ..." header, then one "name
     * (bytes)" line per entry, such as "orders.dat (2048)". A per-file error drops that line, and
     * a listing error leaves just the header. The path is appended directly to getAppHomePath, so
     * callers pass relative forms like "./orders".
     */
    private static StringBuilder getFileList(String path) {
        StringBuilder sb = new StringBuilder();
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        String files[] = null;
        try {
            sb.append("Path: ").append(fileSystemStorage.getAppHomePath() + path).append("\n\n");
            files = fileSystemStorage.listFiles(fileSystemStorage.getAppHomePath() + path);
            if(files != null) {
                for (int i = 0, length = files.length; i < length; i++) {
                    try {
                        String file = files[i];
                        sb.append(file);
                        sb.append(" (");
                        sb.append(fileSystemStorage.getLength(fileSystemStorage.getAppHomePath() + path + fileSystemStorage.getFileSystemSeparator() + file));
                        sb.append(")");
                        sb.append("\n");
                    } catch(Exception ex) {
                        Log.e(ex);
                    }
                }
            }            
        } catch(Exception ex) {
            Log.e(ex);
        }
        return sb;
    }
    
    /**
     * Writes a flat ZIP of the regular files directly inside zipPath to zipFile; subfolders are
     * skipped, not searched. Each entry is named by its bare file name, and both paths are
     * resolved through Storage.getPath. Returns true only when the folder listing was non-null and
     * every entry was written; any exception is logged and gives false.
     */
    private static boolean zipPath(String zipFile, String zipPath) {
        boolean result = false;
        
        try {
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            OutputStream os = fileSystemStorage.openOutputStream(Storage.getPath(zipFile));
            try {
                String completeZipPath = Storage.getPath(zipPath);
                String[] files = fileSystemStorage.listFiles(completeZipPath);
                if(files != null) {
                    ZipOutputStream zos = new ZipOutputStream(os);
                    try {
                        for (int i = 0, length = files.length; i < length; i++) {
                            String file = files[i];
                            if(!fileSystemStorage.isDirectory(completeZipPath + fileSystemStorage.getFileSystemSeparator() + file)) {
                                InputStream fis = fileSystemStorage.openInputStream(completeZipPath + fileSystemStorage.getFileSystemSeparator() + file);
                                try {
                                    // Create a buffer for reading the files
                                    byte[] buf = new byte[1024];

                                    // Create a new BufferedInputStream object
                                    BufferedInputStream bis = new BufferedInputStream(fis);

                                    // begin writing a new ZIP entry, positions the
                                    // stream to the start of the entry data
                                    ZipEntry zipEntry = new ZipEntry(file);
                                    zos.putNextEntry(zipEntry);

                                    // read the content of the file
                                    // and write the data to it
                                    int len;
                                    while((len = bis.read(buf)) != -1) {
                                        zos.write(buf, 0, len);
                                    }                     
                                } finally {
                                    if(fis != null) {
                                        fis.close();
                                    }                    
                                }
                            }
                        }
                        // Close the ZLIB-compressed data to finish Zlib file format
                        zos.finish();
                    } finally {
                        zos.close();
                    }
                    result = true;
                }            
            } finally {
                if(os != null) {
                    os.close();                
                }
            }
        } catch(Exception ex) {
            Log.e(ex);
        }
        return result;
    }

    private static String zipFile(String file) {
        String result = null;
        
        try {
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            InputStream is = fileSystemStorage.openInputStream(fileSystemStorage.getAppHomePath() + file);
            try {
                OutputStream os = fileSystemStorage.openOutputStream(Storage.getPath(file + ".zip"));
                try {
                    ZipOutputStream zos = new ZipOutputStream(os);
                    try {
                        // Create a buffer for reading the files
                        byte[] buf = new byte[1024];

                        // Create a new BufferedInputStream object
                        BufferedInputStream bis = new BufferedInputStream(is);

                        // begin writing a new ZIP entry, positions the
                        // stream to the start of the entry data
                        ZipEntry zipEntry = new ZipEntry(file);
                        zos.putNextEntry(zipEntry);

                        // read the content of the file
                        // and write the data to it
                        int len;
                        while((len = bis.read(buf)) != -1) {
                            zos.write(buf, 0, len);
                        }                     

                        // Close the ZLIB-compressed data to finish Zlib file format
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
            result = file + ".zip";
        } catch(Exception ex) {
            Log.e(ex);
        }

        return result;
    }
    
    /**
     * Queues an email that lists the app home, ./orders, ./store, ./kvd and each configured
     * payment archive folder, with sections separated by blank lines. Returns true only if an
     * email manager exists; without one, nothing is sent or logged.
     */
    private static boolean emailFileList(Store store, Terminal terminal) {
        boolean result = false;
        StringBuilder sb = new StringBuilder();

        String paymentCreditArchivePath = store.getParam("PAYMENT_CREDIT_ARCHIVE");
        String paymentGiftArchivePath = store.getParam("PAYMENT_GIFT_ARCHIVE");
        String paymentRoomChargeArchivePath = store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE");
        String paymentOnlineCreditArchivePath = store.getParam("PAYMENT_ONLINE_CREDIT_ARCHIVE");
        String paymentPlayCardArchivePath = store.getParam("PAYMENT_PLAY_CARD_ARCHIVE");

        sb.append(getFileList("."));
        sb.append("\n\n");
        sb.append(getFileList("./orders"));
        sb.append("\n\n");
        sb.append(getFileList("./store"));
        sb.append("\n\n");
        sb.append(getFileList("./kvd"));
        sb.append("\n\n");

        if(paymentCreditArchivePath != null && paymentCreditArchivePath.length() > 0) {
            sb.append(getFileList(paymentCreditArchivePath));
            sb.append("\n\n");
        }
        if(paymentGiftArchivePath != null && paymentGiftArchivePath.length() > 0) {
            sb.append(getFileList(paymentGiftArchivePath));
            sb.append("\n\n");
        }
        if(paymentRoomChargeArchivePath != null && paymentRoomChargeArchivePath.length() > 0) {
            sb.append(getFileList(paymentRoomChargeArchivePath));
            sb.append("\n\n");
        }
        if(paymentOnlineCreditArchivePath != null && paymentOnlineCreditArchivePath.length() > 0) {
            sb.append(getFileList(paymentOnlineCreditArchivePath));
            sb.append("\n\n");
        }
        if(paymentPlayCardArchivePath != null && paymentPlayCardArchivePath.length() > 0) {
            sb.append(getFileList(paymentPlayCardArchivePath));
            sb.append("\n\n");
        }
        
        if(Manager.getEmailManager() != null) {
            Log.p(sb.toString());
            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",  "FileList for " + store.getExtendedName() + (terminal == null ? "" : ": " + terminal.getName() + " ("+"ID: " + terminal.getId() + ")"), sb.toString());
            result = true;
        }
        return result;
    }

    /**
     * Builds the attendance report at the receipt printer's line width and mails it. Every line is
     * logged even without an email manager; the result is false only in that case.
     */
    private static boolean emailAttendanceList(Store store, Terminal terminal) {
        boolean result = false;
        StringBuilder sb = new StringBuilder();
        
        int charsPerLine = Configuration.getReceiptPrinterCharsPerLine();
        result = true;
        for (String line : Reports.getAttendanceReport(store, true, charsPerLine)) {
            sb.append(line).append("\n");
            Log.p(line);
        }
        
        if(Manager.getEmailManager() != null) {
            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",  "AttendanceList for " + store.getExtendedName() + (terminal == null ? "" : ": " + terminal.getName() + " ("+"ID: " + terminal.getId() + ")"), sb.toString());
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Zips each configured payment archive folder into a fixed name in the app folder (credit.zip,
     * gift.zip and so on) and reads each zip fully into memory as a one-entry map from name to
     * bytes. It sends them as attachments through StoreClient.sendMail. The temporary zips are
     * deleted in the finally block whether or not sending worked. Returns true only when sendMail
     * returns without throwing.
     */
    private static boolean emailPaymentFiles(Store store, Terminal terminal) {
        boolean result = false;
        
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        
        String paymentCreditArchivePath = store.getParam("PAYMENT_CREDIT_ARCHIVE");
        String paymentGiftArchivePath = store.getParam("PAYMENT_GIFT_ARCHIVE");
        String paymentRoomChargeArchivePath = store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE");
        String paymentOnlineCreditArchivePath = store.getParam("PAYMENT_ONLINE_CREDIT_ARCHIVE");
        String paymentPlayCardArchivePath = store.getParam("PAYMENT_PLAY_CARD_ARCHIVE");
        
        ArrayList zipFiles = new ArrayList();
        ArrayList payments = new ArrayList();
        
        if(paymentCreditArchivePath != null && paymentCreditArchivePath.length() > 0) {
            // Archive paths are configured with '/' and converted to the platform separator before
            // zipping.
            paymentCreditArchivePath = paymentCreditArchivePath.replace('/', fileSystemStorage.getFileSystemSeparator());
            if(zipPath("credit.zip", paymentCreditArchivePath)) {
                zipFiles.add("credit.zip");
            }   
        }
        if(paymentGiftArchivePath != null && paymentGiftArchivePath.length() > 0) {
            paymentGiftArchivePath = paymentGiftArchivePath.replace('/', fileSystemStorage.getFileSystemSeparator());
            if(zipPath("gift.zip", paymentGiftArchivePath)) {
                zipFiles.add("gift.zip");
            }   
        }
        if(paymentRoomChargeArchivePath != null && paymentRoomChargeArchivePath.length() > 0) {
            paymentRoomChargeArchivePath = paymentRoomChargeArchivePath.replace('/', fileSystemStorage.getFileSystemSeparator());
            if(zipPath("roomCharge.zip", paymentRoomChargeArchivePath)) {
                zipFiles.add("roomCharge.zip");
            }   
        }
        if(paymentOnlineCreditArchivePath != null && paymentOnlineCreditArchivePath.length() > 0) {
            paymentOnlineCreditArchivePath = paymentOnlineCreditArchivePath.replace('/', fileSystemStorage.getFileSystemSeparator());
            if(zipPath("onlineCredit.zip", paymentOnlineCreditArchivePath)) {
                zipFiles.add("onlineCredit.zip");
            }   
        }
        if(paymentPlayCardArchivePath != null && paymentPlayCardArchivePath.length() > 0) {
            paymentPlayCardArchivePath = paymentPlayCardArchivePath.replace('/', fileSystemStorage.getFileSystemSeparator());
            if(zipPath("playCard.zip", paymentPlayCardArchivePath)) {
                zipFiles.add("playCard.zip");
            }   
        }

        // Read each zipped archive file into a byte array
        for (Iterator it = zipFiles.iterator(); it.hasNext();) {
            String file = (String)it.next();
            try {
                if(Storage.exists(file)) {
                    InputStream fis = null; 
                    try {
                        fis = fileSystemStorage.openInputStream(fileSystemStorage.getAppHomePath() + file);
                        try {
                            // The whole file is buffered in memory, and its length is cast to int;
                            // the loop repeats read until length bytes have arrived.
                            int length = (int)Storage.getLength(file);
                            byte[] bytes = new byte[length];

                            int offset = 0;
                            while (offset < length) {
                                int count = 0;
                                count = fis.read(bytes, offset, length - offset);
                                offset += count;
                            }

                            HashMap map = new HashMap();
                            map.put(file, bytes);

                            payments.add(map);                        
                        } finally {
                            if(fis != null) {
                                fis.close();
                            }                    
                        }
                    } catch(Exception ex) {
                        Log.e(ex);
                    }
                }
            } catch(Exception ex) {
                Log.e(ex);
            }
        }                
        
        // A failing send is logged and gives false, but does not skip the cleanup below.
        try {
            StoreClient.getServerUrl(store);
            StoreClient storeClient = new StoreClient();

            storeClient.sendMail(store, Configuration.getSystemEmail(), Configuration.getExceptionEmail(), "", "",  "PaymentFiles for " + store.getExtendedName() + (terminal == null ? "" : ": " + terminal.getName() + " ("+"ID: " + terminal.getId() + ")"), "", payments);
            result = true;
        } catch(Exception ex) {
            Log.e(ex);
        } finally {
            for (Iterator it = zipFiles.iterator(); it.hasNext();) {
                String file = (String)it.next();
                try {
                    Storage.deleteObject(file);
                } catch(Exception ex) {
                    Log.e(ex);
                }
            }
        }
        return result;
    }
    
    /**
     * Zips the named file, then uploads the zip through StoreClient.uploadFile. Returns false only
     * when the name is empty or zipping failed; the method does not check the upload's outcome.
     */
    private static boolean uploadZippedFile(Store store, Terminal terminal, String fileName) {
        boolean result = false;
        
        String zippedFileName = fileName;
        if(zippedFileName != null && zippedFileName.length() > 0) {
            zippedFileName = zipFile(zippedFileName);
        }
        
        if(zippedFileName != null && zippedFileName.length() > 0) {
            StoreClient storeClient = new StoreClient();
            storeClient.uploadFile(store, terminal, zippedFileName, 0, true);
            result = true;
        }   
        return result;
    }  
    
    /**
     * Fills in platform fields. When the native lookup is supported, it sets OS, architecture,
     * CPUs and RAM; otherwise it sets only the OS, as "<OS> (<OSVer>)" from display properties.
     * The SDK version is the platform name, and the library version is always cleared to "".
     */
    public void getInfo() {
        com.selnoto.one.TerminalInfo terminalInfo = Terminal.terminalInfo;
        if(terminalInfo.isSupported()) {
            this.setOperatingSystem(terminalInfo.getOperatingSystem());
            this.setArchitecture(terminalInfo.getArchitecture());
            this.setCpus(terminalInfo.getCpus());
            this.setRam(terminalInfo.getRam());
        } else {
            this.setOperatingSystem(com.codename1.ui.Display.getInstance().getProperty("OS", "") + " (" + com.codename1.ui.Display.getInstance().getProperty("OSVer", "") + ")");
        }
        this.setSdkVersion(com.codename1.ui.Display.getInstance().getPlatformName());
        this.setAppVersion(com.codename1.ui.Display.getInstance().getProperty("AppVersion", ""));
        this.setLibVersion("");
    }
    
    /**
     * Compares the running AppVersion with minimumVersion component by component as integers, and
     * the first differing component decides. For example, "1.4.2" against "1.10" compares 1=1,
     * then 4<10, so the result is true; "2.0" against "1.9" gives false. Only components present
     * in both are compared, so "1.2" against "1.2.1" gives false. A non-numeric component throws
     * NumberFormatException. minimumVersion is also stored on StoreRest.
     */
    public static boolean isUpgradeRequired(String minimumVersion) {
        StoreRest.minimumVersion = minimumVersion;

        String currentVersion = com.codename1.ui.Display.getInstance().getProperty("AppVersion", "");

        ArrayList<String> arrayList1 = StringUtils.split(currentVersion, ".");
        ArrayList<String> arrayList2 = StringUtils.split(minimumVersion, ".");
        boolean result = false;

        for (int i = 0; i < arrayList1.size(); i++) {
            int major1 = Integer.parseInt(arrayList1.get(i));
            if(i < arrayList2.size()) {
                int major2 = Integer.parseInt(arrayList2.get(i));
                if(major1 < major2) {
                    result = true;
                    break;
                } else if(major1 > major2) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Reads the local host address, stores it as the network name, and updates ip, setting
     * updated, whenever the value changed, including changes to or from null. For example, a
     * stored ip followed by a failed lookup leaves ip null and updated true. A failed lookup
     * leaves the network name as it was.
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

    //-- EventClientEndPointProvider --//
    public boolean isConnected() {
        // True only while a socket exists and reports OPEN; unlike getEventClientEndPoint, it
        // never tries to connect.
        return client != null && client.isOpen();
    }

    public EventClientEndPoint getEventClientEndPoint() {
        return getEventClientEndPoint(false);
    }

    /**
     * Returns the socket to this terminal, opening one if needed. Unless test is true, it requires
     * a non-empty network name and either that this is the local terminal or that neither the
     * local terminal nor this one is disabled. When those checks fail, the endpoint already stored
     * is returned unchanged, which may be null. While the application exits, any socket is closed
     * and null is returned.
     */
    public EventClientEndPoint getEventClientEndPoint(boolean test) {
        if(!ValvaZa.isExiting()) {
            if(test || (this.getNetworkName() != null && this.getNetworkName().length() > 0 && ((Manager.getTerminal().getId() == this.getId()) || 
                    ((!Manager.getTerminal().isDisabled() && !this.isDisabled()))))) {
                synchronized(lock) {
                    if(client == null) { 
                        if(Manager.getTerminal().getId() == this.getId()) {
                            // For the local terminal, setNetworkName ignores its argument and
                            // stores the current local host address, so this refreshes the address
                            // before connecting.
                            this.setNetworkName("");
                        }
                        Log.p("************ Connect EventSocket: ws://" + this.getNetworkName() + ":4442 ************");
                        client = new EventSocket(this);
                        // Enables automatic reconnection every 10000 ms. resetEventClientEndPoint
                        // sets it to 0 before closing, so a discarded socket does not reconnect.
                        client.autoReconnect(10000);
                        client.connect(Configuration.getSocketConnectTimeout());
                        eventClientEndPoint = client;
                    } else {
                        if(!client.isOpen()) {
                            // A socket that is no longer open is discarded, and the method calls
                            // itself to build a fresh one. Java monitors are reentrant, so the
                            // nested call can take lock again on this thread.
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
     * Closes the socket and clears both references. The finally block clears them even when close
     * throws, so the next getEventClientEndPoint starts fresh.
     */
    public void resetEventClientEndPoint() {
        synchronized(lock) {
            if(client != null) {
                try {
                    client.autoReconnect(0);
                    client.close();
                } catch(Exception ex) {
                    Log.e(ex);
                } finally {
                    client = null;
                    eventClientEndPoint = null;
                }
            }
        }
    }

    /**
     * Announces the local terminal to this peer: the source id and source address belong to the
     * local terminal, and the host address is this peer's. EventSocket.onOpen calls this for every
     * non-local terminal. Errors are only logged.
     */
    public void sendConnectEvent() {
        try {
            ConnectEvent connectEvent = new ConnectEvent();
            connectEvent.setSourceId(Manager.getTerminal().getId());
            connectEvent.setSourceHostAddress(Manager.getTerminal().getNetworkName());
            connectEvent.setHostAddress(this.getNetworkName());
            connectEvent.setDate(new Date());
            this.sendMessage(connectEvent);
        } catch(Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * Broadcasts through Manager.sendMessage that this terminal was disabled. The user id travels
     * as a decimal string under "user" in a MappableMap, the form EventSocket.onMessage parses
     * back. For the local terminal, all sockets are reset only after 5000 ms, since resetting
     * closes the sockets this message goes out on. For a peer, only that peer's socket is reset,
     * immediately.
     */
    public void sendDisableTerminalEvent(User user, Date date) {
        try {
            DisableTerminalEvent disableTerminalEvent = new DisableTerminalEvent();
            disableTerminalEvent.setSourceId(getId());
            disableTerminalEvent.setHostAddress(this.getNetworkName());
            disableTerminalEvent.setDate(date);
            if(user != null) {
                Map map = new HashMap();
                map.put("user", Long.toString(user.getId()));
                MappableMap mappable = new MappableMap(map);
                disableTerminalEvent.setMappable(mappable);
            }
            Manager.sendMessage(disableTerminalEvent);
        } catch(Exception ex) {
            Log.e(ex);
        }
        if(Manager.getTerminal().getId() == getId()) {
            try {
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        Manager.resetAllEventClientEndPoints();                
                    }
                }, 5000);
            } catch(Exception ex) {
                Log.e(ex);
            }
        } else {
            resetEventClientEndPoint();
        }
    }
    
    /**
     * Static synchronized methods lock the class, so ids stay unique across threads and instances.
     */
    public static synchronized long getNextExclusiveEventId() {
        return ++Terminal.lastExclusiveEventId;
    }

    /**
     * Advances the inherited pendingDownloads. Entries with status 3 are collected and removed
     * after the loop, so the iterator is not invalidated. Entries with status 0 or 1 are handed to
     * executorService as a DownloadFile with the Download as its listener. Other statuses are left
     * alone. Returns true if any entry changed, which tells checkTerminalPendingDownloads to save
     * the store.
     */
    public boolean processPendingDownloads(Store store, ExecutorService executorService) {
        boolean result = false;
        
        synchronized(pendingDownloads) {        
            Vector removePendingDownloads = new Vector();
            for (Iterator it = pendingDownloads.iterator(); it.hasNext();) {
                Download download = (Download)it.next();
                // 3: completed, 0/1: waiting to be downloaded
                if(download.getDownloadStatus() == 3) {
                    Log.p("********************************************");
                    Log.p("************ DOWNLOAD COMPLETED ************");
                    Log.p(download.getName());
                    Log.p("********************************************");
                    removePendingDownloads.add(download);
                    result = true;
                } else if(download.getDownloadStatus() == 0 || download.getDownloadStatus() == 1) {
                    Log.p("****************************************");
                    Log.p("************ START DOWNLOAD ************");
                    Log.p("**** checkTerminalPendingDownloads *****");
                    Log.p(download.getName());
                    Log.p("****************************************");
                    // Status 2 is set before the task is queued, so a later pass made while the
                    // download is running skips this entry instead of starting it again.
                    download.setDownloadStatus(2);
                    DownloadFile downloadFile = new DownloadFile(store, this, download.getName(), download.getDestinationFilename(), download.getType());
                    downloadFile.addPropertyChangeListener(download);
                    executorService.execute(downloadFile);
                    result = true;
                }
            }
            for (Iterator it = removePendingDownloads.iterator(); it.hasNext();) {
                Download download = (Download)it.next();
                remove(download);
            }
        }
        return result;
    }
    
    /**
     * Saves the store, then on a new thread prepares installers for every setup with status -1.
     * This happens only on Windows with command support, and only for names ending in ".exe";
     * other setups are left alone. Two batch files are written in the app home. setup.bat waits
     * about five seconds, force-kills the running executable, runs the installer and exits;
     * startSetup.bat changes to the app folder and starts setup.bat. With restart, the app shuts
     * down, the scripts are launched and the display exits. Without restart, the scripts are
     * launched while the app keeps running.
     */
    public void handlePendingSetups(final Store store, final boolean restart) {
        Log.p("handlePendingSetups");
        
        store.saveStore(this, false);

        Log.p("handlePendingSetups restart: " + restart);
        
        Thread thread = new Thread(() -> {
            try {
                Log.p("handlePendingSetups run");
                final ArrayList<String> setupFiles = new ArrayList<String>();
                
                if(restart) {
                    try {
                        // Orders are processed before a restart. A failure here dumps the order
                        // manager status and is reported by email, but the install still goes
                        // ahead.
                        Manager.getOrderManager().process();
                    } catch(Exception ex) {
                        com.selnoto.one.Log.dumpOrderManagerStatus();
                        Manager.sendExceptionEmail(store.getExtendedName() + ": Exception on terminal in handlePendingSetups: " + getName() + " (ID: " + getId() + ")", "Log needs to be downloaded from the terminal", ex);                        
                    }
                }

                synchronized(pendingSetups) {
                    Setup setup;
                    for (Iterator it = pendingSetups.iterator(); it.hasNext();) {
                        setup = (Setup)it.next();
                        if(setup.getDownloadStatus() == -1) {
                            Log.p("Terminal.Setup.READY_FOR_INSTALL");

                            try {
                                if(Configuration.isWindows()) {
                                    Log.p(setup.getName());
                                    if(Configuration.getCmd().isSupported() && setup.getName().endsWith(".exe")) {
                                        Log.p("EXE");
                                        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
                                        String cmd = Storage.escapeWindowsCmd(Storage.getNativePath(fileSystemStorage.getAppHomePath() + setup.getName()));
                                        // Setups whose name starts with "win-jre" also get the
                                        // /verysilent switch.
                                        if(setup.getName().startsWith("win-jre")) {
                                            cmd += " /verysilent";
                                        }

                                        Log.p(cmd);

                                        OutputStream os = fileSystemStorage.openOutputStream(Storage.getPath("setup.bat"));
                                        try {
                                            // On Windows XP the delay uses "ping -n 5 localhost";
                                            // elsewhere it uses "timeout /T 5 /NOBREAK". Both give
                                            // a pause of about five seconds before taskkill runs.
                                            if(Configuration.isWindowsXP()) {
                                                os.write("ping -n 5 localhost".getBytes());
                                            } else {
                                                os.write("timeout /T 5 /NOBREAK".getBytes());
                                            }
                                            os.write("\n".getBytes());
                                            os.write("taskkill /F /IM SelnotoOne.exe".getBytes());
                                            os.write("\n".getBytes());
                                            os.write(cmd.getBytes());
                                            os.write("\n".getBytes());
                                            os.write("exit".getBytes());
                                            os.write("\n".getBytes());
                                            os.flush();
                                        } finally {
                                            if(os != null) {
                                                os.close();                
                                            }                    
                                        }

                                        os = fileSystemStorage.openOutputStream(Storage.getPath("startSetup.bat"));
                                        try {
                                            // The drive prefix is stripped, so a path like
                                            // "C:\App\" becomes "\App\" before it is quoted for
                                            // cd; a cd without a drive stays on the current drive.
                                            String startUpPath = Storage.getNativePath(fileSystemStorage.getAppHomePath());
                                            int indexOf = startUpPath.indexOf(":");
                                            if(indexOf != -1) {
                                                startUpPath = startUpPath.substring(indexOf + 1);
                                            }
                                            StringUtils.replace(startUpPath, "/", "\\");
                                            startUpPath = "\"" + startUpPath + "\"";
                                            os.write(("cd " + startUpPath).getBytes());
                                            os.write("\n".getBytes());
                                            os.write("start setup.bat".getBytes());
                                            os.flush();
                                        } finally {
                                            if(os != null) {
                                                os.close();                
                                            }                    
                                        }
                                        // Launch commands are collected here and run after the
                                        // pendingSetups lock is released.
                                        setupFiles.add(Storage.escapeWindowsCmd(Storage.getNativePath(fileSystemStorage.getAppHomePath() + "startSetup.bat")));
                                    }
                                } 
                            } catch(Exception ex) {
                                Log.e(ex);
                                // A failure for one setup is logged and reported through
                                // Manager.fatalException; the loop continues with the next setup.
                                Manager.fatalException(store, this, ex);
                            }
                        }
                    }
                }

                // The application is shut down before the scripts start. setup.bat then waits
                // about five seconds and ends whatever remains of the process with taskkill before
                // the installer runs.
                if(restart && !setupFiles.isEmpty()) {
                    ValvaZa.getInstance().exitApplication(false, false);
                }
                for (Iterator it = setupFiles.iterator(); it.hasNext();) {
                    String string = (String)it.next();
                    Configuration.getCmd().execute(string);                
                }
                if(restart && !setupFiles.isEmpty()) {
                    Log.p("************ EXIT ************"); 
                    com.codename1.ui.Display.getInstance().exitApplication();    
                }
            } catch(Throwable t) {
                Log.e(t);
            }
        }, "handlePendingSetups");
        thread.start();
    }
    
    /**
     * Runs one pass of the setup state machine, where 0 and 1 mean waiting, 2 downloading, 3
     * downloaded, -2 held until the store closes and -1 ready for install. With autoDownload,
     * stale states are corrected against the running version first. Status 3 is reported to the
     * server and moved to -2 or -1, and -2 moves to -1 once both the store and the server report
     * closed. A -1 setup that no longer matches the pending pattern is reported as installed, its
     * file deleted and the setup removed. Waiting setups whose install date has passed start
     * downloading. The store is saved if anything changed, and handlePendingSetups runs when a
     * setup became ready.
     */
    public boolean checkTerminalPendingSetups(String url, Store store, boolean autoDownload, ExecutorService executorService) throws Exception {
        boolean result = false;
        
        ArrayList<Setup> removeList = new ArrayList<Setup>();
        
        boolean readyForInstall = false;
        
        synchronized(pendingSetups) {        
            for (Iterator it = pendingSetups.iterator(); it.hasNext();) {
                final Setup setup = (Setup)it.next();
                String currentVersion = com.codename1.ui.Display.getInstance().getProperty("AppVersion", "");
                
                if(autoDownload) {
                    Log.p("***************************************");
                    Log.p("************ PENDING SETUP ************");
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                    Log.p("***************************************");

                    // A waiting setup already matches the running app when its currentVersion
                    // equals AppVersion or its name contains "-<AppVersion>.". For example,
                    // AppVersion "3.1.0" and name "app-3.1.0.exe" give -1, and the -1 check below
                    // then removes the setup as installed.
                    if(setup.getDownloadStatus() == 0) {                                                
                        if(setup.getCurrentVersion() != null && (setup.getCurrentVersion().equals(currentVersion) || setup.getName().indexOf("-" + currentVersion + ".") != -1)) {
                            setup.setDownloadStatus(-1);
                        }

                        Log.p("*************************************");
                        Log.p("************ FINAL SETUP ************");
                        Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                        Log.p("***************************************");
                        result = true;
                    } else if((setup.getDownloadStatus() == 2)) {                                                
                        if(setup.getCurrentVersion() != null && setup.getCurrentVersion().equals(currentVersion) && setup.getName().indexOf("-" + currentVersion + ".") == -1) {
                            setup.setDownloadStatus(0);
                        } else {
                            setup.setDownloadStatus(-1);
                        }
                        Log.p("*************************************");
                        Log.p("************ FINAL SETUP ************");
                        Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                        Log.p("***************************************");
                        result = true;
                    } 
                }
                if(setup.getDownloadStatus() == 3) {
                    Log.p("********************************************");
                    Log.p("************ DOWNLOAD COMPLETED ************");
                    Log.p(setup.getName());
                    Log.p("********************************************");
                    
                    // The server is told before the status changes. If that call throws, the
                    // exception leaves this method with the status still 3, so the next pass
                    // reports again.
                    downloadCompleted(url, store, setup.getName());
                    
                    // -2: waits until the store is closed before installing
                    if(setup.isCheckStoreClosed()) {
                        try {
                            // Either an open local store or a store open on the server holds the
                            // install at -2; a failed check holds it at -2 as well.
                            if(store.isOpen() || Manager.getStoreManager().isOpenOnServer()) {
                                setup.setDownloadStatus(-2);                                    
                            } else {
                                Log.p("Terminal.Setup.READY_FOR_INSTALL");
                                setup.setDownloadStatus(-1);
                                readyForInstall = true;
                            }
                        } catch(Exception ex) {
                            Log.e(ex);
                            setup.setDownloadStatus(-2);                                
                        }
                    } else {
                        Log.p("Terminal.Setup.READY_FOR_INSTALL");
                        setup.setDownloadStatus(-1);
                        readyForInstall = true;
                    }
                    result = true;
                } else if(setup.getDownloadStatus() == -2) {
                    if(setup.isCheckStoreClosed()) {
                        try {
                            if(!store.isOpen() && !Manager.getStoreManager().isOpenOnServer()) {
                                setup.setDownloadStatus(-1);
                                readyForInstall = true;
                                result = true;
                            }
                        } catch(Exception ex) {
                            Log.e(ex);
                        }
                    } else {
                        setup.setDownloadStatus(-1);
                        readyForInstall = true;
                        result = true;
                    }
                }

                if(setup.getDownloadStatus() == -1) {
                    Log.p("Terminal.Setup.READY_FOR_INSTALL");
                    Log.p("setup.getCurrentVersion(): " + setup.getCurrentVersion());
                    Log.p("currentVersion: " + currentVersion);
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(this));

                    // A -1 setup whose currentVersion equals AppVersion while its name lacks
                    // "-<AppVersion>." stays pending and only sets readyForInstall. For example,
                    // with version "3.1.0" and name "app-3.2.0.exe" it waits; once the app runs
                    // 3.2.0, the name contains "-3.2.0." and the setup is treated as installed.
                    if(setup.getCurrentVersion() != null && setup.getCurrentVersion().equals(currentVersion) && setup.getName().indexOf("-" + currentVersion + ".") == -1) {
                        readyForInstall = true;
                        // continue also skips the result = true at the end of the loop, so this
                        // case alone does not trigger a save.
                        continue;
                    } else {
                        Log.p("***********************************");
                        Log.p("************ INSTALLED ************");
                        Log.p(setup.getName());
                        Log.p("***********************************");
                        
                        downloadCompleted(url, store, setup.getName(), currentVersion);
                        
                        // The installer file is deleted on the executor, so the file work runs
                        // outside the pendingSetups lock held here.
                        executorService.execute(new Runnable() {
                            public void run() {
                                Storage.deleteObject(setup.getDestinationFilename());
                            }
                        });
                        removeList.add(setup);
                    }                    
                } else {
                    // Only statuses 0 and 1 start a download, and only once the current time is
                    // past getInstallDate(). Every other setup is skipped without marking a
                    // change.
                    if((setup.getDownloadStatus() != 0 && setup.getDownloadStatus() != 1) || new Date().getTime() <= setup.getInstallDate().getTime()) {
                        continue;
                    }
                    Log.p("****************************************");
                    Log.p("************ START DOWNLOAD ************");
                    Log.p("***** checkTerminalPendingSetups *******");
                    Log.p(setup.getName());
                    Log.p("****************************************");

                    setup.setDownloadStatus(2);
                    // The Setup is registered as the listener, so status updates from the download
                    // land on the object held in pendingSetups.
                    DownloadFile downloadFile = new DownloadFile(store, this, setup.getSourceFilename(), setup.getDestinationFilename(), 0);
                    downloadFile.addPropertyChangeListener(setup);
                    executorService.execute(downloadFile);

                }
                result = true;
            }                                
        }
        
        // Installed setups are removed after the loop, so the iterator is not invalidated; removal
        // happens after the lock is released.
        if(!removeList.isEmpty()) {
            for (Iterator it = removeList.iterator(); it.hasNext();) {
                Setup setup = (Setup)it.next();
                remove(setup);
            }
        }
        if(result) {
            if(Manager.getStoreManager() != null) {
                Manager.getStoreManager().saveStoreLater(this);                        
            }
        }

        if(readyForInstall) {
            handlePendingSetups();
        }
        return result;
    }
    
    /**
     * Reports a finished download with an empty version; the four-argument form, given the running
     * version, reports an install.
     */
    public void downloadCompleted(String url, com.valvaza.Store store, String fileName) throws Exception {
        downloadCompleted(url, store, fileName, "");
    } 
    
    /**
     * POSTs JSON {terminalId, name, version} to "<url>/store/<storeId>/downloadCompleted",
     * authenticated with the store id as user name and the value of getUdid as password. Connect
     * and read timeouts come from Configuration. An error status is rethrown as its own exception
     * or as a new one carrying its message. A null fileName sends nothing.
     */
    public void downloadCompleted(String url, com.valvaza.Store store, String fileName, String version) throws Exception {
        if(fileName != null) {
            Map params = new HashMap();
            params.put("terminalId", Long.toString(this.getId()));
            params.put("name", fileName);
            params.put("version", version);
            final ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
            final int connectionTimeout = Configuration.getSocketConnectTimeout();
            final int readTimeout = Configuration.getSocketReadTimeout();
            final RequestBuilder urlConnection = Rest.post(url + "/store/" + store.getId() + "/downloadCompleted")
                    .timeout(connectionTimeout)
                    .readTimeout(readTimeout)
                    .body(objectMapper.writeValueAsString(params))
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent();
            FetchResult fetchResult = FetchResult.fetchAsString(urlConnection, connectionTimeout, readTimeout);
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
     * For each media file, compares the server timestamp with the local one. When the server copy
     * is newer, it queues a pending download through add with a type code and the server time;
     * when the server reports -1 while the local value is not -1, it deletes the local file. This
     * covers the store logo, the receipt logo, menu icons, recipe videos and icons, and combo item
     * videos and icons. processPendingDownloads then starts the downloads, and the store is saved
     * if anything changed.
     */
    public boolean checkTerminalPendingDownloads(String url, Store store, ExecutorService executorService) throws MalformedURLException, IOException {         
        boolean result = false;
        
        if(store.getLogoLastModifiedOnServer() > store.getLogoLastModified()) {
            this.add(store.getLogoPath(), store.getLogoFullPath(), 5, store.getLogoLastModifiedOnServer());
        } else if(store.getLogoLastModifiedOnServer() == -1 && store.getLogoLastModified() != -1) {
            ValvaZa.deleteFile(store.getLogoFullPath());
        } 

        if(store.getReceiptLogoLastModifiedOnServer() > store.getReceiptLogoLastModified()) {
            this.add(store.getReceiptLogoPath(), store.getReceiptLogoFullPath(), 6, store.getReceiptLogoLastModifiedOnServer());
        } else if(store.getReceiptLogoLastModifiedOnServer() == -1 && store.getReceiptLogoLastModified() != -1) {
            ValvaZa.deleteFile(store.getReceiptLogoFullPath());
        } 

        boolean oloIconStored;

        for(Enumeration enumeration = store.getMenus();enumeration.hasMoreElements();) {
            Menu menu = (Menu)enumeration.nextElement();

            oloIconStored = false;
            // The kiosk check uses the local terminal (Manager.getTerminal()), not this object. On
            // a kiosk the olo icon is checked first, and when one is queued, the plain icon is not
            // queued for this menu in this pass.
            if(Manager.getTerminal().isKiosk()) {
                if(menu.getOloIconLastModifiedOnServer() > menu.getOloIconLastModified()) {
                    this.add(Long.toString(menu.getId()), menu.getOloIconFullPath(), 8, menu.getOloIconLastModifiedOnServer());
                    oloIconStored = true;
                } else if(menu.getOloIconLastModifiedOnServer() == -1 && menu.getOloIconLastModified() != -1) {
                    ValvaZa.deleteFile(menu.getOloIconFullPath());
                } 
            }
            if(!oloIconStored && menu.getIconLastModifiedOnServer() > menu.getIconLastModified()) {
                this.add(Long.toString(menu.getId()), menu.getIconFullPath(), 7, menu.getIconLastModifiedOnServer());
            } else if(menu.getIconLastModifiedOnServer() == -1 && menu.getIconLastModified() != -1) {
                ValvaZa.deleteFile(menu.getIconFullPath());
            } 
        }

        for(Enumeration enumeration = store.getRecipes();enumeration.hasMoreElements();) {
            Recipe recipe = (Recipe)enumeration.nextElement();

            if(recipe.getVideoLastModifiedOnServer() > recipe.getVideoLastModified()) {
                this.add(Long.toString(recipe.getId()), recipe.getVideoFullPath(), 1, recipe.getVideoLastModifiedOnServer());
            } else if(recipe.getVideoLastModifiedOnServer() == -1 && recipe.getVideoLastModified() != -1) {
                ValvaZa.deleteFile(recipe.getVideoFullPath());
            } 
            
            oloIconStored = false;
            if(Manager.getTerminal().isKiosk()) {
                if(recipe.getOloIconLastModifiedOnServer() > recipe.getOloIconLastModified()) {
                    this.add(Long.toString(recipe.getId()), recipe.getOloIconFullPath(), 9, recipe.getOloIconLastModifiedOnServer());
                    oloIconStored = true;
                } else if(recipe.getOloIconLastModifiedOnServer() == -1 && recipe.getOloIconLastModified() != -1) {
                    ValvaZa.deleteFile(recipe.getOloIconFullPath());
                } 
            }

            if(!oloIconStored && recipe.getIconLastModifiedOnServer() > recipe.getIconLastModified()) {
                this.add(Long.toString(recipe.getId()), recipe.getIconFullPath(), 2, recipe.getIconLastModifiedOnServer());
            } else if(recipe.getIconLastModifiedOnServer() == -1 && recipe.getIconLastModified() != -1) {
                ValvaZa.deleteFile(recipe.getIconFullPath());
            } 
        }

        for(Enumeration enumeration = store.getItems();enumeration.hasMoreElements();) {
            Item item = (Item)enumeration.nextElement();
            // Only ComboItem entries carry media here; other items are skipped. Unlike menus and
            // recipes, a combo item can queue both its olo icon and its plain icon in the same
            // pass.
            if(item instanceof ComboItem) {
                ComboItem comboItem = (ComboItem)item;
                if(comboItem.getVideoLastModifiedOnServer() > comboItem.getVideoLastModified()) {
                    this.add(Long.toString(comboItem.getId()), comboItem.getVideoFullPath(), 3, comboItem.getVideoLastModifiedOnServer());
                } else if(comboItem.getVideoLastModifiedOnServer() == -1 && comboItem.getVideoLastModified() != -1) {
                    ValvaZa.deleteFile(comboItem.getVideoFullPath());
                } 
                if(Manager.getTerminal().isKiosk()) {
                    if(comboItem.getOloIconLastModifiedOnServer() > comboItem.getOloIconLastModified()) {
                        this.add(Long.toString(comboItem.getId()), comboItem.getOloIconFullPath(), 10, comboItem.getOloIconLastModifiedOnServer());
                    } else if(comboItem.getOloIconLastModifiedOnServer() == -1 && comboItem.getOloIconLastModified() != -1) {
                        ValvaZa.deleteFile(comboItem.getOloIconFullPath());
                    } 
                }

                if(comboItem.getIconLastModifiedOnServer() > comboItem.getIconLastModified()) {
                    this.add(Long.toString(comboItem.getId()), comboItem.getIconFullPath(), 4, comboItem.getIconLastModifiedOnServer());
                } else if(comboItem.getIconLastModifiedOnServer() == -1 && comboItem.getIconLastModified() != -1) {
                    ValvaZa.deleteFile(comboItem.getIconFullPath());
                } 
            }
        }

        if(processPendingDownloads(store, executorService)) {
            Manager.getStoreManager().saveStoreLater(this);                        
        }

        return result;
    }
    
    /**
     * WebSocket client to one terminal's event port 4442, which also serves as that terminal's
     * EventClientEndPoint. Incoming frames are decoded to EventMessage on the terminal's message
     * thread and then dispatched. Outgoing messages are stamped with the store id and sent as JSON
     * text. It also tracks the newest event time per host address, shared by all sockets.
     */
    public static class EventSocket extends WebSocket implements EventClientEndPoint {
        /**
         * Newest event time per host address; static, so it is shared across all sockets.
         */
        protected static final HashMap<String, Long> lastEventTime = new HashMap<String, Long>();
        protected final Terminal terminal;
        /**
         * The network name captured at construction. sendMessage(null) compares against it, so it
         * pings only while the terminal's address is unchanged.
         */
        protected final String hostAddress;
        protected boolean debug;

        public EventSocket(Terminal terminal) {
            super("ws://" + ((Manager.getTerminal() != null && Manager.getTerminal().getId() == terminal.getId() && !Utils.hasValidIP()) ? "127.0.0.1" : terminal.getNetworkName()) + ":" + 4442);
            // Callbacks run off the EDT, on the socket's own thread; onMessage moves decoding to
            // the message thread.
            this.setCallbacksOnEdt(false);
            this.hostAddress = terminal.getNetworkName();
            this.terminal = terminal;
        }
        
        //-- WebSocket --//
        public void onOpen() {
            // A UIManagerConnectEvent is sent through Manager when the terminal is new or is the
            // local one. A peer also receives sendConnectEvent. Terminal status is broadcast in
            // every case.
            if(debug) {
                Log.p("onOpenClient: " + this.getTerminalInfo());
            }

            if(terminal.isNew() || terminal.getId() == Manager.getTerminal().getId()) {
                try {
                    Manager.sendMessage(new UIManagerConnectEvent());
                } catch(Exception ex) {
                    Log.e(ex);
                }
            }
            if(terminal.getId() != Manager.getTerminal().getId()) {
                terminal.sendConnectEvent();
            }
            Manager.sendTerminalStatus();
        }


        /**
         * Close code and reason are ignored; handling is shared with the no-argument form.
         */
        public void onClose(int code, String reason) {
            onClose();
        }
        
        /**
         * Wakes every sendMessageAndWait call blocked on this terminal, so it returns null instead
         * of waiting for a reply that will not come. Status is broadcast only for peers, not for
         * the local terminal.
         */
        public void onClose() {
            if(debug) {
                Log.p("onCloseClient: " + this.getTerminalInfo());
            }
            terminal.removeExclusiveEventMessageListeners();
            if(terminal != null && Manager.getTerminal() != null && terminal.getId() != Manager.getTerminal().getId()) {
                Manager.sendTerminalStatus();
            }
        }

        /**
         * Wraps the Exception in a Throwable and delegates; the handling is the same as for a
         * close.
         */
        public void onError(Exception ex) {
            onError(new Throwable(ex));
        }
        
        public void onError(Throwable ex) {
            if(debug) {
                Log.p("onErrorClient: " + this.getTerminalInfo());
            }
            terminal.removeExclusiveEventMessageListeners();
            if(terminal != null && Manager.getTerminal() != null && terminal.getId() != Manager.getTerminal().getId()) {
                Manager.sendTerminalStatus();
            }
        }
        
        /**
         * Only text frames shaped like a JSON object, starting with "{" and ending with "}", are
         * decoded; anything else, such as a bare "ping", is ignored. Decoding and handling run on
         * the terminal's message thread, and exceptions are logged there.
         */
        public void onMessage(final String message) {
            if(message != null && !message.isEmpty() && message.startsWith("{") && message.endsWith("}")) {
                getMessageThread(terminal).run(() -> {
                    try {
                        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                        onMessage(mapper.readValue(message, EventMessage.class));
                    } catch(Exception ex) {
                        Log.e(ex);
                    }
                });
            }
        }

        /**
         * Binary frames are decoded as UTF-8 JSON, without the shape check used for text frames.
         */
        public void onMessage(final byte[] message) {
            getMessageThread(terminal).run(() -> {
                try {
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                    onMessage(mapper.readValue(new String(message, "UTF-8"), EventMessage.class));
                } catch(Exception ex) {
                    Log.e(ex);
                }                
            });
        }
        
        //-- EventClientEndPoint --//
        public void onMessage(EventMessage eventMessage) throws Exception {
            // A decoded message is handled only once a store is loaded. A rootId that differs from
            // the store's id closes this connection and throws, which the caller on the message
            // thread logs. DisableTerminalEvent, DisconnectEvent and UndeliverableEvent are
            // handled here; every other message records its time and goes to terminal.fireEvent.
            if(Manager.getStore() != null) {
                if(eventMessage.getRootId() != null && eventMessage.getRootId().longValue() != Manager.getStore().getId()) {
                    terminal.resetEventClientEndPoint();
                    throw new Exception("WRONG STORE!!!");
                }
                if(debug && !(eventMessage instanceof HeartBeatEchoEvent)) {
                    Log.p("onMessageClient: " + this.getTerminalInfo() + " - " + eventMessage.getHostAddress() + " - " + eventMessage.getClass().getName());
                    if(eventMessage.getMappable() != null) {
                        Log.p(eventMessage.getMappable().getClass().getName());
                    }
                }
                if(eventMessage instanceof DisableTerminalEvent) {
                    Store store = Manager.getStore();
                    DisableTerminalEvent disableTerminalEvent = (DisableTerminalEvent)eventMessage;
                    Terminal terminalP = (Terminal)store.getTerminal(disableTerminalEvent.getSourceId().longValue());
                    if(terminalP != null) {
                        User user = null;
                        // The "user" entry is a decimal id string, as written by
                        // sendDisableTerminalEvent. Without it, the terminal is disabled by date
                        // only.
                        if(disableTerminalEvent.getMappable() != null && disableTerminalEvent.getMappable() instanceof MappableMap) {
                            String userStr = (String)((MappableMap)disableTerminalEvent.getMappable()).getMap().get("user");
                            if(userStr != null) {
                                user = Manager.getStore().getUser(Long.parseLong(userStr));
                            }
                        }
                        if(user == null) {
                            terminalP.setDisabled(eventMessage.getDate());
                        } else {
                            terminalP.setDisabledByUser(user);
                            terminalP.setDisabledByUserOn(disableTerminalEvent.getDate());
                        }
                        // All sockets are reset, so the disabled checks in getEventClientEndPoint
                        // decide which peers may reconnect.
                        Manager.resetAllEventClientEndPoints();
                        Manager.getStoreManager().addEnableDisableTerminal(terminalP.getId());
                    }
                } else if (eventMessage instanceof DisconnectEvent) {
                    DisconnectEvent disconnectEvent = (DisconnectEvent)eventMessage;
                    Terminal terminalP = Manager.getTerminal(disconnectEvent);
                    if(terminalP != null) {
                        terminalP.resetEventClientEndPoint();
                    }
                } else if(eventMessage instanceof UndeliverableEvent) {
                    UndeliverableEvent undeliverableEvent = (UndeliverableEvent)eventMessage;
                    Terminal terminalP = Manager.getTerminal(undeliverableEvent);
                    if(terminalP != null && undeliverableEvent.getMappable() instanceof RequestEventMessage) {
                        RequestEventMessage requestEventMessage = (RequestEventMessage)undeliverableEvent.getMappable();
                        // A synthetic error response is passed to the addressed terminal's
                        // fireEvent, so a sender waiting on that request can receive an error
                        // status instead of waiting until timeout.
                        terminalP.fireEvent(new ResponseEventMessage(requestEventMessage, Application.generateErrorStatus("Unable to connect to: " + requestEventMessage.getUrl())));
                    }
                } else {
                    if(eventMessage.getDate() != null) {
                        // lastEventTime keeps the newest date seen per host; an older date does
                        // not lower it.
                        setLastEventTime(eventMessage.getHostAddress(), eventMessage.getDate().getTime());                
                    }
                    terminal.fireEvent(eventMessage);
                }
            }
        }

        /**
         * A null message sends a plain "ping", but only while the terminal's network name still
         * equals hostAddress. Other messages are stamped with the loaded store's id as rootId, the
         * value the receiving onMessage checks, then serialized to JSON and sent.
         */
        public void sendMessage(EventMessage eventMessage) throws Exception {
            if(eventMessage == null) {
                if(this.hostAddress.equals(this.terminal.getNetworkName())) {
                    this.send("ping");
                }
            } else {
                if(Manager.getStore() != null) {
                    eventMessage.setRootId(Manager.getStore().getId());
                }
                ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                String json = mapper.writeValueAsString(eventMessage);
                this.send(json);
            }
        }
        
        /**
         * Only the OPEN state counts. A connecting or closing socket is reported as not open,
         * which makes getEventClientEndPoint replace it.
         */
        public boolean isOpen() {
            return getReadyState() == WebSocketState.OPEN;
        }
        
        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
        
        /*** PUBLIC STATIC FUNCTIONS ***/

        public static long getLastEventTime(String hostAddress) {
            // Returns 0 when the host has never sent a dated event.
            synchronized(lastEventTime) {
                Long time = lastEventTime.get(hostAddress);
                return time == null ? 0 : time;                
            }
        }
        
        /**
         * Returns the newest time across all hosts, or null when none has been recorded.
         */
        public static Long getLastEventTime() {
            Long result = null;
            synchronized(lastEventTime) {
                Collection<Long> times = lastEventTime.values();
                for (Iterator it = times.iterator(); it.hasNext();) {
                    Long time = (Long)it.next();
                    if(result == null) {
                        result = time;
                    } else {
                        result = Math.max(result, time); 
                    }
                }
            }
            return result;
        }
        
        /*** PROTECTED STATIC FUNCTIONS ***/

        protected static void setLastEventTime(String hostAddress, long time) {
            // Keeps the maximum per host. getLastEventTime returns 0 for an unknown host, so the
            // first dated event with a positive time is always stored.
            synchronized(lastEventTime) {
                Long lastTime = getLastEventTime(hostAddress);   
                if(lastTime == null || lastTime < time) {
                    lastEventTime.put(hostAddress, time);
                }
            }
        }
        
        public String getTerminalInfo() {
            return terminal.getName() + " (" + terminal.getNetworkName() + ")";
        }
    }
    
    /**
     * Wait handle for one request in sendMessageAndWait. It is an inner, non-static class, so
     * fireEvent removes the handle through its owning Terminal; since the map is static, that
     * owner need not be the terminal whose socket received the reply.
     */
    public class ExclusiveEventMessageListener implements EventMessageListener {
        protected RequestEventMessage requestEventMessage;
        protected ResponseEventMessage responseEventMessage;
        
        public ExclusiveEventMessageListener(RequestEventMessage requestEventMessage) {
            this.requestEventMessage = requestEventMessage;
        }
        
        /***  EventMessageListener ***/
        
        public synchronized void fireEvent(EventMessage eventMessage) {
            // fireEvent is synchronized, so notify holds the monitor and can run only after the
            // sender has entered wait. A message that is not a ResponseEventMessage still wakes
            // the sender, which then sees a null response.
            Terminal.this.removeExclusiveEventMessageListener(requestEventMessage);
            if(eventMessage instanceof ResponseEventMessage) {
                responseEventMessage = (ResponseEventMessage)eventMessage;
            }
            this.notify();
        }

        /**
         * Returns null after a timeout, after a disconnect wake-up, or when the wake-up message
         * was not a response.
         */
        public ResponseEventMessage getResponseEventMessage() {
            return responseEventMessage;
        }
    }

}
