/*
 * Central static hub of the touchscreen terminal: it loads the store from local files, starts and
 * stops the background managers, the local websocket server and the master/slave election, owns
 * the card, bar code, chip, biometric, scale, caller ID and payment devices, and turns device
 * reads into UI event messages. Much of its state lives in static fields read through static
 * getters, so other code reaches the store, this terminal, the user and the managers through this
 * class. Start-up runs the constructor, then getStore(long, ValvaZa), which loads files and calls
 * init, which calls startThreads; stopThreads tears those pieces down again. Work on the working
 * order takes the order manager's order lock first, and background work is queued on two
 * single-thread EasyThreads.
 */
package com.valvaza.touchscreen;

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
import com.torberix.device.BarCodeReadListener;
import com.torberix.device.CallData;
import com.torberix.device.CallerIDDotCom;
import com.torberix.device.CardData;
import com.torberix.device.CardReadListener;
import com.torberix.device.IDTechReader;
import com.torberix.device.KeyboardWedgeBarCodeReader;
import com.torberix.device.KeyboardWedgeReader;
import com.torberix.device.MagTekReader;
import com.torberix.device.MagneticCard;
import com.torberix.device.MagneticReader;
import com.torberix.device.MagneticReaderAdapter;
import com.torberix.event.DisconnectEvent;
import com.torberix.event.DiscoveryEvent;
import com.torberix.event.EventClientEndPoint;
import com.torberix.event.EventMessage;
import com.torberix.event.RequestEventMessage;
import com.torberix.event.ResponseEventMessage;
import com.torberix.event.UIEventMessage;
import com.torberix.host.PaymentCardData;
import com.torberix.host.PaymentHandlerAdapter;
import com.torberix.host.javase.GiftHandlerAdapter;
import com.torberix.host.valutec.PaymentHandler;
import com.torberix.net.DynamicMasterSlave;
import com.torberix.net.DynamicMasterSlaveWS;
import com.torberix.net.Security;
import com.torberix.net.WebSocketManager;
import com.torberix.util.CallerIDHandler;
import com.torberix.util.CallerIDHandlerWS;
import com.torberix.util.DateUtils;
import com.torberix.util.EventObject;
import com.torberix.util.EventObjectListener;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.torberix.util.StringUtils;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.WSServer;
import com.selnoto.one.device.BiometricReader;
import com.selnoto.one.device.CallerIDDotComUDP;
import com.selnoto.one.device.KeyEventDispatcher;
import com.selnoto.one.device.PrinterHandlerManager;
import com.selnoto.one.device.ScaleECRAdapter;
import com.selnoto.one.device.ScaleNCIAdapter;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.PayByQrCode;
import com.valvaza.Announcer;
import com.valvaza.Selection;
import com.valvaza.net.Utils;
import com.valvaza.ordyximpl.InetAddress;
import com.valvaza.rest.internal.DataResponse;
import com.valvaza.terminal.TerminalClient;
import com.valvaza.touchscreen.alert.AlertManager;
import com.valvaza.touchscreen.ui.AuthUser;
import com.valvaza.touchscreen.ui.OrderMergedCurrent;
import com.valvaza.touchscreen.ui.Scan;
import com.valvaza.touchscreen.ui.TerminalStatus;
import com.valvaza.touchscreen.wineemotion.Card;
import com.valvaza.touchscreen.wineemotion.ChipReadListener;
import com.valvaza.touchscreen.wineemotion.ChipReader;
import com.valvaza.touchscreen.wineemotion.WineEmotionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Plays several listener roles at once: master changes, order changes, websocket connection
 * checks, and card, bar code and chip reads. One instance registers itself with the master/slave
 * object, the order manager and each reader.
 */
