/*
 * Runs a store terminal's network calls to its store server and to peer terminals, and applies the
 * store data that comes back. Each call takes one of two paths: a direct REST request to the
 * server URL, authenticated with the store id and the device UDID, or a RequestEventMessage sent
 * through Manager whose reply arrives as a ResponseEventMessage, where a null reply means a
 * timeout. getDataRest fetches a DataResponse, processData merges it into the Store under the
 * store's lock, and the terminal's own flags then drive log uploads, commands and daily log
 * rotation. Static fields hold clock-drift email throttles, the last log-rotation day and a
 * single-thread upload executor.
 */
package com.valvaza.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.MultipartRequest;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.torberix.db.Mappable;
import com.torberix.db.MappableMap;
import com.torberix.db.SerializableAdapter;
import com.torberix.event.RequestEventMessage;
import com.torberix.event.ResponseEventMessage;
import com.torberix.util.DateUtils;
import com.torberix.util.Status;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.device.Clock;
import com.selnoto.one.ui.FormManager;
import com.valvaza.CashInOutPettyCash;
import com.valvaza.Item;
import com.valvaza.TerminalCommand;
import com.valvaza.ordyximpl.ExecutorService;
import com.valvaza.ordyximpl.Executors;
import com.valvaza.ordyximpl.MalformedURLException;
import com.valvaza.rest.internal.AttendanceRest;
import com.valvaza.rest.internal.DataResponse;
import com.valvaza.rest.internal.MessageRest;
import com.valvaza.rest.internal.StoreRest;
import com.valvaza.rest.internal.TerminalRest;
import com.valvaza.touchscreen.rest.internal.CashInOutRest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Instances hold no fields of their own and all shared state is static, so every StoreClient on a
 * device shares the drift throttles, the log-rotation day and the upload queue.
 */
public class StoreClient {
    
    /**
     * Native clock obtained through NativeLookup. setCurrentTime checks it for null and for
     * isSupported before setting the device time, so a platform without the native part skips
     * clock correction.
     */
    private static final Clock clock = NativeLookup.create(Clock.class);
    /**
     * Result codes of getDataRest and processData: STORE_UPDATED when at least one record from the
     * response was applied, STORE_NOT_UPDATED when nothing was applied, and STORE_LOCAL_NEWER when
     * the local store date is later than the response date.
     */
    public static final int STORE_UPDATED = 1;
    public static final int STORE_NOT_UPDATED = 2;
    public static final int STORE_LOCAL_NEWER = 3;
    /**
     * Upload type sent as the type query parameter by uploadFile. getDataRest passes it for every
     * log file it uploads.
     */
    public static final int TYPE_LOG = 0;

    /**
     * One worker thread runs every uploadFile job, so uploads run off the caller's thread and one
     * after another, in the order they were queued.
     */
    protected static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Day of week (1 to 7, from Calendar.DAY_OF_WEEK) of the last daily log switch. The value 0
     * means no day has been recorded since the class was loaded.
     */
    private static int lastDayLogRefresh = 0;

    public StoreClient() {
    }
    
    /**
     * Stamps the store as refreshed by this terminal, asks a peer URL for its current time and
     * applies it. The peer reply must be a DataResponse; a Status reply or anything else becomes
     * an exception. Besides the time, the reply can trigger the minimum-version check and can
     * carry lastSuccessfulConnectToServerElapsed in its first data map, which updates Manager's
     * last successful server contact. When url is the server URL no request is sent, dr stays null
     * and only the refresh stamp is recorded. Every exception inside the try is logged and not
     * rethrown.
     */
    public void getCurrentTime(final String url, final Store store) {
        Date currentDate = new Date();
        if(Manager.getTerminal() != null) {
            // The refresh is recorded before the request, so it is kept even when the request
            // later fails.
            store.refreshed(Manager.getTerminal(), currentDate.getTime());
        }
        try {
            com.valvaza.touchscreen.rest.internal.StoreRest r = new com.valvaza.touchscreen.rest.internal.StoreRest();
            StoreRest.GetDataInput input = r.getDataInput(store);
            DataResponse dr = null;
            try {
                if(!(url.equals(RestClient.getServerUrl(store)))) {            
                    // Blocks until the peer answers or the message wait ends. A null reply is
                    // treated as a timeout.
                    ResponseEventMessage rm = Manager.populateAndSendMessageAndWait(new RequestEventMessage("PUT", url + "/store/currentTime", input));
                    if(rm == null) {
                        throw new RuntimeException("StoreClient.getCurrentTime timeout: " + url);
                    } else if(rm.getMappable() instanceof DataResponse) {
                        dr = (DataResponse)rm.getMappable();
                    } else if(rm.getMappable() instanceof Status) {
                        throw new RuntimeException(((Status)rm.getMappable()).getMessage());
                    } else {
                        // An unexpected reply is serialized to JSON and placed in the exception
                        // message, so its content shows up in the log.
                        throw new RuntimeException("StoreClient.getCurrentTime: " + url + " " + "(" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(rm.getMappable()) + ")");
                    }
                }
                if(dr != null) {
                    setCurrentTime(store, dr.getCurrentTime().getTime(), url);
                    if(dr.getMinimumVersion() != null) {
                        FormManager.checkTerminalUpgradeRequired(store, dr.getMinimumVersion());
                    }
                    if(dr.getData() != null && !dr.getData().isEmpty()) {
                        // Only the first map of the data list is read. The elapsed value is cast
                        // to String and parsed as a long before DateUtils turns it into a date, so
                        // a non-string or malformed value throws and is logged by the outer catch.
                        Map<String, Object> data = (Map<String, Object>)dr.getData().get(0);
                        if(data.get("lastSuccessfulConnectToServerElapsed") != null) {
                            Manager.setLastSuccessfulConnectToServer(DateUtils.getDateFromElapsed(Long.parseLong((String) data.get("lastSuccessfulConnectToServerElapsed"))).getTime());
                        }
                    }
                }
            } catch(Exception e) {
                // The inner catch adds the URL to the log and rethrows, so the outer catch records
                // the exception itself. The caller never sees it.
                Log.p("URL: " + url);
                throw e;
            } 
        } catch(Exception e) {
            Log.e(e);
        }
    }

    /**
     * Times in milliseconds of the last drift email sent for each threshold. Being static, they
     * are shared by all stores, and they limit each kind of email to one per 600000 ms (10
     * minutes).
     */
    private static long lastTimeOffByMoreThanHour = 0;
    private static long lastTimeOffByMoreThanFiveSeconds = 0;
    /**
     * String form of the server time. A null value is ignored. A value that is not a decimal long
     * throws NumberFormatException from parseLong, and this overload does not catch it.
     */
    private static void setCurrentTime(Store store, String serverTime, String url) {
        if(serverTime != null) {
            setCurrentTime(store, Long.parseLong(serverTime), url);
        }
    }

