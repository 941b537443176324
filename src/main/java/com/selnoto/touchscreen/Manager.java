/*
 * Loads the store and this terminal from stored JSON files, then starts and holds every background
 * service, payment handler, peripheral and network link the touchscreen client needs, and hands
 * them out through static getters. Startup runs through getStore(oid, selnoto): it opens the
 * database, loads or rebuilds the store and terminal, then calls init, which runs startThreads
 * (managers in dependency order), the master/slave link and the device setup methods.
 * paramsChanged later rebuilds only the parts whose configuration changed. Card, bar code, chip
 * and RFID reads arrive in read and leave as UI event messages on FormManager.WSSERVICE. Order
 * changes from OrderManager are merged into the working order on a dedicated single thread under
 * the order lock. Nearly all state lives in static fields shared across threads.
 */
package com.selnoto.touchscreen;

import com.codename1.compat.java.util.Objects;
import com.codename1.db.Database;
import com.codename1.ext.codescan.CodeScanner;
import com.codename1.ext.codescan.ScanResult;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.io.Util;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Rest;
import com.codename1.system.NativeLookup;
import com.codename1.util.Base64;
import com.codename1.util.EasyThread;
import com.codename1.util.StringUtil;
import com.codename1.util.regex.StringReader;
import com.selnoto.Announcer;
import com.selnoto.Selection;
import com.selnoto.db.Mappable;
import com.selnoto.device.BarCodeReadListener;
import com.selnoto.device.CallData;
import com.selnoto.device.CallerIDDotCom;
import com.selnoto.device.CardData;
import com.selnoto.device.CardReadListener;
import com.selnoto.device.IDTechReader;
import com.selnoto.device.KeyboardWedgeBarCodeReader;
import com.selnoto.device.KeyboardWedgeReader;
import com.selnoto.device.MagTekReader;
import com.selnoto.device.MagneticCard;
import com.selnoto.device.MagneticReader;
import com.selnoto.device.MagneticReaderAdapter;
import com.selnoto.device.RFIDReadListener;
import com.selnoto.device.RFIDReader;
import com.selnoto.event.DisconnectEvent;
import com.selnoto.event.DiscoveryEvent;
import com.selnoto.event.EventClientEndPoint;
import com.selnoto.event.EventMessage;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.net.DynamicMasterSlave;
import com.selnoto.net.DynamicMasterSlaveWS;
import com.selnoto.net.Security;
import com.selnoto.net.Utils;
import com.selnoto.net.WebSocketManager;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.WSServer;
import com.selnoto.one.device.BiometricReader;
import com.selnoto.one.device.CallerIDDotComUDP;
import com.selnoto.one.device.KeyEventDispatcher;
import com.selnoto.one.device.PrinterHandlerManager;
import com.selnoto.one.device.ScaleECRAdapter;
import com.selnoto.one.device.ScaleNCIAdapter;
import com.selnoto.one.push.OkSseMonitor;
import com.selnoto.one.push.handler.NotificationHandler;
import com.selnoto.one.push.id.Subject;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.PayByQrCode;
import com.selnoto.one.ui.Utilities;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.OrderMergedCurrent;
import com.selnoto.touchscreen.ui.RFID;
import com.selnoto.touchscreen.ui.Scan;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.touchscreen.wineemotion.ChipReadListener;
import com.selnoto.touchscreen.wineemotion.ChipReader;
import com.selnoto.touchscreen.wineemotion.WineEmotionManager;
import com.selnoto.util.CallerIDHandler;
import com.selnoto.util.CallerIDHandlerWS;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.EventObjectListener;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.littlemonkey.qrscanner.QRScanner;

/**
 * One instance acts as listener for master changes (fireEvent), order changes (fireChange) and
 * device reads (read). Its state is almost all static, so a second instance would share it.
 */
public class Manager implements EventObjectListener, OrderManager.OrderManagerChangeListener, WebSocketManager, CardReadListener, BarCodeReadListener, ChipReadListener, RFIDReadListener  {

    /**
     * Checked with exists() in initDatabase to decide whether the table must be created, and
     * deleted by resetDatabase before the database is recreated.
     */
    public static final String DATABASE_NAME = "selnoto.db";

    /**
     * getStore writes this name into the terminal record when the store was rebuilt or the
     * profile's terminal id is not in the store.
     */
    private static final String dummyTerminalName = "-TS-";

    /**
     * Each EasyThread runs its queued tasks one after another on its own thread. This one
     * serializes FireChangeRunnable merges, so two order changes are never merged at the same time
     * on it.
     */
    private static final EasyThread fireChangeThread = EasyThread.start("Manager FireChangeRunnable");
    /**
     * Runs status sends, chip reader start and stop, and the subnet discovery scan, so callers
     * such as UI code are not blocked by them.
     */
    private static final EasyThread terminalStatusThread = EasyThread.start("Manager TerminalStatus");
    /**
     * Monitor for the read-compare-write in setLastSuccessfulConnectToServer, so two threads
     * recording successes cannot move the time backwards.
     */
    private static final Object lock = new Object();

    /**
     * Milliseconds of the latest successful request to the store server. It stays null until the
     * first success and only ever increases.
     */
    private static Long lastSuccessfulConnectToServer = null;

    /**
     * retrieveOrdersFromMaster lets the getOrders retry thread fall back to the master terminal
     * until one master fetch succeeds. initialized is set at the very end of the first init, so
     * later calls skip the one-time setup.
     */
    private static boolean retrieveOrdersFromMaster = true, initialized = false;
    private static Store store                          = null;

    /**
     * This device's terminal object, created with id -1. getStore assigns the profile's terminal
     * id to it only when the store holds no terminal with that id.
     */
    private static final Terminal terminal              = new Terminal(-1);
    private static User user                            = null;

    private static Database database = null;

    /**
     * Elects a master among the store's terminals over WebSockets. init sets this Manager as its
     * WebSocketManager and as its master-change listener.
     */
    private static final DynamicMasterSlaveWS dynamicMasterSlave = new DynamicMasterSlaveWS(terminal);
    /**
     * Platform implementations looked up through NativeLookup. Every use in this class first
     * checks isSupported(), so on platforms without them the calls do nothing.
     */
    private static final WSServer wsServer = NativeLookup.create(WSServer.class);
    private static final KeyEventDispatcher keyEventDispatcher = NativeLookup.create(KeyEventDispatcher.class);
    private static final PrinterHandlerManager printerHandlerManager = NativeLookup.create(PrinterHandlerManager.class);
    /**
     * Looked up only on Windows and null elsewhere, which is why every biometric method below
     * checks for null before isSupported().
     */
    private static final BiometricReader biometricReader = Configuration.isWindows() ? NativeLookup.create(BiometricReader.class) : null;
    private static final NotificationHandler notificationHandler = new NotificationHandler();
    /**
     * Secret the push monitor is currently connected with, or null when disconnected. startMonitor
     * reconnects only when the terminal's SECRET_PUSH differs from this value.
     */
    private static String monitorSecretPush = null;

    private static UIManager uiManager = null;
    private static StoreManager storeManager = null;
    private static OrderManager orderManager = null;
    private static EmailManager emailManager = null;
    private static NoSaleManager noSaleManager = null;
    private static PrinterManager printerManager = null;
    private static KVDManager kvdManager = null;
    private static RemoteLockManager remoteLockEventManager = null;
    private static IntegrationManager integrationManager = null;

    private static PaymentHandlerAdapter creditPaymentHandler = null;
    private static FileReplicatorWS creditFileReplicator = null;

    private static PaymentHandlerAdapter giftPaymentHandler = null;
    private static FileReplicatorWS giftFileReplicator = null;

    private static PaymentHandlerAdapter roomChargePaymentHandler = null;
    private static FileReplicatorWS roomChargeFileReplicator = null;

    private static PaymentHandlerAdapter onlineCreditPaymentHandler = null;

    private static PaymentHandlerAdapter playCardPaymentHandler = null;

    private static CallerIDHandler callerIDHandler = null;
    private static CallerIDDotCom callerIDDotCom = new CallerIDDotCom();
    private static com.selnoto.one.device.CallerIDDotCom callerIDDotComDevice = null;
    private static CallerIDDotComUDP callerIDDotComDeviceUDP = null;

    /**
     * One TerminalClient per payment terminal, filled lazily by getTerminalClient(store,
     * paymentTerminal) so repeated lookups reuse the same client.
     */
    private static final HashMap<com.selnoto.PaymentTerminal, TerminalClient> terminalClients = new HashMap();

    /**
     * Snapshot of the working order as last sent. Printing and merging diff the working order
     * against it, and mergeCurrentOrderIfNeeded replaces it with the merged backup.
     */
    private static OrderBackupManager orderBackupManager = new OrderBackupManager();

    /**
     * Base font percentage currently written to the stylesheet. paramsChanged rewrites the CSS
     * only when TS_BASE_FONT_SIZE differs from it.
     */
    private static String baseFontSize = "62.5";

    /**
     * Last status actually sent. sendTerminalStatus compares a fresh status against it with equals
     * and sends nothing when they match.
     */
    private static TerminalStatus last = new TerminalStatus();
    private static boolean pendingSetupRestart = false;
    /**
     * Makes startPendingSetupTimer schedule the delayed restart only for the first caller.
     */
    private static boolean handlingPendingSetup = false;
    /**
     * doNotSendOnPay is read from the store parameter on each newOrder. Once activateDoNoSendOnPay
     * also sets doNotSendOnPayActivated, the next printer run diffs against a blank order so every
     * item prints, and both flags are then cleared.
     */
    private static boolean doNotSendOnPay = false;
    private static boolean doNotSendOnPayActivated = false;

    private static MagneticReaderAdapter cardReader = null;
    /**
     * Chooses how read turns a swipe into a UI payload: raw card data, an encrypted payment card,
     * a customer lookup or a user login. The default is user login.
     */
    private static int cardReaderMode = Manager.CARD_READER_MODE_USER;
    public static final int CARD_READER_MODE_PLAIN = 0;
    public static final int CARD_READER_MODE_CREDIT = 1;
    public static final int CARD_READER_MODE_CUSTOMER = 2;
    public static final int CARD_READER_MODE_USER = 3;

    private static KeyboardWedgeBarCodeReader barCodeReader = null;
    /**
     * Stored for callers through the getter and setter. read sends every keyboard-wedge scan the
     * same way whatever this mode is.
     */
    private static int barCodeReaderMode = Manager.BAR_CODE_READER_MODE_PLAIN;
    public static final int BAR_CODE_READER_MODE_PLAIN = 0;
    public static final int BAR_CODE_READER_MODE_CUSTOMER = 1;
    public static final int BAR_CODE_READER_MODE_ITEM = 2;

    /**
     * Count of callers that currently want the chip reader. The reader is started when the count
     * leaves 0 and shut down when it returns to 0.
     */
    private static int chipReaderEnable = 0;

    /**
     * Count of callers that currently want the RFID reader. The device is connected on the first
     * enable and disconnected when the count drops back to 0.
     */
    private static int rfidReaderEnable = 0;

    private static RFIDReader rfidReader = null;

    private static ScaleECRAdapter scaleECR = null;
    private static ScaleNCIAdapter scaleNCI = null;

    private static ChipReader chipReader = null;

    /**
     * Caller ID settings that were last applied. paramsChanged loads a fresh copy and
     * reinitializes the handler only when the two differ.
     */
    private CallerIDParams callerIDParams = new CallerIDParams();

    /**
     * Scale settings last applied by initScale. paramsChanged compares new configuration against
     * them to decide whether to reconnect. scaleUnit is the unit code getWeight expects the scale
     * to report; any other code is rejected.
     */
    private static String scaleProtocolType = null;
    private static String scaleConnectionType = null;
    private static String scaleUrl = null;
    private static int scaleUnit = 4;

    /**
     * Instance copies of the reader settings last applied by initCardReader and initRFIDReader.
     * paramsChanged compares fresh configuration against them.
     */
    private String	  cardReaderConnectionType = null, cardReaderType = null, rfidReaderConnectionType = null, rfidReaderUrl = null,  barCodeReaderType 	= null;
    /**
     * Written every 10 seconds by the constructor's timer and read through isHasValidIP.
     */
    private boolean	  hasValidIP												  = false;

    static {
        // Where the native dispatcher exists it is connected once at class load. On Android
        // without it, Codename One is asked to pass key events on instead.
        if (keyEventDispatcher.isSupported()) {
            Log.p("************ KeyEventDispatcher.connect() ************");
            keyEventDispatcher.connect();
        } else if (Configuration.isAndroid()) {
            com.codename1.ui.Display.getInstance().setProperty("android.propogateKeyEvents", "true");
        }
    }
    