public class Manager 
		implements EventObjectListener, OrderManager.OrderManagerChangeListener, WebSocketManager, 
			CardReadListener, BarCodeReadListener, ChipReadListener {

	/**
	 * Bar code reader modes, stored in barCodeReaderMode through its setter for callers to query.
	 */
	public static final int BAR_CODE_READER_MODE_CUSTOMER = 1;
	public static final int BAR_CODE_READER_MODE_ITEM = 2;
	public static final int BAR_CODE_READER_MODE_PLAIN = 0;
	/**
	 * Card reader modes choose what read() makes of a swipe: CREDIT wraps it as payment card data
	 * built with the security public key, CUSTOMER looks the customer up on the server, USER logs
	 * a user in from track 1, and PLAIN passes the raw card data on.
	 */
	public static final int CARD_READER_MODE_CREDIT = 1;
	public static final int CARD_READER_MODE_CUSTOMER = 2;
	public static final int CARD_READER_MODE_PLAIN = 0;
	public static final int CARD_READER_MODE_USER = 3;

	/**
	 * Each EasyThread is one named background thread, and tasks passed to its run() execute there
	 * one after another, so order-change merging stays serialized on one thread and terminal
	 * status, discovery and chip reader work stay serialized on the other.
	 */
	private static final EasyThread fireChangeThread = EasyThread.start("Manager FireChangeRunnable");
	private static final EasyThread terminalStatusThread = EasyThread.start("Manager TerminalStatus");
	
	public static final String DATABASE_NAME = "selnoto.db";
	/**
	 * Placeholder name given to this terminal when getStore cannot take its record from loaded
	 * store data.
	 */
	private static final String dummyTerminalName = "-TS-";

	/**
	 * Guards updates of lastSuccessfulConnectToServer so two concurrent callers cannot overwrite a
	 * newer time with an older one.
	 */
	private static final Object lock = new Object();
	/**
	 * Time in milliseconds of the latest successful call to the store server; null until the first
	 * one is recorded.
	 */
	private static Long lastSuccessfulConnectToServer = null;
	/**
	 * Records the current time only when the request URL contains the store's server URL, so
	 * successful calls to any other host do not count as server contact.
	 */
	public static void setLastSuccessfulConnectToServer(RequestBuilder requestBuilder) {
		String serverUrl = RestClient.getServerUrl(getStore());
		if (requestBuilder.getRequestUrl().contains(serverUrl)) {
			synchronized(lock) {
				setLastSuccessfulConnectToServer(System.currentTimeMillis());
			}
		}
	}
	/**
	 * Keeps the largest time seen: with 5000 stored, a call with 4000 is ignored and a call with
	 * 6000 replaces it, while the first call always sets the value.
	 */
	public static void setLastSuccessfulConnectToServer(long time) {
		synchronized(lock) {
			if (lastSuccessfulConnectToServer != null) {
				if (time > lastSuccessfulConnectToServer) {
					lastSuccessfulConnectToServer = time;
				}
			} else {
				lastSuccessfulConnectToServer = time;
			}
		}
	}	
	public static Long getLastSuccessfulConnectToServer() {
		return lastSuccessfulConnectToServer;
	}	
	/**
	 * Online means the last server contact is younger than one and a half store-manager sleep
	 * intervals; with an interval of 30000 the limit is 45000 in the units getElapsed returns. A
	 * terminal that never reached the server counts as offline, and once a contact is recorded the
	 * store manager must exist.
	 */
	public static boolean isOnlineBasedOnLastSuccessfulConnectToServer() {
		Long lastSuccessfulConnectToServer = getLastSuccessfulConnectToServer();
		if (lastSuccessfulConnectToServer != null) {
			double elapsed = DateUtils.getElapsed(lastSuccessfulConnectToServer);
			return elapsed < (getStoreManager().getSleepInterval() * 1.5); 
		}
		return false;
	}

	/**
	 * Lets the retry loop in getOrders fall back to the master terminal; cleared after one
	 * successful fetch from the master so it is asked only once.
	 */
	private static boolean retrieveOrdersFromMaster = true;
	
	/**
	 * Set at the end of the first init run; later init calls skip the whole start-up body.
	 */
	private static boolean initialized = false;
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Latest result of the ten-second IP check started in the constructor.
	 */
	private boolean hasValidIP = false;
	public boolean isHasValidIP() {
		return hasValidIP;
	}	
	
	/**
	 * The loaded store; null until getStore(long, ValvaZa) builds it, the only place in this class
	 * that assigns it.
	 */
	private static Store store = null;
	public static Store getStore() {
		return store;
	}
	
	/**
	 * This terminal's own record, created with id -1; getStore gives it the profile's terminal id
	 * when the loaded store has no record for this terminal. All outgoing messages go through it.
	 */
	private static final Terminal terminal = new Terminal(-1);
	public static Terminal getTerminal() {
		return terminal;
	}
	public static void sendMessage(EventMessage message) throws Exception {
		getTerminal().sendMessage(message);
	}
	public static ResponseEventMessage sendMessageAndWait(RequestEventMessage message) throws Exception {
		return getTerminal().sendMessageAndWait(message);
	}
	public static void sendTerminalStatus() {
		Manager.sendTerminalStatus(new Date());
	}
	/**
	 * Last status actually sent, so sendTerminalStatus can skip sending when nothing changed.
	 */
	private static TerminalStatus last = new TerminalStatus();
	/**
	 * Runs on terminalStatusThread: builds a fresh TerminalStatus with the given date and sends it
	 * only if it differs from the last one sent. If sendMessage throws, last is not updated, so
	 * the next call tries again with a new snapshot; errors are logged and never reach the caller.
	 */
	public static void sendTerminalStatus(final Date date) {
		terminalStatusThread.run(() -> {
			try {
				TerminalStatus terminalStatus = new TerminalStatus(ValvaZa.getInstance());
				terminalStatus.setDate(date);
				synchronized(last) {
					if (!last.equals(terminalStatus)) {
						UIEventMessage message = new UIEventMessage();
						message.setHostAddress(getTerminal().getNetworkName());
						message.setDate(date);
						message.setMappable(terminalStatus);
						Manager.sendMessage(message);
						last = terminalStatus;
					}
				}
			} catch (final Exception ex) {
				Log.e(ex);
			}
		});
	}
	/**
	 * Resets the event endpoint of every terminal in the store; requires a loaded store.
	 */
	public static void resetAllEventClientEndPoints() {
		Enumeration<com.valvaza.Terminal> terminals = Manager.getStore().getTerminals();
		while (terminals.hasMoreElements()) {
			Terminal terminal = (Terminal)terminals.nextElement();
			terminal.resetEventClientEndPoint();
		}
	}
	
	private static User user = null;
	public static User getUser() {
		return user;
	}
	public static void setUser(User user) {
		Manager.user = user;
	}
	
	/**
	 * Stamps this terminal's id, network name and the current time on the message before sending
	 * it.
	 */
	public static void populateAndSendMessage(EventMessage message) throws Exception {
		message.setSourceId(Manager.getTerminal().getId());
		message.setHostAddress(Manager.getTerminal().getNetworkName());
		message.setDate(new Date());
		Manager.sendMessage(message);
	}
	/**
	 * Uses the same stamping as populateAndSendMessage; a timeout of 0 is replaced by the
	 * configured socket read timeout before waiting. A null response means no answer came in time;
	 * it is logged and returned as null, so callers must check for it.
	 */
	public static ResponseEventMessage populateAndSendMessageAndWait(RequestEventMessage message) throws Exception {
		message.setSourceId(Manager.getTerminal().getId());
		message.setHostAddress(Manager.getTerminal().getNetworkName());
		message.setDate(new Date());
		if (message.getTimeout() == 0) {
			message.setTimeout(Configuration.getSocketReadTimeout());
		}
		ResponseEventMessage response = Manager.sendMessageAndWait(message);
		if (response == null) {
			Log.p("************ populateAndSendMessageAndWait timeout: " + message.getUrl());
		}
		return response;
	}	
	
	/**
	 * Picks the terminal a request is addressed to: the first store terminal, in enumeration
	 * order, whose non-empty network name occurs anywhere in the request URL. Non-request
	 * messages, empty URLs and URLs that match no terminal fall back to this terminal.
	 */
	public static Terminal getTerminal(EventMessage message) {
		Terminal currTerminal = Manager.getTerminal(); 
		if (message instanceof RequestEventMessage) {
			RequestEventMessage requestEventMessage = (RequestEventMessage)message;
			if (requestEventMessage.getUrl() != null && !requestEventMessage.getUrl().isEmpty()) {
				Enumeration<com.valvaza.Terminal> terminals = Manager.getStore().getTerminals();
				while (terminals.hasMoreElements()) {
					Terminal terminal = (Terminal)terminals.nextElement();
					if (terminal.getNetworkName() != null && !terminal.getNetworkName().isEmpty()) {
						if (requestEventMessage.getUrl().indexOf(terminal.getNetworkName()) != -1) {
							currTerminal = terminal;
							break;
						}
					}
				}
			}
		}
		return currTerminal; 
	}
	/**
	 * A null event or a null host address gives null; otherwise it is an exact lookup by host
	 * address.
	 */
	public static Terminal getTerminal(DisconnectEvent event) {
		Terminal terminal = null;
		if ((event != null) && (event.getHostAddress() != null)) {
			terminal = Manager.getTerminal(event.getHostAddress());
		}
		return terminal;
	}
	/**
	 * Compares the host address exactly with each terminal's non-empty network name and returns
	 * the first match, or null when none matches.
	 */
	public static Terminal getTerminal(String hostAddress) {
		Terminal terminal = null;
		Enumeration<com.valvaza.Terminal> terminals = Manager.getStore().getTerminals();
		while (terminals.hasMoreElements()) {
			Terminal t = (Terminal)terminals.nextElement();
			if ((t.getNetworkName() != null) && (!t.getNetworkName().isEmpty())) {
				if (hostAddress.equals(t.getNetworkName())) {
					terminal = t;
					break;
				}
			}
		}
		return terminal;
	}

	/**
	 * Master/slave election over websockets built around this terminal; initDynamicMasterSlave
	 * wires and starts it, and init hands it this instance as its websocket manager.
	 */
	private static final DynamicMasterSlaveWS dynamicMasterSlave = new DynamicMasterSlaveWS(getTerminal());
	public static DynamicMasterSlave getDynamicMasterSlave() {
		return dynamicMasterSlave;
	}

	/**
	 * Platform websocket server; startWSServer runs it on port 4442 where the platform supports
	 * it, and discovery probes the same port on other hosts.
	 */
	private static final WSServer wsServer = NativeLookup.create(WSServer.class);
	
	/**
	 * Starts the websocket server first, clears this terminal's network name and opens its event
	 * endpoint before the UI manager is created. The timer checks the IP every 10 seconds and
	 * restarts the server and refreshes the footer only when validity changes in either direction.
	 * lastIPValid starts true, so a first check that finds no valid IP already counts as a change.
	 * restartWSServer blocks until the terminal reconnects, so that wait happens on the timer's
	 * thread.
	 */
	public Manager() {
		Manager.startWSServer();
		Terminal terminal = Manager.getTerminal();
		terminal.setNetworkName("");
		terminal.getEventClientEndPoint();
		Log.p("************ initUIManager ************");
		initUIManager();
		try {
			new Timer().schedule(new TimerTask() {
				boolean lastIPValid = true;
				@Override
				public void run() {
					try {
						boolean localHasValidIP = Utils.hasValidIP();
						hasValidIP = localHasValidIP;
						if (!lastIPValid && localHasValidIP ) {
							Manager.restartWSServer();
							FormManager.updateFooter();
						} else if (lastIPValid && !localHasValidIP) {
							Manager.restartWSServer();
							FormManager.updateFooter();
						}
						lastIPValid = localHasValidIP;
					} catch (final Exception ex) {
						Log.e(ex);
					}
				}
			}, 0, 10000);
		} catch (final Exception ex) {
			Log.e(ex);
		}
	}
	/**
	 * Runs the start-up body once per process, synchronized and guarded by initialized. Announcer
	 * status for each kitchen display and printer is read from the local database first, and an
	 * IOException wipes and recreates it. The master/slave object gets this instance as its
	 * websocket manager before startThreads builds the managers; election, sleep intervals and
	 * devices follow, and one failing device skips the remaining device set-ups in that try block.
	 * Outside demo mode orders are fetched and the store change is fired. The storeLoad part runs
	 * on every call.
	 */
	public synchronized void init(boolean storeLoad) {
		if (!initialized) {
			Log.p("************ Manager.init("+storeLoad+") ************");
			for (com.valvaza.KitchenDisplay kvd : Manager.getStore().getKitchenDisplays()) {
				try {
					((KitchenDisplay)kvd).readAnnouncerStatus(Manager.getDatabase());
				} catch (IOException ex) {
					Log.e(ex);
					resetDatabase();
				}
			}
			for (com.valvaza.Printer printer : Manager.getStore().getPrinters()) {
				try {
					((Printer)printer).readAnnouncerStatus(Manager.getDatabase());
				} catch (IOException ex) {
					Log.e(ex);
					resetDatabase();
				}
			}
			dynamicMasterSlave.setWebSocketManager(this);
			Log.p("************ Manager.getTerminal().getInfo() ************");
			Manager.getTerminal().getInfo();
			Log.p("************ startThreads ************");
			startThreads();
			Log.p("************ initDynamicMasterSlave ************");
			// The election is started here only outside demo mode.
			boolean localMasterOnly = !ValvaZa.isDemoMode();
			initDynamicMasterSlave(localMasterOnly);
			refreshSleepIntervals();
			try {
				initCallerIDHandler();
				initCardReader();
				initBarCodeReader();
				initBiometricReader();
				initScale();
				initDisplay();
			} catch (Exception ex) {
				Log.e(ex);
			}
			if (!ValvaZa.isDemoMode()) {
				getOrders(Manager.getOrderManager());
				Manager.getOrderManager().batchIdChange(Manager.getStore().getBatchId());
				Log.p("loadStore: StoreManager.fireEvent(store)");
				StoreManager.fireEvent(Manager.getStore());
			}
			// Fires activity event 0, then writes this terminal's record through the store
			// manager; a failed write is only logged.
			Manager.fireActivity(new ActivityEvent(0, this));
			try {
				Manager.getStoreManager().writeTerminal(true);
			} catch (Exception e) {
				Log.e(e);
			}	
			initialized = true;
		}
		if (storeLoad) {
			Manager.getStore().setLoaded(storeLoad);
			sendTerminalStatus();
		}
	}

	/**
	 * Pushes the configured sleep intervals into four managers, defaulting to 30000 for the store
	 * manager and 5000 for the others; all four managers must already exist.
	 */
	private void refreshSleepIntervals() {
		int storeManagerSleepInterval = Configuration.getIntegerParam("TS_STORE_MANAGER_SLEEP_INTERVAL", 30000);
		Manager.getStoreManager().setSleepInterval(storeManagerSleepInterval);
		int orderManagerSleepInterval = Configuration.getIntegerParam("TS_ORDER_MANAGER_SLEEP_INTERVAL", 5000);
		Manager.getOrderManager().setSleepInterval(orderManagerSleepInterval);
		int emailManagerSleepInterval = Configuration.getIntegerParam("TS_EMAIL_MANAGER_SLEEP_INTERVAL", 5000);
		Manager.getEmailManager().setSleepInterval(emailManagerSleepInterval);
		int noSaleManagerSleepInterval = Configuration.getIntegerParam("TS_NO_SALE_MANAGER_SLEEP_INTERVAL", 5000);
		Manager.getNoSaleManager().setSleepInterval(noSaleManagerSleepInterval);
	}

	/**
	 * First runs three order queries against the store server on the calling thread. If any of
	 * them throws, a named background thread repeats all three every 5 seconds until they succeed.
	 * While it fails, a slave that knows its master fetches once from the master instead: orders
	 * from an offset equal to the current order count, 250 per page, plus new and remote-id
	 * orders. A successful master fetch clears retrieveOrdersFromMaster, but the loop keeps
	 * retrying the server.
	 */
	public void getOrders(final OrderManager orderManager) {
		try {
			String localUrl = RestClient.getServerUrl(Manager.getStore());
			Manager.getOrderManager().getOrdersByOffset(localUrl, false);
			Manager.getOrderManager().getNewOrdersByRemoteId(localUrl, false);
			Manager.getOrderManager().getOrdersByRemoteId(localUrl, false);
		} catch (final Exception ex) {
			Log.e(ex);
			Thread thread = new Thread(() -> {
				boolean done = false;
				while (!done) {
					try {
						String localUrl = RestClient.getServerUrl(Manager.getStore());
						Manager.getOrderManager().getOrdersByOffset(localUrl, false);
						Manager.getOrderManager().getNewOrdersByRemoteId(localUrl, false);
						Manager.getOrderManager().getOrdersByRemoteId(localUrl, false);
						done = true;
					} catch (final Exception e) {
						Log.e(e);
						if (retrieveOrdersFromMaster && !getDynamicMasterSlave().isMaster()) {
							InetAddress localInetAddress = getDynamicMasterSlave().getMaster();
							if (localInetAddress != null) {
								try {
									OrderClient orderClient = new OrderClient();
									String url = null;
									String localHostAddress = localInetAddress.getHostAddress();
									// An empty master host address falls back to the store's own
									// URL.
									if ((localHostAddress == null) || (localHostAddress.equals(""))) {
										url = RestClient.getUrl(Manager.getStore());
									} else {
										url = RestClient.getUrl(localHostAddress);
									}
									orderClient.getOrdersByOffset(url, Manager.getStore(), Manager.getOrderManager().size(), 250, false);
									orderClient.getNewOrdersByRemoteId(url, Manager.getStore(), 1, false);
									orderClient.getOrdersByRemoteId(url, Manager.getStore(), 1, false);
									retrieveOrdersFromMaster = false;
								} catch (final Exception ex1) {
									Log.e(ex1);
								}
							}
						}
						try {
							Thread.sleep(5000);
						} catch (final InterruptedException ex1) {
							// ignore
						}
					}
				}
			});
			thread.setName("ValvaZa getOrders");
			thread.start();
		}
	}
	
	/**
	 * Order matters here. The store manager is created first, then this method waits in 500 ms
	 * steps, with no limit, until the store file exists. The order manager is created before the
	 * printer and kitchen display managers, which subscribe to its changes, and before the payment
	 * handlers; it is initialized and started only after all of them are wired.
	 */
	private synchronized void startThreads() {
		ValvaZa.getResourceBundle();
		Log.p("************ initStoreManager ************");
		initStoreManager(Manager.getStore());
		try {
			// Any exception during the wait ends it early and start-up continues.
			while (!ValvaZa.storeFileExists()) {
				Util.sleep(500);
			}
		} catch (final Exception ex) {
			// ignore
		}
		Log.p("************ initRemoteLockEventManager ************");
		initRemoteLockEventManager();
		Terminal terminal = Manager.getTerminal();
		terminal.addPropertyChangeListener(ValvaZa.getInstance());
		Log.p("************ createOrderManager ************");
		createOrderManager(Manager.getStore());
		initEmailManager(Manager.getStore());
		initNoSaleManager(Manager.getStore());
		initPrinterManager(Manager.getStore(), Manager.getTerminal());
		initKVDManager(Manager.store, terminal);
		initIntegrationManager(Manager.store, terminal);
		Log.p("************ initPaymentHandlers ************");
		initPaymentHandlers(Manager.getStore());
		Log.p("************ initOrderManager ************");
		initOrderManager();
		Log.p("************ startOrderManager ************");
		startOrderManager();
		startPrinterHandlerManager();
		startIntegrationManager();
	}
	/**
	 * Fires activity event 1 while the integration manager still exists; once that manager is shut
	 * down a few steps later, fireActivity does nothing. Outgoing connections close before the
	 * server, the order and store managers stop near the end, and the biometric reader stops last.
	 */
	public void stopThreads() {
		Manager.fireActivity(new ActivityEvent(1, this));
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
	}

	public void shutdownDynamicMasterSlave() {
		dynamicMasterSlave.shutdown();
	}
	/**
	 * Registers this instance for master changes. With localMasterOnly the election starts with
	 * debug on; in both cases debug and slave-only are then set again from configuration, so the
	 * debug flag ends as TS_DYN_MS_DBG says. Handheld, kitchen display and kiosk terminals are
	 * slave-only.
	 */
	public void initDynamicMasterSlave(boolean localMasterOnly) {
		dynamicMasterSlave.addMasterChangeListener(this);
		if (localMasterOnly) {
			dynamicMasterSlave.setDebug(true);
			dynamicMasterSlave.setSlaveOnly(getTerminal().isHandheld() || getTerminal().isKVD(getStore()) || getTerminal().isKiosk());
			dynamicMasterSlave.start();
		}
		dynamicMasterSlave.setDebug(Configuration.getBooleanParam("TS_DYN_MS_DBG"));
		dynamicMasterSlave.setSlaveOnly(getTerminal().isHandheld() || getTerminal().isKVD(getStore()) || getTerminal().isKiosk());
	}

	/**
	 * Only master changes matter here; they trigger a terminal status send, which goes out only if
	 * the status differs from the last one sent.
	 */
	@Override
	public void fireEvent(EventObject event) {
		if (event instanceof DynamicMasterSlave.MasterChangeEvent) {
			Log.p("DynamicMasterSlave.MasterChangeEvent - master: " + getDynamicMasterSlave().isMaster());
			Manager.sendTerminalStatus();
		}
	}

	/**
	 * Unless the store param IGNORE_FATAL_EXCEPTION parses as true, dumps the order manager status
	 * to the log and flags the terminal so that its log gets retrieved.
	 */
	public static void fatalException(Store store, Terminal terminal, Exception ex) {
		if (!Boolean.parseBoolean(store.getParam("IGNORE_FATAL_EXCEPTION"))) {
			com.selnoto.one.Log.dumpOrderManagerStatus();
			terminal.setRetrieveLog(true);
		}
	}
	
	/**
	 * Local database holding the announcer_status table; null until initDatabase opens it.
	 */
	private static Database database = null;
	public static Database getDatabase() {
		return database;
	}
	/**
	 * Opens the database once. The existence check comes before openOrCreate because openOrCreate
	 * creates the file, so the table is created only for a new file. Errors leave database null
	 * and are only logged.
	 */
	private synchronized void initDatabase() {
		Log.p("************ initDatabase ************");
		if (database == null) {
			try {
				boolean exists = com.codename1.ui.Display.getInstance().exists(DATABASE_NAME);
				Log.p("************ openOrCreate ************");
				database = com.codename1.ui.Display.getInstance().openOrCreate(DATABASE_NAME);
				if (!exists) {
					Log.p("************ init ************");
					database.execute("CREATE TABLE `announcer_status` ( `store_id` int(11) NOT NULL default '0', `batch_id` int(11) NOT NULL default '0', `announcer_id` int(11) NOT NULL default '0', `type` varchar(255) default NULL, `selection_remote_id` varchar(32) default '', `status` tinyint default NULL, `level` smallint(6) NOT NULL default '0', `quantity` smallint(6) NOT NULL default '1', `voided` smallint(6) NOT NULL default '1', `local_created` bigint default NULL,   `orig_local_created` bigint default NULL,   `date_created` bigint default NULL, PRIMARY KEY (`store_id`,`batch_id`,`announcer_id`,`type`,`selection_remote_id`,`status`,`level`,`local_created`,`orig_local_created`));");
				}
			} catch (Exception ex) {
				Log.e(ex);
			}
		}
		Log.p("************ initDatabase DONE ************");
	}
	/**
	 * Closes, deletes and recreates the database file and its table; does nothing while the
	 * database was never opened. init calls it when reading announcer status fails.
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
	
	private static UIManager uiManager = null;
	public static UIManager getUIManager() {
		return uiManager;
	}
	/**
	 * Creates the UI manager only once; later calls keep the existing one.
	 */
	protected void initUIManager() {
		if (uiManager == null) {
			uiManager = new UIManager();
		}
	}
	protected void initUIManager(Store store) {
		initUIManager();
		uiManager.setStore(store);
	}
	
	private static StoreManager storeManager = null;
	public static StoreManager getStoreManager() {
		return storeManager;
	}
	/**
	 * Replaces any running store manager, subscribes the new one to this terminal's event
	 * messages, runs one process pass on the calling thread (errors only logged) and then starts
	 * its own loop.
	 */
	protected void initStoreManager(Store store) {
		if (storeManager != null) {
			storeManager.shutdown();
		}
		Log.p("************ initStoreManager ************");
		storeManager = new StoreManager(store);
		int sleepInterval = Configuration.getIntegerParam("TS_STORE_MANAGER_SLEEP_INTERVAL", 30000);
		storeManager.setSleepInterval(sleepInterval);
		getTerminal().addEventMessageListener(storeManager);
		try {
			Log.p("************ process ************");
			storeManager.process();
		} catch (Exception ex) {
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
	 * Backup of the working order that merges compare against to find edits, deletions and
	 * payments; a merge replaces it with a new one.
	 */
	private static OrderBackupManager orderBackupManager = new OrderBackupManager(); 
	public static OrderBackupManager getOrderBackupManager() {
		return orderBackupManager;
	}
	
	private static OrderManager orderManager = null;
	public static OrderManager getOrderManager() {
		return orderManager;
	}
	/**
	 * Shuts down any previous order manager and wires the new one with its sleep interval, debug
	 * flag, this instance as change listener, the current store manager and this terminal's event
	 * messages. It is not started here; startThreads calls initOrderManager and startOrderManager
	 * later.
	 */
	protected void createOrderManager(Store store) {
		if (orderManager != null) {
			orderManager.shutdown();
		}
		orderManager = new OrderManager(store);
		long sleepInterval = Configuration.getIntegerParam("TS_ORDER_MANAGER_SLEEP_INTERVAL", 5000);
		orderManager.setSleepInterval(sleepInterval);
		orderManager.setDebug(Boolean.parseBoolean(Configuration.getParam("TS_OM_DBG")));
		orderManager.addChangeListener(this);
		orderManager.setStoreManager(storeManager);
		getTerminal().addEventMessageListener(orderManager);
	}
	protected void initOrderManager() {
		orderManager.initOrderManager();
	}
	protected void startOrderManager() {
		orderManager.start("OrderManager");
	}
	
	static private IntegrationManager integrationManager = null;
	public static IntegrationManager getIntegrationManager() {
		return integrationManager;
	}
	/**
	 * Replaces any running integration manager and seeds the new one with the store's batch id;
	 * startIntegrationManager starts it as the last step of startThreads.
	 */
	protected void initIntegrationManager(Store store, Terminal terminal) {
		if (integrationManager != null) {
			integrationManager.shutdown();
		}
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
	protected void shutdownOrderManager() {
		if (orderManager != null) {
			Log.p("******** stop orderManager **********");
			orderManager.shutdown();
			orderManager = null;
		}
	}

	private static EmailManager emailManager = null; 
	public static EmailManager getEmailManager() {
		return emailManager;
	}
	/**
	 * Replaces any running email manager and starts the new one at once, unlike the order manager.
	 */
	protected void initEmailManager(Store store) {
		if (emailManager != null) {
			emailManager.shutdown();
		}
		emailManager = new EmailManager(store);
		int sleepInterval = Configuration.getIntegerParam("TS_EMAIL_MANAGER_SLEEP_INTERVAL", 5000);
		emailManager.setSleepInterval(sleepInterval);
		emailManager.start("EmailManager");
	}
	protected void shutdownEmailManager() {
		if (emailManager != null) {
			Log.p("******** stop emailManager **********");
			emailManager.shutdown();
			emailManager = null;
		}
	}
	
	private static NoSaleManager noSaleManager = null; 
	public static NoSaleManager getNoSaleManager() {
		return noSaleManager;
	}
	/**
	 * Replaces any running no-sale manager and starts the new one at once.
	 */
	protected void initNoSaleManager(Store store) {
		if (noSaleManager != null) {
			noSaleManager.shutdown();
		}
		noSaleManager = new NoSaleManager(store);
		int sleepInterval = Configuration.getIntegerParam("TS_NO_SALE_MANAGER_SLEEP_INTERVAL", 5000);
		noSaleManager.setSleepInterval(sleepInterval);
		noSaleManager.start("NoSaleManager");
	}
	protected void shutdownNoSaleManager() {
		if (noSaleManager != null) {
			Log.p("******** stop noSaleManager **********");
			noSaleManager.shutdown();
			noSaleManager = null;
		}
	}
	
	private static PrinterManager printerManager = null; 
	public static PrinterManager getPrinterManager() {
		return printerManager;
	}
	/**
	 * The order manager must already exist, since the printer manager subscribes to its changes
	 * before starting.
	 */
	protected void initPrinterManager(Store store, Terminal terminal) {
		if (printerManager != null) {
			printerManager.shutdown();
		}
		printerManager = new PrinterManager(store, terminal);
		int sleepInterval = Configuration.getIntegerParam("TS_PRINTER_MANAGER_SLEEP_INTERVAL", 5000);
		printerManager.setSleepInterval(sleepInterval);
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
	
	private static final KeyEventDispatcher keyEventDispatcher = NativeLookup.create(KeyEventDispatcher.class);
	static {
		if (keyEventDispatcher.isSupported()) {
			Log.p("************ KeyEventDispatcher.connect() ************");
			keyEventDispatcher.connect();
		} else if (Configuration.isAndroid()) {
			com.codename1.ui.Display.getInstance().setProperty("android.propogateKeyEvents", "true");
		}
	}
	
	private static final PrinterHandlerManager printerHandlerManager = NativeLookup.create(PrinterHandlerManager.class);
	protected void shutdownPrinterHandlerManager() {
		if (printerHandlerManager.isSupported()) {
			printerHandlerManager.shutdown();
		}
	}
	/**
	 * Listens on the port from PRINTER_HANDLER_PORT, or 9100 when the param is unset; a
	 * non-numeric value makes parseInt throw.
	 */
	protected void startPrinterHandlerManager() {
		if (printerHandlerManager.isSupported()) {
			printerHandlerManager.start(store.getParam("PRINTER_HANDLER_PORT") == null ? 9100 : Integer.parseInt(store.getParam("PRINTER_HANDLER_PORT")));
		}
	}

	/**
	 * Created only on Windows and null elsewhere, so each wrapper below checks for null and
	 * support before calling it.
	 */
	private static final BiometricReader biometricReader = (Configuration.isWindows() ? NativeLookup.create(BiometricReader.class) : null);
	public static void startBiometricReader() {
		if (biometricReader != null && biometricReader.isSupported()) {
			biometricReader.start();
		}
	}
	public static void stopBiometricReader() {
		if (biometricReader != null && biometricReader.isSupported()) {
			biometricReader.stop();
		}
	}
	public static void startEnrollment() {
		if (biometricReader != null && biometricReader.isSupported()) {
			biometricReader.startEnrollment();
		}
	}
	public static void stopEnrollment() {
		if (biometricReader != null && biometricReader.isSupported()) {
			biometricReader.stopEnrollment();
		}
	}
	public static boolean isBiometricReaderSupported() {
		return (biometricReader != null && biometricReader.isSupported());
	}
	protected void initBiometricReader() {
		if (biometricReader != null && biometricReader.isSupported()) {
			biometricReader.initialize();
		}
	}
	protected void shutdownBiometricReader() {
		if (biometricReader != null && biometricReader.isSupported()) {
			biometricReader.deinitialize();
		}
	}
	
	private static KVDManager kvdManager = null;
	public static KVDManager getKVDManager() {
		return kvdManager;
	}
	/**
	 * Runs only while no kitchen display manager exists. A kitchen display whose URL is a number
	 * equal to this terminal's id is served here: its manager listens to order changes, feeds the
	 * UI manager, polls every 5000 and starts at once.
	 */
	protected void initKVDManager(Store store, Terminal terminal) {
		if (kvdManager == null) {
			for (com.valvaza.KitchenDisplay kvd : store.getKitchenDisplays()) {
				if (StringUtils.isNumeric(kvd.getURL())) {
					if (Manager.getTerminal().getId() == Long.parseLong(kvd.getURL())) {
						kvdManager = new KVDManager(store, terminal, (KitchenDisplay)kvd);
						kvdManager.setSleepInterval(5000);
						kvdManager.setBatchId(store.getBatchId());
						orderManager.addChangeListener(kvdManager);
						kvdManager.addChangeListener(uiManager);
						kvdManager.start("KVDManager");
					}
				}
			}
		}
	}
	
	private static RemoteLockManager remoteLockEventManager = null;
	public static RemoteLockManager getRemoteLockEventManager() {
		return remoteLockEventManager;
	}
	/**
	 * Replaces any previous lock manager after shutting it down and releasing it.
	 */
	protected void initRemoteLockEventManager() {
		if (remoteLockEventManager != null) {
			remoteLockEventManager.shutdown();
			remoteLockEventManager.release();
		}
		remoteLockEventManager = new RemoteLockManagerWS(Manager.getTerminal());
	}
	protected void shutdownRemoteLockEventManager() {
		if (remoteLockEventManager != null) {
			Log.p("******** stop remoteLockEventManager **********");
			remoteLockEventManager = null;
		}
	}
	
	/**
	 * Handlers and file replicators per payment kind, set by initPaymentHandlers; they stay null
	 * when the store does not configure that kind.
	 */
	private static PaymentHandlerAdapter creditPaymentHandler = null;
	public static PaymentHandlerAdapter getCreditPaymentHandler() {
		return creditPaymentHandler;
	}

	private static FileReplicatorWS creditFileReplicator = null;
	public static FileReplicatorWS getCreditFileReplicator() {
		return creditFileReplicator;
	}

	private static PaymentHandlerAdapter giftPaymentHandler = null;
	public static PaymentHandlerAdapter getGiftPaymentHandler() {
		return giftPaymentHandler;
	}
	
	private static FileReplicatorWS giftFileReplicator = null;
	public static FileReplicatorWS getGiftFileReplicator() {
		return giftFileReplicator;
	}
	private static PaymentHandlerAdapter roomChargePaymentHandler = null;
	public static PaymentHandlerAdapter getRoomChargePaymentHandler() {
		return roomChargePaymentHandler;
	}
	
	private static FileReplicatorWS roomChargeFileReplicator = null;
	private static PaymentHandlerAdapter onlineCreditPaymentHandler = null;
	public static PaymentHandlerAdapter getOnlineCreditPaymentHandler() {
		return onlineCreditPaymentHandler;
	}
	private static PaymentHandlerAdapter playCardPaymentHandler = null;
	public static PaymentHandlerAdapter getPlayCardPaymentHandler() {
		return playCardPaymentHandler;
	}
	/**
	 * Handles credit, gift and room charge the same way. When the kind's terminal id param is set
	 * and a class name is given, this terminal is master if its id equals that param; a file
	 * replicator is created, the class name picks a handler from a fixed list, and the handler
	 * gets archive and debug params and starts its replicator. Without the terminal id param, an
	 * existing handler's replicator is shut down. On Android and iOS credit is never set up and
	 * takes that shutdown path. Any exception, including a non-numeric terminal id, is logged per
	 * kind.
	 */
	public void initPaymentHandlers(Store store) {
		ValvaZa.getResourceBundle();
		if (store.getParam("PAYMENT_CREDIT_TERMINAL_ID") != null && (!Configuration.isAndroid() && !Configuration.isIOS())) {
			String classname = store.getParam("PAYMENT_CREDIT_CLASSNAME");
			boolean master = false;
			if (classname != null && classname.length() > 0) {
				try {
					master = (getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_CREDIT_TERMINAL_ID")));
					Hashtable<String, String> params = new Hashtable<>(2);
					// Archive folders default per kind to ./archive, ./archive/gift and
					// ./archive/roomCharge; debug defaults to false.
					String archive = (store.getParam("PAYMENT_CREDIT_ARCHIVE") == null ? "./archive" : store.getParam("PAYMENT_CREDIT_ARCHIVE"));
					String debug = (store.getParam("PAYMENT_CREDIT_DEBUG") == null ? "false" : store.getParam("PAYMENT_CREDIT_DEBUG"));
					creditFileReplicator = new FileReplicatorWS(terminal);
					Log.p("************ PAYMENT HANDLER ************");
					Log.p("Initializing " + classname + "...");
					switch (classname) {
						case "com.torberix.host.fdms.PaymentHandler": 
						case "com.torberix.host.fdms.north.PaymentHandler":
						case "com.torberix.host.gps.east.PaymentHandler":
						case "com.torberix.host.lynk.PaymentHandler": 
						case "com.torberix.host.mercury.PaymentHandler":
						case "com.torberix.host.nova.PaymentHandler":
						case "com.torberix.host.paymentech.PaymentHandler":
						case "com.torberix.host.tsys.PaymentHandler":
							creditPaymentHandler = new com.torberix.host.javase.PaymentHandlerAdapter(creditFileReplicator, store, store, getEmailManager());
							break;
					}
					// A class name outside the list leaves the credit handler unset, which is only
					// logged as unsupported.
					if (creditPaymentHandler != null) {
						creditPaymentHandler.setMaster(master);
						params.put("archive", archive);
						params.put("debug", debug);
						Log.p("Master: " + creditPaymentHandler.isMaster());
						Log.p("Param: archive=" + archive);
						Log.p("Param: debug=" + debug);
						creditPaymentHandler.init(params);
						Log.p("Starting Replicator..");
						creditPaymentHandler.startReplicator("CreditFileReplicator");
						Log.p("Done Initializing.");
						Log.p("*****************************************");
					} else {
						Log.p("PaymentHandler not supported: " + classname);
						Log.p("Done Initializing.");
						Log.p("*****************************************");
					}
				} catch (Exception ex) {
					Log.e(ex);
				}
			}	
		} else {
			if (creditPaymentHandler != null) {
				creditPaymentHandler.shutdownReplicator();
			}
		}	
		if (store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0) {
			String classname = store.getParam("PAYMENT_GIFT_CLASSNAME");
			boolean master = false;
			if (classname != null && classname.length() > 0) {
				try {
					master = (getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_GIFT_TERMINAL_ID")));
					Hashtable<String, String> params = new Hashtable<>(2);
					String archive = (store.getParam("PAYMENT_GIFT_ARCHIVE") == null ? "./archive/gift" : store.getParam("PAYMENT_GIFT_ARCHIVE"));
					String debug = (store.getParam("PAYMENT_GIFT_DEBUG") == null ? "false" : store.getParam("PAYMENT_GIFT_DEBUG"));
					giftFileReplicator = new FileReplicatorWS(terminal);
					Log.p("************ GIFT HANDLER ************");
					Log.p("Initializing " + classname + "...");
					switch (classname) {
						case "com.torberix.host.mercury.GiftHandler":
							giftPaymentHandler = new GiftHandlerAdapter(giftFileReplicator, store, store, getEmailManager());
							break;
						case "com.torberix.host.spaysys.PaymentHandler": {
							giftPaymentHandler = new com.torberix.host.spaysys.PaymentHandler(giftFileReplicator, store, store, getEmailManager());
							break;
						}
						case "com.torberix.host.sts.PaymentHandler": 
							giftPaymentHandler = new com.torberix.host.sts.PaymentHandler(giftFileReplicator, store, store, getEmailManager());
							break;
						case "com.torberix.host.valutec.PaymentHandler": {
							giftPaymentHandler = new PaymentHandler(giftFileReplicator, store, store, getEmailManager());
							break;
						}
					}
					giftPaymentHandler.setMaster(master);
					params.put("archive", archive);
					params.put("debug", debug);
					Log.p("Master: " + giftPaymentHandler.isMaster());
					Log.p("Param: archive=" + archive);
					Log.p("Param: debug=" + debug);
					giftPaymentHandler.init(params);
					Log.p("Starting Replicator..");
					giftPaymentHandler.startReplicator("GiftFileReplicator");
					Log.p("Done Initializing.");
					Log.p("*****************************************");
				} catch (Exception ex) {
					Log.e(ex);
				}
			}	
		} else {
			if (giftPaymentHandler != null) {
				giftPaymentHandler.shutdownReplicator();
			}
		}	
		if (store.getParam("PAYMENT_ROOM_CHARGE_TERMINAL_ID") != null && store.getParam("PAYMENT_ROOM_CHARGE_TERMINAL_ID").length() > 0) {
			String classname = store.getParam("PAYMENT_ROOM_CHARGE_CLASSNAME");
			boolean master = false;
			if (classname != null && classname.length() > 0) {
				try {
					master = (getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_ROOM_CHARGE_TERMINAL_ID")));
					Hashtable<String, String> params = new Hashtable<>(2);
					String archive = (store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE") == null ? "./archive/roomCharge" : store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE"));
					String debug = (store.getParam("PAYMENT_ROOM_CHARGE_DEBUG") == null ? "false" : store.getParam("PAYMENT_ROOM_CHARGE_DEBUG"));
					roomChargeFileReplicator = new FileReplicatorWS(terminal);
					Log.p("************ ROOM CHARGE HANDLER ************");
					Log.p("Initializing " + classname + "...");
					switch (classname) {
						case "com.torberix.host.comtrol.PaymentHandler": 
							roomChargePaymentHandler = new com.torberix.host.comtrol.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
							break;
						case "com.torberix.host.frontdeskanywhere.PaymentHandler": 
							roomChargePaymentHandler = new com.torberix.host.frontdeskanywhere.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
							break;
						case "com.torberix.host.magpie.PaymentHandler": 
							roomChargePaymentHandler = new com.torberix.host.magpie.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
							break;
						case "com.torberix.host.epi.PaymentHandler":
							roomChargePaymentHandler = new com.torberix.host.epi.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
							break;
						case "com.torberix.host.webrezpro.PaymentHandler":
							roomChargePaymentHandler = new com.torberix.host.webrezpro.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
							break;
					}
					roomChargePaymentHandler.setMaster(master);
					params.put("archive", archive);
					params.put("debug", debug);
					Log.p("Master: " + roomChargePaymentHandler.isMaster());
					Log.p("Param: archive=" + archive);
					Log.p("Param: debug=" + debug);
					roomChargePaymentHandler.init(params);
					Log.p("Starting Replicator..");
					roomChargePaymentHandler.startReplicator("RoomChargeFileReplicator");
					Log.p("Done Initializing.");
					Log.p("*****************************************");
				} catch (Exception ex) {
					Log.e(ex);
				}
			}	
		} else {
			if (roomChargePaymentHandler != null) {
				roomChargePaymentHandler.shutdownReplicator();
			}
		}	
	}

	/**
	 * Starts port 4442 with debug on; does nothing where the native server is unsupported.
	 */
	public static void startWSServer() {
		Log.p("************ startWSServer ************");
		if (wsServer.isSupported()) {
			Log.p("************ start: isSupported ************");
			wsServer.start(4442);
			Log.p("************ debug ************");
			wsServer.setDebug(true);
			Log.p("************ started ************");
		}
	}

	/**
	 * Stops and starts the server, then polls every 500 ms until this terminal is connected again;
	 * there is no time limit, so the caller blocks until it reconnects.
	 */
	public static void restartWSServer() {
		Manager.shutdownWSServer();
		Manager.startWSServer();
		Terminal terminal = Manager.getTerminal();
		while (!terminal.isConnected()) {
			try {
				Log.p("************ Waiting for connection to WSServer ************");
				Thread.sleep(500);
			} catch (final Exception ex2) {
				// ignore
			}
		}
	}

	/**
	 * Checks each store terminal and collects the names of those that fail, comma separated, in
	 * the status message: failures named A and B give an error status with the message A, B.
	 * Without a websocket master/slave object the new Status is returned untouched.
	 */
	@Override
	public Status verifyConnections() {
		Status status = new Status();
		if (getDynamicMasterSlave() instanceof DynamicMasterSlaveWS) {
			Enumeration<com.valvaza.Terminal> terminals = Manager.getStore().getTerminals();
			while (terminals.hasMoreElements()) {
				Terminal terminal = (Terminal)terminals.nextElement();
				boolean result = verifyConnections(terminal);
				if (!result) {
					if (status.isError()) {
						status.setMessage(status.getMessage() + ", " + terminal.getName());
					} else {
						status.setError(true);
						status.setMessage(terminal.getName());
					}
				}
			}
		}
		return status;
	}
	/**
	 * A terminal without a network name, or a disabled terminal other than this one, counts as
	 * fine. A connected terminal gets a null message sent on its endpoint (send errors only
	 * logged); a disconnected one has its endpoint reopened and is checked once more. On success
	 * the master/slave object is added as a listener for that terminal's messages.
	 */
	protected boolean verifyConnections(Terminal terminal) {
		if (getDynamicMasterSlave() instanceof DynamicMasterSlaveWS) {
			String hostAddress = terminal.getNetworkName();
			if (hostAddress != null) {
				if ((hostAddress.length() > 0)) {
					if (getTerminal().getId() == terminal.getId() || !terminal.isDisabled()) {
						boolean result = terminal.isConnected();
						if (result) {
							try {
								terminal.getEventClientEndPoint().sendMessage(null);
							} catch (final Exception ex) {
								Log.e(ex);
							}
						} else {
							terminal.getEventClientEndPoint();
							result = terminal.isConnected();
						}
						if (result) {
							terminal.addEventMessageListener((DynamicMasterSlaveWS)getDynamicMasterSlave());
						} else {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	/**
	 * Closes the event endpoint of each store terminal, logging per-terminal errors and going on;
	 * skipped before a store is loaded.
	 */
	public void closeConnections() {
		if ((getDynamicMasterSlave() instanceof DynamicMasterSlaveWS) && ((getStore() != null))) {
			Enumeration<com.valvaza.Terminal> terminals = Manager.getStore().getTerminals();
			while (terminals.hasMoreElements()) {
				Terminal terminal = (Terminal)terminals.nextElement();
				EventClientEndPoint eventClientEndPoint = terminal.getEventClientEndPoint();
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
	/**
	 * Passes 2000 to the server's stop call; errors are only logged.
	 */
	public static void shutdownWSServer() {
		if (wsServer.isSupported()) {
			Log.p("******** stop WSServer **********");
			try {
				wsServer.stop(2000);
			} catch (Exception ex) {
				Log.e(ex);
			}
		}
	}
	
	public WSServer getWSServer() {
		return wsServer;
	}
	
	public static TerminalClient getTerminalClient() {
		return getTerminalClient(true);
	}
	/**
	 * Uses this terminal's assigned payment terminal or, when none is assigned, the single payment
	 * terminal the store lists; zero or several give null. When registerTerminal is true and the
	 * client supports registration, an unregistered terminal or a failing check also gives null.
	 */
	public static TerminalClient getTerminalClient(boolean registerTerminal) {
		TerminalClient terminalClient = null;
		com.valvaza.PaymentTerminal paymentTerminal = Manager.getTerminal().getPaymentTerminal();
		if (paymentTerminal == null) {
			TreeSet<PaymentTerminal> terminals = new TreeSet<>();
			for (com.valvaza.PaymentTerminal payTerm : Manager.getStore().getPaymentTerminals(true, true)) {
				terminals.add((PaymentTerminal)payTerm);
			}
			PaymentTerminal tempTerminal = null;
			if (terminals.size() == 1) {
				tempTerminal = (PaymentTerminal)terminals.first();
			}
			if (tempTerminal != null) {
				terminalClient = getTerminalClient(Manager.getStore(), tempTerminal);
			}
		} else {
			terminalClient = getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
		}
		try {
			if ((registerTerminal) && (terminalClient != null) && terminalClient.supportsRegister()) {
				if (!terminalClient.isRegistered(Manager.getStore(), Manager.getTerminal())) {
					ValvaZa.getResourceBundle();
					terminalClient = null;
				}
			}
		} catch (final Exception ex) {
			ValvaZa.getResourceBundle();
			terminalClient = null;
		}
		return terminalClient;
	}
	/**
	 * Clients cached per payment terminal, so each one is built only once.
	 */
	private static final HashMap<com.valvaza.PaymentTerminal, TerminalClient> terminalClients = new HashMap<>();	
	/**
	 * Maps the payment terminal's type name to one of three client classes. An unknown type
	 * returns null and is not cached, so it is looked up again on the next call.
	 */
	public static TerminalClient getTerminalClient(Store store, com.valvaza.PaymentTerminal paymentTerminal) {
		TerminalClient terminalClient = terminalClients.get(paymentTerminal);
		if (terminalClient == null) {
			String type = paymentTerminal.getType();
			switch (type) {
				case "com.valvaza.terminal.ingenico.iconnect.TerminalClient":
					terminalClient = new com.valvaza.terminal.ingenico.iconnect.TerminalClient(store, paymentTerminal);
					break;
				case "com.valvaza.terminal.dejavoo.TerminalClient":
					terminalClient = new com.valvaza.terminal.dejavoo.TerminalClient(store, paymentTerminal);
					break;
				case "com.valvaza.terminal.pax.TerminalClient":
					terminalClient = new com.valvaza.terminal.pax.TerminalClient(store, paymentTerminal);
					break;
			}
			if (terminalClient != null) {
				terminalClients.put(paymentTerminal, terminalClient);
			}
		}
		return terminalClient;
	}
	
	private static MagneticReaderAdapter cardReader = null;
	public static MagneticReaderAdapter getCardReader() {
		return cardReader;
	}
	/**
	 * Swipes are handled as user logins until a caller sets another mode.
	 */
	private static int cardReaderMode = CARD_READER_MODE_USER;
	/**
	 * Reader type and connection as last read by initCardReader; paramsChanged compares the new
	 * configuration against them.
	 */
	private String cardReaderType = null;
	private String cardReaderConnectionType = null;
	/**
	 * Fully detaches and disconnects any previous reader before building a new one from
	 * TS_CARD_READER_TYPE. Three type names are known: the two device readers connect with the
	 * configured connection type, the keyboard wedge connects with an empty one, and any other
	 * name leaves no reader. All three get the same start and end characters, and this instance
	 * becomes their read listener.
	 */
	protected  void initCardReader() {
		cardReaderType = Configuration.getParam("TS_CARD_READER_TYPE");
		cardReaderConnectionType = Configuration.getParam("TS_CARD_READER_CONNECTION_TYPE");
		if (cardReader != null) {
			cardReader.removeCardReadListeners();
			cardReader.removeExclusiveCardReadListeners();
			cardReader.disconnect();
			cardReader = null;
		}
		if (cardReaderType != null) {
			Log.p("initCardReader: " + cardReaderType);
			try {
				switch (cardReaderType) {
					case "MagTekReader": {
						cardReader = MagTekReader.getInstance(';', '\r');
						cardReader.connect(cardReaderConnectionType);
						break;
					}
					case "IDTechReader": {
						cardReader = IDTechReader.getInstance(';', '\r');
						cardReader.connect(cardReaderConnectionType);
						break;
					}
					case "KeyboardWedge": {
						cardReader = new KeyboardWedgeReader(';', '\r');
						cardReader.connect("");
						break;
					}
				}
				if (cardReader != null) {
					Log.p("initCardReader addCardReadListener");
					cardReader.addCardReadListener(this);
				}
			} catch (final Exception ex) {
				Log.e(ex);
				Log.e(ex);
			}
			Log.p("initCardReader finished");
		}
	}
	
	private static int barCodeReaderMode = BAR_CODE_READER_MODE_PLAIN;
	public static int getBarCodeReaderMode() {
		return barCodeReaderMode;
	}
	public static void setBarCodeReaderMode(int barCodeReaderMode) {
		Manager.barCodeReaderMode = barCodeReaderMode;
	}
	private String barCodeReaderType = null;
	private static KeyboardWedgeBarCodeReader barCodeReader = null;
	public static KeyboardWedgeBarCodeReader getBarCodeReader() {
		return barCodeReader;
	}
	public static int getCardReaderMode() {
		return cardReaderMode;
	}
	public static void setCardReaderMode(int cardReaderMode) {
		Manager.cardReaderMode = cardReaderMode;
	}
	
	/**
	 * Creating and stopping the chip reader both run on terminalStatusThread, so they cannot
	 * overlap. A reader is created only when IntegrationManager.useWineEmotionRest is true for the
	 * store, no reader exists yet and the app's manager is set; it polls every 1000 and reports to
	 * that manager. Any other call stops and drops an existing reader.
	 */
	public static void setChipReaderEnabled(boolean enabled) {
		if (enabled && IntegrationManager.useWineEmotionRest(Manager.getStore())) {
			terminalStatusThread.run(() -> {
				if (chipReader == null && ValvaZa.getManager() != null) {
					chipReader = new ChipReader();
					chipReader.addChipReadListener(ValvaZa.getManager());
					chipReader.setSleepInterval(1000);
					chipReader.start("ChipReader");
				}
		    });
		} else {
			if (chipReader != null && ValvaZa.getManager() != null) {
				terminalStatusThread.run(() -> {
					chipReader.shutdown();
					chipReader.removeChipReadListener(ValvaZa.getManager());
					chipReader = null;
			    });
			}
		}
	}
	
	/**
	 * Always disconnects the old reader; a new keyboard wedge reader is created only when the
	 * store's MODULE_BAR_CODE param is true and the configured type is KeyboardWedge.
	 * paramsChanged calls this on every change of params.
	 */
	protected void initBarCodeReader() {
		barCodeReaderType = Configuration.getParam("TS_BAR_CODE_READER_TYPE");
		if (barCodeReader != null) {
			barCodeReader.disconnect();
			barCodeReader = null;
		}
		if (Boolean.parseBoolean(getStore().getParam("MODULE_BAR_CODE"))) {
			if ((barCodeReaderType != null) && (barCodeReaderType.equals("KeyboardWedge"))) {
				barCodeReader = new KeyboardWedgeBarCodeReader();
				barCodeReader.connect();
				barCodeReader.addBarCodeReadListener(this);
			}
		}
	}
	
	private static ScaleECRAdapter scaleECR = null;
	private static ScaleNCIAdapter scaleNCI = null;
	/**
	 * True when either scale adapter exists; getWeight reads the ECR adapter first when both
	 * exist.
	 */
	public static boolean hasScale() {
		return (scaleECR != null || scaleNCI != null);
	}

	private static ChipReader chipReader = null;

	/**
	 * Scale settings as last read by initScale, which paramsChanged compares against; getWeight
	 * compares the scale's reported unit with scaleUnit, which defaults to 4.
	 */
	private static String scaleProtocolType = null;
	private static String scaleConnectionType = null;
	private static String scaleUrl = null;
	private static int scaleUnit = 4;
	/**
	 * With no protocol type, both adapters are disconnected and dropped. Otherwise only the
	 * adapter named by the protocol is replaced, and the new one connects to TS_SCALE_URL only
	 * when both the connection type and the URL are set. Connect errors are logged and the adapter
	 * object is kept.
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
		} else if (scaleProtocolType.equals("com.torberix.device.ScaleECR")) {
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
					scaleECR = new ScaleECRAdapter();
					scaleECR.connect(scaleUrl);
				} catch (final Exception ex) {
					Log.e(ex);
				}
				
			}	
		} else if (scaleProtocolType.equals("com.torberix.device.ScaleNCI")) {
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
	
	/**
	 * Display keeps its own class name, URL and connection type, which paramsChanged compares
	 * against.
	 */
	protected void initDisplay() {
		Display.initDisplay();
	}

	/**
	 * Sends a ping request for the given terminal through the event messaging. A Status reply
	 * counts by its success flag and any other reply counts as reachable. No reply resets and
	 * reopens this terminal's event endpoint and returns false, and errors also give false.
	 */
	public static boolean isReachable(String networkName, int timeout) {
		boolean reachable = false;
		try {
			String address = StoreClient.getUrl(networkName); 
			ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", address + "/store/ping", null));
			if (responseEventMessage != null) {
				if (responseEventMessage.getMappable() instanceof Status) {
					reachable = ((Status)responseEventMessage.getMappable()).isSuccess();
				} else {
					reachable = true;
				}
			} else {
				Terminal terminal = Manager.getTerminal();
				terminal.resetEventClientEndPoint();
				terminal.getEventClientEndPoint();
			}
		} catch (final Exception ex) {
			Log.e(ex);
		}
		return reachable;
	}
	
	/**
	 * Handles one order change on fireChangeThread. When the change has a remote id and a working
	 * order exists, it merges into the working order and shows any resulting message through a UI
	 * event. If this thread already holds the order lock, it queues a task that waits 500 ms and
	 * then queues the same event again. requestTime is only carried along to that retry.
	 */
	public static class FireChangeRunnable implements Runnable {
		private EventObject event = null;
		private long requestTime = 0L;
		public FireChangeRunnable(EventObject event, long requestTime) {
			this.event = event;
			this.requestTime = requestTime;
		}
		@Override
		public void run() {
			if (event instanceof OrderManager.OrderManagerChangeEvent) {
				OrderManager.OrderManagerChangeEvent orderManagerChangeEvent = (OrderManager.OrderManagerChangeEvent)event;
				String remoteId = orderManagerChangeEvent.getRemoteId();
				String message = null;
				if (remoteId != null && Manager.getOrderManager().getOrder() != null) {
					if (!Manager.getOrderManager().getOrderLock().isHeldByCurrentThread()) {
						Status status = mergeCurrentOrderIfNeeded(remoteId);
						message = status.getMessage();
					} else {
						// the order lock is held by this thread, so retry later
						fireChangeThread.run(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(500);
								} catch (final InterruptedException ex) {
									// ignore
								}
								fireChangeThread.run(new FireChangeRunnable(event, requestTime));
							}
						});
					}
				}
				if (message != null) {
					String remoteId2 = remoteId;
					String message2 = message;
					UIManager.fireChangeThread.run(() -> {
						OrderMergedCurrent orderMergedCurrent = new OrderMergedCurrent(remoteId2, message2);
						UIEventMessage uiEventMessage = UIManager.generateUIEventMessage(orderMergedCurrent);
						FormManager.WSSERVICE.fireEvent(uiEventMessage);
					});
				}
			}
		}
	}

	/**
	 * Queues the merge work and, without waiting for it, tells the UI manager which order changed.
	 */
	@Override
	public void fireChange(EventObject event) {
		if (event instanceof OrderManager.OrderManagerChangeEvent) {
			OrderManager.OrderManagerChangeEvent orderManagerChangeEvent = (OrderManager.OrderManagerChangeEvent)event;
			fireChangeThread.run(new FireChangeRunnable(event, System.currentTimeMillis()));
			uiManager.fireOrderChange(orderManagerChangeEvent.getRemoteId());
		}
	}

	/**
	 * Takes the order lock, then the write lock for this remote id, and releases them in reverse
	 * order. It acts only when the changed order is the working order and the stored copy is a
	 * different object. With no edits, deleted items, deleted discounts or payment changes since
	 * the backup, only the stored id is copied onto the working order. Otherwise a message may be
	 * set, a payment count mismatch is emailed, the order manager merges the change, and the old
	 * backup is released and replaced before the UI is told.
	 */
	public static Status mergeCurrentOrderIfNeeded(final String remoteId) {
		Status status = new Status();
		ObjectSafe orderSafe = getOrderManager().getOrderSafe();
		getOrderManager().getOrderLock().lock();
		try {
			orderSafe.lockWriteLock(remoteId);
			try {
				String currRemoteId = getOrderManager().getOrderRemoteId();
				if (currRemoteId != null && currRemoteId.equals(remoteId)) {
					CustomerOrder currOrder = (CustomerOrder)getOrderManager().getOrder(currRemoteId);
					if (currOrder != null && currOrder != getOrderManager().getOrder()) {
						boolean isUpdated = orderBackupManager.isUpdated(currOrder, true, true, true, true, true, true, true, true, true, true, false, true, true, true, true, true, true, true);
						// Slider-only means the wide check finds changes while the narrow
						// five-flag check finds none.
						boolean isSliderOnly = (isUpdated && !orderBackupManager.isUpdated(currOrder, true, true, true, true, false));
						Vector<com.valvaza.MainSelection> mainSelectionsVector = orderBackupManager.getDeletedMainSelectionsVector(currOrder);
						boolean hasDeletedMainSelections = !mainSelectionsVector.isEmpty();
						Enumeration deletedDiscountsEnumeration = orderBackupManager.getDeletedDiscounts(currOrder);
						boolean hasDeletedDiscounts = deletedDiscountsEnumeration.hasMoreElements();
						boolean hasPayments = orderBackupManager.hasUpdatedPayments(currOrder);
						if (!isUpdated && !hasDeletedMainSelections && !hasDeletedDiscounts && !hasPayments) {
							getOrderManager().getOrder().setId(currOrder.getId());
						} else {
							ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
							// No message is set when the only change is one deleted rounding or
							// tax adjustment selection, or when only slider changes exist; an open
							// pay-by-QR dialog also suppresses it. The message key prefers closed,
							// then payment, then plain modification.
							if (!(hasDeletedMainSelections && (!isUpdated && !hasDeletedDiscounts && !hasPayments) && (mainSelectionsVector.size() == 1 && ((mainSelectionsVector.firstElement() instanceof RoundingSelection) || (mainSelectionsVector.firstElement() instanceof TaxAdjustmentSelection)))) && !isSliderOnly) {
								boolean exists = (Modal.getCurrentModal() instanceof PayByQrCode);
								if (!exists) {
									status.setMessage(resourceBundle.getString(currOrder.isClosed() ? "ORDER_MODIFIED_CLOSED" : (hasPayments ? "ORDER_MODIFIED_PAYMENT" : "ORDER_MODIFIED")));
								}
							}
							// More payments in the working order than in the stored one is
							// reported by email, and the merge still runs.
							if (getOrderManager().getOrder().getPaymentCount() > currOrder.getPaymentCount()) {
								getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", (Manager.getStore().getExtendedName() + ": mergeCurrentOrderIfNeeded paymentCount is off" + (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")")), "Order ID: "+ currOrder.getId() + "\nRemote ID: " + currOrder.getRemoteId(), new Exception("mergeCurrentOrderIfNeeded"));
							}
							OrderBackupManager newOrderBackupManager = getOrderManager().mergeOrderChange(orderBackupManager, null, status);
							orderBackupManager.release();
							orderBackupManager = newOrderBackupManager;
							uiManager.fireOrderChange(remoteId);
						}
					}
				}
			} finally {
				orderSafe.unlockWriteLock(remoteId);
			}
		} finally {
			getOrderManager().getOrderLock().unlock();
		}
		return status;
	}

	/**
	 * Turns each device read into a UI event for the websocket service: bar codes become Scan
	 * events, swipes are handled by cardReaderMode, and chip cards are passed on unchanged.
	 */
	@Override
	public void read(EventObject event) {
		if (event.getSource() instanceof KeyboardWedgeBarCodeReader) {
			KeyboardWedgeBarCodeReader barCodeReader = (KeyboardWedgeBarCodeReader)event.getSource();
			String barCode = barCodeReader.getBarCode();
			String suffix = Configuration.getParam("BARCODE_SUFFIX");
			// Strips the configured suffix, so with suffix X the code 12345X becomes 12345.
			if (suffix != null && barCode.endsWith(suffix)) {
				barCode = barCode.substring(0, barCode.lastIndexOf(suffix));
			}
			Scan scan = new Scan(barCode, "UNKNOWN");
			UIEventMessage message = UIManager.generateUIEventMessage(scan);
			FormManager.WSSERVICE.fireEvent(message);
		} else if (event.getSource() instanceof MagneticReader) {
			MagneticReader cardReader = (MagneticReader)event.getSource();
			Log.p("MagneticReader event");
			try {
				Store store = Manager.getStore();
				UIEventMessage message = new UIEventMessage();
				message.setHostAddress(getTerminal().getNetworkName());
				message.setDate(new Date());
				if (cardReaderMode == CARD_READER_MODE_CREDIT) {
					Log.p("CARD_READER_MODE_CREDIT");
					MagneticCard card = new MagneticCard(cardReader);
					PaymentCardData paymentCardData = new PaymentCardData(Security.getInstance().getPublicKey(), card);
					message.setMappable(paymentCardData);
				} else if (cardReaderMode == CARD_READER_MODE_CUSTOMER) {
					Log.p("CARD_READER_MODE_CUSTOMER");
					ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
					int httpConnectTimeout = Configuration.getSocketConnectTimeout();
					int httpReadTimeout = Configuration.getSocketReadTimeout();
					RequestBuilder request = Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData").timeout(httpConnectTimeout).readTimeout(httpReadTimeout).body(objectMapper.writeValueAsString(new CardData(cardReader))).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid());
					FetchResult fetchResult = FetchResult.fetchAsString(request.jsonContent(), httpConnectTimeout, httpReadTimeout);
					if (fetchResult.getStatus().isSuccess()) {
						MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
						message.setMappable(mappingFactory.create(Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()))));
					} else {
						if (fetchResult.getStatus().getException() != null) {
							throw fetchResult.getStatus().getException();
						} else {
							throw new Exception(fetchResult.getStatus().getMessage());
						}
					}
				} else if (cardReaderMode == CARD_READER_MODE_USER) {
					Log.p("CARD_READER_MODE_USER");
					CardData cardData = new CardData(cardReader);
					User user = null;
					// Track 1 is base64-decoded and used as the PIN for a user lookup; an empty
					// track or no matching user throws and gives the swipe-again error.
					if (cardData.getTrack1() != null && !cardData.getTrack1().isEmpty()) {
						user = store.getUser(Base64.decode(cardData.getTrack1().getBytes()));
					}
					if (user == null) {
						throw new Exception();
					}
					AuthUser authUser = new AuthUser(user, 1);
					message.setMappable(authUser);
				} else {
					Log.p("CARD_READER_MODE_PLAIN");
					CardData cardData = new CardData(cardReader);
					message.setMappable(cardData);
				}
				// The event is delivered through the UI manager's fire thread.
				UIManager.fireChangeThread.run(() -> {
					FormManager.WSSERVICE.fireEvent(message);
				});
			} catch (final Exception ex) {
				// Any failure above reaches the screen as an error status with the SWIPE_AGAIN
				// text, addressed from the local host address; failures in this reporting are only
				// logged.
				try {
					ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
					InetAddress localhost = InetAddress.getLocalHost();
					Status status = new Status();
					UIEventMessage message = new UIEventMessage();
					status.setError(true);
					status.setMessage(resourceBundle.getString("SWIPE_AGAIN"));
					message.setHostAddress(localhost.getHostAddress());
					message.setDate(new Date());
					message.setMappable(status);
					UIManager.fireChangeThread.run(() -> {
						FormManager.WSSERVICE.fireEvent(message);
					});
				} catch (final Exception ex2) {
					Log.e(ex2);
				}
			}
		} else if (event.getSource() instanceof Card) {
			// Chip card events are built while holding this instance's monitor.
			synchronized(this) {
				Card chipCard = (Card)event.getSource();
				UIEventMessage message = new UIEventMessage();
				message.setHostAddress(getTerminal().getNetworkName());
				message.setDate(new Date());
				message.setMappable(chipCard);
				UIManager.fireChangeThread.run(() -> {
					FormManager.WSSERVICE.fireEvent(message);
				});
			}
		}
	}

	/**
	 * Only cards of kind 4 or 3 are resolved. The local lookup by owner id is tried first and its
	 * errors are ignored; if it finds nothing, the remote service is queried with the owner and
	 * store id, and the first result is copied into a new Customer. A null result list or any
	 * other error gives null.
	 */
	public static Customer getChipCardCustomer(Card chipCard) {
		Customer customer = null;
		if (chipCard.getKind().equals("4") || chipCard.getKind().equals("3")) {
			com.valvaza.touchscreen.wineemotion.Customer wineEmotionCustomer = new com.valvaza.touchscreen.wineemotion.Customer();
			try {
	    		wineEmotionCustomer.setId(chipCard.getOwnerId());
	    		wineEmotionCustomer.setStoreId(chipCard.getStoreId());
				try {
					customer = WineEmotionManager.retrieveCustomerByWineEmotionOwnerId(store, chipCard.getOwnerId());
				} catch (final Exception ex) {
					// ignore
				}
				if (customer == null) {
			    	ArrayList<com.valvaza.touchscreen.wineemotion.Customer> wineEmotionCustomers = com.valvaza.touchscreen.wineemotion.RestClient.getCustomers(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), com.valvaza.touchscreen.wineemotion.RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"), wineEmotionCustomer);
					boolean error = (wineEmotionCustomers == null);
					if (!error && !wineEmotionCustomers.isEmpty()) {
						customer = new Customer();
						com.valvaza.touchscreen.wineemotion.Customer.setCustomer(customer, wineEmotionCustomers.get(0));
					}
				}
			} catch (final Exception ex) {
				Log.e(ex);
			}
		}
		return customer;
	}

	/**
	 * Clears the user before firing activity 3 with the previous user, then sends a status update;
	 * returns whoever was logged in, possibly null.
	 */
	public User logout() {
		User currUser = Manager.getUser();
		Manager.setUser(null);
		Manager.fireActivity(new ActivityEvent(3, currUser));
		Manager.sendTerminalStatus();
		return currUser;
	}
	public User login(String employeeNumber) throws Exception {
		User u = Manager.getStore().getUserByEmployeeNumber(employeeNumber.toString());
		return processLogin(u);
	}
	/**
	 * A null or empty PIN skips the lookup and fails as a wrong login.
	 */
	public User login(byte[] pinNumber) throws Exception {
		User u = ((pinNumber == null) || (pinNumber.length == 0) ? null : Manager.getStore().getUser(pinNumber));
		return processLogin(u);
	}
	public User login(User user) throws Exception {
		return processLogin(user);
	}
	/**
	 * Checks in this order: missing or disabled user, remote lock, then the STORE_LOGIN right and
	 * time attendance. Only the first two failures clear the current user; the later ones throw
	 * and leave it unchanged. With time attendance on, the user must be clocked in and, when
	 * CHECK_USER_ON_BREAK_AT_LOGIN is set, not on break, unless ALLOW_LOGIN_WITHOUT_CLOCKIN is
	 * granted. All error texts come from the resource bundle.
	 */
	private User processLogin(final User localUser) throws Exception {
		User user = localUser;
		if ((user == null) || (user.isDisabled())) {
			Manager.setUser(null);
			throw new Exception(ValvaZa.getResourceBundle().getString("WRONG_USERNAME_PASSWORD"));
		} else if (getRemoteLockEventManager().isUserLocked(user)) {
			Manager.setUser(null);
			throw new Exception(ValvaZa.getResourceBundle().getString("USER_LOCKED"));
		} else {
			final boolean timeAttendance = Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TIME_ATTENDANCE"));
			Attendance attendance = null;
			boolean checkOnBreak = false;
			boolean isOnBreak = false;
			if (timeAttendance) {
				attendance = Manager.getStore().getClockedInAttendance(user);
				checkOnBreak = Boolean.parseBoolean(Manager.getStore().getParam("CHECK_USER_ON_BREAK_AT_LOGIN"));
				isOnBreak = checkOnBreak && (attendance != null && attendance.isOnBreak());
			}
			// Attendance is stored on the user even when the login is then refused; it is null
			// while time attendance is off.
			user.setAttendance(attendance);
			if (user.isGranted("STORE_LOGIN")) {
				if (!timeAttendance || (attendance != null && !isOnBreak) || user.isGranted("ALLOW_LOGIN_WITHOUT_CLOCKIN")) {
					Manager.setUser(user);
					Manager.fireActivity(new ActivityEvent(2, Manager.getUser()));
					Manager.sendTerminalStatus();
					return Manager.getUser();
				} else if (isOnBreak) {
					throw new Exception(ValvaZa.getResourceBundle().getString("USER_LOGIN_ON_BREAK"));
				} else {
					throw new Exception(ValvaZa.getResourceBundle().getString("USER_LOGIN_NOT_CLOCKED_IN"));
				}
			} else {
				throw new Exception(ValvaZa.getResourceBundle().getString("UNAUTHORIZED"));
			}
		}
	}
	
	/**
	 * Opens the database, then, only when no store is loaded yet, rebuilds the store from local
	 * store files and finishes start-up through init. Returns true only if at least one file
	 * loaded during this call, so any call after the store exists returns false. TERMINAL_ID in
	 * the profile must be numeric, or parseLong throws before anything loads.
	 */
	protected synchronized boolean getStore(final long storeId, ValvaZa valvaZa) {
		initDatabase();
		boolean storeLoaded = false;
		if (getStore() == null) {
			String terminalId = Profile.getInstance().get("TERMINAL_ID");
			long terminalIdLong = Long.parseLong(terminalId);
			FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
			// true unless the stored files were loaded for the requested store
			boolean createNew = true;
			try {
				MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
				Log.p("Loading store files.");
				Manager.getTerminal().resetSerializer();
				store = new Store(storeId);
				// Only files whose names start with store_ are used, applied in sorted name order.
				String[] fileNames = fileSystemStorage.listFiles(Storage.getPath(StoreManager.storePathPrefix));
				TreeSet<String> fileNamesSet = new TreeSet<>();
				if (fileNames != null) {
					for (String fileName : fileNames) {
						if (fileName.startsWith("store_")) {
							fileNamesSet.add(fileName);
						}
					}
				}
				// The first bad file deletes itself and stops the loop; afterwards every file in
				// the set is deleted and the store starts empty, so a partial load is never kept.
				boolean failed = false;
				for (String fileName : fileNamesSet) {
					try (InputStream in = fileSystemStorage.openInputStream(Storage.getPath(StoreManager.storePathPrefix + fileName))) {
						DataResponse dataResponse = mappingFactory.create(DataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new InputStreamReader(in)));
						StoreClient.processData(store, dataResponse, RestClient.getServerUrl(store));
						storeLoaded = true;
					} catch (final Exception ex) {
						Log.p("Failed Loading: " + fileName);
						Log.e(ex);
						fileSystemStorage.delete(Storage.getPath(StoreManager.storePathPrefix + fileName));
						failed = true;
						break;
					}
				}
				if (failed) {
					for (String fileName : fileNamesSet) {
						Log.p("Deleting: " + fileName);
						fileSystemStorage.delete(Storage.getPath(StoreManager.storePathPrefix + fileName));
					}
					store = new Store(storeId);
					storeLoaded = false;
				} else if (storeLoaded && store.getId() == storeId) {
					createNew = false;
				}
			} catch (final Exception ex) {
				Log.e(ex);
				store = new Store(storeId);
			}
			Log.p("************ initUIManager ************");
			initUIManager(Manager.getStore());
			Manager.getStore().addPropertyChangeListener(valvaZa);
			String fontSize = Configuration.getParam("TS_BASE_FONT_SIZE");
			Terminal terminal = (Terminal)Manager.getStore().getTerminal(terminalIdLong);
			if (fontSize != null) {
				baseFontSize = fontSize;
			}
			boolean write = true;
			// When the store is new or has no record for this terminal, the terminal is renamed to
			// the placeholder and given the local host address; with no record, this class's own
			// terminal takes the profile id. If the local address cannot be read, nothing is
			// written.
			if (createNew || terminal == null) {
				try {
					InetAddress localhost = InetAddress.getLocalHost();
					if (terminal == null) {
						terminal = Manager.getTerminal();
						terminal.setId(terminalIdLong);
					}
					terminal.setName(dummyTerminalName);
					terminal.setNetworkName(localhost.getHostAddress());
				} catch (final Exception ex2) {
					Log.e(ex2);
					write = false;
				}
			}
			// The serializer is reset and wired so that writes notify the store and deletes notify
			// the store and the terminal, before the terminal record is written.
			if (write) {
				try {
					terminal.resetSerializer();
					terminal.getSerializer(Factory.getInstance()).addWriteListener(Manager.getStore());
					terminal.getSerializer(Factory.getInstance()).addDeleteListener(Manager.getStore());
					terminal.getSerializer(Factory.getInstance()).addDeleteListener(terminal);
					terminal.getSerializer(Factory.getInstance()).write();
				} catch (final Exception ex) {
					Log.e(ex);
				}
			}
			Log.p("*******************************");
			com.selnoto.one.Log.dumpTerminalInfo();
			com.selnoto.one.Log.dumpMemoryStatus();
			com.selnoto.one.Log.dumpVersionInfo();
			Log.p("*******************************");
			try {
				// Pending setups are checked against the server before init starts the managers.
				terminal.checkTerminalPendingSetups(StoreClient.getServerUrl(store), store, true, StoreClient.executor);
			} catch (final Exception ex) {
				Log.e(ex);
			}
			init(storeLoaded);
		}
		return storeLoaded;
	}
	
	/**
	 * Re-reads the configuration and rebuilds only what changed. A setting counts as changed when
	 * exactly one of old and new is null, or both are set and differ: old null with new
	 * KeyboardWedge reinitializes the card reader, while both null does nothing. Sleep intervals,
	 * debug flags and payment master flags are reapplied, the bar code reader is always rebuilt,
	 * caller ID restarts when its five params differ, the stylesheet is rewritten for a new font
	 * size, and the UI manager is told last.
	 */
	public void paramsChanged() {
		int newStoreManagerSleepInterval = Configuration.getIntegerParam("TS_STORE_MANAGER_SLEEP_INTERVAL", 30000);
		int newOrderManagerSleepInterval = Configuration.getIntegerParam("TS_ORDER_MANAGER_SLEEP_INTERVAL", 5000);
		String newCardReaderType = Configuration.getParam("TS_CARD_READER_TYPE");
		String newCardReaderConnectionType = Configuration.getParam("TS_CARD_READER_CONNECTION_TYPE");
		String newscaleProtocolType = Configuration.getParam("TS_SCALE_PROTOCOL_TYPE");
		String newscaleConnectionType = Configuration.getParam("TS_SCALE_CONNECTION_TYPE");
		String newscaleUrl = Configuration.getParam("TS_SCALE_URL");
		String newDisplayProtocolType = Configuration.getDisplayProtocolType();
		String newDisplayUrl = Configuration.getDisplayUrl();
		String newDisplayConnectionType = Configuration.getDisplayConnectionType();
		if (getDynamicMasterSlave() != null) {
			getDynamicMasterSlave().setDebug(Configuration.getBooleanParam(getTerminal(), getStore(), "TS_DYN_MS_DBG"));
			getDynamicMasterSlave().setSlaveOnly(getTerminal().isHandheld() || getTerminal().isKVD(getStore()) || getTerminal().isKiosk());
		}
		// The last-change monitoring flag is refreshed only together with a changed store manager
		// interval.
		if (getStoreManager() != null && newStoreManagerSleepInterval != getStoreManager().getSleepInterval()) { 
			getStoreManager().setSleepInterval(newStoreManagerSleepInterval);
			getStoreManager().setMonitorLastChangeEvent(Configuration.getBooleanParam(getTerminal(), getStore(), "TS_MONITOR_LAST_CHANGE_EVENT"));
		}
		if (getOrderManager() != null) {
			if (newOrderManagerSleepInterval != getOrderManager().getSleepInterval()) { 
				getOrderManager().setSleepInterval(newOrderManagerSleepInterval);
			}
			getOrderManager().setDebug(Boolean.parseBoolean(Configuration.getParam("TS_OM_DBG")));
		}
		Enumeration<com.valvaza.Terminal> terminals = getStore().getTerminals();
		while (terminals.hasMoreElements()) {
			EventClientEndPoint wsClient = ((Terminal)terminals.nextElement()).getEventClientEndPoint();
			if (wsClient != null) {
				wsClient.setDebug(Configuration.getBooleanParam("TS_WS_DBG"));
			}
		}
		if ((newCardReaderType != null && (cardReaderType == null || !cardReaderType.equals(newCardReaderType))) || 
				(newCardReaderType == null && cardReaderType != null)) {
			initCardReader();
		} else {
			if ((newCardReaderConnectionType != null && (cardReaderConnectionType == null || !cardReaderConnectionType.equals(newCardReaderConnectionType))) || 
					(newCardReaderConnectionType == null && cardReaderConnectionType != null)) {
				initCardReader();
			}
		}
		initBarCodeReader();
		if ((newscaleProtocolType != null && (scaleProtocolType == null || !scaleProtocolType.equals(newscaleProtocolType))) || 
				(newscaleProtocolType == null && scaleProtocolType != null)) {
			initScale();
		} else {
			if ((newscaleConnectionType != null && (scaleConnectionType == null || !scaleConnectionType.equals(newscaleConnectionType))) || 
					(newscaleConnectionType == null && scaleConnectionType != null)) {
				initScale();
			} else {
				if ((newscaleUrl != null && (scaleUrl == null || !scaleUrl.equals(newscaleUrl))) || 
						(newscaleUrl == null && scaleUrl != null)) {
					initScale();
				}
			}
		}
		if ((newDisplayProtocolType != null && (Display.displayClassName == null || !Display.displayClassName.equals(newDisplayProtocolType))) || 
				(newDisplayProtocolType == null && Display.displayClassName != null) || 
				(newDisplayUrl != null && (Display.displayUrl == null || !Display.displayUrl.equals(newDisplayUrl))) || 
				(newDisplayUrl == null && Display.displayUrl != null) || 
				(newDisplayConnectionType != null && (Display.displayConnectionType == null || !Display.displayConnectionType.equals(newDisplayConnectionType))) || 
				(newDisplayConnectionType == null && Display.displayConnectionType != null)) {
			initDisplay();
		}
		// Master flags follow the current terminal id params; a non-numeric id throws inside the
		// try, is ignored, and leaves the old flag in place.
		if (creditPaymentHandler != null) {
			try {
				creditPaymentHandler.setMaster(getStore().getParam("PAYMENT_CREDIT_TERMINAL_ID") != null && getStore().getParam("PAYMENT_CREDIT_TERMINAL_ID").length() > 0 && (getTerminal().getId() == Long.parseLong(getStore().getParam("PAYMENT_CREDIT_TERMINAL_ID"))));
			} catch (final Exception ex) {
			}
		}
		if (giftPaymentHandler != null) {
			try {
				giftPaymentHandler.setMaster(getStore().getParam("PAYMENT_GIFT_TERMINAL_ID") != null && getStore().getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0 && (getTerminal().getId() == Long.parseLong(getStore().getParam("PAYMENT_GIFT_TERMINAL_ID"))));
			} catch (final Exception ex) {
			}
		}
		CallerIDParams newCallerIDParams = new CallerIDParams();
		newCallerIDParams.load();
		if (!this.callerIDParams.equals(newCallerIDParams)) { 
			initCallerIDHandler();
		}
		String fontSize = Configuration.getParam("TS_BASE_FONT_SIZE");
		if (fontSize != null) {
			if (!fontSize.equals(baseFontSize)) {
				baseFontSize = fontSize;
				try {
					setFontSize(fontSize);
				} catch (final Exception ex) {
					Log.e(ex);
				}
			}
		}
		uiManager.fireParamsChange();
	}

	/**
	 * Snapshot of the five caller ID store params, compared in paramsChanged to detect a change.
	 * load turns a null connection type or port into an empty string and a null debug into false.
	 */
	public class CallerIDParams {
		protected String connectionType;
		protected String url;
		protected String terminalId;
		protected String debug;
		protected String port;
		public void load() {
			connectionType = (getStore().getParam("CALLER_ID_CONNECTION_TYPE") == null ? "" : getStore().getParam("CALLER_ID_CONNECTION_TYPE"));
			url = getStore().getParam("CALLER_ID_URL");
			terminalId = getStore().getParam("CALLER_ID_TERMINAL_ID");
			debug = (getStore().getParam("CALLER_ID_DEBUG") == null ? "false" : getStore().getParam("CALLER_ID_DEBUG"));
			port = (getStore().getParam("CALLER_ID_PORT") != null ? getStore().getParam("CALLER_ID_PORT") : "");
		}
		/**
		 * Two snapshots are equal when all five fields match under StringUtils.equals.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof CallerIDParams)) {
				return false;
			}
			CallerIDParams that = (CallerIDParams) o;
			return !(!StringUtils.equals(this.connectionType, that.connectionType, false) || !StringUtils.equals(this.url, that.url, false) || !StringUtils.equals(this.terminalId, that.terminalId, false) || !StringUtils.equals(this.debug, that.debug, false) || !StringUtils.equals(this.port, that.port, false));
		}
		/**
		 * Folds the five field hashes with seed 161 and factor 23; with every field null the steps
		 * give 161, 3703, 85169, 1958887 and finally 45054401.
		 */
		@Override
		public int hashCode() {
			int result = 161 + Objects.hashCode(connectionType);
			result = 23 * result + Objects.hashCode(url);
			result = 23 * result + Objects.hashCode(terminalId);
			result = 23 * result + Objects.hashCode(debug);
			result = 23 * result + Objects.hashCode(port);
			return result;
		}
	}
	/**
	 * Params that the current caller ID handler was built from.
	 */
	private CallerIDParams callerIDParams = new CallerIDParams();
	/**
	 * Shared caller ID object handed to handlers that read from a local device.
	 */
	private static CallerIDDotCom callerIDDotCom = new CallerIDDotCom();
	private static com.selnoto.one.device.CallerIDDotCom callerIDDotComDevice = null;
	private static CallerIDDotComUDP callerIDDotComDeviceUDP = null;
	private static CallerIDHandler callerIDHandler = null;
	public static CallerIDHandler getCallerIDHandler() {
		return callerIDHandler;
	}
	/**
	 * Always tears down the handler and both device connections first, then reloads the params. A
	 * handler is built only when both the terminal id and the connection type are non-empty. This
	 * terminal is master when its id equals the terminal id param, and a non-numeric value means
	 * not master. A master with COM connects the device to the type followed by the URL, so COM
	 * and 3 give COM3; with UDP the URL is parsed as the port number; other types and every
	 * non-master get a handler without a local device.
	 */
	private void initCallerIDHandler() {
		if (callerIDHandler != null) {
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
		if (callerIDParams.terminalId != null && !callerIDParams.terminalId.isEmpty()) {
			if (callerIDParams.connectionType != null && !callerIDParams.connectionType.isEmpty()) {
				Hashtable<String, String> params = new Hashtable<>();
				boolean master = false;
				String debug = callerIDParams.debug;
				String port = callerIDParams.port;
				try {
					master = (getTerminal().getId() == Long.parseLong(callerIDParams.terminalId));
				} catch (final Exception ignore) {
				}
				if (master) {
					switch (callerIDParams.connectionType) {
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
						default: {
							callerIDHandler = new CallerIDHandlerWS(getTerminal());
							break;
						}
					}
				} else {
					callerIDHandler = new CallerIDHandlerWS(getTerminal());
				}
				if (callerIDHandler != null) {
					try {
						callerIDHandler.setMaster(master);
						params.put("debug", debug);
						Log.p("************ CALLERID HANDLER ************");
						Log.p("Initializing...");
						Log.p("Master: " + callerIDHandler.isMaster());
						Log.p("Param: debug=" + debug);
						Log.p("Connection Type: " + callerIDParams.connectionType);
						Log.p("URL: " + callerIDParams.url);
						Log.p("Port: " + port);
						callerIDHandler.init(params);
						callerIDHandler.start();
						Log.p("Done Initializing.");
						Log.p("*****************************************");
					} catch (final Exception ex) {
						Log.e(ex);
					}
				}
			}
		}
	}
	public CallerIDParams getCallerIDParams() {
		return callerIDParams;
	}
	/**
	 * Requires a caller ID handler, and there is none until initCallerIDHandler has built one.
	 */
	public java.util.TreeSet<CallData> getCurrentCallsList() {
		return callerIDHandler.getCurrentCallsList();
	}

	private static boolean pendingSetupRestart = false;
	/**
	 * Set by the first caller of startPendingSetupTimer and not cleared here, so at most one
	 * delayed pending-setup run is scheduled per process.
	 */
	private static boolean handlingPendingSetup = false;
	/**
	 * When the terminal reports a pending setup that needs a restart, the first caller claims the
	 * handling flag under this instance's lock, warns the UI and schedules handlePendingSetups
	 * with true after 30000 ms; later callers do nothing. Otherwise pending setups are handled at
	 * once with false.
	 */
	public void startPendingSetupTimer(EventObject event) {
		boolean pendingSetupRestart = getTerminal().isPendingSetupRestart();
		if (pendingSetupRestart) {
			boolean startTimer = false;
			synchronized(this) {
				if (!handlingPendingSetup) {
					handlingPendingSetup = true;
					startTimer = true;
				}
			}
			if (startTimer) {
				try {
					Timer timer = new Timer();
					getUIManager().firePendingSetupRestart();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							Manager.getTerminal().handlePendingSetups(Manager.store, true);
						}
					}, 30000);
				} catch (final Exception ex) {
					Log.e(ex);
				}
			}
		} else {
			getTerminal().handlePendingSetups(getStore(), false);
		}
	}

	/**
	 * Queued through the email manager; silently skipped while that manager does not exist.
	 */
	public static void sendExceptionEmail(String subject, String body, Exception ex) {
		if (emailManager != null) {
			emailManager.addEmail(Configuration.getExceptionEmail(), "", "", subject, body, ex);
		}
	}
	public static void sendSystemEmail(String subject, String body) {
		if (emailManager != null) {
			emailManager.addEmail(Configuration.getSystemEmail(), "", "", subject, body);
		}
	}
	
	/**
	 * Percent value currently written into main.css; it starts at 62.5, the same value setFontSize
	 * searches for in the bundled stylesheet.
	 */
	private static String baseFontSize = "62.5";
	/**
	 * Deletes the app's css/main.css and writes the bundled stylesheet back with its exact
	 * font-size: 62.5%; rule replaced, so size 75 gives font-size: 75%;. The source is always the
	 * bundled copy, so repeated calls never build on an earlier edit.
	 */
	public void setFontSize(String size) throws IOException {
		FileSystemStorage storage = FileSystemStorage.getInstance();
		String fileLocation = storage.getAppHomePath() + "css" + storage.getFileSystemSeparator() + "main.css";
		storage.delete(fileLocation);
		try (OutputStream output = storage.openOutputStream(fileLocation)) {
			String css = Util.readToString(com.codename1.ui.Display.getInstance().getResourceAsStream(getClass(), storage.getFileSystemSeparator() + "css$main.css"),"UTF-8");
			css = StringUtil.replaceAll(css, "font-size: 62.5%;", "font-size: " + size + "%;");
			output.write(css.getBytes());
			output.flush();
		}
	}

	/**
	 * Weight reading plus a manual-entry flag; getWeight always sets the flag to false.
	 */
	public static class Weight {
		int weight = 0;
		boolean manual = false;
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
	 * Reads the ECR scale if present, otherwise the NCI scale, and returns null when neither
	 * exists or reading throws. Under or over capacity, a calibration fault and a unit mismatch
	 * set an error and weight 0. The weight is then scaled by the integer 10000 divided by the
	 * scale's last multiplier: with multiplier 100 a reading of 25 becomes 2500, and with 3 the
	 * factor is 3333. Exceptions, including division by a zero multiplier, fill the status only
	 * when acceptInputDuringMotion is true.
	 */
	public static Weight getWeight(int adjustMultiplier, boolean acceptInputDuringMotion, Status status) {
		Weight weight = null;
		try {
			if (scaleECR != null) {
				int scaleWeight = (int)(scaleECR.getWeight());
				int scaleUnit = scaleECR.getLastUnit();
				String scaleLastStatus = scaleECR.getLastStatus();
				if (scaleECR.isAtZero(scaleLastStatus)) {
					if (acceptInputDuringMotion) {
						status.setMessage("Scale currently at zero.");
					}
					scaleWeight = 0;
				} else if (scaleECR.isUnderCapacity(scaleLastStatus)) {
					status.setError(true);
					scaleWeight = 0;
					status.setMessage("Scale under capacity, make sure scale is not sitting on anything");
				} else if (scaleECR.isOverCapacity(scaleLastStatus)) {
					status.setError(true);
					scaleWeight = 0;
					status.setMessage("Scale is over capacity");
				} else if (scaleECR.isFaultCalibration(scaleLastStatus)) {
					status.setError(true);
					scaleWeight = 0;
					status.setMessage("Scale is fault calibration");
				} else if (scaleECR.isInMotion(scaleLastStatus)) {
					if (acceptInputDuringMotion) {
						status.setError(true);
							scaleWeight = 0;
							status.setMessage("Scale is in motion");
					}
				} else if (scaleUnit != Manager.scaleUnit) {
					status.setError(true);
					scaleWeight = 0;
					status.setMessage("Scale unit mismatch. Please adjust units on scale.");
				}
				scaleWeight = (10000/scaleECR.getLastMultiplier()) * scaleWeight;
				weight = new Weight(scaleWeight, false);
			} else if (scaleNCI != null) {
				int scaleWeight = (int)(scaleNCI.getWeight());
				int scaleUnit = scaleNCI.getLastUnit();
				String scaleLastStatus = scaleNCI.getLastStatus();
				if (scaleNCI.isAtZero(scaleLastStatus)) {
					if (acceptInputDuringMotion) {
						status.setMessage("Scale currently at zero.");
					}
					scaleWeight = 0;
				} else if (scaleNCI.isUnderCapacity(scaleLastStatus)) {
					status.setError(true);
					scaleWeight = 0;
					status.setMessage("Scale under capacity, make sure scale is not sitting on anything");
				} else if (scaleNCI.isOverCapacity(scaleLastStatus)) {
					status.setError(true);
					scaleWeight = 0;
					status.setMessage("Scale is over capacity");
				} else if (scaleNCI.isFaultCalibration(scaleLastStatus)) {
					status.setError(true);
					scaleWeight = 0;
					status.setMessage("Scale is fault calibration");
				} else if (scaleNCI.isInMotion(scaleLastStatus)) {
					if (acceptInputDuringMotion) {
						status.setError(true);
							scaleWeight = 0;
							status.setMessage("Scale is in motion");
					}
				} else if (scaleUnit != Manager.scaleUnit) {
					status.setError(true);
					scaleWeight = 0;
					status.setMessage("Scale unit mismatch. Please adjust units on scale.");
				}
				scaleWeight = (10000/scaleNCI.getLastMultiplier()) * scaleWeight;
				weight = new Weight(scaleWeight, false);
			}
		} catch (final Exception ex) {
			if (acceptInputDuringMotion) {
				status.setError(true);
				status.setMessage(ex.getMessage());
			}
		}
		return weight;
	}

	/**
	 * Probes a fixed public address with a timeout of 250, then the store server, then the public
	 * address once more; the first success returns true.
	 */
	public static boolean isOnline() {
		boolean networkUp = Utils.isReachable("8.8.8.8", 250);
		if (!networkUp) {
			networkUp = isServerOnline();
			if (!networkUp) {
				networkUp = Utils.isReachable("8.8.8.8", 250);
			}
		}
		return networkUp;
	}
	
	/**
	 * GETs the server's ping path with connect and read timeouts of 200, using the store id and
	 * device id as basic auth. A loaded store is required, and any failure returns false.
	 */
	public static boolean isServerOnline() {
		boolean networkUp = false;
		try {
			String url = RestClient.getServerUrl(store);
			int httpConnectTimeout = 200;
			int httpReadTimeout = 200;
			RequestBuilder request = Rest.get(url + "/store/ping").timeout(httpConnectTimeout).readTimeout(httpReadTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid());
			FetchResult fetchResult = FetchResult.fetchAsString(request.jsonContent(), httpConnectTimeout, httpReadTimeout);
			if (fetchResult.getStatus().isSuccess() ) {
				networkUp = true;
			}
		} catch (final Exception ex) {
			Log.e(ex);
		}
		return networkUp;
	}

	/**
	 * Connection callback object for discovery: both outcomes call notify to wake the thread
	 * waiting on it, and the input stream is kept so close can end the connection.
	 */
	static class Socket extends SocketConnection {
		private InputStream is;
		public Socket(int timeout) {
			super(timeout);
		}
		@Override
		public synchronized void connectionError(int errorId, String message) {
			notify();
		}

		@Override
		public synchronized void connectionEstablished(InputStream i, OutputStream o) {
			is = i;
			notify();
		}
		
		public synchronized void close() {
			if (isConnected()) {
				try {
					is.close();
				} catch (final IOException ex) {
					Log.e(ex);
				}
			}
		}
	}

	/**
	 * On terminalStatusThread, scans the local address range: a local address a.b.c.d gives the
	 * prefix a.b.c. and hosts a.b.c.1 to a.b.c.254 are tried, skipping this host and the excludes.
	 * A host is probed when it is unknown, or known with an endpoint that is not open. If port
	 * 4442 accepts a socket, that socket is closed, a temporary event socket announces this
	 * terminal with a DiscoveryEvent, and a timer closes it after 5000 ms. Any error ends the
	 * whole scan silently.
	 */
	public static void discovery(final java.util.ArrayList<String> excludes) {
		terminalStatusThread.run(() -> {
			try {
				InetAddress localInetAddress = InetAddress.getLocalHost();
				String localHostAddress = localInetAddress.getHostAddress();
				String baseHostAddress = localHostAddress.substring(0,localHostAddress.lastIndexOf(".") + 1);
				for (int x = 1; x < 255; x++) {
					String testHostAddress = baseHostAddress + x;
					if (!(localHostAddress.equals(testHostAddress)) && !(excludes.contains(testHostAddress))) {
						Terminal terminal = getTerminal(testHostAddress);
						boolean connect = false;
						if (terminal != null) {
							EventClientEndPoint wsClient = terminal.getEventClientEndPoint();
							connect = (wsClient != null && !wsClient.isOpen());
						} else {
							connect = true;
						}
						if (connect) {
							final Socket socket = new Socket(10);
							synchronized(socket) {
								Log.p("************ Discovery Socket Connect: " + testHostAddress + ":4442 ************");
								com.codename1.io.Socket.connect(testHostAddress, 4442, socket);
								// Blocks until connectionError or connectionEstablished calls
								// notify; the monitor is held from before connect, so the notify
								// cannot run before this wait starts.
								socket.wait();
							}
							if (socket.isConnected()) {
								socket.close();
								Terminal t = new Terminal(-1);
								DiscoveryEvent discoveryEvent = new DiscoveryEvent();
								t.setNetworkName(testHostAddress);
								discoveryEvent.setSourceId(Manager.getTerminal().getId());
								discoveryEvent.setSourceHostAddress(localHostAddress);
								discoveryEvent.setHostAddress(localHostAddress);
								discoveryEvent.setDate(new Date());
								Log.p("************ Discovery EventSocket: " + "ws://" + testHostAddress + ":4442 ************");
								Terminal.EventSocket eventSocket = new Terminal.EventSocket(t);
								eventSocket.connect(Configuration.getSocketConnectTimeout());
								eventSocket.sendMessage(discoveryEvent);
								try {
									final Terminal.EventSocket client = eventSocket;
									new Timer().schedule(new TimerTask() {
										@Override
										public void run() {
											client.close();
										}
									}, 5000);
								} catch (final Exception ex) {
									Log.e(ex);
								}
							}
						}
					}
				}
			} catch (final Exception ex) {
				// ignore
			}
		});
	}
	
	/**
	 * Scanning is available through the platform scanner, or through a payment terminal with any
	 * scanner, but the latter also needs MODULE_BAR_CODE and either receipt bar codes left enabled
	 * or PAYMENT_PRINT_BAR_CODE set.
	 */
	public static boolean supportsScan() {
		Store store = getStore();
		boolean supports = CodeScanner.isSupported();
		TerminalClient terminalClient = getTerminalClient();
		supports = supports || ((terminalClient != null && (terminalClient.supportsScanRear() || terminalClient.supportsScanFront() || terminalClient.supportsScanLaser())) && Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE")) && (!Boolean.parseBoolean(store.getParam("CUSTOMER_RECEIPT_DO_NOT_PRINT_BAR_CODE")) || Boolean.parseBoolean(store.getParam("PAYMENT_PRINT_BAR_CODE"))));
		return supports;
	}
	/**
	 * Prefers the payment terminal's rear, then front, then laser scanner; once one is tried, even
	 * if it throws, the platform scanner is not used. Otherwise CodeScanner scans with all code
	 * types enabled, and each completed scan goes to the websocket service as a Scan event; errors
	 * and cancels are only logged.
	 */
	public static void scan() {
		boolean useCodeScanner = true;
		TerminalClient terminalClient = getTerminalClient();
		if (terminalClient != null) {
			try {
				if (terminalClient.supportsScanRear()) {
					useCodeScanner = false;
					terminalClient.scanRear();
				} else if (terminalClient.supportsScanFront()) {
					useCodeScanner = false;
					terminalClient.scanFront();
				} else if (terminalClient.supportsScanLaser()) {
					useCodeScanner = false;
					terminalClient.scanLaser();
				}
			} catch (final Exception ex) {
				Log.e(ex);
			}
		}
		if (useCodeScanner) {
			CodeScanner scanner = CodeScanner.getInstance();
			if (scanner != null) {
				com.codename1.ui.Display.getInstance().setProperty("scanAllCodeTypes", "true");
				scanner.scanQRCode(new ScanResult () {
					@Override
					public void scanCompleted(String contents, String formatName, byte[] rawBytes) {
						Log.p("CodeScanner Contents / Format: " + contents + " / " + formatName);
						Scan scan = new Scan(contents, formatName);
						UIEventMessage message = UIManager.generateUIEventMessage(scan);
						FormManager.WSSERVICE.fireEvent(message);
					}
					@Override
					public void scanError(int errorCode, String message) {
						Log.p("CodeScanner Error: " + message);
					}
					@Override
					public void scanCanceled() {
						Log.p("CodeScanner Cancelled");
					}
				});
			}
		}
	}

	/**
	 * True when the customer param checked here is non-empty and the payment type param is unset.
	 */
	public static boolean requiresPaymentProfile() {
		return getStore().getParam("STRIPE_CUSTOMER") != null && !getStore().getParam("STRIPE_CUSTOMER").isEmpty() && getStore().getParam("STRIPE_PAYMENT_TYPE") == null;
	}	

	/**
	 * Activities are dropped while no integration manager exists, as before startThreads or after
	 * stopThreads.
	 */
	public static void fireActivity(ActivityEvent activityEvent) {
		if (getIntegrationManager() != null) {
			getIntegrationManager().fireActivity(activityEvent);
		}
	}
	
	/**
	 * Fires an item activity and an item-sold alert for the selection, then recurses into its
	 * parts with multiplied quantities: a main selection of quantity 2 with a side of quantity 3
	 * reports the side as 6. Sides of a main selection always recurse; a combo's selections and
	 * sides recurse only when setAnnouncerStatusNull is true, and every recursive call passes
	 * false. Main and combo selections use activity 9 and sides use 32.
	 */
	public static void fireAddItemActivity(Selection selection, int quantity, Store store, Terminal terminal, User user, boolean setAnnouncerStatusNull) {
		if (selection instanceof com.valvaza.MainSelection) {
			com.valvaza.MainSelection mainSelection = (com.valvaza.MainSelection)selection;
			fireActivity(new ActivityEvent(9, selection, Integer.valueOf(quantity)));
			AlertManager.sendItemSold(store, terminal, user, selection, quantity, selection.getPrice());
			for (com.valvaza.MainSelection.Side side : mainSelection.getActiveSides()) {
				fireAddItemActivity(side.getSelection(), quantity * side.getSelection().getQuantity(), store, terminal, user, false);
			}
		} else if (selection instanceof SideSelection) {
			fireActivity(new ActivityEvent(32, selection, Integer.valueOf(quantity)));
			AlertManager.sendItemSold(store, terminal, user, selection, quantity, selection.getPrice());
		} else if (selection instanceof ComboSelection) {
			ComboSelection comboSelection = (ComboSelection)selection;
			fireActivity(new ActivityEvent(9, comboSelection, Integer.valueOf(quantity)));
			AlertManager.sendItemSold(store, terminal, user, comboSelection, quantity, selection.getPrice());
			if (setAnnouncerStatusNull) {
				for (com.valvaza.MainSelection comboMainSelection : comboSelection.getActiveSelections()) {
					fireAddItemActivity(comboMainSelection, quantity * comboMainSelection.getQuantity(), store, terminal, user, false);
				}
				for (com.valvaza.MainSelection.Side side : comboSelection.getActiveSides()) {
					fireAddItemActivity(side.getSelection(), quantity * side.getSelection().getQuantity(), store, terminal, user, false);
				}
			}
		}
	}
	
	public static CustomerOrder sendWorkingOrder() {
		return sendWorkingOrder(false);
	}
	/**
	 * Under the order lock, writes the working order and returns the stored result. With
	 * onlyContained true, an order the manager does not hold is left alone and returned as it is.
	 * Printers run before the write. For an order new to the manager, each payment is then written
	 * in turn and every successful write becomes the working order. The backup manager and the
	 * customer display are updated to the final result.
	 */
	public static CustomerOrder sendWorkingOrder(boolean onlyContained) {
		CustomerOrder customerOrder = null;
		getOrderManager().getOrderLock().lock();
		try {
			customerOrder = getOrderManager().getOrder();
			boolean contains = getOrderManager().contains(customerOrder.getRemoteId()); 
			if (!onlyContained || contains) {
				Manager.fireActivity(new ActivityEvent(11, customerOrder));
				Manager.runPrinterManager();
				customerOrder = getOrderManager().setOrder(CustomerOrder.writeOrder(Manager.getStore(), getTerminal(), Manager.getUser(), customerOrder, Manager.getOrderBackupManager(), false, true, true));
				if (!contains) {
					// Payments are copied into a list first because each successful write replaces
					// customerOrder while the loop runs.
					ArrayList<com.valvaza.Payment> payments = new ArrayList<>();
					for (com.valvaza.Payment payment : customerOrder.getPayments()) {
						payments.add(payment);
					}
					for (com.valvaza.Payment payment : payments) {
						CustomerOrder written = Payment.writePayment((Payment)customerOrder.getPayment(payment.getRemoteId()), true);
						// A payment that could not be written leaves the working order as it was.
						if (written != null) {
							customerOrder = getOrderManager().setOrder(written);
						}
					}
				}
				Manager.getOrderBackupManager().setOrder(customerOrder);
				Display.displayTotalDue(Manager.getStore(), customerOrder, Manager.getOrderBackupManager());
			}
		} finally {
			getOrderManager().getOrderLock().unlock();
		}
		return customerOrder;
	}
	
	public static void runPrinterManager() {
		Manager.runPrinterManager(null);
	}
	/**
	 * Runs the printers for the working order under the order lock and skips future orders; a null
	 * announcer list means all store printers.
	 */
	public static void runPrinterManager(java.util.Vector<Announcer> announcers) {
    	Manager.getOrderManager().getOrderLock().lock();
		try {
			CustomerOrder currOrder = Manager.getOrderManager().getOrder();
			if (!currOrder.isFutureOrder()) {
				Manager.runPrinterManager(currOrder, Manager.getOrderBackupManager(), announcers, false);
			}
		} finally {
			getOrderManager().getOrderLock().unlock();
		}
	}
	public static java.util.Hashtable<Announcer, Integer> runPrinterManager(CustomerOrder order, OrderBackupManager orderBackupManager, java.util.Vector<Announcer> announcers, boolean inBackground) {
		return runPrinterManager(order, getTerminal(), orderBackupManager, announcers, inBackground, false, true);
	}
	/**
	 * Sends the order to printers and returns each announcer that reported a status with its code;
	 * the map is empty for a future order or when nothing is reported. When inBackground is true,
	 * the order and backup manager passed in are released at the end, so the caller hands them
	 * over.
	 */
	public static java.util.Hashtable<Announcer, Integer> runPrinterManager(CustomerOrder order, Terminal terminal, OrderBackupManager orderBackupManager, java.util.Vector<Announcer> announcers, boolean inBackground, boolean handleSchedule, boolean scheduleAsNew) {
		java.util.Hashtable<Announcer, Integer> result = new java.util.Hashtable<>();
		if (!order.isFutureOrder()) {
			if (Boolean.parseBoolean(getStore().getParam("ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES"))) {
				order.checkHoldBasedOnPrepTimes(Manager.getStore(), true);
			}
			OrderBackupManager newOrderBackupManager = orderBackupManager;
			boolean releaseNewOrderBackupManager = false;
			// Once activated, the do-not-send-on-pay mode makes this run compare against a backup
			// built from a new empty order instead of the given one, then clears both flags so
			// only one run is affected.
			if (doNotSendOnPay && doNotSendOnPayActivated) {
				CustomerOrder newOrder = getOrderManager().newOrder();
				newOrderBackupManager = new OrderBackupManager();
				newOrderBackupManager.setOrder(newOrder);
				newOrder.release();
				releaseNewOrderBackupManager = true;
				doNotSendOnPay = false;
				doNotSendOnPayActivated = false;
			}
			order.calculateSeats(Manager.getStore());
			// Orders of type -9 and -8 skip printing.
			if (order.getType() != -9 && order.getType() != -8) {
				PrinterManager printerManagerTemp = getPrinterManager();
				java.util.Vector<Announcer> errorLocalhostAnnouncers = new java.util.Vector<>();
				// With KITCHEN_PRINTERS_GROUP_BY_URL, enabled printers are grouped by URL and
				// sorted by name within each group, each group is processed separately, and the
				// results are merged.
				if (Boolean.parseBoolean(getStore().getParam("KITCHEN_PRINTERS_GROUP_BY_URL"))) {
					java.util.HashMap<String, TreeMap<String, Announcer>> urlAnnouncerMap = new java.util.HashMap<>();
					for (Announcer currAnnouncer : (announcers == null ? getStore().getPrinters() : announcers)) {
						if  (!currAnnouncer.isDisabled()) {
							TreeMap<String, Announcer> treeMap = (TreeMap<String, Announcer>)urlAnnouncerMap.get(currAnnouncer.getURL());
							if  (treeMap == null) {
								treeMap =  new TreeMap<>();
								urlAnnouncerMap.put(currAnnouncer.getURL(), treeMap);
							}
							treeMap.put(currAnnouncer.getName(), currAnnouncer);
						}
					}
					java.util.Vector<java.util.Hashtable<Announcer, Integer>> resultErrorAnnouncers = new java.util.Vector<>();
					java.util.Iterator<TreeMap<String, Announcer>> urlIter = urlAnnouncerMap.values().iterator();
					while (urlIter.hasNext()) {
						java.util.Hashtable<Announcer, Integer> resultTemp = (java.util.Hashtable<Announcer, Integer>)printerManagerTemp.processOrder(order, newOrderBackupManager, urlIter.next().values(), handleSchedule);
						if (resultTemp != null) {
							result.putAll(resultTemp);
						}
					}
				} else {
					result = (java.util.Hashtable<Announcer, Integer>)printerManagerTemp.processOrder(order, newOrderBackupManager, (announcers == null ? getStore().getPrinters() : announcers), handleSchedule);
				}
				// The failure text lists printers with commas and the AND text before the last
				// one, so three failed printers A, B and C give the FAILED_TO_PRINT_TO text
				// followed by A (url), B (url) AND C (url). Code 0 adds the local-printer note,
				// and code 1 also marks the printer for rescheduling.
				if ((result != null) && (result.size() > 0)) {
					ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
					StringBuilder sb = new StringBuilder(resourceBundle.getString("FAILED_TO_PRINT_TO") + " ");
					Iterator iter = (result.keySet().iterator());
					boolean first = true;
					while (iter.hasNext()) {
						Announcer announcer = (Announcer)iter.next();
						Integer status = result.get(announcer);
						if (!first) {
							if (!iter.hasNext()) {
								sb.append(" "+resourceBundle.getString("AND")+" ");
							} else {
								sb.append(", ");
							}
						} else {
							first = false;
						}
						if (status.intValue() == 0) {
							sb.append(announcer.getName() + " (" + announcer.getURL() + ", " + resourceBundle.getString("PRINTED_TO_LOCAL_PRINTER") + ")");
						} else if (status.intValue() == 1) {
							sb.append(announcer.getName() + " (" + announcer.getURL() + ")");
							errorLocalhostAnnouncers.addElement(announcer);
						}
					}
					// Without code-1 printers the message is shown as a notification on the UI
					// thread; otherwise, when scheduleAsNew is set, a clone of the order and a
					// backup built from the current backup order go to FormManager's error
					// handling.
					if (errorLocalhostAnnouncers.isEmpty()) {
						final String message = sb.toString();
						com.codename1.ui.Display.getInstance().callSerially(() -> {
							Notification notification = new Notification(ResourceBundle.getInstance().getString("ERROR"), message);
							notification.show();
						});
					} else {
						if (scheduleAsNew) {
							CustomerOrder orderClone = getOrderManager().cloneOrder(order, true, true, true, true, true);
							OrderBackupManager newOrderBackupManagerTemp = new OrderBackupManager();
							newOrderBackupManagerTemp.setOrder(newOrderBackupManager.getBackupOrder());
							String message = sb.toString();
							FormManager.handleRunPrinterManagerError(orderClone, newOrderBackupManagerTemp, errorLocalhostAnnouncers, message);
						}
					}
				}
			}
			if (releaseNewOrderBackupManager) {
				newOrderBackupManager.release();
			}
			if (inBackground) {
				order.release();
				orderBackupManager.release();
			}
		}
		return result;
	}
	/**
	 * State of the do-not-send-on-pay mode: newOrder sets doNotSendOnPay from the store param and
	 * clears activation, activateDoNoSendOnPay arms it, and the next runPrinterManager consumes
	 * both flags.
	 */
	private static boolean doNotSendOnPay = false;
	private static boolean doNotSendOnPayActivated = false;
	public static void resetDoNoSendOnPay() {
		doNotSendOnPay = false;
		doNotSendOnPayActivated = false;
	}
	public static void activateDoNoSendOnPay() {
		doNotSendOnPayActivated = true;
	}

	/**
	 * Resets the do-not-send-on-pay state for the new order before creating it for this terminal
	 * and the current user.
	 */
	public static CustomerOrder newOrder() {
		doNotSendOnPay = Boolean.parseBoolean(getStore().getParam("DO_NOT_SEND_ON_PAY"));
		doNotSendOnPayActivated = false;
		return Manager.newOrder(Manager.getTerminal(), Manager.getUser());
	}
	/**
	 * Creates the order with no seats; when TAX_ADJUSTMENT_METHOD is set, adds a tax adjustment
	 * selection whose ref id is that param parsed as a number, so a non-numeric value throws. The
	 * selection's orderer is the current user.
	 */
	public static CustomerOrder newOrder(Terminal terminal, User user) {
		CustomerOrder customerOrder = Manager.getOrderManager().newOrder();
		customerOrder.setServer(user);
		customerOrder.setTerminal(terminal);
		customerOrder.setSeats(0);
		String removingTilt = getStore().getParam("TAX_ADJUSTMENT_METHOD");
		if (removingTilt != null && !removingTilt.isEmpty()) {
			TaxAdjustmentSelection taxAdjustmentSelection = new TaxAdjustmentSelection(customerOrder);
			Manager.getOrderManager().initSelection(taxAdjustmentSelection, true);
			taxAdjustmentSelection.setName("");
			taxAdjustmentSelection.setSeat(0);
			taxAdjustmentSelection.setOrderedBy(Manager.getUser());
			taxAdjustmentSelection.setRefId(Long.parseLong(removingTilt));
			customerOrder.add(taxAdjustmentSelection);
		}
		return customerOrder;
	}

}