    /**
     * Compares the server time with the local clock, queues a warning email when the two drift
     * apart and, if the store allows it, sets the device clock. The seconds value is compared
     * directly with Date.getTime(), so it is in milliseconds since the epoch. Emails are queued
     * only when Manager has an EmailManager. The hour check is tested first, so a large drift
     * sends only the hour email. Any exception, including a missing terminal while the email text
     * is built, is logged and swallowed.
     */
    protected static void setCurrentTime(Store store, long seconds, String url) {
        try {
            EmailManager emailManager = Manager.getEmailManager();
            Date currentTime = new Date();
            if(emailManager != null) {            
                // Example: local 12:00:00 and server 10:30:00 differ by 5400000 ms, which is above
                // 3600000, so the hour email is queued unless one was sent in the last 600000 ms.
                if(Math.abs(currentTime.getTime() - seconds) > 3600000L) {
                    if(emailManager != null) {
                        if(currentTime.getTime() - lastTimeOffByMoreThanHour > 600000L) {
                            lastTimeOffByMoreThanHour = currentTime.getTime();
                            emailManager.addEmail("clock@pos.example", "", "", store.getExtendedName() + ": Time off by more than an hour on terminal: " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")", 
                                    "Current time: " + currentTime + "\nServer/Master time (URL: " + url + "): " + new Date(seconds) + "\n\n");                            
                        }
                    }
                } else if(Math.abs(currentTime.getTime() - seconds) > 300000L && emailManager != null) {
                    // Reached when the drift is at most an hour but above 300000 ms (5 minutes);
                    // for example, local 12:00:00 against server 11:54:00 is 360000 ms.
                    // lastTimeOffByMoreThanFiveSeconds holds the time of the last such email and
                    // limits it to one per 10 minutes.
                    if(currentTime.getTime() - lastTimeOffByMoreThanFiveSeconds > 600000L) {
                        lastTimeOffByMoreThanFiveSeconds = currentTime.getTime();
                        emailManager.addEmail("clock@pos.example", "", "", store.getExtendedName() + ": Time off by more than 5 minutes on terminal: " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")", 
                                "Current time: " + currentTime + "\nServer/Master time (URL: " + url + "): " + new Date(seconds) + "\n\n");
                    }
                }
            }            
            // Clock correction does not depend on the email branch. It needs a drift above 5000 ms
            // and the store parameter USE_SET_CLOCK to parse as true. Boolean.parseBoolean gives
            // false for null or for any text other than true, ignoring case.
            if (Math.abs(currentTime.getTime() - seconds) > 5000 && Boolean.parseBoolean(store.getParam("USE_SET_CLOCK"))) {
                if (clock != null && clock.isSupported()) {                    
                    // Only server times above this fixed lower bound are applied, so a zero or
                    // small timestamp never resets the device clock.
                    if (seconds > 1597409740210l) {
                        clock.setTime(seconds);
                    }
                }
            }
        } catch(Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * Returns RestClient's server URL. The store argument does not change the result.
     */
    public static String getServerUrl(com.valvaza.Store store) {
        return RestClient.getServerUrl();
    }
    
    public static boolean isServerUrl(Store store, String url) {
        String serverUrl = getServerUrl(store);
        int pos = serverUrl.indexOf("://");
        String storeUrlHost = pos != -1 ? serverUrl.substring(pos) : serverUrl;
        pos = url.indexOf("://");
        String urlHost = pos != -1 ? url.substring(pos) : url;
        return storeUrlHost.equals(urlHost);
    }

    /**
     * Uses the store parameter CUSTOMER_HANDLER_URL when it is set and non-empty. A null store, a
     * missing parameter or an empty value falls back to the server URL.
     */
    public static String getCustomerServerUrl(com.valvaza.Store store) {
        String customerHandlerUrl = store != null ? store.getParam("CUSTOMER_HANDLER_URL") : "";
        if(customerHandlerUrl == null || customerHandlerUrl.length() == 0) {
            customerHandlerUrl = getServerUrl(store);
        }
        return customerHandlerUrl;
    }
    
    /**
     * Same scheme-insensitive comparison as isServerUrl, but made against the customer handler
     * URL.
     */
    public static boolean isCustomerServerUrl(Store store, String url) {
        String serverUrl = getCustomerServerUrl(store);
        int pos = serverUrl.indexOf("://");
        String storeUrlHost = pos != -1 ? serverUrl.substring(pos) : serverUrl;
        pos = url.indexOf("://");
        String urlHost = pos != -1 ? url.substring(pos) : url;
        return storeUrlHost.equals(urlHost);
    }
    
    /**
     * Both getUrl overloads delegate to RestClient: this one resolves by store, the next one by
     * name.
     */
    public static String getUrl(Store store) {
        return RestClient.getUrl(store);
    }
    
    public static String getUrl(String restaurantName) {
        return RestClient.getUrl(restaurantName);
    }

    /**
     * Asks a peer terminal for its store status and copies into the local Store who opened the
     * store locally, when, and from which terminal. Nothing is copied when localOpenedBy is null,
     * and no request is made for the server URL. A timeout, a Status reply or an unexpected reply
     * throws after the URL is logged.
     */
    public void getStatus(final String url, final Store store) throws Exception {
        try {
            if(!(url.equals(RestClient.getServerUrl(store)))) {            
                ResponseEventMessage rm = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", url + "/store/status", null));            
                if(rm == null) {
                    throw new RuntimeException("StoreClient.getStatus timeout: " + url);
                } else if(rm.getMappable() instanceof com.valvaza.touchscreen.rest.internal.StoreRest.StoreStatus) {
                    com.valvaza.touchscreen.rest.internal.StoreRest.StoreStatus s = (com.valvaza.touchscreen.rest.internal.StoreRest.StoreStatus)rm.getMappable();
                    if(s.getLocalOpenedBy() != null) {
                        // Ids from the reply are resolved to the local store's User and Terminal
                        // objects. The opened-on date is copied as it arrives.
                        store.setLocalOpenedBy(store.getUser(s.getLocalOpenedBy()));
                        store.setLocalOpenedOn(s.getLocalOpenedOn());
                        store.setLocalOpenedFrom((Terminal)store.getTerminal(s.getLocalOpenedFrom()));
                    }
                } else if(rm.getMappable() instanceof Status) {
                    throw new RuntimeException(((Status)rm.getMappable()).getMessage());
                } else {
                    throw new RuntimeException("StoreClient.getStatus: " + url + " " + "(" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(rm.getMappable()) + ")");
                }
            }            
        } catch(Exception e) {
            Log.p("URL: " + url);
            throw e;
        }
    }
    
    /**
     * Convenience overloads that fill in the connect timeout and the store-handler read timeout
     * from Configuration.
     */
    public int getData(final String url, final Store store) throws Exception {
        return getData(url, store, Configuration.getSocketConnectTimeout(), Configuration.getSocketStoreHandlerReadTimeout());
    }
    
    public int getData(final String url, final Store store, int readTimeout) throws Exception {
        return getData(url, store, Configuration.getSocketConnectTimeout(), readTimeout);
    }
    
    public int getData(final String url, final Store store, int connectTimeout, int readTimeout) throws Exception {
        return 0;
    }
    
    /**
     * Gets multiple object updates from the server
     */
    public int getDataRest(final String url, final String relativeUrl, final Store store) throws Exception {
        // Uses the configured socket connect timeout and the store-handler read timeout, the same
        // defaults as getData.
        return getDataRest(url, relativeUrl, store, Configuration.getSocketConnectTimeout(), Configuration.getSocketStoreHandlerReadTimeout());
    }

    /**
     * Keeps the configured connect timeout and takes only the read timeout from the caller.
     */
    public int getDataRest(final String url, final String relativeUrl, final Store store, int readTimeout) throws Exception {
        return getDataRest(url, relativeUrl, store, Configuration.getSocketConnectTimeout(), readTimeout);
    }

    /**
     * Sends the store's data input to url/relativeUrl and merges the returned DataResponse. The
     * server URL is called directly with a REST PUT. Any other URL is treated as a peer and
     * reached by a message whose wait uses readTimeout. When a response arrives, its time adjusts
     * the clock, processData applies it, and an updated store is saved. After a successful
     * exchange the terminal's own flags are handled. Exceptions are rethrown after the URL is
     * logged, so in that case the flag handling does not run.
     */
    public int getDataRest(final String url, final String relativeUrl, final Store store, int connectTimeout, int readTimeout) throws Exception {
        int result = StoreClient.STORE_NOT_UPDATED;
        Date currentDate = new Date();
        com.valvaza.touchscreen.rest.internal.StoreRest r = new com.valvaza.touchscreen.rest.internal.StoreRest();        
        if(Manager.getTerminal() != null) {
            // Marks the refresh before the request, so the stamp stays even if the fetch fails.
            store.refreshed(Manager.getTerminal(), currentDate.getTime());
        }
        final StoreRest.GetDataInput input = r.getDataInput(store);
        try {            
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            DataResponse dr = null;
            if(url.equals(RestClient.getServerUrl(store))) {
                // Authenticates with the store id as user name and the device UDID as password.
                // The timeouts are passed both to the request builder and to fetchAsString.
                FetchResult fr = FetchResult.fetchAsString(Rest.put(url + "/" + relativeUrl).timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(input)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
                // A failed fetch rethrows the captured exception when there is one, and otherwise
                // throws with the status message.
                if(!fr.getStatus().isSuccess()) {
                    if(fr.getStatus().getException() != null) {
                        throw fr.getStatus().getException();
                    } else {
                        throw new Exception(fr.getStatus().getMessage());
                    }
                } else {            
                    // The response body is parsed as JSON and built into a DataResponse by a
                    // MappingFactoryAdapter bound to this store.
                    dr = new MappingFactoryAdapter(store, store, store).create(DataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())));
                }
            } else {
                Log.p("************ getDataRest: ValvaZa.getTerminal().sendMessage ************");
                RequestEventMessage requestEventMessage = new RequestEventMessage("PUT", url + "/" + relativeUrl, input);
                // The peer path applies readTimeout to the message wait. connectTimeout plays no
                // part on this path.
                requestEventMessage.setTimeout(readTimeout);
                ResponseEventMessage rm = Manager.populateAndSendMessageAndWait(requestEventMessage);
                // null means no reply arrived within the wait.
                if(rm == null) {
                    throw new RuntimeException("StoreClient.getDataRest timeout: " + url);
                } else if(rm.getMappable() instanceof DataResponse) {
                    dr = (DataResponse)rm.getMappable();
                } else if(rm.getMappable() instanceof Status) {
                    throw new RuntimeException(((Status)rm.getMappable()).getMessage());
                } else {
                    throw new RuntimeException("StoreClient.getDataRest: " + url + " " + "(" + mapper.writeValueAsString(rm.getMappable()) + ")");
                }
            }
            if(dr == null) {
                result = StoreClient.STORE_NOT_UPDATED;
            } else {
                // A response without a time leaves the clock untouched.
                if(dr.getCurrentTime() != null) {
                    setCurrentTime(store, dr.getCurrentTime().getTime(), url);
                }
                result = processData(store, dr, url);
                // Only STORE_UPDATED triggers saveStore. STORE_NOT_UPDATED and STORE_LOCAL_NEWER
                // leave the saved copy as it is.
                if(result == STORE_UPDATED) {
                    store.saveStore(dr, true);
                }
            } 
        } catch(Exception e) {
            Log.p("URL: " + url);
            throw e;
        }        
        // Flag handling runs only once the store is loaded, and it looks up this terminal by the
        // TERMINAL_ID profile value. At most one branch runs per call, in this order: single log,
        // all logs, pending command, log rotation.
        if (Manager.getStore().isLoaded()) { 
            Terminal t = (Terminal)Manager.getStore().getTerminal(Long.parseLong(Profile.getInstance().get("TERMINAL_ID")));
            if(t != null) {                
                if (t.getRetrieveLog()) {
                    // The current log URL is read before the switch, so the uploaded file is the
                    // log that was active until now, and the switch starts a fresh one.
                    String urlString = com.selnoto.one.Log.getInstance().getFileURL();                
                    com.selnoto.one.Log.switchSystemLogs();
                    // The flag is cleared and saved before the upload is queued, so the request is
                    // not repeated on the next poll even if the upload later fails.
                    t.setRetrieveLog(false);
                    Manager.getStoreManager().saveStoreLater(t);
                    uploadFile(store, t, urlString, StoreClient.TYPE_LOG);
                } else if (t.getRetrieveAllLogs()) {
                    FileSystemStorage f = FileSystemStorage.getInstance();
                    // Here the switch comes first and the URL is read afterwards, so the fresh log
                    // is the file the loop below skips.
                    com.selnoto.one.Log.switchSystemLogs();
                    String urlString = com.selnoto.one.Log.getInstance().getFileURL();
                    t.setRetrieveAllLogs(false);
                    Manager.getStoreManager().saveStoreLater(t);
                    String[] list = f.listFiles(f.getAppHomePath());
                    if(list != null) {
                        for(String s : list) {
                            // Uploads every file in the app home whose name has the system log
                            // prefix and extension, except the active log.
                            if(!s.equals(urlString) && s.startsWith(com.selnoto.one.Log.systemLogPrefix) && s.endsWith(com.selnoto.one.Log.systemLogExtension)) {
                                uploadFile(store, t, s, StoreClient.TYPE_LOG);
                            }
                        }
                    }
                } else if(t.getCommand() != null && t.getCommand().length() > 0) {                
                    // The command is cleared only when processCommand reports success. Otherwise
                    // it stays on the terminal and is tried again on the next call.
                    if(Terminal.processCommand(store, t, t.getCommand())) {
                        String command = t.getCommand();
                        t.setCommand(null);
                        // The cleared terminal is not saved after the two store-deleting commands,
                        // which are matched by prefix.
                        if(!command.startsWith(TerminalCommand.DELETE_STORE) && !command.startsWith(TerminalCommand.DELETE_ORDERS_AND_STORE)) {
                            Manager.getStoreManager().saveStoreLater(t);
                        }
                    }
                } else {
                    // Switch system logs every time there is a new day
                    // After 5 am
                    Calendar c = Calendar.getInstance();
                    // DAY_OF_WEEK runs from 1 to 7, and any change from the recorded day counts as
                    // a new day.
                    int currentDay = c.get(Calendar.DAY_OF_WEEK);
                    // The first call after loading only records today's day. It neither switches
                    // logs nor checks the log size.
                    if (lastDayLogRefresh == 0) {
                        lastDayLogRefresh = currentDay;
                    } else {
                        // Example: with recorded day 3, a call on day 4 at 06:00 switches and
                        // records 4. A call on day 4 at 04:00 does not, and the daily switch waits
                        // for a call at or after 05:00. The size check, against 1024 * 20000 =
                        // 20480000 bytes, runs only when no daily switch happens in that call.
                        if (Math.abs(currentDay - lastDayLogRefresh) >= 1 && (c.get(Calendar.HOUR_OF_DAY) >= 5)) {
                            lastDayLogRefresh = currentDay;
                            com.selnoto.one.Log.switchSystemLogs();
                        } else if (com.selnoto.one.Log.getLatestLogSize() > 1024 * 20000) {
                            // If the latest log size is greater than 20 MB
                            com.selnoto.one.Log.switchSystemLogs();
                        }
                    }
                }
            }
        }
        return result;
    }
        
    public static int processData(Store store, DataResponse dr, String url) throws Exception {                
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
        int result = StoreClient.STORE_NOT_UPDATED;
        // Equal dates still merge, so a repeat of the same response is applied again. A response
        // with an empty data list returns STORE_NOT_UPDATED when its date is not older, and
        // STORE_LOCAL_NEWER when the store date is later. Both dates are dereferenced, so neither
        // may be null.
        if(store.getStoreDateUpdated().getTime() <= dr.getDateUpdated().getTime() && !dr.getData().isEmpty()) {
            synchronized(store) {
                // Rechecked after taking the store's lock, because another thread may have
                // advanced the store date between the first check and the lock.
                if(store.getStoreDateUpdated().getTime() <= dr.getDateUpdated().getTime()) {
                    boolean reloadUi = false;
                    for(Map map : dr.getData()) {
                        // The source URL is written into each map before it is built, so the
                        // created object can see where it came from.
                        adapter.put(map, "@url", url);
                        Mappable mappable = (Mappable)adapter.create(Mappable.class, map);
                        // A Store record updates the local store's param date and fires a params
                        // change. A Terminal record fires the params change only when it is this
                        // terminal.
                        if(mappable instanceof com.valvaza.Store) {
                            store.setParamDateUpdated(dr.getDateUpdated());
                            store.fireParamsChange();
                        } else if(mappable instanceof com.valvaza.Terminal) {
                            ((Terminal)mappable).setParamDateUpdated(dr.getDateUpdated());
                            // Manager.getTerminal() must be non-null here whenever a Terminal
                            // record arrives.
                            if (Manager.getTerminal().getId() == ((Terminal)mappable).getId()) {
                                store.fireParamsChange();
                            }
                        }
                        // UI events fire only when a UI manager exists. Menu, section and item
                        // records fire a menu change at once. Any other record sets reloadUi, so a
                        // single store change fires after the loop.
                        if (Manager.getUIManager() != null) {
                            if(mappable instanceof com.valvaza.Menu || mappable instanceof com.valvaza.Section || mappable instanceof Item) {                                
                                Mappable section = mappable;
                                // For an item the event follows its section. When a menu is found,
                                // the section must be non-null for the event to fire. When no menu
                                // is found, section stays the item itself, which is non-null, so
                                // the menu change still fires.
                                if(mappable instanceof Item) {
                                    Menu menu = (Menu)store.getMenu((Item)mappable);
                                    if(menu != null) {
                                        section = menu.getSection((Item)mappable);
                                    }
                                }
                                if(section != null) {
                                    Manager.getUIManager().fireMenuChange();
                                }
                            } else {
                                reloadUi = true;
                            }
                        }
                        if(mappable != null && mappable instanceof SerializableAdapter) {
                            // The updated flag is read before setDateUpdated and written back
                            // after it, so stamping the server date does not change whether the
                            // object counts as updated.
                            boolean updated = ((SerializableAdapter)mappable).isUpdated();
                            ((SerializableAdapter)mappable).setDateUpdated(dr.getDateUpdated());
                            ((SerializableAdapter)mappable).setUpdated(updated);
                        }
                        // Set for every record in the loop, so any non-empty data list applied
                        // here yields STORE_UPDATED.
                        result = StoreClient.STORE_UPDATED;
                    }
                    if(reloadUi) {
                        Manager.getUIManager().fireStoreChange();
                    }
                    // Failures in combo completion and cleanup do not stop the merge. They are
                    // emailed to the exception address when an email manager and a terminal exist,
                    // and are dropped otherwise.
                    try {
                        store.completeComboGroups();
                        store.completeComboItems();
                        cleanupComboGroups(store);
                    } catch(Exception e) {
                        EmailManager emailManager = Manager.getEmailManager();
                        if(emailManager != null) {
                            Terminal terminal = Manager.getTerminal();
                            if(terminal != null) {
                                emailManager.addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": MenuClient (completeComboGroups, completeComboItems) failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
                            }
                        }
                    }
                    Log.p("forceStoreDateUpdated: " + dr.getDateUpdated());
                    // The store date becomes the response date, so a later response is merged only
                    // if its date is not earlier than this one.
                    store.forceStoreDateUpdated(dr.getDateUpdated());
                    store.checkStatus();
                }
            }
        } else if(store.getStoreDateUpdated().getTime() > dr.getDateUpdated().getTime()) {
            result = StoreClient.STORE_LOCAL_NEWER;
        }
        if(dr.getMinimumVersion() != null) {
            FormManager.checkTerminalUpgradeRequired(store, dr.getMinimumVersion());
        }        
        // Runs on every path, including STORE_LOCAL_NEWER and empty responses.
        store.setStoreChangesPending(false);
        return result;
    }

    /**
     * Removes every combo group whose serializer reports it as deletable, together with its combo
     * items. The groups are first copied into a Vector, so deleting them does not alter the
     * enumeration being walked. A failing delete of a group is ignored; by then its items have
     * already been removed.
     */
    protected static void cleanupComboGroups(Store store) {
        // Go through all the ComboGroups that are marked isDeletable 
        // and delete their ComboItems and the group itself
        Vector groups = new Vector();
        Enumeration e = store.getComboGroups();
        while(e.hasMoreElements()) {
            groups.addElement(e.nextElement());
        }
        e = groups.elements();
        while(e.hasMoreElements()) {
            ComboGroup combo = (ComboGroup)e.nextElement();
            if(combo.getSerializer(Factory.getInstance()).isDeletable()) {
                // Delete all the ComboItems
                Store.removeItems(combo);
                try {
                    combo.getSerializer(Factory.getInstance()).delete();
                } catch(Exception e1) {
                }
            }
        }        
    }
    
    /**
     * Asks whether the store is open. The server is queried by REST at store/{id}/isOpen, and the
     * boolean is read from the value field of the JSON body. A peer is asked by message and must
     * reply with a MappableMap whose value entry is a String. A missing peer reply, a Status
     * reply, any other reply or a failed REST fetch throws.
     */
    public boolean isOpen(final String url, final Store store) throws Exception {
        if(url.equals(RestClient.getServerUrl(store))) {
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult fr = FetchResult.fetchAsString(Rest.get(url + "/store/" + store.getId() + "/isOpen").timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            if(!fr.getStatus().isSuccess()) {
                if(fr.getStatus().getException() != null) {
                    throw fr.getStatus().getException();
                } else {
                    throw new Exception(fr.getStatus().getMessage());
                }
            } else {            
                MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
                Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData()));
                return adapter.getBoolean(map, "value");
            }
        } else {
            ResponseEventMessage rm = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", url + "/store/isOpen", null));            
            if(rm == null) {
                throw new RuntimeException("StoreClient.isOpen: " + url);
            } else if(rm.getMappable() instanceof MappableMap) {
                // Boolean.parseBoolean yields false for a null value or for any text other than
                // true.
                return Boolean.parseBoolean((String)((MappableMap)rm.getMappable()).getMap().get("value"));
            } else if(rm.getMappable() instanceof Status) {
                throw new RuntimeException(((Status)rm.getMappable()).getMessage());
            } else {
                throw new RuntimeException("StoreClient.isOpen: " + url + " " + "(" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(rm.getMappable()) + ")");
            }            
        }        
    }
    