    /**
     * Starts the WebSocket server before the terminal's event end point is requested, so the end
     * point has a local server to reach. The terminal's network name is cleared here; getStore
     * sets it later for a rebuilt or unknown terminal.
     */
    public Manager() {
        startWSServer();

        Terminal terminal = getTerminal();

        terminal.setNetworkName("");
        terminal.getEventClientEndPoint();

        Log.p("************ Manager: initUIManager ************");
        initUIManager();

        try {
            // Polls every 10 seconds from time 0. A change in IP validity in either direction
            // restarts the WebSocket server and refreshes the footer, so sockets bound to an old
            // or missing address are replaced.
            new Timer().schedule(new TimerTask() {
                // Starts true, so a first poll that finds no valid IP counts as a change and
                // triggers a restart, while a valid IP at start does not.
                boolean lastIPValid = true;
                @Override
                public void run() {
                    try {
                        final boolean hasValidIP = Utils.hasValidIP();
                        Manager.this.hasValidIP = hasValidIP;
                        if (!lastIPValid && hasValidIP) {
                            // restartWSServer blocks until this terminal reports connected again,
                            // so this timer thread waits there and misses polls until then.
                            restartWSServer();
                            FormManager.updateFooter();
                        } else if (lastIPValid && !hasValidIP) {
                            restartWSServer();
                            FormManager.updateFooter();
                        }
                        lastIPValid = hasValidIP;
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }, 0, 10000);
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Counts only requests whose URL contains the store server URL. A request to any other host
     * leaves the timestamp unchanged.
     */
    public static void setLastSuccessfulConnectToServer(RequestBuilder builder) {
        if (builder.getRequestUrl().contains(RestClient.getServerUrl(getStore()))) {
            synchronized (lock) {
                setLastSuccessfulConnectToServer(System.currentTimeMillis());
            }
        }
    }

    public static void setLastSuccessfulConnectToServer(long lastSuccessfulConnectToServer) {
        synchronized (lock) {
            // Keeps the larger value. With 1000 stored, a late call carrying 900 leaves 1000 in
            // place, while 1200 replaces it.
            if (Manager.lastSuccessfulConnectToServer == null || lastSuccessfulConnectToServer > Manager.lastSuccessfulConnectToServer) {
                Manager.lastSuccessfulConnectToServer = lastSuccessfulConnectToServer;
            }
        }
    }

    public static Long getLastSuccessfulConnectToServer() {
        return lastSuccessfulConnectToServer;
    }

    public static boolean isOnlineBasedOnLastSuccessfulConnectToServer() {
        final Long last = getLastSuccessfulConnectToServer();
        // The terminal counts as online when the last success is younger than 1.5 store-manager
        // sleep intervals. With the default 30000 ms interval the window is 45000 ms: a success 40
        // s ago gives true, one 50 s ago gives false, and no success at all gives false. The store
        // manager must already exist.
        if (last != null && DateUtils.getElapsed(last) < getStoreManager().getSleepInterval() * 1.5) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public boolean isHasValidIP() {
        return hasValidIP;
    }

    public static Store getStore() {
        return store;
    }

    public static Terminal getTerminal() {
        return terminal;
    }

    public static Terminal getTerminalByUrl(String url) {
        Terminal terminal = null;

        String hostAddress = null;
        int indexOfProtocol = url.indexOf("://");
        if (indexOfProtocol != -1) {
            hostAddress = url.substring(indexOfProtocol + 3);
        }
        if (hostAddress != null) {
            int indexOfPort = hostAddress.indexOf(":");
            if (indexOfPort != -1) {
                hostAddress = hostAddress.substring(0, indexOfPort);
            }
        }

        if (hostAddress != null) {
            terminal = getStore().getTerminal(hostAddress);
        }

        return terminal;
    }

    public static Terminal getMasterTerminal() {
        Terminal terminal = null;

        // Null when no master has been elected yet or when the master's host address matches no
        // terminal in the store.
        final InetAddress master = getDynamicMasterSlave().getMaster();
        if (master != null) {
            terminal = store.getTerminal(master.getHostAddress());
        }

        return terminal;
    }

    public static void resetMasterTerminalEventClientEndPoint() {
        Terminal masterTerminal = getMasterTerminal();
        if (masterTerminal != null) {
            Log.p("************ resetMasterTerminalEventClientEndPoint: " + masterTerminal.getName());
            // The reset drops the old connection and the getEventClientEndPoint call that follows
            // opens a new one right away instead of waiting for the next use.
            masterTerminal.resetEventClientEndPoint();
            masterTerminal.getEventClientEndPoint();
        }
    }

    public static void sendMessage(EventMessage eventMessage) throws Exception {
        terminal.sendMessage(eventMessage);
    }

    public static ResponseEventMessage sendMessageAndWait(RequestEventMessage eventMessage) throws Exception {
        return terminal.sendMessageAndWait(eventMessage);
    }

    public static void sendTerminalStatus() {
        sendTerminalStatus(new Date());
    }

    public static void sendTerminalStatus(final Date date) {
        // Builds the status on terminalStatusThread so callers are not blocked. When it equals the
        // last one sent, nothing goes out, so repeated calls with unchanged state cost only the
        // comparison. Errors are logged and the last status is kept.
        terminalStatusThread.run(() -> {
            try {
                final TerminalStatus status = new TerminalStatus(Selnoto.getInstance());
                status.setDate(date);
                synchronized (last) {
                    if (!last.equals(status)) {
                        UIEventMessage message = new UIEventMessage();

                        message.setHostAddress(getTerminal().getNetworkName());
                        message.setDate(date);
                        message.setMappable(status);
                        FormManager.WSSERVICE.fireEvent(message);

                        last = status;
                    }
                }
            } catch (final Exception ex) {
                Log.e(ex);
            }
        });
    }

    public static void resetAllEventClientEndPoints() {
        // Does nothing until a store is loaded. Each terminal's end point is reset so it
        // reconnects on its next use.
        if (getStore() != null) {
            final Enumeration<com.selnoto.Terminal> terminals = getStore().getTerminals();
            while (terminals.hasMoreElements()) {
                ((Terminal)terminals.nextElement()).resetEventClientEndPoint();
            }
        }
    }

    public static User getUser() {
        return user;
    }

    public static void setUser(User user) {
        Manager.user = user;
    }

    public static void populateAndSendMessage(EventMessage eventMessage) throws Exception {
        // Stamps the sender id, host address and current time on the message, then sends it
        // through this terminal.
        eventMessage.setSourceId(getTerminal().getId());
        eventMessage.setHostAddress(getTerminal().getNetworkName());
        eventMessage.setDate(new Date());
        sendMessage(eventMessage);
    }

    public static ResponseEventMessage populateAndSendMessageAndWait(RequestEventMessage eventMessage) throws Exception {
        eventMessage.setSourceId(getTerminal().getId());
        eventMessage.setHostAddress(getTerminal().getNetworkName());
        eventMessage.setDate(new Date());
        // A timeout of 0 means none was set, so the configured socket read timeout is used
        // instead. A null result means the wait ran out; it is logged and returned as null.
        if (eventMessage.getTimeout() == 0) {
            eventMessage.setTimeout(Configuration.getSocketReadTimeout());
        }
        final ResponseEventMessage result = sendMessageAndWait(eventMessage);
        if (result == null) {
            Log.p("************ populateAndSendMessageAndWait timeout: " + eventMessage.getUrl());
        }
        return result;
    }

    public static Terminal getTerminal(EventMessage eventMessage) {
        Terminal result = getTerminal();
        if (eventMessage instanceof RequestEventMessage) {
            final RequestEventMessage requestEventMessage = (RequestEventMessage)eventMessage;
            // Takes the first store terminal whose non-empty network name occurs anywhere in the
            // request URL. Messages that are not requests, or requests without a URL, go to this
            // terminal.
            if (requestEventMessage.getUrl() != null && !requestEventMessage.getUrl().isEmpty()) {
                final Enumeration<com.selnoto.Terminal> terminals = getStore().getTerminals();
                while (terminals.hasMoreElements()) {
                    final Terminal t = (Terminal)terminals.nextElement();
                    if (t.getNetworkName() != null && !t.getNetworkName().isEmpty()) {
                        if (requestEventMessage.getUrl().indexOf(t.getNetworkName()) != -1) {
                            result = t;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public static Terminal getTerminal(DisconnectEvent disconnectEvent) {
        if (disconnectEvent != null && disconnectEvent.getHostAddress() != null) {
            return getTerminal(disconnectEvent.getHostAddress());
        } else {
            return null;
        }
    }

    /**
     * Exact match on network name; terminals without a name are skipped. hostAddress must not be
     * null, and the result is null when nothing matches.
     */
    public static Terminal getTerminal(String hostAddress) {
        final Enumeration<com.selnoto.Terminal> terminals = getStore().getTerminals();
        while (terminals.hasMoreElements()) {
            final Terminal t = (Terminal)terminals.nextElement();
            if (t.getNetworkName() != null && !t.getNetworkName().isEmpty()) {
                if (hostAddress.equals(t.getNetworkName())) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * The guarded block runs once per process. Announcer state is restored first, managers come
     * next through startThreads, then master/slave election and devices. The initialized flag is
     * set last, so a failure before it lets a later call retry. The loaded branch at the end runs
     * on every call.
     */
    public synchronized void init(final boolean loaded) {

        if (!initialized) {
            Log.p("************ Manager.init(" + loaded + ") ************");

            for (com.selnoto.KitchenDisplay kitchenDisplay : getStore().getKitchenDisplays()) {
                try {
                    ((KitchenDisplay) kitchenDisplay).readAnnouncerStatus(getDatabase());
                } catch (final IOException ex) {
                    Log.e(ex);
                    resetDatabase();
                }
            }

            for (com.selnoto.Printer printer : getStore().getPrinters()) {
                try {
                    ((Printer) printer).readAnnouncerStatus(getDatabase());
                } catch (final IOException ex) {
                    Log.e(ex);
                    resetDatabase();
                }
            }

            dynamicMasterSlave.setWebSocketManager(this);
            OkSseMonitor.getInstance().addListener(notificationHandler);

            Log.p("************ Manager.getTerminal().getInfo() ************");
            getTerminal().getInfo();

            Log.p("************ startThreads ************");
            startThreads();

            Log.p("************ initDynamicMasterSlave ************");
            // Demo mode registers the master-change listener but never starts election.
            initDynamicMasterSlave(!Selnoto.isDemoMode());
            // Runs after startThreads, because it needs the store, order, email and no-sale
            // managers that startThreads creates.
            refreshSleepIntervals();

            // All device setups share one try, so an exception in one of them skips every setup
            // after it in this list.
            try {
                initCallerIDHandler();
                initCardReader();
                initBarCodeReader();
                initBiometricReader();
                initScale();
                initDisplay();
                initRFIDReader();
            } catch (final Exception ex) {
                Log.e(ex);
            }

            if (!Selnoto.isDemoMode()) {
                // Demo mode skips both the order download and the store event, since there is no
                // server to fetch from.
                getOrders(getOrderManager());
                getOrderManager().batchIdChange(getStore().getBatchId());

                Log.p("loadStore: StoreManager.fireEvent(store)");
                StoreManager.fireEvent(getStore());
            }

            fireActivity(new ActivityEvent(ActivityEvent.STARTUP_SELNOTO, this));

            try {
                // Writes this terminal's record with the flag set; a failure is only logged.
                getStoreManager().writeTerminal(true);
            } catch (final Exception ex) {
                Log.e(ex);
            }

            initialized = true;

        }

        if (loaded) {
            // Runs on every call with loaded set, even after the first init, marking the store
            // loaded and pushing a fresh status.
            getStore().setLoaded(true);
            sendTerminalStatus();
        }

    }

    private void refreshSleepIntervals() {
        // Defaults are 30000 ms for the store manager and 5000 ms for the order, email and no-sale
        // managers.
        getStoreManager().setSleepInterval(Configuration.getIntegerParam("TS_STORE_MANAGER_SLEEP_INTERVAL", 30000));
        getOrderManager().setSleepInterval(Configuration.getIntegerParam("TS_ORDER_MANAGER_SLEEP_INTERVAL", 5000));
        getEmailManager().setSleepInterval(Configuration.getIntegerParam("TS_EMAIL_MANAGER_SLEEP_INTERVAL", 5000));
        getNoSaleManager().setSleepInterval(Configuration.getIntegerParam("TS_NO_SALE_MANAGER_SLEEP_INTERVAL", 5000));
    }

    /**
     * Runs three fetches in a fixed order: by offset, new orders by remote id, then orders by
     * remote id. If any throws, a background thread repeats all three every 5 seconds until one
     * full pass succeeds. This call returns at once and the retries continue in the background.
     */
    public void getOrders(OrderManager om) {
        try {
            getOrderManager().getOrdersByOffset(RestClient.getServerUrl(getStore()), false);
            getOrderManager().getNewOrdersByRemoteId(RestClient.getServerUrl(getStore()), false);
            getOrderManager().getOrdersByRemoteId(RestClient.getServerUrl(getStore()), false);
        } catch (final Exception ex) {
            Log.e(ex);
            new Thread(() -> {
                boolean success = false;
                while (!success) {
                    try {
                        getOrderManager().getOrdersByOffset(RestClient.getServerUrl(getStore()), false);
                        getOrderManager().getNewOrdersByRemoteId(RestClient.getServerUrl(getStore()), false);
                        getOrderManager().getOrdersByRemoteId(RestClient.getServerUrl(getStore()), false);
                        success = true;
                    } catch (final Exception ex1) {
                        Log.e(ex1);
                        // While the server is unreachable, a terminal that is not master may pull
                        // orders straight from the master. It pages from the current order count
                        // in steps of 250. After one successful master pull the flag turns off,
                        // and later retries use only the server.
                        if (retrieveOrdersFromMaster && !getDynamicMasterSlave().isMaster()) {
                            final InetAddress master = getDynamicMasterSlave().getMaster();
                            if (master != null) {
                                try {
                                    final OrderClient orderClient = new OrderClient();
                                    final String hostAddress = master.getHostAddress();
                                    // An empty master host address falls back to the store's own
                                    // URL.
                                    final String url = (hostAddress != null && !hostAddress.equals("")) ? RestClient.getUrl(hostAddress) : RestClient.getUrl(store);
                                    orderClient.getOrdersByOffset(url, store, getOrderManager().size(), 250, false);
                                    orderClient.getNewOrdersByRemoteId(url, store, 1, false);
                                    orderClient.getOrdersByRemoteId(url, store, 1, false);
                                    retrieveOrdersFromMaster = false;
                                } catch (final Exception ex2) {
                                    Log.e(ex2);
                                }
                            }
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (final InterruptedException ex2) {
                        }
                    }
                }
            }, "selnoto getOrders").start();
        }
    }

    /**
     * The order matters. The store manager is created first, then the method blocks in 500 ms
     * steps until the store file exists. The order manager must exist before the printer and KVD
     * managers, which register as its change listeners, and before payment handlers, which are
     * given the email manager. initOrderManager runs before startOrderManager.
     */
    private synchronized void startThreads() {

        Selnoto.getResourceBundle();

        Log.p("************ initStoreManager ************");
        initStoreManager(getStore());

        try {
            // There is no time limit here: startup stays in this loop for as long as the store
            // file is missing.
            while (!Selnoto.storeFileExists()) {
                Util.sleep(500);
            }
        } catch (final Exception ex) {
        }

        Log.p("************ initRemoteLockEventManager ************");
        initRemoteLockEventManager();

        Terminal terminal = getTerminal();

        terminal.addPropertyChangeListener(Selnoto.getInstance());

        Log.p("************ createOrderManager ************");
        createOrderManager(getStore());
        initEmailManager(getStore());
        initNoSaleManager(getStore());
        initPrinterManager(getStore(), terminal);
        initKVDManager(store, terminal);
        initIntegrationManager(store, terminal);

        Log.p("************ initPaymentHandlers ************");
        initPaymentHandlers(getStore());

        Log.p("************ initOrderManager ************");
        initOrderManager();

        Log.p("************ startOrderManager ************");
        startOrderManager();

        startPrinterHandlerManager();
        startIntegrationManager();
        startMonitor();

    }

    public void stopThreads() {
        // The exit activity is fired first, while the integration manager still exists.
        // shutdownIntegrationManager later sets it to null, and fireActivity drops events after
        // that.
        fireActivity(new ActivityEvent(ActivityEvent.EXIT_SELNOTO, this));

        closeConnections();
        Display.resetEventSocket();
        shutdownWSServer();
        shutdownDynamicMasterSlave();
        shutdownIntegrationManager();
        shutdownRemoteLockEventManager();
        shutdownNoSaleManager();
        shutdownPrinterManager();
        shutdownEmailManager();
        shutdownOrderManager();
        shutdownStoreManager();
        shutdownPrinterHandlerManager();
        shutdownBiometricReader();
        shutdownRFIDReader();
    }

    private synchronized void initDatabase() {

        Log.p("************ initDatabase ************");
        // Skipped on JavaScript and when a database is already open. Any failure is logged and
        // leaves database null, which later callers receive from getDatabase.
        if (database == null && !Configuration.isJavascript()) {

            try {

                // Checked before openOrCreate, since opening creates the file. The table is
                // therefore created only on a first open or after resetDatabase has deleted the
                // file.
                boolean init = !com.codename1.ui.Display.getInstance().exists(DATABASE_NAME);
                Log.p("************ openOrCreate ************");
                database = com.codename1.ui.Display.getInstance().openOrCreate(DATABASE_NAME);
                if (init) {

                    Log.p("************ init ************");
                    database.execute("CREATE TABLE `announcer_status` ( `store_id` int(11) NOT NULL default '0', `batch_id` int(11) NOT NULL default '0', `announcer_id` int(11) NOT NULL default '0', `type` varchar(255) default NULL, `selection_remote_id` varchar(32) default '', `status` tinyint default NULL, `level` smallint(6) NOT NULL default '0', `quantity` smallint(6) NOT NULL default '1', `voided` smallint(6) NOT NULL default '1', `local_created` bigint default NULL,   `orig_local_created` bigint default NULL,   `date_created` bigint default NULL, PRIMARY KEY (`store_id`,`batch_id`,`announcer_id`,`type`,`selection_remote_id`,`status`,`level`,`local_created`,`orig_local_created`));");

                }

            } catch (final Exception ex) {
                Log.e(ex);
            }
        }
        Log.p("************ initDatabase DONE ************");

    }

    public static Database getDatabase() {
        return database;
    }

    /**
     * Only acts on an open database: it closes it, deletes the file, then initDatabase sees no
     * file and recreates the empty table.
     */
    public void resetDatabase() {

        Log.p("************ resetDatabase ************");

        try {

            if (database != null) {
                database.close();
                database = null;
                com.codename1.ui.Display.getInstance().delete(DATABASE_NAME);
                initDatabase();
            }

        } catch (final Exception ex) {
            Log.e(ex);
        }

        Log.p("************ resetDatabase DONE ************");

    }

    public WSServer getWSServer() {
        return wsServer;
    }

    public static void fatalException(Store store, Terminal terminal, Exception ex) {
        // A missing parameter parses as false, so by default the order manager status is dumped
        // and the terminal is flagged to have its log retrieved.
        if (!Boolean.parseBoolean(store.getParam("IGNORE_FATAL_EXCEPTION"))) {
            com.selnoto.one.Log.dumpOrderManagerStatus();
            terminal.setRetrieveLog(true);
        }
    }

    public void fireEvent(EventObject eventObject) {
        // Only master changes are handled. They change what the status reports, so a fresh status
        // is sent.
        if (eventObject instanceof DynamicMasterSlave.MasterChangeEvent) {
            Log.p("DynamicMasterSlave.MasterChangeEvent - master: " + dynamicMasterSlave.isMaster());
            sendTerminalStatus();
        }
    }

    public static DynamicMasterSlave getDynamicMasterSlave() {
        return dynamicMasterSlave;
    }

    /**
     * When start is set, debug is forced on and slave-only is decided before start() is called.
     * Both are then set again from configuration, so TS_DYN_MS_DBG wins after startup. Handhelds,
     * kitchen displays and kiosks are slave-only and never become master.
     */
    public void initDynamicMasterSlave(boolean start) {
        dynamicMasterSlave.addMasterChangeListener(this);
        if (start) {
            dynamicMasterSlave.setDebug(true);
            dynamicMasterSlave.setSlaveOnly(getTerminal().isHandheld() || getTerminal().isKVD(store) || getTerminal().isKiosk());
            dynamicMasterSlave.start();
        }

        dynamicMasterSlave.setDebug(Configuration.getBooleanParam("TS_DYN_MS_DBG"));
        dynamicMasterSlave.setSlaveOnly(getTerminal().isHandheld() || getTerminal().isKVD(store) || getTerminal().isKiosk());
    }

    public void shutdownDynamicMasterSlave() {
        dynamicMasterSlave.shutdown();
    }

    public static UIManager getUIManager() {
        return uiManager;
    }

    public static StoreManager getStoreManager() {
        return storeManager;
    }

    public static OrderManager getOrderManager() {
        return orderManager;
    }

    public static OrderBackupManager getOrderBackupManager() {
        return orderBackupManager;
    }

    public static PrinterManager getPrinterManager() {
        return printerManager;
    }

    public static KVDManager getKVDManager() {
        return kvdManager;
    }

    public static RemoteLockManager getRemoteLockEventManager() {
        return remoteLockEventManager;
    }

    public static EmailManager getEmailManager() {
        return emailManager;
    }

    public static NoSaleManager getNoSaleManager() {
        return noSaleManager;
    }

    public static IntegrationManager getIntegrationManager() {
        return integrationManager;
    }

    protected void initUIManager() {
        // Creates the UI manager once and reuses it; the store overload only swaps the store it
        // holds.
        if (uiManager == null) {
            uiManager = new UIManager();
        }
    }

    protected void initUIManager(Store store) {
        initUIManager();
        uiManager.setStore(store);
    }

    /**
     * Replaces any previous store manager. The new one listens for this terminal's event messages
     * and runs one synchronous process pass, with errors logged, before its own thread starts, so
     * the store is refreshed before the rest of startup.
     */
    protected void initStoreManager(Store store) {

        if (storeManager != null) {
            storeManager.shutdown();
        }

        Log.p("************ initStoreManager ************");
        storeManager = new StoreManager(store);
        storeManager.setSleepInterval(Configuration.getIntegerParam("TS_STORE_MANAGER_SLEEP_INTERVAL", 30000));
        this.getTerminal().addEventMessageListener(storeManager);
        try {
            Log.p("************ process ************");
            storeManager.process();
        } catch (final Exception ex) {
            Log.e(ex);
        }

        Log.p("************ start StoreManager ************");
        storeManager.start("StoreManager");
    }

    protected void shutdownStoreManager() {
        if (storeManager != null) {
            Log.p("******** stop storeManager **********");
            storeManager.shutdown();
            storeManager = null;
        }
    }

    /**
     * Creates and wires the order manager but does not start it: initOrderManager and
     * startOrderManager run later in startThreads. It is handed the store manager, so
     * initStoreManager must run first.
     */
    protected void createOrderManager(Store store) {

        if (orderManager != null) {
            orderManager.shutdown();
        }

        orderManager = new OrderManager(store);
        orderManager.setSleepInterval(Configuration.getIntegerParam("TS_ORDER_MANAGER_SLEEP_INTERVAL", 5000));
        orderManager.setDebug(Boolean.parseBoolean(Configuration.getParam("TS_OM_DBG")));
        orderManager.addChangeListener(this);
        orderManager.setStoreManager(storeManager);
        this.getTerminal().addEventMessageListener(orderManager);

    }

    protected void initOrderManager() {
        orderManager.initOrderManager();
    }

    protected void startOrderManager() {
        orderManager.start("OrderManager");
    }

    protected void initIntegrationManager(Store store, Terminal terminal) {

        if (integrationManager != null) {
            integrationManager.shutdown();
        }

        // Created and initialized here but only started by startIntegrationManager at the end of
        // startThreads.
        integrationManager = new IntegrationManager(store, terminal);
        integrationManager.initIntegrationManager();
        integrationManager.setBatchId(store.getBatchId());

    }

    protected void shutdownIntegrationManager() {
        if (integrationManager != null) {
            Log.p("******** stop integrationManager **********");
            integrationManager.shutdown();
            integrationManager = null;
        }
    }

    protected void startIntegrationManager() {
        integrationManager.start("IntegrationManager");
    }

    /**
     * Connects the push monitor only when SECRET_PUSH differs from the secret last used, so
     * repeated calls from paramsChanged do not reconnect. A null or empty secret disconnects
     * instead. Both this and shutdownMonitor lock notificationHandler, so a connect and a
     * disconnect do not interleave.
     */
    protected void startMonitor() {
        if (OkSseMonitor.getInstance().isSupported()) {
            synchronized (notificationHandler) {
                final String secretPush	= getTerminal().getParam("SECRET_PUSH");
                if (monitorSecretPush == null || !monitorSecretPush.equals(secretPush)) {
                    if (secretPush != null && !secretPush.isEmpty()) {
                        Log.p("******** start push monitor **********");
                        // The store id is cast to int to build the topic subject.
                        OkSseMonitor.getInstance().connect(System.getProperty("selnoto.pushAddress", "https://push.pos-vendor.example"), Subject.Topic((int)store.getId()), secretPush);
                        monitorSecretPush = secretPush;
                    } else {
                        shutdownMonitor();
                    }
                }
            }
        }
    }

    protected void shutdownMonitor() {
        if (OkSseMonitor.getInstance().isSupported()) {
            synchronized (notificationHandler) {
                Log.p("******** stop push monitor **********");
                OkSseMonitor.getInstance().disconnect();
                monitorSecretPush = null;
            }
        }
    }

    protected void shutdownOrderManager() {
        if (orderManager != null) {
            Log.p("******** stop orderManager **********");
            orderManager.shutdown();
            orderManager = null;
        }
    }

    protected void initEmailManager(Store store) {

        if (emailManager != null) {
            emailManager.shutdown();
        }

        emailManager = new EmailManager(store);
        emailManager.setSleepInterval(Configuration.getIntegerParam("TS_EMAIL_MANAGER_SLEEP_INTERVAL", 5000));
        emailManager.start("EmailManager");

    }

    protected void shutdownEmailManager() {
        if (emailManager != null) {
            Log.p("******** stop emailManager **********");
            emailManager.shutdown();
            emailManager = null;
        }
    }

    protected void initNoSaleManager(Store store) {

        if (noSaleManager != null) {
            noSaleManager.shutdown();
        }

        noSaleManager = new NoSaleManager(store);
        noSaleManager.setSleepInterval(Configuration.getIntegerParam("TS_NO_SALE_MANAGER_SLEEP_INTERVAL", 5000));
        noSaleManager.start("NoSaleManager");

    }

    protected void shutdownNoSaleManager() {
        if (noSaleManager != null) {
            Log.p("******** stop noSaleManager **********");
            noSaleManager.shutdown();
            noSaleManager = null;
        }
    }

    protected void initPrinterManager(Store store, Terminal terminal) {

        if (printerManager != null) {
            printerManager.shutdown();
        }

        printerManager = new PrinterManager(store, terminal);
        printerManager.setSleepInterval(Configuration.getIntegerParam("TS_PRINTER_MANAGER_SLEEP_INTERVAL", 5000));
        // Registers on the order manager, so createOrderManager must have run first.
        orderManager.addChangeListener(printerManager);
        printerManager.start("PrinterManager");

    }

    protected void shutdownPrinterManager() {
        if (printerManager != null) {
            Log.p("******** stop printerManager **********");
            printerManager.shutdown();
            printerManager = null;
        }
    }

    protected void shutdownPrinterHandlerManager() {
        if (printerHandlerManager.isSupported()) {
            printerHandlerManager.shutdown();
        }
    }

    protected void startPrinterHandlerManager() {
        if (printerHandlerManager.isSupported()) {
            // Uses 9100 when PRINTER_HANDLER_PORT is unset; a non-numeric value throws
            // NumberFormatException out of this method.
            printerHandlerManager.start(store.getParam("PRINTER_HANDLER_PORT") == null ? 9100 : Integer.parseInt(store.getParam("PRINTER_HANDLER_PORT")));
        }
    }

    protected void initKVDManager(Store store, Terminal terminal) {

        // Created only once per process. A kitchen display whose URL field holds this terminal's
        // id marks this terminal as that display and starts a KVD manager for it, fed by order
        // changes and reporting to the UI manager.
        if (kvdManager == null) {

            for (com.selnoto.KitchenDisplay kitchenDisplay : store.getKitchenDisplays()) {
                if (StringUtils.isNumeric(kitchenDisplay.getURL()) && getTerminal().getId() == Long.parseLong(kitchenDisplay.getURL())) {
                    kvdManager = new KVDManager(store, terminal, (KitchenDisplay)kitchenDisplay);
                    kvdManager.setSleepInterval(5000);
                    kvdManager.setBatchId(store.getBatchId());
                    orderManager.addChangeListener(kvdManager);
                    kvdManager.addChangeListener(uiManager);
                    kvdManager.start("KVDManager");
                }
            }
        }
    }

    protected void initRemoteLockEventManager() {

        // The old manager is shut down and released before being replaced, so it does not keep
        // running beside the new one.
        if (remoteLockEventManager != null) {
            remoteLockEventManager.shutdown();
            remoteLockEventManager.release();
        }

        remoteLockEventManager = new RemoteLockManagerWS(getTerminal());
    }

    protected void shutdownRemoteLockEventManager() {
        // Only drops the reference; nothing is shut down.
        if (remoteLockEventManager != null) {
            Log.p("******** stop remoteLockEventManager **********");
            remoteLockEventManager = null;
        }
    }

    /**
     * Sets up the credit, gift and room-charge handlers in turn. A handler is built only when its
     * terminal-id and class-name parameters are set. The terminal whose id matches the terminal-id
     * parameter becomes that handler's master. Each handler gets its own FileReplicatorWS on this
     * terminal, an archive path and a debug flag, and starts its replicator. Exceptions are caught
     * per handler, so one failure does not stop the others.
     */
    public void initPaymentHandlers(Store store) {

        Selnoto.getResourceBundle();

        // Credit handling is off on Android and iOS and when no credit terminal is set; an
        // existing handler only has its replicator stopped.
        if (store.getParam("PAYMENT_CREDIT_TERMINAL_ID") == null || Configuration.isAndroid() || Configuration.isIOS()) {
            if (creditPaymentHandler != null) {
                creditPaymentHandler.shutdownReplicator();
            }
        } else {

            String classNamePaymentHandler = store.getParam("PAYMENT_CREDIT_CLASSNAME");
            if (classNamePaymentHandler != null && classNamePaymentHandler.length() > 0) {
                try {

                    // A non-numeric terminal id throws here, and the catch below logs it and skips
                    // this handler.
                    boolean isMaster    = getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_CREDIT_TERMINAL_ID"));

                    final Hashtable params = new Hashtable(2);
                    String archivePath = (store.getParam("PAYMENT_CREDIT_ARCHIVE") == null) ? "./archive" : store.getParam("PAYMENT_CREDIT_ARCHIVE");
                    String debug       = (store.getParam("PAYMENT_CREDIT_DEBUG") == null) ? "false" : store.getParam("PAYMENT_CREDIT_DEBUG");

                    creditFileReplicator = new FileReplicatorWS(terminal);

                    Log.p("************ PAYMENT HANDLER ************");
                    Log.p("Initializing " + classNamePaymentHandler + "...");

                    // Both package prefixes are accepted for every processor, and every credit
                    // case builds the same desktop adapter. An unknown class name leaves
                    // creditPaymentHandler as it was, so a null handler is logged as unsupported.
                    switch (classNamePaymentHandler) {
                        case "com.selnoto.host.fdms.PaymentHandler":
                        case "com.torberix.host.fdms.PaymentHandler":
                            creditPaymentHandler = new com.selnoto.host.javase.PaymentHandlerAdapter(creditFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.fdms.north.PaymentHandler":
                        case "com.torberix.host.fdms.north.PaymentHandler":
                            creditPaymentHandler = new com.selnoto.host.javase.PaymentHandlerAdapter(creditFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.gps.east.PaymentHandler":
                        case "com.torberix.host.gps.east.PaymentHandler":
                            creditPaymentHandler = new com.selnoto.host.javase.PaymentHandlerAdapter(creditFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.lynk.PaymentHandler":
                        case "com.torberix.host.lynk.PaymentHandler":
                            creditPaymentHandler = new com.selnoto.host.javase.PaymentHandlerAdapter(creditFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.mercury.PaymentHandler":
                        case "com.torberix.host.mercury.PaymentHandler":
                            creditPaymentHandler = new com.selnoto.host.javase.PaymentHandlerAdapter(creditFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.nova.PaymentHandler":
                        case "com.torberix.host.nova.PaymentHandler":
                            creditPaymentHandler = new com.selnoto.host.javase.PaymentHandlerAdapter(creditFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.paymentech.PaymentHandler":
                        case "com.torberix.host.paymentech.PaymentHandler":
                            creditPaymentHandler = new com.selnoto.host.javase.PaymentHandlerAdapter(creditFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.tsys.PaymentHandler":
                        case "com.torberix.host.tsys.PaymentHandler":
                            creditPaymentHandler = new com.selnoto.host.javase.PaymentHandlerAdapter(creditFileReplicator, store, store, getEmailManager());
                            break;
                    }

                    if (creditPaymentHandler == null) {
                        Log.p("PaymentHandler not supported: " + classNamePaymentHandler);
                        Log.p("Done Initializing.");
                        Log.p("*****************************************");
                    } else {
                        creditPaymentHandler.setMaster(isMaster);
                        params.put("archive", archivePath);
                        params.put("debug",   debug);

                        Log.p("Master: " + creditPaymentHandler.isMaster());
                        Log.p("Param: archive="   + archivePath);
                        Log.p("Param: debug="     + debug);

                        creditPaymentHandler.init(params);
                        Log.p("Starting Replicator..");

                        creditPaymentHandler.startReplicator("CreditFileReplicator");
                        Log.p("Done Initializing.");
                        Log.p("*****************************************");
                    }
                } catch (final Exception ex) {
                    Log.e(ex);
                }
            }
        }

        // Unlike credit, an empty gift terminal id also counts as not configured.
        if (store.getParam("PAYMENT_GIFT_TERMINAL_ID") == null || store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() == 0) {
            if (giftPaymentHandler != null) {
                giftPaymentHandler.shutdownReplicator();
            }
        } else {

            String classNamePaymentHandler = store.getParam("PAYMENT_GIFT_CLASSNAME");
            if (classNamePaymentHandler != null && classNamePaymentHandler.length() > 0) {
                try {

                    boolean isMaster    = getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_GIFT_TERMINAL_ID"));

                    final Hashtable params = new Hashtable(2);
                    String archivePath = (store.getParam("PAYMENT_GIFT_ARCHIVE") == null) ? "./archive/gift" : store.getParam("PAYMENT_GIFT_ARCHIVE");
                    String debug       = (store.getParam("PAYMENT_GIFT_DEBUG") == null) ? "false" : store.getParam("PAYMENT_GIFT_DEBUG");

                    giftFileReplicator = new FileReplicatorWS(terminal);

                    Log.p("************ GIFT HANDLER ************");
                    Log.p("Initializing " + classNamePaymentHandler + "...");

                    // Each gift provider name maps to its own handler class; both package prefixes
                    // are accepted for most of them.
                    switch (classNamePaymentHandler) {
                        case "com.selnoto.host.factor4.PaymentHandler":
                            giftPaymentHandler = new com.selnoto.host.factor4.PaymentHandler(giftFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.spaysys.PaymentHandler":
                        case "com.torberix.host.spaysys.PaymentHandler":
                            giftPaymentHandler = new com.selnoto.host.spaysys.PaymentHandler(giftFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.sts.PaymentHandler":
                        case "com.torberix.host.sts.PaymentHandler":
                            giftPaymentHandler = new com.selnoto.host.sts.PaymentHandler(giftFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.mercury.GiftHandler":
                        case "com.torberix.host.mercury.GiftHandler":
                            giftPaymentHandler = new com.selnoto.host.javase.GiftHandlerAdapter(giftFileReplicator, store, store, getEmailManager());
                            break;

                        case "com.selnoto.host.valutec.PaymentHandler":
                        case "com.torberix.host.valutec.PaymentHandler":
                            giftPaymentHandler = new com.selnoto.host.valutec.PaymentHandler(giftFileReplicator, store, store, getEmailManager());
                            break;
                    }

                    giftPaymentHandler.setMaster(isMaster);
                    params.put("archive", archivePath);
                    params.put("debug",   debug);

                    Log.p("Master: " + giftPaymentHandler.isMaster());
                    Log.p("Param: archive="   + archivePath);
                    Log.p("Param: debug="     + debug);

                    giftPaymentHandler.init(params);
                    Log.p("Starting Replicator..");

                    giftPaymentHandler.startReplicator("GiftFileReplicator");
                    Log.p("Done Initializing.");
                    Log.p("*****************************************");
                } catch (final Exception ex) {
                    Log.e(ex);
                }
            }
        }

        // Same set-up as for gift cards, with its own archive default and replicator name.
        if (store.getParam("PAYMENT_ROOM_CHARGE_TERMINAL_ID") == null || store.getParam("PAYMENT_ROOM_CHARGE_TERMINAL_ID").length() == 0) {
            if (roomChargePaymentHandler != null) {
                roomChargePaymentHandler.shutdownReplicator();
            }
        } else {

            String classNamePaymentHandler = store.getParam("PAYMENT_ROOM_CHARGE_CLASSNAME");
            if (classNamePaymentHandler != null && classNamePaymentHandler.length() > 0) {
                try {

                    boolean isMaster    = getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_ROOM_CHARGE_TERMINAL_ID"));

                    final Hashtable params = new Hashtable(2);
                    String archivePath = (store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE") == null) ? "./archive/roomCharge" : store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE");
                    String debug       = (store.getParam("PAYMENT_ROOM_CHARGE_DEBUG") == null) ? "false" : store.getParam("PAYMENT_ROOM_CHARGE_DEBUG");

                    roomChargeFileReplicator = new FileReplicatorWS(terminal);

                    Log.p("************ ROOM CHARGE HANDLER ************");
                    Log.p("Initializing " + classNamePaymentHandler + "...");

                    switch (classNamePaymentHandler) {
                        case "com.selnoto.host.comtrol.PaymentHandler":
                        case "com.torberix.host.comtrol.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.comtrol.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.frontdeskanywhere.PaymentHandler":
                        case "com.torberix.host.frontdeskanywhere.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.frontdeskanywhere.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.magpie.PaymentHandler":
                        case "com.torberix.host.magpie.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.magpie.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.epi.PaymentHandler":
                        case "com.torberix.host.epi.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.epi.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.agora.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.agora.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.webrezpro.PaymentHandler":
                        case "com.torberix.host.webrezpro.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.webrezpro.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                          break;                       
                    }

                    roomChargePaymentHandler.setMaster(isMaster);
                    params.put("archive", archivePath);
                    params.put("debug",   debug);

                    Log.p("Master: " + roomChargePaymentHandler.isMaster());
                    Log.p("Param: archive="   + archivePath);
                    Log.p("Param: debug="     + debug);

                    roomChargePaymentHandler.init(params);
                    Log.p("Starting Replicator..");

                    roomChargePaymentHandler.startReplicator("RoomChargeFileReplicator");
                    Log.p("Done Initializing.");
                    Log.p("*****************************************");
                } catch (final Exception ex) {
                    Log.e(ex);
                }
            }
        }
    }

    public static PaymentHandlerAdapter getCreditPaymentHandler() {
        return creditPaymentHandler;
    }

    public static FileReplicatorWS getCreditFileReplicator() {
        return creditFileReplicator;
    }

    public static PaymentHandlerAdapter getGiftPaymentHandler() {
        return giftPaymentHandler;
    }

    public static FileReplicatorWS getGiftFileReplicator() {
        return giftFileReplicator;
    }

    public static PaymentHandlerAdapter getRoomChargePaymentHandler() {
        return roomChargePaymentHandler;
    }

    public static PaymentHandlerAdapter getOnlineCreditPaymentHandler() {
        return onlineCreditPaymentHandler;
    }

    public static PaymentHandlerAdapter getPlayCardPaymentHandler() {
        return playCardPaymentHandler;
    }

    public static CallerIDHandler getCallerIDHandler() {
        return callerIDHandler;
    }

    public static void startWSServer() {
        Log.p("************ startWSServer ************");
        // Listens on port 4442, the same port discovery probes on other hosts. Debug output is on.
        if (wsServer.isSupported()) {
            Log.p("************ start: isSupported ************");
            wsServer.start(4442);
            Log.p("************ debug ************");
            wsServer.setDebug(true);
            Log.p("************ started ************");
        }
    }

    /**
     * After restarting, it polls every 500 ms until this terminal reports connected, with no time
     * limit, so the caller blocks until the connection is back.
     */
    public static void restartWSServer() {

        shutdownWSServer();
        startWSServer();

        Terminal terminal = getTerminal();

        while(!terminal.isConnected()) {
            try {
                Log.p("************ Waiting for connection to WSServer ************");
                Thread.sleep(500);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Only applies to the WebSocket master/slave variant; otherwise it returns a status with no
     * error. Failing terminals are joined into the message. With terminals A and B unreachable the
     * result has its error flag set and the message "A, B".
     */
    public Status verifyConnections() {
        Status result = new Status();
        if (getDynamicMasterSlave() instanceof DynamicMasterSlaveWS) {
            final Enumeration<com.selnoto.Terminal> terminals = getStore().getTerminals();
            while (terminals.hasMoreElements()) {
                final Terminal t = (Terminal)terminals.nextElement();
                if (!verifyConnections(t)) {
                    if (result.isError()) {
                        result.setMessage(result.getMessage() + ", " + t.getName());
                    } else {
                        result.setError(true);
                        result.setMessage(t.getName());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Terminals without a network name pass, and so do disabled terminals other than this one. A
     * connected terminal gets a null message sent through its end point; a disconnected one gets
     * an end point request and is checked again. Each reachable terminal gains the master/slave
     * listener. The answer is false when the variant is not WebSocket.
     */
    protected boolean verifyConnections(Terminal t) {
        if (getDynamicMasterSlave() instanceof DynamicMasterSlaveWS) {
            final String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0) {
                if (getTerminal().getId() != t.getId() && t.isDisabled()) {
                    return true;
                }
                boolean connected = t.isConnected();
                if (connected) {
                    try {
                        t.getEventClientEndPoint().sendMessage(null);
                    } catch (final Exception ex) {
                        Log.e(ex);
                    }
                } else {
                    t.getEventClientEndPoint();
                    connected = t.isConnected();
                }
                if (!connected) {
                    return false;
                }
                t.addEventMessageListener((DynamicMasterSlaveWS) getDynamicMasterSlave());
            }
            return true;
        }
        return false;
    }

    public void closeConnections() {
        if (getDynamicMasterSlave() instanceof DynamicMasterSlaveWS) {
            if (getStore() != null) {
                final Enumeration<com.selnoto.Terminal> terminals = getStore().getTerminals();
                while (terminals.hasMoreElements()) {
                    // Close failures are logged per terminal so the loop still reaches the rest.
                    final EventClientEndPoint eventClientEndPoint = ((Terminal)terminals.nextElement()).getEventClientEndPoint();
                    if (eventClientEndPoint != null) {
                        try {
                            eventClientEndPoint.close();
                        } catch (final Exception ex) {
                            Log.e(ex);
                        }
                    }
                }
            }
        }
    }

    public static void shutdownWSServer() {
        // End points are reset before the server stops, so nothing keeps using sockets bound to
        // it. 2000 is passed to stop as its wait argument.
        Manager.resetAllEventClientEndPoints();
        FormManager.WSSERVICE.resetEventClientEndPoint();

        if (wsServer.isSupported()) {
            Log.p("******** stop WSServer **********");
            try {
                wsServer.stop(2000);
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    public static TerminalClient getTerminalClient() {
        return getTerminalClient(true);
    }
    public static TerminalClient getTerminalClient(boolean checkRegistration) {
        TerminalClient terminalClient = null;
        // With no payment terminal assigned to this terminal, the store's payment terminals are
        // collected into a sorted set.
        if (getTerminal().getPaymentTerminal() == null) {
            final TreeSet<PaymentTerminal> paymentTerminals = new TreeSet();
            final Collection<com.selnoto.PaymentTerminal> result = getStore().getPaymentTerminals(true, true);
            for (com.selnoto.PaymentTerminal paymentTerminal : result) {
                paymentTerminals.add((PaymentTerminal)paymentTerminal);
            }

            // Only a single payment terminal in the store is picked automatically
            PaymentTerminal paymentTerminal = null;
            if (paymentTerminals.size() == 1) {
                paymentTerminal = paymentTerminals.first();
            }

            if (paymentTerminal != null) {
                terminalClient = getTerminalClient(getStore(), paymentTerminal);
            }

        } else {
            terminalClient = getTerminalClient(getStore(), getTerminal().getPaymentTerminal());
        }

        try {
            // When asked to check, a client that supports registration but is not registered for
            // this terminal is dropped, and so is one whose check throws. The caller then sees
            // null just as if no client existed.
            if (checkRegistration == true && terminalClient != null && terminalClient.supportsRegister() && !terminalClient.isRegistered(getStore(), getTerminal())) {
                terminalClient = null;
                Selnoto.getResourceBundle();
            }
        } catch (final Exception ex) {
            terminalClient = null;
            Selnoto.getResourceBundle();
        }

        return terminalClient;
    }

    /**
     * Clients are cached per payment terminal. An unknown or null type returns null and caches
     * nothing, so the switch runs again on the next call.
     */
    public static TerminalClient getTerminalClient(Store store, com.selnoto.PaymentTerminal paymentTerminal) {
        TerminalClient result = terminalClients.get(paymentTerminal);
        if (result == null && paymentTerminal.getType() != null) {
            switch (paymentTerminal.getType()) {
                case "com.selnoto.terminal.clover.TerminalClient":
                case "com.valvaza.terminal.clover.TerminalClient":
                    result = new com.selnoto.terminal.clover.TerminalClient(store, paymentTerminal);
                    break;
                case "com.selnoto.terminal.ingenico.iconnect.TerminalClient":
                case "com.valvaza.terminal.ingenico.iconnect.TerminalClient":
                    result = new com.selnoto.terminal.ingenico.iconnect.TerminalClient(store, paymentTerminal);
                    break;
                case "com.selnoto.terminal.datacap.dcdirect.TerminalClient":
                case "com.valvaza.terminal.datacap.dcdirect.TerminalClient":
                    result = new com.selnoto.terminal.datacap.dcdirect.TerminalClient(store, paymentTerminal);
                    break;
                case "com.selnoto.terminal.dejavoo.TerminalClient":
                case "com.valvaza.terminal.dejavoo.TerminalClient":
                    result = new com.selnoto.terminal.dejavoo.TerminalClient(store, paymentTerminal);
                    break;
                case "com.valvaza.terminal.teamsable.TerminalClient":
                case "com.selnoto.terminal.teamsable.TerminalClient":
                    result = new com.selnoto.terminal.teamsable.TerminalClient(store, paymentTerminal);
                    break;
                case "com.selnoto.terminal.ingenico.nua.TerminalClient":
                case "com.valvaza.terminal.ingenico.nua.TerminalClient":
                    result = new com.selnoto.terminal.ingenico.nua.TerminalClient(store, paymentTerminal);
                    break;
                case "com.selnoto.terminal.pax.TerminalClient":
                case "com.valvaza.terminal.pax.TerminalClient":
                    result = new com.selnoto.terminal.pax.TerminalClient(store, paymentTerminal);
                    break;        
            }
            if (result != null) {
                terminalClients.put(paymentTerminal, result);
            }
        }
        return result;
    }

    /**
     * Stores the configured type and connection type in the instance fields that paramsChanged
     * compares. Any old reader has all listeners removed before it is disconnected, so it can no
     * longer call back into read. An unknown type leaves no reader. Errors are logged and the
     * method continues.
     */
    protected void initCardReader(){

        cardReaderType = Configuration.getParam("TS_CARD_READER_TYPE");
        cardReaderConnectionType = Configuration.getParam("TS_CARD_READER_CONNECTION_TYPE");

        if(cardReader != null){
            cardReader.removeCardReadListeners();
            cardReader.removeExclusiveCardReadListeners();
            cardReader.disconnect();
            cardReader = null;
        }

        if(cardReaderType != null){

            Log.p("initCardReader: " + cardReaderType);
            try{

                switch(cardReaderType){
                    case "MagTekReader":
                        cardReader = MagTekReader.getInstance(';', '\r');
                        cardReader.connect(cardReaderConnectionType);
                        break;
                    // The keyboard wedge connects with an empty string and ignores the configured
                    // connection type.
                    case "KeyboardWedge":
                        cardReader = new KeyboardWedgeReader(';', '\r');
                        cardReader.connect("");
                        break;
                    case "IDTechReader":
                        cardReader = IDTechReader.getInstance(';', '\r');
                        cardReader.connect(cardReaderConnectionType);
                        break;
                }

                if (cardReader != null) {
                    Log.p("initCardReader addCardReadListener");
                    cardReader.addCardReadListener(this);
                }

            }catch(Exception ex){
                Log.e(ex);
                Log.e(ex);
            }
            Log.p("initCardReader finished");
        }
    }

    /**
     * The RFID reader is created and given this listener but not connected; setRFIDReaderEnabled
     * connects it on the first enable. Both the connection type and the URL must be configured.
     */
    protected void initRFIDReader(){
        rfidReaderConnectionType = Configuration.getParam("TS_RFID_READER_CONNECTION_TYPE");
        rfidReaderUrl = Configuration.getParam("TS_RFID_READER_URL");
        if(rfidReader != null){
            rfidReader.disconnect();
            rfidReader = null;
        }
        if(rfidReaderConnectionType != null && rfidReaderUrl != null){
            try{
                rfidReader = RFIDReader.getInstance();
                rfidReader.addRFIDReadListener(this);
            }catch(Exception ex){
                Log.e(ex);
            }
        }
    }

    public static MagneticReaderAdapter getCardReader() {
        return cardReader;
    }

    /**
     * Two enables raise the count to 2 but connect only on the first; the first disable lowers it
     * to 1 and keeps the connection; the second brings it to 0 and disconnects. The Mifare
     * terminal client, in contrast, is started or stopped on every call, whatever the count.
     */
    public static synchronized void setRFIDReaderEnabled(boolean enable){

        if (rfidReader != null) {

            if (enable) {
                if (rfidReaderEnable == 0 ){
                    try {
                        rfidReader.connect(Configuration.getParam("TS_RFID_READER_URL"));
                    }catch (final Exception ex){
                        Log.e(ex);
                    }
                }
                rfidReaderEnable++;
            } else if (--rfidReaderEnable == 0) {
                rfidReader.disconnect();
            }

        }

        final TerminalClient terminalClient = Utilities.getMifareClassicTerminalClient();
        if (terminalClient != null) {
            try {
                if (enable) {
                    terminalClient.startReadMifareClassic();
                } else {
                    terminalClient.stopReadMifareClassic();
                }
            } catch (final Exception ex) {
                Log.e(ex);
            }
        }

    }

    /**
     * Resets the count together with the reader, so a later enable starts again from 0.
     */
    public static synchronized void shutdownRFIDReader(){
        if(rfidReader != null){
            rfidReader.disconnect();
            rfidReader = null;
            rfidReaderEnable = 0;
        }
    }

    public static synchronized boolean isRFIDReaderEnabled() {
        return rfidReaderEnable > 0;
    }

    /**
     * Rebuilt on every call, and paramsChanged calls it every time. A reader exists only when
     * MODULE_BAR_CODE is true and the type is KeyboardWedge.
     */
    protected void initBarCodeReader() {

        barCodeReaderType = Configuration.getParam("TS_BAR_CODE_READER_TYPE");

        if (barCodeReader != null) {
            barCodeReader.disconnect();
            barCodeReader = null;
        }

        if (Boolean.parseBoolean(getStore().getParam("MODULE_BAR_CODE")) && barCodeReaderType != null) {

            switch (barCodeReaderType) {
                case "KeyboardWedge":
                    barCodeReader = new KeyboardWedgeBarCodeReader();
                    barCodeReader.connect();
                    barCodeReader.addBarCodeReadListener(this);
                    break;
            }
        }
    }

    public static KeyboardWedgeBarCodeReader getBarCodeReader() {
        return barCodeReader;
    }

    protected void initBiometricReader() {
        if (biometricReader != null) {
            if (biometricReader.isSupported()) {
                biometricReader.initialize();
            }
        }
    }

    protected void shutdownBiometricReader() {
        if (biometricReader != null) {
            if (biometricReader.isSupported()) {
                biometricReader.deinitialize();
            }
        }
    }

    public static void startBiometricReader() {
        if (biometricReader != null) {
            if (biometricReader.isSupported()) {
                biometricReader.start();
            }
        }
    }

    public static void stopBiometricReader() {
        if (biometricReader != null) {
            if (biometricReader.isSupported()) {
                biometricReader.stop();
            }
        }
    }

    public static void startEnrollment() {
        if (biometricReader != null) {
            if (biometricReader.isSupported()) {
                biometricReader.startEnrollment();
            }
        }
    }

    public static void stopEnrollment() {
        if (biometricReader != null) {
            if (biometricReader.isSupported()) {
                biometricReader.stopEnrollment();
            }
        }
    }

    public static boolean isBiometricReaderSupported() {
        if (biometricReader != null) {
            if (biometricReader.isSupported()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasScale() {
        return scaleECR != null || scaleNCI != null;
    }

    /**
     * Without a protocol both scales are disconnected and cleared. With a known protocol only that
     * scale is rebuilt, and only when both connection type and URL are set; connect errors are
     * logged. An unrecognized protocol changes nothing.
     */
    protected void initScale() {

        scaleProtocolType = Configuration.getParam("TS_SCALE_PROTOCOL_TYPE");
        scaleConnectionType = Configuration.getParam("TS_SCALE_CONNECTION_TYPE");
        scaleUrl = Configuration.getParam("TS_SCALE_URL");
        scaleUnit = Configuration.getIntegerParam("TS_SCALE_UNIT", 4);

        if (scaleProtocolType == null) {
            if (scaleECR != null) {
                try {
                    scaleECR.disconnect();
                } catch (final Exception ex) {
                    Log.e(ex);
                }
                scaleECR = null;
            }
            if (scaleNCI != null) {
                try {
                    scaleNCI.disconnect();
                } catch (final Exception ex) {
                    Log.e(ex);
                }
                scaleNCI = null;
            }
        } else {
            if (scaleProtocolType.equals("com.selnoto.device.ScaleECR")
             || scaleProtocolType.equals("com.torberix.device.ScaleECR")) {

                if (scaleECR != null) {
                    try {
                        scaleECR.disconnect();
                    } catch (final Exception ex) {
                        Log.e(ex);
                    }
                    scaleECR = null;
                }

                if (scaleConnectionType != null && scaleUrl != null) {
                    Log.p("************ SCALE ECR ************");
                    Log.p("Initializing...");
                    Log.p("ConnectionType: " + scaleConnectionType);
                    Log.p("ScaleURL: " + scaleUrl);
                    try {
                        // The adapter is assigned before connect is tried, so it stays set even
                        // when connect throws.
                        scaleECR = new ScaleECRAdapter();
                        scaleECR.connect(scaleUrl);
                    } catch (final Exception ex) {
                        Log.e(ex);
                    }
                }
            } else if (scaleProtocolType.equals("com.selnoto.device.ScaleNCI")
                    || scaleProtocolType.equals("com.torberix.device.ScaleNCI")) {
                if (scaleNCI != null) {
                    try {
                        scaleNCI.disconnect();
                    } catch (final Exception ex) {
                        Log.e(ex);
                    }
                    scaleNCI = null;
                }
                if (scaleConnectionType != null && scaleUrl != null) {
                    Log.p("************ SCALE NCI ************");
                    Log.p("Initializing...");
                    Log.p("ConnectionType: " + scaleConnectionType);
                    Log.p("ScaleURL: " + scaleUrl);
                    try {
                        scaleNCI = new ScaleNCIAdapter();
                        scaleNCI.connect(scaleUrl);
                    } catch (final Exception ex) {
                        Log.e(ex);
                    }
                }
            }
        }
    }

    protected void initDisplay(){
        Display.initDisplay();
    }

    public static boolean isReachable(String hostAddress, int timeout) {
        boolean result = false;
        try {
            final String url = StoreClient.getUrl(hostAddress);
            // Pings the store through this terminal's event channel. A Status reply decides by its
            // success flag, and any other non-null reply counts as reachable.
            final ResponseEventMessage responseEventMessage = populateAndSendMessageAndWait(new RequestEventMessage("GET", url + "/store/ping", null));
            if (responseEventMessage != null) {
                if (responseEventMessage.getMappable() instanceof Status) {
                    result = ((Status)responseEventMessage.getMappable()).isSuccess();
                } else {
                    result = true;
                }
            } else {
                // A null reply means the wait timed out, so this terminal's end point is reset and
                // reopened for later messages.
                Terminal terminal = Manager.terminal;
                terminal.resetEventClientEndPoint();
                terminal.getEventClientEndPoint();
            }
        } catch (final Exception ex) {
            Log.e(ex);
        }
        return result;
    }

    /**
     * The UI is told about the change right away on the calling thread, while the merge is queued
     * on fireChangeThread with the time the change was seen.
     */
    public void fireChange(EventObject eventObject) {
        if (eventObject instanceof OrderManager.OrderManagerChangeEvent) {
            OrderManager.OrderManagerChangeEvent event = (OrderManager.OrderManagerChangeEvent)eventObject;
            fireChangeThread.run(new FireChangeRunnable(eventObject, System.currentTimeMillis()));
            getUIManager().fireOrderChange(event.getRemoteId());
        }
    }

    /**
     * Merges one reported order change into the working order on fireChangeThread. A non-null
     * message from the merge is sent to the UI as an OrderMergedCurrent event.
     */
    public static class FireChangeRunnable implements Runnable {

        private EventObject eventObject;
        /**
         * Copied unchanged into the replacement runnable when the merge is postponed.
         */
        private long requestTime;

        public FireChangeRunnable(EventObject eventObject, long requestTime) {
            this.eventObject = eventObject;
            this.requestTime = requestTime;
        }

        public void run() {
            if (eventObject instanceof OrderManager.OrderManagerChangeEvent) {
                OrderManager.OrderManagerChangeEvent event = (OrderManager.OrderManagerChangeEvent)eventObject;
                final String remoteId = event.getRemoteId();
                String orderId = null;

                // Nothing to merge without a remote id or without a working order.
                if (remoteId != null && Manager.getOrderManager().getOrder() != null) {
                    // If this thread already holds the order lock, the task requeues itself
                    // instead of merging now.
                    if (!Manager.getOrderManager().getOrderLock().isHeldByCurrentThread()) {
                        final Status status = Manager.mergeCurrentOrderIfNeeded(remoteId);
                        orderId = status.getMessage();
                    } else {
                        // Order lock held by this thread: retry later
                        fireChangeThread.run(new Runnable() {
                            public void run() {
                                try {
                                    // The sleep runs on fireChangeThread itself, so other queued
                                    // tasks wait these 500 ms too.
                                    Thread.sleep(500);
                                } catch (InterruptedException ex) {
                                }
                                fireChangeThread.run(new FireChangeRunnable(eventObject, requestTime));
                            }
                        });
                        return;
                    }
                }
                // The merge status message doubles as the text the UI shows; a null message means
                // no event is sent.
                if (orderId != null) {
                    final String merged = orderId;
                    UIManager.fireChangeThread.run(() -> {
                        FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(new OrderMergedCurrent(remoteId, merged)));
                    });
                }
            }
        }
    }

    /**
     * Takes the order lock and then the per-order write lock, and releases them in reverse order
     * in the finally blocks. It acts only when remoteId is the working order and the order manager
     * holds a different object for it. The working order is compared with the backup; changes are
     * merged, and without changes only the stored id is copied over. The returned message may be
     * null.
     */
    public static Status mergeCurrentOrderIfNeeded(String remoteId) {

        final Status result = new Status();
        final ObjectSafe orderSafe = getOrderManager().getOrderSafe();

        getOrderManager().getOrderLock().lock();
        try {
            orderSafe.lockWriteLock(remoteId);
            try {
                final String currentOrderRemoteId = getOrderManager().getOrderRemoteId();
                if (currentOrderRemoteId != null && currentOrderRemoteId.equals(remoteId)) {
                    final CustomerOrder currentOrder = (CustomerOrder) getOrderManager().getOrder(currentOrderRemoteId);
                    if (currentOrder != null && currentOrder != getOrderManager().getOrder()) {
                        boolean updatedPayload = orderBackupManager.isUpdated(currentOrder, true, true, true, true, true, true, true, true, true, true, false, true, true, true, true, true, true, true);
                        boolean updatedItems = false;
                        // updatedItems is set when the full comparison finds a change but the
                        // shorter five-flag comparison does not.
                        if (updatedPayload && !orderBackupManager.isUpdated(currentOrder, true, true, true, true, false)) {
                            updatedItems = true;
                        }
                        final Vector<com.selnoto.MainSelection> deletedMainSelections = orderBackupManager.getDeletedMainSelectionsVector(currentOrder);
                        final boolean deletedItems = !deletedMainSelections.isEmpty();
                        final boolean deletedDiscounts = orderBackupManager.getDeletedDiscounts(currentOrder).hasMoreElements();
                        final boolean updatedPayments = orderBackupManager.hasUpdatedPayments(currentOrder);
                        if (updatedPayload || deletedItems || deletedDiscounts || updatedPayments) {
                            final ResourceBundle resources = Selnoto.getResourceBundle();

                            // No message is shown when updatedItems is set or a PayByQrCode modal
                            // is open. Otherwise a closed order, changed payments and any other
                            // change get their own messages, checked in that order.
                            if (deletedItems && !updatedPayload && !deletedDiscounts && !updatedPayments && deletedMainSelections.size() == 1 && (deletedMainSelections.firstElement() instanceof RoundingSelection || deletedMainSelections.firstElement() instanceof TaxAdjustmentSelection)) {
                                // Only a rounding or tax adjustment was deleted: no message
                            } else if (updatedItems || (Modal.getCurrentModal() instanceof PayByQrCode)) {
                                // No message
                            } else if (currentOrder.isClosed()) {
                                result.setMessage(resources.getString("ORDER_MODIFIED_CLOSED"));
                            } else if (updatedPayments) {
                                result.setMessage(resources.getString("ORDER_MODIFIED_PAYMENT"));
                            } else {
                                result.setMessage(resources.getString("ORDER_MODIFIED"));
                            }

                            // If the working order has more payments than the stored copy, an
                            // exception email is queued with the order id and remote id, and the
                            // merge still goes ahead.
                            if (getOrderManager().getOrder().getPaymentCount() > currentOrder.getPaymentCount()) {
                                getEmailManager().addEmail (
                                    Configuration.getExceptionEmail(),
                                    "",
                                    "",
                                    store.getExtendedName() + ": mergeCurrentOrderIfNeeded paymentCount is off" + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"),
                                    "Order ID: " + currentOrder.getId() + "\nRemote ID: " + currentOrder.getRemoteId(),
                                    new Exception("mergeCurrentOrderIfNeeded")
                                );
                            }

                            // The merge fills result and returns a new backup. The old backup is
                            // released before being replaced, and the UI is told the order
                            // changed.
                            final OrderBackupManager mergedBackupManager = getOrderManager().mergeOrderChange(orderBackupManager, null, result);

                            orderBackupManager.release();
                            orderBackupManager = mergedBackupManager;
                            getUIManager().fireOrderChange(remoteId);
                        } else {
                            // With nothing to merge, only the stored order's id is copied into the
                            // working order.
                            getOrderManager().getOrder().setId(currentOrder.getId());
                        }
                    }
                }
            } finally {
                orderSafe.unlockWriteLock(remoteId);
            }
        } finally {
            getOrderManager().getOrderLock().unlock();
        }

        return result;
    }

    public static int getCardReaderMode() {
        return cardReaderMode;
    }

    public static void setCardReaderMode(int readerMode) {
        cardReaderMode = readerMode;
    }

    public static int getBarCodeReaderMode() {
        return barCodeReaderMode;
    }

    public static void setBarCodeReaderMode(int readerMode) {
        barCodeReaderMode = readerMode;
    }

    public static synchronized boolean isChipReaderEnabled() {
        return chipReaderEnable > 0;
    }

    /**
     * Counts enables only while the Wine Emotion REST integration is in use. The first enable
     * starts a reader that polls every 1000 ms. Disabling needs a positive count and a running
     * manager, and the reader stops when the count reaches 0. Example: enable, enable gives 2;
     * disable gives 1; disable gives 0 and shuts it down. Starting and stopping run on
     * terminalStatusThread.
     */
    public static synchronized void setChipReaderEnabled(boolean enable) {

        if (enable && IntegrationManager.useWineEmotionRest(store)) {
            if (chipReaderEnable == 0 ){
                terminalStatusThread.run(() -> {
                    if (chipReader == null && Selnoto.getManager() != null) {
                        chipReader = new ChipReader();
                        chipReader.addChipReadListener(Selnoto.getManager());
                        chipReader.setSleepInterval(1000L);
                        chipReader.start("ChipReader");
                    }
                });
            }
            chipReaderEnable++;
        } else if (chipReaderEnable > 0 && Selnoto.getManager() != null) {
            if (--chipReaderEnable == 0) {
                terminalStatusThread.run(() -> {
                    chipReader.shutdown();
                    chipReader.removeChipReadListener(Selnoto.getManager());
                    chipReader = null;
                });
            }
        }

    }

    /**
     * Dispatches on the event source's type. Bar codes, cards, chip cards and RFID tags each
     * become a UI event message for the web UI.
     */
    public void read(EventObject eventObject) {

        if(eventObject.getSource() instanceof  KeyboardWedgeBarCodeReader){

            final String barCode = ((KeyboardWedgeBarCodeReader) eventObject.getSource()).getBarCode();

            final String prefix = Configuration.getParam("BARCODE_PREFIX");
            final String suffix = Configuration.getParam("BARCODE_SUFFIX");

            // The configured prefix and suffix are removed. With prefix "A" and suffix "Z",
            // "A123Z" becomes "123". The format is sent as "UNKNOWN" because the wedge reports
            // none.
            String trimmedBarCode = barCode;
            if (prefix != null && trimmedBarCode.startsWith(prefix)) {
                trimmedBarCode = trimmedBarCode.substring(prefix.length());
            }
            if (suffix != null && trimmedBarCode.endsWith(suffix)) {
                trimmedBarCode = trimmedBarCode.substring(0, trimmedBarCode.lastIndexOf(suffix));
            }

            FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(new Scan(trimmedBarCode, "UNKNOWN")));

        }else if(eventObject.getSource() instanceof  MagneticReader){

            MagneticReader magneticReader = (MagneticReader)eventObject.getSource();

            Log.p("MagneticReader event");

            try{

                final Store store = getStore();
                final UIEventMessage uiEventMessage = new UIEventMessage();
                uiEventMessage.setHostAddress(getTerminal().getNetworkName());
                uiEventMessage.setDate(new Date());

                // PLAIN and any unknown mode send raw card data. CREDIT wraps the card with the
                // security public key. CUSTOMER looks up a customer on the server. USER logs a
                // user in from track 1. Any exception in these branches ends in the SWIPE_AGAIN
                // status below.
                switch(cardReaderMode){
                    case CARD_READER_MODE_PLAIN:
                    default:
                        Log.p("CARD_READER_MODE_PLAIN");
                            uiEventMessage.setMappable(new CardData(magneticReader));
                        break;
                    case CARD_READER_MODE_CREDIT:

                        Log.p("CARD_READER_MODE_CREDIT");
                            MagneticCard card = new MagneticCard(magneticReader);
                            uiEventMessage.setMappable(new PaymentCardData(Security.getInstance().getPublicKey(), card));

                        break;
                    case CARD_READER_MODE_CUSTOMER:

                        Log.p("CARD_READER_MODE_CUSTOMER");
                        final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                        final int connectTimeout = Configuration.getSocketConnectTimeout();
                        final int readTimeout    = Configuration.getSocketReadTimeout();
                        final String urlAuth = RestClient.getServerUrl(store) + "/customer/byCardData";

                        // Authenticates with the store id as user name and the device UDID as
                        // password; the request goes out on this device-event thread.
                        final RequestBuilder request = Rest.post(urlAuth).timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(new CardData(magneticReader))).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid());
                        final FetchResult jsonResponse = FetchResult.fetchAsString(request.jsonContent(), connectTimeout, readTimeout);
                        if (jsonResponse.getStatus().isSuccess()) {
                            uiEventMessage.setMappable(new MappingFactoryAdapter(store, store, store).create(Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(jsonResponse.getResponseData()))));
                        } else {
                            // When the card lookup fails and the card has no name to fall back on,
                            // the server's exception or message is thrown, so the operator sees
                            // SWIPE_AGAIN.
                            card = new MagneticCard(magneticReader);

                            if (card.getFormattedName() == null || card.getFormattedName().isEmpty()) {
                                if (jsonResponse.getStatus().getException() != null) {
                                    throw jsonResponse.getStatus().getException();
                                } else {
                                    throw new Exception(jsonResponse.getStatus().getMessage());
                                }
                            }

                            // Fall back to a customer search by the name on the card
                            final String uri = "/customer?limit=1&offset=0&filter=name&search=" + Util.encodeUrl(card.getFormattedName().trim());
                            final String urlPage = RestClient.getServerUrl(store) + uri;
                            final RequestBuilder pageRequest = Rest.get(urlPage).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid());
                            final FetchResult pageResponse = FetchResult.fetchAsString(pageRequest.jsonContent(), connectTimeout, readTimeout);
                            if (pageResponse.getStatus().isSuccess()) {
                                final Map root = (Map)ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(pageResponse.getResponseData()));
                                final ArrayList customerArrayList = (ArrayList) root.get("root");
                                // With no match the message goes out without a payload.
                                if (customerArrayList != null && !customerArrayList.isEmpty()) {
                                    final Map customerMap = (Map) customerArrayList.get(0);
                                    uiEventMessage.setMappable(new MappingFactoryAdapter(store, store, store).create(com.selnoto.Customer.class, customerMap));
                                }
                            } else {
                                if (pageResponse.getStatus().getException() != null) {
                                    throw pageResponse.getStatus().getException();
                                } else {
                                    throw new Exception(pageResponse.getStatus().getMessage());
                                }
                            }
                        }
                        break;
                    case CARD_READER_MODE_USER:
                        Log.p("CARD_READER_MODE_USER");

                        final CardData cardData = new CardData(magneticReader);

                        User user = null;
                        // Track 1 is Base64-decoded to find the user. An empty track, unknown or
                        // disabled user throws, which ends in the swipe-again message.
                        if (cardData.getTrack1() != null && !cardData.getTrack1().isEmpty()) {
                            user = store.getUser(Base64.decode(cardData.getTrack1().getBytes()));
                        }
                        if (user == null || user.isDisabled()) {
                            throw new Exception();
                        } else {
                            uiEventMessage.setMappable(new AuthUser(user, 1));
                        }
                        break;
                }

                // The event is fired on the UI manager's thread, not on the reader's thread.
                UIManager.fireChangeThread.run(() -> {
                    FormManager.WSSERVICE.fireEvent(uiEventMessage);
                });

            }catch (final Exception ex){
                // The error status carries the local host address, not the terminal's network
                // name.
                try{
                    final ResourceBundle resources = Selnoto.getResourceBundle();
                    final InetAddress inetAddress = InetAddress.getLocalHost();

                    Status status = new Status();
                    status.setError(true);
                    status.setMessage(resources.getString("SWIPE_AGAIN"));

                    final UIEventMessage uiEventMessage = new UIEventMessage();
                    uiEventMessage.setHostAddress(inetAddress.getHostAddress());
                    uiEventMessage.setDate(new Date());
                    uiEventMessage.setMappable(status);

                    UIManager.fireChangeThread.run(() -> {
                        FormManager.WSSERVICE.fireEvent(uiEventMessage);
                    });

                }catch (final Exception ex1){
                    Log.e(ex1);
                }
            }

        }else if(eventObject.getSource() instanceof Card){

            // Chip card events are handled under the Manager's monitor and forwarded as they are,
            // with the card itself as payload.
            synchronized (this) {

                Card card = (Card) eventObject.getSource();

                final UIEventMessage uiEventMessage = new UIEventMessage();
                uiEventMessage.setHostAddress(getTerminal().getNetworkName());
                uiEventMessage.setDate(new Date());
                uiEventMessage.setMappable(card);
                UIManager.fireChangeThread.run(() -> {
                    FormManager.WSSERVICE.fireEvent(uiEventMessage);
                });
            }

        }else if(eventObject.getSource() instanceof RFIDReader){
            final RFIDReader rfidReader = (RFIDReader)eventObject.getSource();
            final RFID rfid = new RFID(rfidReader.getContent());
            FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(rfid));
        }
    }

    /**
     * Only cards of kind "4" or "3" are looked up; any other kind returns null. The local lookup
     * by owner id comes first and its errors are ignored. If it finds nothing, the Wine Emotion
     * REST service is searched and the first result is copied into a new Customer. Failures are
     * logged and give null.
     */
    public static Customer getChipCardCustomer(Card cardObject){
        Customer customer = null;

        if(cardObject.getKind().equals("4") || cardObject.getKind().equals("3")){
            com.selnoto.touchscreen.wineemotion.Customer customerObject = new com.selnoto.touchscreen.wineemotion.Customer();
            try{

                customerObject.setId(cardObject.getOwnerId());
                customerObject.setStoreId(cardObject.getStoreId());

                try {
                    customer = WineEmotionManager.retrieveCustomerByWineEmotionOwnerId(getStore(), cardObject.getOwnerId());
                } catch (final Exception ex) {
                }

                boolean validCustomers = true;
                if (customer == null) {
                    final ArrayList<com.selnoto.touchscreen.wineemotion.Customer> customers = com.selnoto.touchscreen.wineemotion.RestClient.getCustomers(
                        Configuration.getSocketConnectTimeout(),
                        Configuration.getSocketReadTimeout(),
                        com.selnoto.touchscreen.wineemotion.RestClient.getUrl(),
                        Configuration.getParam("WINE_EMOTION_REST_PASSWORD"),
                        customerObject
                    );
                    validCustomers = customers != null;
                    if (validCustomers && !customers.isEmpty()) {
                        customer = new Customer();
                        com.selnoto.touchscreen.wineemotion.Customer.setCustomer(customer, customers.get(0));
                    }
                }

            }catch(Exception ex){
                Log.e(ex);
            }
        }
        return customer;
    }

    /**
     * Returns the user who was logged in, which may be null, and sends a status update so other
     * views see the logout.
     */
    public User logout() {
        User result = getUser();
        setUser(null);
        fireActivity(new ActivityEvent(ActivityEvent.USER_LOGOUT, result));
        sendTerminalStatus();
        return result;
    }

    public User login(String employeeNumber) throws Exception {
        // All login overloads end in processLogin, so unknown and disabled users are refused the
        // same way.
        return processLogin(getStore().getUserByEmployeeNumber(employeeNumber.toString()));
    }

    public User login(byte[] track2) throws Exception {
        // A null or empty track gives a null user, which processLogin refuses as a wrong user name
        // or password.
        return  processLogin(track2 == null || track2.length == 0 ? null : getStore().getUser(track2));
    }

    public User login(User user) throws Exception {
        return processLogin(user);
    }

    /**
     * Checks run in order: missing or disabled user, remote lock, STORE_LOGIN permission, then
     * clock-in. Only the first two clear the current user; the later refusals leave the previously
     * logged-in user in place. The attendance found is stored on the user before the permission
     * checks. With time attendance on, no clocked-in record and no ALLOW_LOGIN_WITHOUT_CLOCKIN
     * grant, login fails with USER_LOGIN_NOT_CLOCKED_IN.
     */
    private User processLogin(User user) throws Exception {

        if (user == null || user.isDisabled()) {
            setUser(null);
            throw new Exception(Selnoto.getResourceBundle().getString("WRONG_USERNAME_PASSWORD"));
        } else if (getRemoteLockEventManager().isUserLocked(user)) {
            setUser(null);
            throw new Exception(Selnoto.getResourceBundle().getString("USER_LOCKED"));
        } else {

            boolean timeAttendance = Boolean.valueOf(store.getParam("MODULE_TIME_ATTENDANCE"));

            boolean checkUserOnBreak = false;

            Attendance attendance = null;

            if (timeAttendance) {
                attendance = store.getClockedInAttendance(user);
            }

            if (attendance != null) {
                // The break check is applied only when the user is clocked in and
                // CHECK_USER_ON_BREAK_AT_LOGIN is true.
                checkUserOnBreak = Boolean.parseBoolean(store.getParam("CHECK_USER_ON_BREAK_AT_LOGIN"));
            }
            user.setAttendance(attendance);

            if ( !user.isGranted("STORE_LOGIN")) {
                throw new Exception(Selnoto.getResourceBundle().getString("UNAUTHORIZED"));
            } else if ( timeAttendance && ( attendance == null || checkUserOnBreak && attendance.isOnBreak() ) && !user.isGranted("ALLOW_LOGIN_WITHOUT_CLOCKIN") ) {

                if(checkUserOnBreak && attendance != null && attendance.isOnBreak()){
                    throw new Exception(Selnoto.getResourceBundle().getString("USER_LOGIN_ON_BREAK"));
                }else{
                    throw new Exception(Selnoto.getResourceBundle().getString("USER_LOGIN_NOT_CLOCKED_IN"));
                }

            } else {

                setUser(user);
                fireActivity(new ActivityEvent(ActivityEvent.USER_LOGIN, getUser()));
                sendTerminalStatus();
                return getUser();

            }

        }

    }

    /**
     * Does the work only when no store is loaded yet; otherwise it returns false without calling
     * init. It reads the terminal id from the profile, loads every store_ file into a new Store,
     * repairs or rebuilds the terminal record, checks pending setups and finally runs init with
     * the load result.
     */
    protected synchronized boolean getStore(long oid, Selnoto selnoto) {

        initDatabase();

        boolean loaded = false;
        if (getStore() == null) {
            // The profile must hold a numeric TERMINAL_ID; otherwise parseLong throws out of this
            // method.
            long terminalId	= Long.parseLong(Profile.getInstance().get("TERMINAL_ID"));
            Terminal terminal = null;
            boolean init = false;

            final FileSystemStorage fs						= FileSystemStorage.getInstance();
            try {
                final MappingFactoryAdapter mappingAdapter 	= new MappingFactoryAdapter(getStore(), getStore(), getStore());

                Log.p("Loading store files.");
                getTerminal().resetSerializer();
                store = new Store(oid);

                final String[] files = fs.listFiles(Storage.getPath(StoreManager.storePathPrefix));
                // The TreeSet sorts the files by name, so "store_1" loads before "store_2" and
                // "store_10" before "store_2".
                TreeSet<String> children = new TreeSet();
                if (files != null) {
                    for (String file : files) {
                        if (file.startsWith("store_")) {
                            children.add(file);
                        }
                    }
                }
                if (!children.isEmpty()) {
                    boolean brokenStoreFile = false; 
                    for (String file : children) {
                        try {
                            final InputStream is = fs.openInputStream(Storage.getPath(StoreManager.storePathPrefix + file));
                            try {
                                final DataResponse dataResponse = mappingAdapter.create(DataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new InputStreamReader(is)));
                                final ArrayList<Mappable> mappables	= new ArrayList();
                                StoreClient.processData(getStore(), dataResponse, RestClient.getServerUrl(getStore()), mappables);
                                loaded = true;
                            } finally {
                                if(is != null) {
                                    is.close();
                                }
                            }
                        } catch (final Exception ex) {
                            brokenStoreFile = true;
                            Log.p("Failed Loading: " + file);
                            Log.e(ex);
                            // The unreadable file is deleted and loading stops at it; the block
                            // below then removes the rest.
                            fs.delete(Storage.getPath(StoreManager.storePathPrefix + file));
                            break;
                        }
                    }
                    // One unreadable store file, a store with a different id, or a store lacking
                    // this terminal all wipe every store_ file and start from an empty Store. The
                    // load then counts as not loaded.
                    if (brokenStoreFile || (loaded && (getStore().getId() != oid || getStore().getTerminal(terminalId) == null))) {
                        // Bad store
                        children = new TreeSet();
                        if (files != null) {
                            for (String file : files) {
                                if (file.startsWith("store_")) {
                                    children.add(file);
                                }
                            }
                        }
                        for (String file : children) {
                            Log.p("Deleting: " + file);
                            fs.delete(Storage.getPath(StoreManager.storePathPrefix + file));
                        }
                        store = new Store(oid);
                        loaded = false;
                        init = true;
                    }
                } else {
                    init = true;
                }
            } catch (final Exception ex) {
                Log.e(ex);
                init = true;
                store = new Store(oid);
            }

            Log.p("************ getStore: initUIManager ************");
            initUIManager(getStore());
            getStore().addPropertyChangeListener(selnoto);

            terminal = getStore().getTerminal(terminalId);

            if (Configuration.getParam("TS_BASE_FONT_SIZE") != null) {
                baseFontSize = Configuration.getParam("TS_BASE_FONT_SIZE");
            }

            try {
                // For a freshly built store, or when the store lacks the profile's terminal, this
                // terminal object is used with the profile's id and the local host address. The
                // serializer is then reset and re-wired so writes reach the store, and the record
                // is written.
                if (init || terminal == null) {
                    final InetAddress inetAddress = InetAddress.getLocalHost();
                    if (terminal == null) {
                        terminal = getTerminal();
                        terminal.setId(terminalId);
                    }
                    terminal.setName(dummyTerminalName);
                    terminal.setNetworkName(inetAddress.getHostAddress());
                }
                terminal.resetSerializer();
                terminal.getSerializer(Factory.getInstance()).addWriteListener(getStore());
                terminal.getSerializer(Factory.getInstance()).addDeleteListener(getStore());
                terminal.getSerializer(Factory.getInstance()).addDeleteListener(terminal);
                terminal.getSerializer(Factory.getInstance()).write();
            } catch (final Exception ex) {
                Log.e(ex);
            }

            Log.p("*******************************");
            com.selnoto.one.Log.dumpTerminalInfo();
            com.selnoto.one.Log.dumpMemoryStatus();
            com.selnoto.one.Log.dumpVersionInfo();

            Log.p("*******************************");

            try {
                // The boolean passed here is true; startPendingSetupTimer uses the same flag for
                // its delayed restart.
                terminal.checkTerminalPendingSetups(StoreClient.getServerUrl(store), store, true, StoreClient.executor);
            } catch (final Exception ex) {
                Log.e(ex);
            }

            init(loaded);
        }
        return loaded;
    }

    /**
     * Re-reads configuration and rebuilds only what changed. The card reader is rebuilt when its
     * type or connection type changes, including set-to-unset and unset-to-set. The bar code
     * reader is rebuilt on every call. The scale is rebuilt when protocol, connection type or URL
     * change. The display is rebuilt when its settings differ from those Display holds. Payment
     * master flags, caller ID, font, push monitor and UI follow.
     */
    public void paramsChanged(){

        final int storeSleep = Configuration.getIntegerParam("TS_STORE_MANAGER_SLEEP_INTERVAL", 30000);
        final int orderSleep = Configuration.getIntegerParam("TS_ORDER_MANAGER_SLEEP_INTERVAL", 5000);
        final String cardReaderType = Configuration.getParam("TS_CARD_READER_TYPE");
        final String cardReaderConnectionType = Configuration.getParam("TS_CARD_READER_CONNECTION_TYPE");
        final String scaleProtocolType = Configuration.getParam("TS_SCALE_PROTOCOL_TYPE");
        final String scaleConnectionType = Configuration.getParam("TS_SCALE_CONNECTION_TYPE");
        final String scaleUrl = Configuration.getParam("TS_SCALE_URL");
        final String displayProtocolType = Configuration.getDisplayProtocolType();
        final String displayUrl          = Configuration.getDisplayUrl();
        final String displayConnectionType = Configuration.getDisplayConnectionType();

        if(getDynamicMasterSlave() != null){
            getDynamicMasterSlave().setDebug(Configuration.getBooleanParam(getTerminal(), getStore(), "TS_DYN_MS_DBG"));
            getDynamicMasterSlave().setSlaveOnly(getTerminal().isHandheld() || getTerminal().isKVD(store) || getTerminal().isKiosk());
        }

        if(getStoreManager() != null){
            if(storeSleep != getStoreManager().getSleepInterval()){
                getStoreManager().setSleepInterval(storeSleep);
                // TS_MONITOR_LAST_CHANGE_EVENT is applied only together with a change of the store
                // sleep interval.
                getStoreManager().setMonitorLastChangeEvent(Configuration.getBooleanParam(getTerminal(), getStore(), "TS_MONITOR_LAST_CHANGE_EVENT"));
            }
        }

        if(getOrderManager() != null){
            if(orderSleep != getOrderManager().getSleepInterval()){
                getOrderManager().setSleepInterval(orderSleep);
            }

            getOrderManager().setDebug(Boolean.parseBoolean(Configuration.getParam("TS_OM_DBG")));
        }

        Enumeration<com.selnoto.Terminal> terminalsEnum = getStore().getTerminals();
        while(terminalsEnum.hasMoreElements()){
            final EventClientEndPoint eventClientEndPoint = ((Terminal)terminalsEnum.nextElement()).getEventClientEndPoint();
            if (eventClientEndPoint != null) {
                // Debug output on every existing end point follows TS_WS_DBG.
                eventClientEndPoint.setDebug(Configuration.getBooleanParam("TS_WS_DBG"));
            }
        }

        if(cardReaderType != null && (this.cardReaderType == null || !this.cardReaderType.equals(cardReaderType))){
            initCardReader();
        }else if((cardReaderType == null && this.cardReaderType != null)){
            initCardReader();
        }else if(cardReaderConnectionType != null  && (this.cardReaderConnectionType == null || !this.cardReaderConnectionType.equals(cardReaderConnectionType))){
            initCardReader();
        }else if(cardReaderConnectionType == null && this.cardReaderConnectionType != null){
            initCardReader();
        }

        initBarCodeReader();

        if(scaleProtocolType != null && (Manager.scaleProtocolType == null || !Manager.scaleProtocolType.equals(scaleProtocolType))){
            initScale();
        }else if((scaleProtocolType == null && Manager.scaleProtocolType != null)){
            initScale();
        }else if(scaleConnectionType != null  && (Manager.scaleConnectionType == null || !Manager.scaleConnectionType.equals(scaleConnectionType))){
            initScale();
        }else if(scaleConnectionType == null && Manager.scaleConnectionType != null){
            initScale();
        }else if(scaleUrl != null  && (Manager.scaleUrl == null || !Manager.scaleUrl.equals(scaleUrl))){
            initScale();
        }else if(scaleUrl == null && Manager.scaleUrl != null){
            initScale();
        }

        if((displayProtocolType != null && (Display.displayClassName == null || !Display.displayClassName.equals(displayProtocolType))) ||
           (displayProtocolType == null && Display.displayClassName != null) ||
           (displayUrl != null && (Display.displayUrl == null || !Display.displayUrl.equals(displayUrl))) ||
           (displayUrl == null && Display.displayUrl != null) ||
           (displayConnectionType != null && (Display.displayConnectionType == null || !Display.displayConnectionType.equals(displayConnectionType))) ||
           (displayConnectionType == null && Display.displayConnectionType != null)){
            initDisplay();
        }


        if(creditPaymentHandler != null){
            try {
                // Master status is recomputed from the current terminal-id parameters; parse
                // errors leave the flag as it was.
                creditPaymentHandler.setMaster(store.getParam("PAYMENT_CREDIT_TERMINAL_ID") != null && store.getParam("PAYMENT_CREDIT_TERMINAL_ID").length() > 0 && getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_CREDIT_TERMINAL_ID")));
            } catch (Exception ex) {}
        }
        
        if(giftPaymentHandler != null){
            try {
                giftPaymentHandler.setMaster(store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0 && getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_GIFT_TERMINAL_ID")));
            } catch (Exception ex) {}
        }

        final CallerIDParams temp = new CallerIDParams();
        temp.load();
        if (!callerIDParams.equals(temp)) {
            initCallerIDHandler();
        }

        // An unset parameter keeps the current size; only a different value rewrites the
        // stylesheet.
        if (Configuration.getParam("TS_BASE_FONT_SIZE") != null) {
            String newBaseFontSize = Configuration.getParam("TS_BASE_FONT_SIZE");
            if (!newBaseFontSize.equals(baseFontSize)) {
                baseFontSize = newBaseFontSize;
                try {
                    setFontSize(newBaseFontSize);
                } catch (final Exception ex) {
                    Log.e(ex);
                }
            }
        }

        startMonitor();

        // Runs last, after every device and service has been updated.
        getUIManager().fireParamsChange();
    }

    /**
     * Tears down the handler and both devices first, then reloads the parameters. Nothing new is
     * built unless a terminal id and a connection type are set. Only the master terminal opens the
     * physical device: COM joins the connection type and URL, so "COM" and "3" give "COM3"; UDP
     * listens on the port number parsed from the URL. Other connection types, and non-master
     * terminals, get a handler without a device.
     */
    private void initCallerIDHandler() {

        if(callerIDHandler != null){
            callerIDHandler.shutdown();
            callerIDHandler = null;
        }

        if (callerIDDotComDevice != null) {
            callerIDDotComDevice.disconnect();
            callerIDDotComDevice = null;
        }

        if (callerIDDotComDeviceUDP != null) {
            callerIDDotComDeviceUDP.disconnect();
            callerIDDotComDeviceUDP = null;
        }

        callerIDParams.load();

        if(callerIDParams.terminalId != null && !callerIDParams.terminalId.isEmpty() && callerIDParams.connectionType != null && !callerIDParams.connectionType.isEmpty()){

            Hashtable params = new Hashtable();

            boolean isMaster 	 = false;
            String debug 	 	 = callerIDParams.debug;
            String port 	 = callerIDParams.port;

            try {
                // A non-numeric terminal id leaves this terminal a non-master.
                isMaster = getTerminal().getId() == Long.parseLong(callerIDParams.terminalId);
            } catch (Exception ex) {}

            if(isMaster){

                switch(callerIDParams.connectionType){
                    case "COM":

                        callerIDDotComDevice = NativeLookup.create(com.selnoto.one.device.CallerIDDotCom.class);
                        callerIDDotComDevice.connect(callerIDParams.connectionType + callerIDParams.url);

                        callerIDHandler = new CallerIDHandlerWS(getTerminal(), callerIDDotCom);
                        break;
                    case "UDP":

                        callerIDDotComDeviceUDP = NativeLookup.create(CallerIDDotComUDP.class);
                        callerIDDotComDeviceUDP.connect(Integer.parseInt(callerIDParams.url));

                        callerIDHandler = new CallerIDHandlerWS(getTerminal(), callerIDDotCom);
                        break;
                    default:

                        callerIDHandler = new CallerIDHandlerWS(getTerminal());
                        break;
                }

            }else{
                callerIDHandler = new CallerIDHandlerWS(getTerminal());
            }

            if(callerIDHandler != null){
                try{
                    callerIDHandler.setMaster(isMaster);
                    params.put("debug", debug);

                    Log.p("************ CALLERID HANDLER ************");
                    Log.p("Initializing...");
                    Log.p("Master: " + callerIDHandler.isMaster());
                    Log.p("Param: debug=" + debug);
                    Log.p("Connection Type: " + callerIDParams.connectionType);
                    Log.p("URL: " + callerIDParams.url);
                    // The port parameter is only logged.
                    Log.p("Port: " + port);

                    callerIDHandler.init(params);
                    callerIDHandler.start();
                    Log.p("Done Initializing.");
                    Log.p("*****************************************");
                }catch(Exception e){
                    Log.e(e);
                }
            }
        }
    }

    public CallerIDParams getCallerIDParams() {
        return callerIDParams;
    }

    public TreeSet<CallData> getCurrentCallsList(){
        // Needs a configured caller ID handler; without caller ID settings the handler is null.
        return callerIDHandler.getCurrentCallsList();
    }

    /**
     * When the terminal needs a restart, only the first caller warns the UI and schedules the
     * restart to run 30 seconds later. Pending setups that need no restart are handled at once on
     * the calling thread.
     */
    public void startPendingSetupTimer(EventObject event) {
        if (getTerminal().isPendingSetupRestart()) {
            boolean handle = false;
            synchronized (this) {
                if (!handlingPendingSetup) {
                    handle = true;
                    handlingPendingSetup = true;
                }
            }

            if (handle) {
                try {
                    final Timer timer = new Timer();
                    getUIManager().firePendingSetupRestart();

                    timer.schedule(
                        new TimerTask() {
                            public void run() {
                                getTerminal().handlePendingSetups(store, true);
                            }
                        },
                        30000
                    );
                } catch (final Exception ex) {
                    Log.e(ex);
                }
            }
        } else {
            getTerminal().handlePendingSetups(store, false);
        }
    }

    public static void sendExceptionEmail(String subject, String text, Exception ex) {
        // Emails are dropped until the email manager exists.
        if (emailManager != null) {
            emailManager.addEmail(
                Configuration.getExceptionEmail(),
                "",
                "",
                subject,
                text,
                ex
            );
        }
    }

    public static void sendSystemEmail(String subject, String text) {
        if (emailManager != null) {
            emailManager.addEmail(
                Configuration.getSystemEmail(),
                "",
                "",
                subject,
                text
            );
        }
    }

    /**
     * Lets discovery wait for a connect result. Both callbacks set or clear the streams and call
     * notify, which wakes the thread waiting on this socket in discovery.
     */
    static class Socket extends SocketConnection {

        private InputStream is;
        private OutputStream os;

        public Socket(int operation) {
            super(operation);
        }

        public synchronized void connectionError(int code, String reason) {
            is = null;
            os = null;
            notify();
        }

        public synchronized void connectionEstablished(InputStream is, OutputStream os) {
            this.is = is;
            this.os = os;
            notify();
        }

        /**
         * Closes only the input stream, then drops both references.
         */
        public synchronized void close() {
            if (isConnected() ) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Log.e(ex);
                }
                is = null;
                os = null;
            }
        }

    }

    public static void fireActivity(ActivityEvent event) {
        // Activities are dropped while no integration manager exists, for example before
        // startThreads or after shutdown.
        if (getIntegrationManager() != null) {
            getIntegrationManager().fireActivity(event);
        }
    }

    /**
     * Sides and combo parts are reported with quantities multiplied by the parent's. A main
     * selection ordered twice with a side of quantity 3 reports the side as 6. Combos expand into
     * their parts only when fireChildren is set. The recursive calls pass false, yet a main
     * selection inside a combo still reports its own sides, because that branch ignores the flag.
     */
    public static void fireAddItemActivity(Selection selection, int quantity, Store store, Terminal terminal, User user, boolean fireChildren) {

        if (selection instanceof com.selnoto.MainSelection) {
            final com.selnoto.MainSelection mainSelection = (com.selnoto.MainSelection)selection;
            fireActivity(new ActivityEvent(ActivityEvent.ADD_ITEM, selection, Integer.valueOf(quantity)));
            AlertManager.sendItemSold(store, terminal, user, selection, quantity, selection.getPrice());
            for (com.selnoto.MainSelection.Side side : mainSelection.getActiveSides()) {
                fireAddItemActivity(side.getSelection(), side.getSelection().getQuantity() * quantity, store, terminal, user, false);
            }
        } else if (selection instanceof SideSelection) {
            fireActivity(new ActivityEvent(ActivityEvent.ADD_SIDE, selection, Integer.valueOf(quantity)));
            AlertManager.sendItemSold(store, terminal, user, selection, quantity, selection.getPrice());
        } else if (selection instanceof ComboSelection) {
            final ComboSelection comboSelection = (ComboSelection)selection;
            fireActivity(new ActivityEvent(ActivityEvent.ADD_ITEM, comboSelection, Integer.valueOf(quantity)));
            AlertManager.sendItemSold(store, terminal, user, comboSelection, quantity, selection.getPrice());
            if (fireChildren) {
                for (com.selnoto.MainSelection mainSelection : comboSelection.getActiveSelections()) {
                    fireAddItemActivity(mainSelection, mainSelection.getQuantity() * quantity, store, terminal, user, false);
                }
                for (com.selnoto.MainSelection.Side side : comboSelection.getActiveSides()) {
                    fireAddItemActivity(side.getSelection(), side.getSelection().getQuantity() * quantity, store, terminal, user, false);
                }
            }
        }
    }

    public static CustomerOrder sendWorkingOrder() {
        return sendWorkingOrder(false);
    }
    /**
     * Works under the order lock. When orderExists is set and the order manager does not hold the
     * order, it is returned unchanged without sending. Otherwise SEND_ORDER is fired and kitchen
     * printing runs, diffing against the backup before that backup is replaced. Then the order is
     * written, and for a new order each payment is written too. Finally the backup is set to the
     * result, so the next diff starts from what was just sent.
     */
    public static CustomerOrder sendWorkingOrder(boolean orderExists) {
        CustomerOrder current = null;

        getOrderManager().getOrderLock().lock();
        try {
            current = getOrderManager().getOrder();
            boolean found = getOrderManager().contains(current.getRemoteId());
            if (!orderExists || found) {
                fireActivity(new ActivityEvent(ActivityEvent.SEND_ORDER, current));
                runPrinterManager();
                current = getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, current, getOrderBackupManager(), false, true, true));
                if (!found) {
                    // Payments are copied to a list first because each write below replaces
                    // current.
                    final ArrayList<com.selnoto.Payment> payments = new ArrayList<com.selnoto.Payment>();
                    for (final com.selnoto.Payment p : current.getPayments()) {
                        payments.add(p);
                    }
                    for (final com.selnoto.Payment p : payments) {
                        CustomerOrder written = Payment.writePayment((Payment)current.getPayment(p.getRemoteId()), true);
                        // A payment that could not be written leaves the working order as it was.
                        if (written != null) {
                            current = getOrderManager().setOrder(written);
                        }
                    }
                }
                getOrderBackupManager().setOrder(current);
                Display.displayTotalDue(store, current, getOrderBackupManager());
                return current;
            }
            return current;
        } finally {
            getOrderManager().getOrderLock().unlock();
        }
    }

    public static void runPrinterManager() {
        runPrinterManager(null);
    }

    /**
     * Future orders are not printed now.
     */
    public static void runPrinterManager(Vector<Announcer> printers) {
        getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = getOrderManager().getOrder();
            if (!order.isFutureOrder()) {
                runPrinterManager(order, getOrderBackupManager(), printers, false);
            }
        } finally {
            getOrderManager().getOrderLock().unlock();
        }
    }

    public static Hashtable<com.selnoto.Announcer, Integer> runPrinterManager(CustomerOrder order, OrderBackupManager backupManager, Vector<Announcer> printers, boolean release) {
        return runPrinterManager(order, getTerminal(), backupManager, printers, release, false, true);
    }

    /**
     * Returns printer-to-code results; an empty table means nothing failed or nothing was printed.
     * Code 0 means the output went to a local printer instead, code 1 means it failed. Future
     * orders are skipped. Refunds and petty-cash orders are never sent to kitchen printers.
     */
    public static Hashtable<com.selnoto.Announcer, Integer> runPrinterManager(CustomerOrder order, Terminal localTerminal, OrderBackupManager backupManager, Vector<Announcer> printers, boolean release, boolean reprint, boolean showError) {

        Hashtable<com.selnoto.Announcer, Integer> results = new Hashtable<com.selnoto.Announcer, Integer>();
        if (!order.isFutureOrder()) {
            final OrderBackupManager orderBackupManager;
            boolean removeOrderBackupManager = false;
            if (Boolean.parseBoolean(getStore().getParam("ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES"))) {
                order.checkHoldBasedOnPrepTimes(getStore(), true);
            }
            // With do-not-send-on-pay active, the diff is taken against a blank order so every
            // item prints; the flags are cleared so this happens once.
            if (Manager.doNotSendOnPay && Manager.doNotSendOnPayActivated) {
                final CustomerOrder blankOrder = getOrderManager().newOrder();
                orderBackupManager = new OrderBackupManager();
                orderBackupManager.setOrder(blankOrder);
                blankOrder.release();
                Manager.doNotSendOnPay = false;
                Manager.doNotSendOnPayActivated = false;
                removeOrderBackupManager = true;
            } else {
                orderBackupManager = backupManager;
            }
            order.calculateSeats(getStore());
            if (order.getType() != CustomerOrder.TYPE_REFUND && order.getType() != CustomerOrder.TYPE_PETTY_CASH) {
                final PrinterManager pm = getPrinterManager();
                final Vector<Announcer> failed = new Vector<Announcer>();  
                // Enabled printers are grouped by URL and sorted by name within each group, and
                // each group is processed in its own call. Without grouping, the printer list is
                // passed as is, including disabled printers.
                if (Boolean.parseBoolean(getStore().getParam("KITCHEN_PRINTERS_GROUP_BY_URL"))) {
                    final HashMap<String, TreeMap<String, com.selnoto.Announcer>> ordered = new HashMap<String, TreeMap<String, com.selnoto.Announcer>>();
                    for (final com.selnoto.Announcer printer : printers == null ? getStore().getPrinters() : printers) {
                        if (!printer.isDisabled()) {
                            TreeMap<String, com.selnoto.Announcer> group = ordered.get(printer.getURL());
                            if (group == null) {
                                group = new TreeMap<String, com.selnoto.Announcer>();
                                ordered.put(printer.getURL(), group);
                            }
                            group.put(printer.getName(), printer);
                        }
                    }
                    final Vector<Announcer> kitchens = new Vector<Announcer>();
                    for (final TreeMap<String, com.selnoto.Announcer> group : ordered.values()) {
                        final Hashtable<com.selnoto.Announcer, Integer> r = pm.processOrder(order, orderBackupManager, group.values(), reprint);
                        if (r != null) {
                            results.putAll(r);
                        }
                    }
                } else {
                    results = pm.processOrder(order, orderBackupManager, printers == null ? getStore().getPrinters() : printers, reprint);
                }
                if (results != null && results.size() > 0) {
                    final ResourceBundle resources = Selnoto.getResourceBundle();
                    final StringBuilder sb = new StringBuilder(resources.getString("FAILED_TO_PRINT_TO") + " ");
                    boolean first = true;
                    // Names are joined with ", " and the last one gets the localized AND. Three
                    // printers X, Y and Z read "X (url), Y (url) AND Z (url)"; two read "X (url)
                    // AND Y (url)".
                    for (Iterator<com.selnoto.Announcer> i = results.keySet().iterator(); i.hasNext();) {
                        final Announcer printer = i.next();
                        final int r = results.get(printer).intValue();
                        if (first) {
                            first = false;
                        } else if (i.hasNext()) {
                            sb.append(", ");
                        } else {
                            sb.append(" ");
                            sb.append(resources.getString("AND"));
                            sb.append(" ");
                        }
                        if (r == 0) {
                            sb.append(printer.getName());
                            sb.append(" (");
                            sb.append(printer.getURL());
                            sb.append(", ");
                            sb.append(resources.getString("PRINTED_TO_LOCAL_PRINTER"));
                            sb.append(")");
                        } else if (r == 1) {
                            sb.append(printer.getName());
                            sb.append(" (");
                            sb.append(printer.getURL());
                            sb.append(")");
                            failed.add(printer);
                        }
                    }
                    // When every entry fell back to a local printer, a plain notification is
                    // shown. Real failures go to the error handler, but only when showError is
                    // set, with clones so the handler does not share the live order.
                    if (failed.isEmpty()) {
                        com.codename1.ui.Display.getInstance().callSerially(() -> {
                            new Notification(Selnoto.getResourceBundle().getString("ERROR"), sb.toString()).show();
                        });
                    } else if (showError) {
                        final CustomerOrder clonedOrder = getOrderManager().cloneOrder(order, true, true, true, true, true);
                        final OrderBackupManager clonedBackupManager = new OrderBackupManager();
                        clonedBackupManager.setOrder(orderBackupManager.getBackupOrder());
                        FormManager.handleRunPrinterManagerError(clonedOrder, clonedBackupManager, failed, sb.toString());
                    }
                }
            }
            if (removeOrderBackupManager) {
                orderBackupManager.release();
            }
            // The caller's order and backup are released only on request.
            if (release) {
                order.release();
                backupManager.release();
            }
        }
        return results;
    }

    public static void resetDoNoSendOnPay() {
        doNotSendOnPay = false;
        doNotSendOnPayActivated = false;
    }
    public static void activateDoNoSendOnPay() {
        doNotSendOnPayActivated = true;
    }

    public static CustomerOrder newOrder() {
        // Read again for each new order, with activation cleared, so an earlier order's activation
        // does not carry over.
        doNotSendOnPay = Boolean.parseBoolean(getStore().getParam("DO_NOT_SEND_ON_PAY"));
        doNotSendOnPayActivated = false;
        return newOrder(getTerminal(), getUser());
    }

    public static CustomerOrder newOrder(Terminal terminal, User user) {
        CustomerOrder order = getOrderManager().newOrder();
        order.setServer(user);
        order.setTerminal(terminal);
        order.setSeats(0);
        // When TAX_ADJUSTMENT_METHOD is set, the new order starts with a nameless tax adjustment
        // line on seat 0 that refers to that method. The value must be numeric.
        String adjustmentMethod = getStore().getParam("TAX_ADJUSTMENT_METHOD");
        if (adjustmentMethod != null && !adjustmentMethod.isEmpty()) {
            TaxAdjustmentSelection taxAdjustmentSelection = new TaxAdjustmentSelection(order);
            getOrderManager().initSelection(taxAdjustmentSelection, true);
            taxAdjustmentSelection.setName("");
            taxAdjustmentSelection.setSeat(0);
            taxAdjustmentSelection.setOrderedBy(getUser());
            taxAdjustmentSelection.setRefId(Long.parseLong(adjustmentMethod));
            order.add(taxAdjustmentSelection);
        }
        return order;
    }
    /**
     * Rebuilds css/main.css in the app home from the bundled stylesheet, swapping its 62.5% base
     * size for the given one. Passing "75" writes "font-size: 75%;". The old file is deleted
     * first.
     */
    public void setFontSize(String size) throws IOException {
        final FileSystemStorage fs		= FileSystemStorage.getInstance();
        final String path				= fs.getAppHomePath() + "css" + fs.getFileSystemSeparator() + "main.css";
        fs.delete(path);
        fs.mkdir(fs.getAppHomePath() + "css");
        final OutputStream os			= fs.openOutputStream(path);
        try {
            final InputStream is = com.codename1.ui.Display.getInstance().getResourceAsStream(getClass(), fs.getFileSystemSeparator() + "css$main.css");
            final String css = Util.readToString(is, "UTF-8");
            final String result = StringUtil.replaceAll(css, "font-size: 62.5%;", "font-size: " + size + "%;");
            os.write(result.getBytes());
            os.flush();
        } finally {
            if (os !=null) {
                os.close();
            }
        }
    }

    /**
     * A scale reading in scaled integer units plus a flag for manually entered weights; getWeight
     * always sets the flag to false.
     */
    public static class Weight {
        int weight;
        boolean manual;
        public Weight(int weight, boolean manual) {
            this.weight = weight;
            this.manual = manual;
        }
        public int getWeight() {
            return weight;
        }

        public boolean isManual() {
            return manual;
        }
    }

    /**
     * Reads the ECR scale if present, else the NCI scale, and null when neither exists. Bad states
     * zero the weight and set an error. Zero and motion report only when sendEvent is set; without
     * it, a moving scale returns its raw weight. The raw value is scaled by 10000 divided by the
     * scale's multiplier, in integer math. Multiplier 100 turns 125 into 12500; multiplier 3 uses
     * 3333.
     */
    public static Weight getWeight(int msn, boolean sendEvent, Status result) {
        Weight weight = null;
        if (scaleECR != null) {
            try {
                int actualWeight 	= (int)scaleECR.getWeight();
                int unit = scaleECR.getLastUnit();
                String status	 	= scaleECR.getLastStatus();
                if (scaleECR.isAtZero(status)) {
                    if (sendEvent) {
                        result.setMessage("Scale currently at zero.");
                    }
                    actualWeight = 0;
                } else if (scaleECR.isUnderCapacity(status)) {
                    result.setError(true);
                    result.setMessage("Scale under capacity, make sure scale is not sitting on anything");
                    actualWeight = 0;
                } else if (scaleECR.isOverCapacity(status)) {
                    result.setError(true);
                    result.setMessage("Scale is over capacity");
                    actualWeight = 0;
                } else if (scaleECR.isFaultCalibration(status)) {
                    result.setError(true);
                    result.setMessage("Scale is fault calibration");
                    actualWeight = 0;
                } else if (scaleECR.isInMotion(status)) {
                    if (sendEvent) {
                        result.setError(true);
                        result.setMessage("Scale is in motion");
                        actualWeight = 0;
                    }
                } else if (unit != scaleUnit) {
                    result.setError(true);
                    result.setMessage("Scale unit mismatch. Please adjust units on scale.");
                    actualWeight = 0;
                }
                int multiplier	= 10000 / scaleECR.getLastMultiplier();
                weight = new Weight(actualWeight * multiplier, false);
            } catch (Exception ex) {
                // A read failure leaves weight null, and its message reaches result only when
                // sendEvent is set.
                if (sendEvent) {
                    result.setError(true);
                    result.setMessage(ex.getMessage());
                }
            }
        } else if (scaleNCI != null) {
            try {
                int actualWeight 	= (int)scaleNCI.getWeight();
                int unit = scaleNCI.getLastUnit();
                String status	 	= scaleNCI.getLastStatus();
                if (scaleNCI.isAtZero(status)) {
                    if (sendEvent) {
                        result.setMessage("Scale currently at zero.");
                    }
                    actualWeight = 0;
                } else if (scaleNCI.isUnderCapacity(status)) {
                    result.setError(true);
                    result.setMessage("Scale under capacity, make sure scale is not sitting on anything");
                    actualWeight = 0;
                } else if (scaleNCI.isOverCapacity(status)) {
                    result.setError(true);
                    result.setMessage("Scale is over capacity");
                    actualWeight = 0;
                } else if (scaleNCI.isFaultCalibration(status)) {
                    result.setError(true);
                    result.setMessage("Scale is fault calibration");
                    actualWeight = 0;
                } else if (scaleNCI.isInMotion(status)) {
                    if (sendEvent) {
                        result.setError(true);
                        result.setMessage("Scale is in motion");
                        actualWeight = 0;
                    }
                } else if (unit != scaleUnit) {
                    result.setError(true);
                    result.setMessage("Scale unit mismatch. Please adjust units on scale.");
                    actualWeight = 0;
                }
                int multiplier	= 10000 / scaleNCI.getLastMultiplier();
                weight = new Weight(actualWeight * multiplier, false);
            } catch (Exception ex) {
                if (sendEvent) {
                    result.setError(true);
                    result.setMessage(ex.getMessage());
                }
            }
        }
        return weight;
    }

    /**
     * Tries the configured check address with a 250 ms limit, then a ping of the store server,
     * then the address once more.
     */
    public static boolean isOnline() {
        String onlineCheckAddress = System.getProperty("selnoto.onlineCheckAddress", "8.8.8.8");
        boolean isOnline = Utils.isReachable(onlineCheckAddress, 250);
        if (!isOnline) {
            isOnline = isServerOnline();
            if (!isOnline) {
                isOnline = Utils.isReachable(onlineCheckAddress, 250);    
            }
        }
        return isOnline;
    }

    public static boolean isServerOnline() {
        boolean isOnline = false;
        try {
            final String url = RestClient.getServerUrl(getStore()) + "/store/ping";
            // Short 200 ms limits keep the check quick; any error counts as offline.
            final RequestBuilder request = Rest.get(url).timeout(200).readTimeout(200).basicAuth(Long.toString(getStore().getId()), SelnotoOne.getUdid());
            final FetchResult result = FetchResult.fetchAsString(request.jsonContent(), 200, 200);
            isOnline = result.getStatus().isSuccess();
        } catch (final Exception ex) {
            Log.e(ex);
        }
        return isOnline;
    }
    
    /**
     * Runs on terminalStatusThread. It tries hosts 1 to 254 of the local address's last-dot
     * prefix, skipping itself and the given addresses. A local "a.b.c.7" gives "a.b.c.1" to
     * "a.b.c.254" without "a.b.c.7". Any exception ends the scan silently.
     */
    public static void discovery(final ArrayList<String> addresses) {

        terminalStatusThread.run(() -> {
            try {
                final String discoveryHostAddress = InetAddress.getLocalHost().getHostAddress();
                final String discoveryHostAddressFragment = discoveryHostAddress.substring(0, discoveryHostAddress.lastIndexOf(".") + 1);
                for (int i = 1; i < 255; i++) {
                    final String subnetHostAddress = discoveryHostAddressFragment + i;
                    if (!discoveryHostAddress.equals(subnetHostAddress) && !addresses.contains(subnetHostAddress)) {
                        Terminal found = getTerminal(subnetHostAddress);
                        // Probe unknown hosts and known terminals whose end point is closed
                        boolean probe = true;
                        if (found != null) {
                            EventClientEndPoint eventClientEndPoint = found.getEventClientEndPoint();
                            // A known terminal with an open end point, or with none at all, is not
                            // probed.
                            if (eventClientEndPoint == null || eventClientEndPoint.isOpen()) {
                                probe = false;
                            }
                        }
                        if (probe) {
                            final Socket socket = new Socket(10);
                            // Connect is called while holding the socket's monitor; wait releases
                            // it, so the callback can enter and notify.
                            synchronized (socket) {
                                Log.p("************ Discovery Socket Connect: " + subnetHostAddress + ":4442 ************");
                                com.codename1.io.Socket.connect(subnetHostAddress, 4442, socket);
                                socket.wait();
                            }
                            if (socket.isConnected()) {
                                socket.close();
                                final Terminal t			= new Terminal(-1);
                                final DiscoveryEvent discoveryEvent = new DiscoveryEvent();
                                t.setNetworkName(subnetHostAddress);
                                discoveryEvent.setSourceId(getTerminal().getId());
                                discoveryEvent.setSourceHostAddress(discoveryHostAddress);
                                discoveryEvent.setHostAddress(discoveryHostAddress);
                                discoveryEvent.setDate(new Date());
                                Log.p("************ Discovery EventSocket: ws://" + subnetHostAddress + ":4442 ************");
                                final Terminal.EventSocket client = new Terminal.EventSocket(t);
                                // A responding host is sent a DiscoveryEvent over a new event
                                // socket, which is closed 5 seconds later by a timer.
                                client.connect(Configuration.getSocketConnectTimeout());
                                client.sendMessage(discoveryEvent);
                                try {
                                    new Timer().schedule(new TimerTask() {
                                        public void run() {
                                            client.close();
                                        }

                                    }, 5000);
                                } catch(final Exception ex) {
                                    Log.e(ex);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        });
    }
    
    public static boolean supportsScan() {
        final Store store = getStore();
        final TerminalClient terminalClient = getTerminalClient();
        // Precedence makes the native code scanner enough on its own. Otherwise the payment
        // terminal needs a scan mode, MODULE_BAR_CODE must be on, and receipts must carry bar
        // codes or PAYMENT_PRINT_BAR_CODE must be set.
        return (
            CodeScanner.isSupported() || 
            (terminalClient != null && (terminalClient.supportsScanRear() || terminalClient.supportsScanFront() || terminalClient.supportsScanLaser())) && 
            Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE")) && 
            (!Boolean.parseBoolean(store.getParam("CUSTOMER_RECEIPT_DO_NOT_PRINT_BAR_CODE")) || Boolean.parseBoolean(store.getParam("PAYMENT_PRINT_BAR_CODE"))
        ));
    }
    
    public static void scan() {
        final TerminalClient terminalClient = getTerminalClient();
        boolean pax = false;
        if (terminalClient != null) {
            try {
                // The payment terminal's scanner is preferred, trying rear, front, then laser;
                // only when none applies does the camera scanner open.
                if (terminalClient.supportsScanRear()) {
                    pax = true;
                    terminalClient.scanRear();
                } else if (terminalClient.supportsScanFront()) {
                    pax = true;
                    terminalClient.scanFront();
                } else if (terminalClient.supportsScanLaser()) {
                    pax = true;
                    terminalClient.scanLaser();
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        if (!pax) {
            com.codename1.ui.Display.getInstance().setProperty("scanAllCodeTypes", "true");
            QRScanner.scanBarCode(new ScanResult() {
                public void scanCompleted(String contents, String formatName, byte[] rawBytes) {
                    final String prefix = Configuration.getParam("BARCODE_PREFIX");
                    final String suffix = Configuration.getParam("BARCODE_SUFFIX");
                    Log.p("QRScanner Contents / Format: " + contents + " / " + formatName);
                    // Up to two trailing newline or carriage-return characters are stripped, so
                    // "123\r\n" becomes "123" before the prefix and suffix are removed.
                    if (contents != null && (contents.endsWith("\n") || contents.endsWith("\r"))) {
                        contents = contents.substring(0, contents.length() - 1);
                    }
                    if (contents != null && (contents.endsWith("\n") || contents.endsWith("\r"))) {
                        contents = contents.substring(0, contents.length() - 1);
                    }
                    if (prefix != null && contents.startsWith(prefix)) {
                        contents = contents.substring(prefix.length());
                    }
                    if (suffix != null && contents.endsWith(suffix)) {
                        contents = contents.substring(0, contents.lastIndexOf(suffix));
                    }
                    final String barcode = contents;
                    FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(new Scan(barcode, formatName)));
                }
                public void scanCanceled() {
                    Log.p("QRScanner Cancelled");
                }
                public void scanError(int errorCode, String message) {
                    Log.p("QRScanner Error: " + message);
                }
            });   
        }
    }
    
    public static boolean requiresPaymentProfile() {
        // True when a Stripe customer is set but no Stripe payment type is.
        return (
            getStore().getParam("STRIPE_CUSTOMER") != null && 
            !getStore().getParam("STRIPE_CUSTOMER").isEmpty() && 
            getStore().getParam("STRIPE_PAYMENT_TYPE") == null
        );
    }
    
    /**
     * Snapshot of the store's caller ID parameters. It is an inner class, so load reads the shared
     * store and needs it to be loaded.
     */
    public class CallerIDParams {
        
        protected String connectionType;
        protected String url;
        protected String debug;
        protected String terminalId;
        protected String port;
        
        public void load() {
            // Missing connection type, debug and port get defaults "", "false" and "", while URL
            // and terminal id may stay null.
            connectionType	= store.getParam("CALLER_ID_CONNECTION_TYPE") == null ? "" : store.getParam("CALLER_ID_CONNECTION_TYPE");
            url				= store.getParam("CALLER_ID_URL");
            terminalId		= store.getParam("CALLER_ID_TERMINAL_ID");
            debug			= store.getParam("CALLER_ID_DEBUG") == null ? "false" : store.getParam("CALLER_ID_DEBUG");
            port 	= store.getParam("CALLER_ID_PORT") != null ? store.getParam("CALLER_ID_PORT") : "";
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof CallerIDParams) {
                CallerIDParams that = (CallerIDParams)obj;
                // Every field must match through StringUtils.equals, so changing any caller ID
                // parameter triggers a reinit in paramsChanged.
                return (
                    StringUtils.equals(this.connectionType, that.connectionType, false) &&
                    StringUtils.equals(this.url, that.url, false) &&
                    StringUtils.equals(this.terminalId, that.terminalId, false) &&
                    StringUtils.equals(this.debug, that.debug, false) &&
                    StringUtils.equals(this.port, that.port, false)
                );
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Combines the same five fields that equals compares, so equal objects hash alike.
            int hash = 7;
            hash = 23 * hash + Objects.hashCode(this.connectionType);
            hash = 23 * hash + Objects.hashCode(this.url);
            hash = 23 * hash + Objects.hashCode(this.terminalId);
            hash = 23 * hash + Objects.hashCode(this.debug);
            hash = 23 * hash + Objects.hashCode(this.port);
            return hash;
        }
        
    }
    
}