    /**
     * Opens the store on url with the opening user, terminal, date, card discount rates and
     * exchange rates. fetchAsString is given the caller's Status and the return value is read from
     * that Status, so after a false result the caller can inspect the details there.
     */
    public boolean open(final String url, final Store store, final User user, final Terminal terminal, final Date date, long creditCardDiscountRate, long onlineCreditCardDiscountRate, long debitCardDiscountRate, Map<String, String> exchangeRates, Status status) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
        StoreRest.OpenStore openStore = new StoreRest.OpenStore();
        openStore.setUser(user.getId());
        openStore.setTerminal(terminal.getId());
        openStore.setDate(date);
        openStore.setCreditCardDiscountRate(creditCardDiscountRate);
        openStore.setOnlineCreditCardDiscountRate(onlineCreditCardDiscountRate);
        openStore.setDebitCardDiscountRate(debitCardDiscountRate);
        openStore.setExchangeRates(exchangeRates);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // The body is OpenStore.write(adapter, false) serialized to JSON. The response body is not
        // read.
        FetchResult.fetchAsString(Rest.put(url + "/store/" + store.getId() + "/open").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(openStore.write(adapter, false))).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout, status);
        return status.isSuccess();
    }
    
    /**
     * Closes the store on url for the given user and terminal, with an optional closing message.
     * On success it returns the date from the value field of the response. On failure it returns
     * null, and the details are in the caller's Status.
     */
    public Date close(final String url, final Store store, final User user, final Terminal terminal, final String closingMessage, final Status status) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
        StoreRest.CloseStore closeStore = new StoreRest.CloseStore();
        closeStore.setUser(user.getId());
        closeStore.setTerminal(terminal.getId());
        closeStore.setClosingMessage(closingMessage);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.put(url + "/store/" + store.getId() + "/close").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(closeStore.write(adapter, false))).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout, status);
        return status.isSuccess() ? adapter.getDate(ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())), "value") : null;
    }
    
    /**
     * Posts a clock-in to RestClient's server URL, whatever url is, while holding the store's
     * attendance lock, so clock-ins and clock-outs run one at a time. On success the attendance
     * object is refreshed from the response body. A failure with an exception throws; a failure
     * without one returns the failed Status instead.
     */
    public Status clockIn(final String url, final Store store, final Attendance attendance) throws Exception {
        synchronized(store.getAttendanceLock()) {
            AttendanceRest.ClockInData clockIn = new AttendanceRest.ClockInData(attendance);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult fr = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/attendance/clockIn").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(clockIn)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            if(fr.getStatus().isSuccess()) {
                attendance.read(new MappingFactoryAdapter(store, store, store), ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())));
            } else if(fr.getStatus().getException() != null) {
                throw fr.getStatus().getException();        
            }
            return fr.getStatus();        
        }
    }
    
    /**
     * Clock-out counterpart of clockIn. It sends the payout date and the received, change, tip and
     * petty-cash amounts, and follows the same lock, refresh and failure rules.
     */
    public Status clockOut(final String url, final Store store, final Attendance attendance, final Date payoutInDate, final long received, final long change, final long discretionaryTips, final long pettyCashOut) throws Exception {
        Status s = new Status();
        synchronized(store.getAttendanceLock()) {
            AttendanceRest.ClockOutData clockOut = new AttendanceRest.ClockOutData(attendance, payoutInDate, received, change, discretionaryTips, pettyCashOut);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult fr = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/attendance/clockOut").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(clockOut)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            if(fr.getStatus().isSuccess()) {
                attendance.read(new MappingFactoryAdapter(store, store, store), ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())));
            } else if(fr.getStatus().getException() != null) {
                throw fr.getStatus().getException();        
            }
            return fr.getStatus();
        }
    }
    
    /**
     * Asks the server to send an email whose body is given inline or by bodyUrl. Only an error
     * status throws, with its exception or its message. The response body is ignored.
     */
    public void sendMail(Store store, String to, String cc, String bcc, String subject, String body, String bodyUrl, String from) throws Exception {
        StoreRest.Mail mail = new StoreRest.Mail();
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        mail.setFrom(from);
        mail.setTo(to);
        mail.setCc(cc);
        mail.setBcc(bcc);
        mail.setSubject(subject);
        mail.setBody(body);
        mail.setBodyUrl(bodyUrl);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/store/mail").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(mail)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isError()) {
            if(fr.getStatus().getException() != null) {
                throw fr.getStatus().getException();
            } else {
                throw new Exception(fr.getStatus().getMessage());            
            }
        } 
    }
    
    /**
     * Same request with attachments instead of a body URL. Note that in this overload from comes
     * first among the address parameters.
     */
    public void sendMail(Store store, String from, String to, String cc, String bcc, String subject, String body, ArrayList<Map<String, byte[]>> files) throws Exception {
        StoreRest.Mail mail = new StoreRest.Mail();
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        mail.setFrom(from);
        mail.setTo(to);
        mail.setCc(cc);
        mail.setBcc(bcc);
        mail.setSubject(subject);
        mail.setBody(body);
        mail.setFiles(files);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/store/mail").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(mail)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isError()) {
            if(fr.getStatus().getException() != null) {
                throw fr.getStatus().getException();
            } else {
                throw new Exception(fr.getStatus().getMessage());
            }
        } 
    }
    
    /**
     * Records a no-sale on url with the user, forcedBy, date, terminal and cash drawer, and uses
     * Manager's current store for authentication. It returns the value boolean from the response.
     * A failure throws its exception or its message.
     */
    public boolean writeNoSale(String url, long user, Long forcedBy, Date date, long terminal, long cashDrawer) throws Exception {
        Store store = Manager.getStore();
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        Map<String, Object> data = new HashMap();
        adapter.put(data, "user", user);
        adapter.put(data, "forcedBy", forcedBy);
        adapter.put(data, "date", date);
        adapter.put(data, "terminal", terminal);
        adapter.put(data, "cashDrawer", cashDrawer);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.put(url + "/cashDrawer/noSale").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(data)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {
            return adapter.getBoolean(ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())), "value");
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());
        }
    }
                        
    /**
     * Sends the terminal's serialized form to the server URL with a PUT. It returns true for any
     * non-error status, and an error status throws.
     */
    public boolean writeTerminal(final Terminal t) throws Exception {
        Store store = Manager.getStore();
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.put(RestClient.getServerUrl(store) + "/terminal").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(t.write(adapter, false))).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isError()) {
            if(fr.getStatus().getException() != null) {
                throw fr.getStatus().getException();
            } else {
                throw new Exception(fr.getStatus().getMessage());
            }
        } 
        return true;
    }
    
    /**
     * Sends petty cash to url with a PUT, with the object serialized directly by the mapper. It
     * returns true on success and throws otherwise.
     */
    public boolean writePettyCash(final String url, final CashInOutPettyCash pettyCash) throws Exception {
        Store store = Manager.getStore();
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.put(url + "/cashInOut/pettyCash").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(pettyCash)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {
            return true;
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());
        }
    }
    
    /**
     * Writes a safe deposit or withdrawal while holding the store's safe lock. On success dw is
     * refreshed from the response. The safe's updated state is reset only when no new deposits or
     * withdrawals remain, so later unsent entries keep the safe marked.
     */
    public boolean writeSafeDepositWithdrawal(final String url, Store store, Safe safe, com.valvaza.Safe.DepositWithdrawal dw) throws Exception {
        synchronized(store.getSafeLock()) {
            MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult fr = FetchResult.fetchAsString(Rest.put(url + "/safe/" + safe.getId() + "/depositWithdrawal").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(dw)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            if(fr.getStatus().isSuccess()) {
                dw.read(adapter,ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())));        
                if(!safe.hasNewDepositWithdrawals()) {
                    safe.resetUpdated();
                }
                return true;
            } else if(fr.getStatus().getException() != null) {
                throw fr.getStatus().getException();        
            } else {
                throw new Exception(fr.getStatus().getMessage());            
            }
        }
    }
    
    /**
     * Reports that user read message m. The read date and terminal come from m. When m recorded no
     * terminal for the user, the current terminal's id is sent instead.
     */
    public boolean writeMessageRead(final String url, Store store, Message m, User user) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        MessageRest.MessageRead mr = new MessageRest.MessageRead();
        Terminal t = (Terminal)m.getTerminalRead(user);
        Date date = m.getDateRead(user);
        mr.setId(m.getId());
        mr.setUser(user.getId());
        mr.setTerminal(t == null ? Manager.getTerminal().getId() : t.getId());
        mr.setDate(date);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.put(url + "/message/" + m.getId() + "/read").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(mr)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {            
            return true;
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());            
        }        
    }
    
    /**
     * Requests the cash-in/out list from a peer terminal and returns true once a reply arrives. A
     * URL that starts with the server URL makes no request and returns false. Only a reply that
     * has mappables and whose first mappable is not a CashInOut is rejected; it throws the Status
     * message or the reply as JSON. The reply contents are not returned.
     */
    protected boolean getCashInOut(final String url, final Store store) throws Exception {
        ResponseEventMessage rm;
        if(!url.startsWith(RestClient.getServerUrl(store))) {
            rm = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", url + "/cashInOut", null));            
            if(rm == null) {
                throw new RuntimeException("StoreClient.getCashInOut timeout: " + url);
            } else if(rm.getMappables() != null && !(rm.getMappable() instanceof CashInOut)) {
                if(rm.getMappable() instanceof Status) {
                    throw new Exception(((Status)rm.getMappable()).getMessage());
                } else {
                    throw new RuntimeException("StoreClient.getCashInOut: " + url + " " + "(" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(rm.getMappable()) + ")");
                }
            }      
            return true;
        }
        return false;
    }

    /**
     * Posts one cash-in/out record's id, user, optional cash drawer and cash-in and cash-out dates
     * to url, and builds a CashInOut from the response. The record's user must be non-null. The
     * cash drawer is sent only when present.
     */
    protected CashInOut getCashInOut(final String url, final Store store, CashInOut e) throws Exception {
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        CashInOutRest.CashInOutInput c = new CashInOutRest.CashInOutInput();
        c.setId(e.getId());
        c.setUser(e.getUser().getId());
        if(e.getCashDrawer() != null) {
            c.setCashDrawer(e.getCashDrawer().getId());
        }
        c.setCashInDate(e.getCashInDate());
        c.setCashOutDate(e.getCashOutDate());
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.post(url + "/cashInOut").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(c)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {
            return adapter.create(CashInOut.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())));
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());
        }
    }
    
    /**
     * Peer counterpart for petty cash. It returns true after a reply whose mappables are null or
     * an ArrayList, and false without a request for a URL that starts with the server URL. A
     * timeout or any other reply throws.
     */
    protected boolean getPettyCash(final String url, final Store store) throws Exception {
        ResponseEventMessage rm;
        if(!url.startsWith(RestClient.getServerUrl(store))) {
            rm = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", url + "/cashInOut/pettyCash", null));            
            if(rm == null) {
                throw new RuntimeException("StoreClient.getPettyCash timeout: " + url);
            } else if(rm.getMappables() != null && !(rm.getMappables() instanceof ArrayList)) {
                throw new RuntimeException("StoreClient.getPettyCash: " + url + " " + "(" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(rm.getMappable()) + ")");
            }      
            return true;
        }
        return false;
    }

    protected boolean getAttendance(final String url, final Store store) throws Exception {
        return true;
    }
    
    protected Attendance getAttendance(final String url, final Store store, User user) throws Exception {
        return null;
    }

    /**
     * Fetches authorization requests from url with a POST that has no body. Each map in the root
     * list becomes an AuthRequest queued for saving. The result is true when at least one was
     * queued, and false when root is absent or empty.
     */
    protected boolean getAuthRequests(final String url, final Store store) throws Exception {
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.post(url + "/authRequest").timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {
            Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData()));
            boolean result = false;
            if(map.get("root") != null) {
                for(Map data : (ArrayList<Map>)map.get("root")) {
                    Manager.getStoreManager().saveStoreLater((AuthRequest)adapter.create(AuthRequest.class, data));
                    result = true;
                }            
            }
            return result;
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());
        }
    }
    
    /**
     * Queries the peer's store/loggedIn endpoint. The peer must reply with a MappableMap whose
     * value entry is a String; a timeout, a Status reply or any other reply throws.
     */
    public boolean isLoggedIn(String url) throws Exception {
        ResponseEventMessage rm = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", url + "/store/loggedIn", null));            
        if(rm == null) {
            throw new RuntimeException("StoreClient.isLoggedIn timeout: " + url);
        } else if(rm.getMappable() instanceof MappableMap) {
            return Boolean.parseBoolean((String)((MappableMap)rm.getMappable()).getMap().get("value"));
        } else if(rm.getMappable() instanceof Status) {
            throw new RuntimeException(((Status)rm.getMappable()).getMessage());
        } else {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            throw new RuntimeException("StoreClient.isLoggedIn: " + url + " " + "(" + mapper.writeValueAsString(rm.getMappable()) + ")");
        }
    }
    
    /**
     * Same query for one user, whose id is appended to the path and included in each error
     * message.
     */
    public boolean isLoggedIn(String url, User u) throws Exception {
        ResponseEventMessage rm = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", url + "/store/loggedIn/" + u.getId(), null));            
        if(rm == null) {
            throw new RuntimeException("StoreClient.isLoggedIn (" + u.getId() + ") timeout: " + url);
        } else if(rm.getMappable() instanceof MappableMap) {
            return Boolean.parseBoolean((String)((MappableMap)rm.getMappable()).getMap().get("value"));
        } else if(rm.getMappable() instanceof Status) {
            throw new RuntimeException(((Status)rm.getMappable()).getMessage());
        } else {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            throw new RuntimeException("StoreClient.isLoggedIn (" + u.getId() + "): " + url + " " + "(" + mapper.writeValueAsString(rm.getMappable()) + ")");
        }
    }
    
    /**
     * Peer query sent as a PUT to store/clockedIn/{user id}. The reply rules match isLoggedIn.
     */
    public boolean isClockedIn(String url, Store store, User u) throws Exception {
        ResponseEventMessage rm = Manager.populateAndSendMessageAndWait(new RequestEventMessage("PUT", url + "/store/clockedIn/" + u.getId(), null));            
        if(rm == null) {
            throw new RuntimeException("StoreClient.isClockedIn (" + u.getId() + ") timeout: " + url);
        } else if(rm.getMappable() instanceof MappableMap) {
            return Boolean.parseBoolean((String)((MappableMap)rm.getMappable()).getMap().get("value"));
        } else if(rm.getMappable() instanceof Status) {
            throw new RuntimeException(((Status)rm.getMappable()).getMessage());
        } else {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            throw new RuntimeException("StoreClient.isClockedIn (" + u.getId() + "): " + url + " " + "(" + mapper.writeValueAsString(rm.getMappable()) + ")");
        }
    }
    
    /**
     * Tells the server that terminal t's command has been processed. Unlike most calls here, a
     * failed status is not turned into an exception; the method returns false instead.
     */
    public boolean processedTerminalCommand(String url, Store store, Terminal t) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.get(url + "/terminal/" + t.getId() + "/processedCommand").timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Fetches the key store manager passwords for the store from the server URL and builds them
     * with the store-bound adapter. Failures throw.
     */
    public StoreRest.KeyStoreManagerPasswords getKeyStoreManagerData(Store store) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.get(StoreClient.getServerUrl(store) + "/store/keyStoreManagerData").timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {            
            MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
            return adapter.create(StoreRest.KeyStoreManagerPasswords.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())));
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());
        }        
    }
    
    /**
     * The payment-reference and payment-totals lookups below all go to the server URL from
     * getServerUrl, whatever url is given, and build their result type from the JSON body. This
     * one selects by payment type.
     */
    public StoreRest.PaymentRefs getPaymentRefs(String url, Store store, int type) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.get(StoreClient.getServerUrl(store) + "/store/paymentRefs/type/" + type).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {            
            MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
            return adapter.create(StoreRest.PaymentRefs.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())));
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());
        }        
    }
    
    /**
     * Selects the references of one payment terminal by its id.
     */
    public StoreRest.PaymentRefs getPaymentRefs(String url, Store store, PaymentTerminal t) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.get(StoreClient.getServerUrl(store) + "/store/paymentRefs/paymentTerminal/" + t.getId()).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {            
            MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
            return adapter.create(StoreRest.PaymentRefs.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())));
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());
        }        
    }
    
    /**
     * Requests the settled references of one payment terminal, with /settled appended to the path.
     */
    public StoreRest.PaymentRefs getSettledPaymentRefs(String url, Store store, PaymentTerminal t) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.get(StoreClient.getServerUrl(store) + "/store/paymentRefs/paymentTerminal/" + t.getId() + "/settled").timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {            
            MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
            return adapter.create(StoreRest.PaymentRefs.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())));
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());
        }        
    }
    
    /**
     * Fetches payment totals for one payment type. The failure rules match the lookups above.
     */
    public StoreRest.PaymentTotals getPaymentTotals(String url, Store store, int type) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.get(StoreClient.getServerUrl(store) + "/store/paymentTotals/type/" + type).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {            
            MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
            return adapter.create(StoreRest.PaymentTotals.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData())));
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());
        }        
    }
    
    /**
     * Posts a terminal enable or disable to the server. The user and the date are optional and are
     * set only when non-null. An error status throws.
     */
    public void setTerminalEnabledOnServer(Store store, Terminal t, User user, Date date, boolean enabled) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        TerminalRest.TerminalEnableData ted = new TerminalRest.TerminalEnableData();
        ted.setTerminal(t.getId());
        if(user != null) {
            ted.setUser(user.getId());
        }
        if(date != null) {
            ted.setDate(date);
        }
        ted.setEnabled(enabled);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/terminal").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(ted)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isError()) {
            if(fr.getStatus().getException() != null) {
                throw fr.getStatus().getException();
            } else {
                throw new Exception(fr.getStatus().getMessage());            
            }
        } 
    }   
    
    /**
     * Sends an enable or disable of enabledTerminal directly to terminal t, through t's event
     * endpoint rather than through Manager. The message carries enabledTerminal's id and network
     * name as source and host, plus the current date. It falls back to the configured read timeout
     * when none is set. A missing reply, an error Status or a reply that is not a Status throws; a
     * non-error Status returns normally.
     */
    public void setTerminalEnabled(Terminal t, Store store, Terminal enabledTerminal, User user, Date date, boolean enabled) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        TerminalRest.TerminalEnableData ted = new TerminalRest.TerminalEnableData();
        // The target URL is resolved from t's network name.
        String url = getUrl(t.getNetworkName());
        ted.setTerminal(enabledTerminal.getId());
        ted.setUser(user.getId());
        ted.setDate(date);
        ted.setEnabled(enabled);

        RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/terminal", ted);
        requestEventMessage.setSourceId(enabledTerminal.getId());
        requestEventMessage.setHostAddress(enabledTerminal.getNetworkName());
        requestEventMessage.setDate(new Date());
        if(requestEventMessage.getTimeout() == 0) {
            requestEventMessage.setTimeout(Configuration.getSocketReadTimeout());
        }        
        t.getEventClientEndPoint(true);
        ResponseEventMessage responseEventMessage = t.sendMessageAndWait(requestEventMessage);
        if(responseEventMessage == null) {
            throw new RuntimeException("StoreClient.setTerminalEnabled: " + url);
        } else if(responseEventMessage.getMappable() instanceof Status) {
            if(((Status)responseEventMessage.getMappable()).isError()) {
                throw new RuntimeException(((Status)responseEventMessage.getMappable()).getMessage());
            }
        } else {
            throw new RuntimeException("StoreClient.setTerminalEnabled: " + url + " " + "(" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
        }        
    }   
    
    /**
     * Uploads the file without deleting it afterwards.
     */
    public void uploadFile(final com.valvaza.Store store, final Terminal t, final String url, final int type) {
        uploadFile(store, t, url, type, false);
    }
    
    /**
     * Queues an upload of a file under the app home path on the single-thread executor and returns
     * at once. Inside the job the path is made relative to the app home and sent as a multipart
     * text/plain part, named store-terminal-path, to the store's UPLOAD_FILE_URL. The query
     * carries the terminal id, the type, the store id and the URL-encoded UDID. Errors are logged
     * inside the job and never reach the caller.
     */
    public void uploadFile(final com.valvaza.Store store, final Terminal t, final String url, final int type, final boolean delete) {
        executor.execute(() -> {
            FileSystemStorage f = FileSystemStorage.getInstance();
            String urlString = url; 
            // Example: with app home /home/app/ and url /home/app/log1.txt, the relative path is
            // log1.txt. That path is used for the part name, the rejoined file path and the
            // deletion key.
            if(urlString.startsWith(f.getAppHomePath())) {
                urlString = urlString.substring(f.getAppHomePath().length());
            }
            Log.p("uploadFile: " + urlString);
            final String deleteUrl = delete ? urlString : null;
            try {
                // Deletion happens inside readResponse, so the relative path is removed from
                // Storage only when delete is true and a response has been read.
                MultipartRequest req = new MultipartRequest() {
                    protected void readResponse(InputStream input) throws IOException {
                        if(deleteUrl != null) {
                            Storage.deleteObject(deleteUrl);
                        }
                    }
                };
                req.setUrl(store.getParam("UPLOAD_FILE_URL") + "?terminalId=" + t.getId() + "&type=" + Util.encodeUrl(Integer.toString(type)) + "&username=" + store.getId() +"&password=" + Util.encodeUrl(SelnotoOne.getUdid()));
                req.addData(store.getId() + "-" + t.getId() + "-" + urlString, f.getAppHomePath() + urlString, "text/plain");                
                // addToQueueAndWait blocks the executor thread until the request completes, which
                // keeps queued uploads in order.
                NetworkManager.getInstance().addToQueueAndWait(req);
            }catch (Exception ex){
                Log.e(ex);
            }                
        });        
    }
    
    /**
     * Posts a report request to the server and returns the entries of the root list in the JSON
     * response as a new ArrayList. A failed fetch throws its exception or its message.
     */
    public ArrayList<String> getReport(Store store, StoreRest.Report report) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/store/report").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(report)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {
            Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData()));
            return new ArrayList((List)map.get("root"));
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());
        }        
    }  
    
    /**
     * Fetches a customer's loyalty promotion report by customer id and promotion id, and returns
     * the root list the same way.
     */
    public ArrayList<String> getLoyaltyPromotionReport(Store store, long id, int promoId) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + id + "/promoReport/" + promoId).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isSuccess()) {
            Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData()));
            return new ArrayList((List)map.get("root"));
        } else if(fr.getStatus().getException() != null) {
            throw fr.getStatus().getException();        
        } else {
            throw new Exception(fr.getStatus().getMessage());
        }        
    }  
    
    /**
     * Asks the server to close payment terminal t with a GET. An error status throws.
     */
    public void closePaymentTerminal(String url, Store store, User u, PaymentTerminal t) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fr = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/paymentTerminal/" + t.getId() + "/close").timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if(fr.getStatus().isError()) {
            if(fr.getStatus().getException() != null) {
                throw fr.getStatus().getException();
            } else {
                throw new Exception(fr.getStatus().getMessage());
            }
        } 
    }
    
    public boolean hasCashInOutsPending(String type) throws MalformedURLException, IOException {
        return false;
    }    
}
