/*
 * Provides the store calls a terminal makes, either as HTTP requests to the central server or as
 * request/response event messages to a peer terminal. Many methods first compare the target URL
 * with RestClient.getServerUrl. A match sends a REST call with basic auth built from the store id
 * and SelnotoOne.getUdid(). Otherwise Manager.populateAndSendMessageAndWait carries the request,
 * and a null reply is treated as a timeout. getDataRest passes each reply to processData, which
 * merges changed records into the Store under its lock, and then runs terminal log and command
 * housekeeping. The clock-drift alert timestamps and the upload executor are static, so every
 * instance shares them.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.io.websocket.WebSocket;
import com.codename1.io.websocket.WebSocketState;
import com.codename1.util.regex.StringReader;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.Item;
import com.selnoto.TerminalCommand;
import com.selnoto.UploadFile;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.EventClientEndPoint;
import com.selnoto.event.EventMessage;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.FormManager;
import com.selnoto.ordyximpl.ExecutorService;
import com.selnoto.ordyximpl.Executors;
import com.selnoto.ordyximpl.MalformedURLException;
import com.selnoto.rest.internal.AttendanceRest;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.rest.internal.MessageRest;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.rest.internal.TerminalRest;
import com.selnoto.touchscreen.rest.internal.CashInOutRest;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

public class StoreClient {
    /**
     * Return codes of getDataRest and processData. STORE_UPDATED means at least one record was
     * merged. STORE_NOT_UPDATED means nothing was applied. STORE_LOCAL_NEWER means the local store
     * date is later than the incoming one.
     */
    public static final int STORE_UPDATED = 1;
    public static final int STORE_NOT_UPDATED = 2;
    public static final int STORE_LOCAL_NEWER = 3;
    /**
     * Upload type passed to uploadFile for log files.
     */
    public static final int TYPE_LOG = 0;
    /**
     * Time of the last hour-drift alert that was sent. It starts at 0, so the first alert always
     * passes the throttle. Because it is static, the throttle spans all instances.
     */
    private static long lastTimeOffByMoreThanHour = 0;
    /**
     * Time of the last ten-minute-drift alert that was sent. Like the hour field, it starts at 0
     * and is shared by all instances.
     */
    private static long lastTimeOffByMoreThanTenMinutes = 0;
    /**
     * A single worker thread shared by all instances, so queued uploads run one at a time in the
     * order they were submitted, off the caller's thread.
     */
    protected static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Calendar.DAY_OF_WEEK value (1 to 7) recorded at the last daily log switch. 0 means no day is
     * recorded yet, so the first routine check only records the day and does not rotate.
     */
    private static int lastDayLogRefresh = 0;

    /**
     * Marks the store refreshed, then asks a peer terminal for its time and compares it with the
     * local clock. When baseUrl equals the server URL no request is sent and only the refresh is
     * recorded. This method never throws: the inner catch logs the URL and rethrows, and the outer
     * catch logs the exception and swallows it.
     */
    public void getCurrentTime(String baseUrl, Store store) {
        Date currentTime = new Date();
        if ( Manager.getTerminal() != null ) {
            // Skipped while no current terminal is known.
            store.refreshed( Manager.getTerminal(), currentTime.getTime() );
        }
        try {
            StoreRest.GetDataInput in = (new com.selnoto.touchscreen.rest.internal.StoreRest()).getDataInput(store);
            try {
                DataResponse data = null;
                // Only peer URLs are queried. For the server URL data stays null, so the block
                // below does nothing.
                if ( !baseUrl.equals( RestClient.getServerUrl(store)) ) {
                    ResponseEventMessage response = Manager.populateAndSendMessageAndWait(new RequestEventMessage("PUT", baseUrl + "/store/currentTime", in));
                    // A null reply means the wait for the peer ran out.
                    if (response == null) {
                        throw new RuntimeException("StoreClient.getCurrentTime timeout: " + baseUrl);
                    }
                    if ( !(response.getMappable() instanceof DataResponse) ) {
                        if ( (response.getMappable() instanceof Status) ) {
                            // Both unexpected reply types reset the master terminal event endpoint
                            // before throwing.
                            Manager.resetMasterTerminalEventClientEndPoint();
                            throw new RuntimeException(((Status)response.getMappable()).getMessage());
                        } else {
                            Manager.resetMasterTerminalEventClientEndPoint();
                            throw new RuntimeException("StoreClient.getCurrentTime: " + baseUrl + " (" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(response.getMappable()) + ")");
                        }
                    }
                    data = (DataResponse)response.getMappable();
                }
                if ( data != null ) {
                    // Sends the peer's time to the drift check. If the reply carries no current
                    // time, this line throws, and the exception is logged by the outer catch.
                    setCurrentTime( store, data.getCurrentTime().getTime(), baseUrl);  
                    if ( data.getMinimumVersion() != null ) {
                        FormManager.checkTerminalUpgradeRequired(store, data.getMinimumVersion());
                    }
                    // Only the first map of the data list is read. Its elapsed value arrives as a
                    // string and is parsed to long before DateUtils turns it into a date.
                    if ( data.getData() != null && !data.getData().isEmpty() ) {
                        Map map = data.getData().get(0);
                        if ( map.get("lastSuccessfulConnectToServerElapsed") != null ) {
                            Manager.setLastSuccessfulConnectToServer(DateUtils.getDateFromElapsed(Long.parseLong((String)map.get("lastSuccessfulConnectToServerElapsed"))).getTime());
                        }                        
                    }
                }

            } catch( Exception ex) {
                // The URL is logged here because the outer Log.e records only the exception.
                Log.p("URL: " + baseUrl);
                throw(ex);
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Parses a millisecond timestamp string and delegates to the long overload. A null value is
     * ignored. A non-numeric value throws NumberFormatException to the caller.
     */
    private static void setCurrentTime(Store store, String currentTime, String url) {
        if (currentTime != null) {
            setCurrentTime(store, Long.parseLong(currentTime), url);
        }
    }
    
    /**
     * Compares the master time with the local clock and queues an alert email through the email
     * manager. Example: local 12:00 and master 10:45 differ by 75 minutes, which exceeds 3600000
     * ms, so the hour alert goes out unless one was sent in the last 600000 ms (10 minutes). A
     * 15-minute gap takes the 600000 ms branch instead, which allows one alert per 1200000 ms (20
     * minutes). Any exception is logged, never thrown.
     */
    protected static void setCurrentTime( Store store, long master, String url ) {
        try {
            EmailManager em = Manager.getEmailManager();
            Date today = new Date();
            // Without an email manager no drift check happens at all.
            if ( em != null ) {
                if ( Math.abs(today.getTime() - master) > 3600000 ) {
                    if ( em != null && (today.getTime() - lastTimeOffByMoreThanHour) > 600000) {
                        // Recording the send time here is what throttles the next hour alert for
                        // ten minutes.
                        lastTimeOffByMoreThanHour = today.getTime();
                        em.addEmail("clock@vendor.example", "", "", store.getExtendedName() + ": Time off by more than an hour on terminal: " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")",
                                "Current time: " + today + "\nServer/Master time (URL: " + url + "): " + new Date(master) + "\n\n");
                    }
                } else if ( Math.abs(today.getTime() - master) > 600000 ) {
                    if ( em != null && (today.getTime() - lastTimeOffByMoreThanTenMinutes) > 1200000) {
                        // Recording the send time here limits ten-minute alerts to one every
                        // twenty minutes.
                        lastTimeOffByMoreThanTenMinutes = today.getTime();
                        em.addEmail("clock@vendor.example", "", "", store.getExtendedName() + ": Time off by more than 10 minutes on terminal: " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")",
                                "Current time: " + today + "\nServer/Master time (URL: " + url + "): " + new Date(master) + "\n\n");
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
            
    /**
     * The store argument is ignored; the result is always RestClient's global server URL.
     */
    public static String getServerUrl( com.selnoto.Store store ) {
        return RestClient.getServerUrl();
    }
    
    public static boolean isServerUrl( Store store, String url ) {
        String baseUrl = getServerUrl(store);
        int index = baseUrl.indexOf("://");
        if ( index != -1 ) {
            baseUrl = baseUrl.substring(index);
        }
        index = url.indexOf("://");
        if ( index != -1 ) {
            url = url.substring(index);
        }
        return baseUrl.equals(url);
    }

    /**
     * Returns the store's CUSTOMER_HANDLER_URL parameter. Falls back to the server URL when the
     * store is null or the parameter is null or empty.
     */
    public static String getCustomerServerUrl( com.selnoto.Store store ) {
        String path = "" ;
        if ( store != null ) {
            path = store.getParam("CUSTOMER_HANDLER_URL");
        }
        return path == null || path.length() == 0 ? getServerUrl(store) : path;
    }

    /**
     * Uses the same scheme-insensitive comparison as isServerUrl, but against the customer server
     * URL.
     */
    public static boolean isCustomerServerUrl( Store store, String url ) {
        String baseUrl = getCustomerServerUrl(store);
        int index = baseUrl.indexOf("://");
        if ( index != -1 ) {
            baseUrl = baseUrl.substring(index);
        }
        index = url.indexOf("://");
        if ( index != -1 ) {
            url = url.substring(index);
        }
        return baseUrl.equals(url);
    }
    
    /**
     * Both getUrl overloads delegate to RestClient, one by store and one by network name.
     */
    public static String getUrl( Store store ) {
        return RestClient.getUrl(store);
    }
    
    public static String getUrl( String networkName ) {
        return RestClient.getUrl(networkName);
    }
    
    /**
     * Sends a request only to a peer; nothing is sent for the server URL. Reads the peer's
     * StoreStatus. When it names who opened the store locally, copies the opener, time and
     * terminal into the local store, resolving the ids through store.getUser and
     * store.getTerminal. Errors are logged with the URL and rethrown.
     */
    public void getStatus(String baseUrl, Store store) throws Exception {
        try {
            if ( !baseUrl.equals( RestClient.getServerUrl(store)) ) {
                ResponseEventMessage response = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", baseUrl + "/store/status", null));
                if (response == null) {
                    throw new RuntimeException("StoreClient.getStatus timeout: " + baseUrl);
                }
                if ( !(response.getMappable() instanceof com.selnoto.touchscreen.rest.internal.StoreRest.StoreStatus) ) {
                    if ( (response.getMappable() instanceof Status) ) {
                        throw new RuntimeException(((Status)response.getMappable()).getMessage());
                    } else {
                        throw new RuntimeException("StoreClient.getStatus: " + baseUrl + " (" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(response.getMappable()) + ")");
                    }
                }
                com.selnoto.touchscreen.rest.internal.StoreRest.StoreStatus in = (com.selnoto.touchscreen.rest.internal.StoreRest.StoreStatus)response.getMappable();
                // A reply with no local opener leaves the local opened fields unchanged.
                if ( in.getLocalOpenedBy() != null ) {
                    store.setLocalOpenedBy(store.getUser(in.getLocalOpenedBy()));
                    store.setLocalOpenedOn(in.getLocalOpenedOn());
                    store.setLocalOpenedFrom(store.getTerminal(in.getLocalOpenedFrom()));
                }
            }
        } catch(Exception ex) {
            Log.p("URL: " + baseUrl);
            throw(ex);
        }
    }
    
    /**
     * Calls the four-argument overload with the configured connect timeout and the store-handler
     * read timeout.
     */
    public int getData( String baseUrl, Store store ) throws Exception {
        return getData(baseUrl, store, Configuration.getSocketConnectTimeout(), Configuration.getSocketStoreHandlerReadTimeout());
    }

    /**
     * The supplied value is passed in the read-timeout position; the connect timeout always comes
     * from Configuration.
     */
    public int getData( String baseUrl, Store store, int connectTimeout ) throws Exception {
        return getData(baseUrl, store, Configuration.getSocketConnectTimeout(), connectTimeout);
    }
    
    /**
     * Calls the five-argument getDataRest with the configured connect timeout and the
     * store-handler read timeout.
     */
    public int getDataRest( String baseUrl, String rest, Store store ) throws Exception {
        return getDataRest(baseUrl, rest, store, Configuration.getSocketConnectTimeout(), Configuration.getSocketStoreHandlerReadTimeout());
    }

    /**
     * As with getData, the supplied value becomes the read timeout, and the connect timeout comes
     * from Configuration.
     */
    public int getDataRest( String baseUrl, String rest, Store store, int connectTimeout ) throws Exception {
        return getDataRest(baseUrl, rest, store, Configuration.getSocketConnectTimeout(), connectTimeout);
    }

    /**
     * Fetches store changes from the server or a peer and merges them through processData. When
     * anything changed, saves them. Afterwards it runs at most one terminal housekeeping action
     * and returns one of the STORE_* codes. Fetch and merge errors are logged with the URL and
     * rethrown, so housekeeping runs only after a successful exchange.
     */
    public int getDataRest( String baseUrl, String rest, Store store, int connectTimeout, int readTimeout ) throws Exception {
        Date currentTime = new Date();
        com.selnoto.touchscreen.rest.internal.StoreRest storeRest = new com.selnoto.touchscreen.rest.internal.StoreRest();
        DataResponse data = null;
        if ( Manager.getTerminal() != null ) {
            store.refreshed( Manager.getTerminal(), currentTime.getTime() );
        }
        // The same input object is sent on both paths below.
        StoreRest.GetDataInput in = storeRest.getDataInput(store);
        int ret = STORE_NOT_UPDATED;
        try {
            ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
            // Server path: a PUT with basic auth from the store id and SelnotoOne.getUdid(). A
            // failed status rethrows its own exception when it has one; otherwise a new Exception
            // is thrown with the status message.
            if ( baseUrl.equals( RestClient.getServerUrl(store)) ) {
                FetchResult fetchResult = FetchResult.fetchAsString(Rest.put(baseUrl + "/" + rest).timeout(connectTimeout).readTimeout(readTimeout).body(objectMapper.writeValueAsString(in)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
                if ( !fetchResult.getStatus().isSuccess() ) {
                    if ( fetchResult.getStatus().getException() != null ) {
                        throw fetchResult.getStatus().getException();
                    } else {
                        throw new Exception(fetchResult.getStatus().getMessage());
                    }
                }
                // The reply text is parsed to a map and built into a DataResponse by a
                // MappingFactoryAdapter backed by the store.
                data = new MappingFactoryAdapter(store, store, store).create(DataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
            } else {
                Log.p("************ getDataRest: selnoto.getTerminal().sendMessage ************");
                // Peer path: the read timeout becomes the event message timeout, and the connect
                // timeout plays no part here.
                RequestEventMessage e = new RequestEventMessage("PUT", baseUrl + "/" + rest, in);
                e.setTimeout(readTimeout);
                ResponseEventMessage response = Manager.populateAndSendMessageAndWait(e);
                if (response == null) {
                    throw new RuntimeException("StoreClient.getDataRest timeout: " + baseUrl);
                }
                if ( !(response.getMappable() instanceof DataResponse) ) {
                    if ( (response.getMappable() instanceof Status) ) {
                        throw new RuntimeException(((Status)response.getMappable()).getMessage());
                    } else {
                        throw new RuntimeException("StoreClient.getDataRest: " + baseUrl + " (" + objectMapper.writeValueAsString(response.getMappable()) + ")");
                    }
                }
                data = (DataResponse)response.getMappable();
            }
            if ( data != null ) {
                List<Mappable> mappableList = new ArrayList();
                // The drift check runs only when the reply carries a time.
                if ( data.getCurrentTime() != null ) {
                    setCurrentTime(store, data.getCurrentTime().getTime(), baseUrl);  
                }
                ret = processData( store, data, baseUrl, mappableList );
                // processData has already removed Attendance and AuthRequest entries from data, so
                // saveStore writes the rest. Those two types are then queued separately through
                // saveStoreLater, taken from the list processData filled.
                if (ret == STORE_UPDATED) {
                    store.saveStore(data, true);
                    Iterator itMappable = mappableList.iterator();
                    for( ; itMappable.hasNext(); ) {
                        Object mappable = itMappable.next();
                        if ( mappable instanceof Attendance || mappable instanceof AuthRequest ) {
                            Manager.getStoreManager().saveStoreLater((Mappable)mappable);
                        }
                    }  
                } 
            }
        } catch(Exception ex) {
            Log.p("URL: " + baseUrl);
            throw(ex);
        }
        // Housekeeping uses the global store and the terminal id from Profile, which may differ
        // from the store argument, and is skipped until that store is loaded. At most one branch
        // runs per call, in this priority: upload the current log, upload all logs, run a pending
        // command, or rotate logs routinely.
        Store store2 = Manager.getStore();
        if ( store2.isLoaded() ) {
            // A non-numeric or absent TERMINAL_ID makes Long.parseLong throw NumberFormatException
            // out of this method.
            Terminal terminal = store2.getTerminal( Long.parseLong(Profile.getInstance().get("TERMINAL_ID")));
            if ( terminal != null ) {
                if ( terminal.getRetrieveLog() ) {
                    // The current log's URL is taken before switching, so the upload sends the log
                    // that was just closed, not the new one.
                    String file = com.selnoto.one.Log.getInstance().getFileURL();
                    com.selnoto.one.Log.switchSystemLogs();
                    // The flag is cleared and the terminal queued for saving before the upload is
                    // queued, so the next call does not act on the same request.
                    terminal.setRetrieveLog(false);
                    Manager.getStoreManager().saveStoreLater(terminal);
                    uploadFile(store, terminal, file, TYPE_LOG);
                } else if ( terminal.getRetrieveAllLogs() ) {
                    FileSystemStorage fsys = FileSystemStorage.getInstance();
                    // Switching first and then recording the new log's URL lets the loop skip the
                    // log now being written.
                    com.selnoto.one.Log.switchSystemLogs();
                    String newSystemLog = com.selnoto.one.Log.getInstance().getFileURL();
                    terminal.setRetrieveAllLogs(false);
                    Manager.getStoreManager().saveStoreLater(terminal);
                    String list[] = fsys.listFiles (fsys.getAppHomePath()) ;
                    if ( list != null ) {
                        for (String l : list) {
                            // Only files whose names carry the system log prefix and extension are
                            // uploaded. Each is added to the shared executor queue.
                            if ( !l.equals(newSystemLog) && l.startsWith(com.selnoto.one.Log.systemLogPrefix) && l.endsWith(com.selnoto.one.Log.systemLogExtension) ) {
                                uploadFile(store, terminal, l, TYPE_LOG);
                            }
                        }
                    }
                } else if ( terminal.getCommand() != null && terminal.getCommand().length() > 0 ) {
                    // The command is cleared only when processCommand reports success. Otherwise
                    // it stays set and is tried again on the next call.
                    if ( Terminal.processCommand( store, terminal, terminal.getCommand() ) ){
                        String tempCommand = terminal.getCommand();
                        terminal.setCommand(null);
                        // The terminal record is not queued for saving after the two
                        // store-deleting commands.
                        if ( !tempCommand.startsWith(TerminalCommand.DELETE_STORE) && !tempCommand.startsWith(TerminalCommand.DELETE_ORDERS_AND_STORE) ) {
                            Manager.getStoreManager().saveStoreLater(terminal);
                        }
                    }
                } else {
                    // Routine branch: rotate once per new day from 05:00, otherwise cap the log
                    // size. Example: the recorded day is Monday (2). A call on Tuesday (3) at
                    // 04:30 fails the hour test and falls through to the size check. A call at
                    // 05:10 switches logs and records 3.
                    Calendar c = Calendar.getInstance();
                    int newDay = c.get( Calendar.DAY_OF_WEEK);
                    if ( lastDayLogRefresh == 0 ) {
                        lastDayLogRefresh = newDay;
                    } else if ( (Math.abs(newDay - lastDayLogRefresh) >= 1) && (c.get(Calendar.HOUR_OF_DAY) >= 5) ) {
                        lastDayLogRefresh = newDay;
                        com.selnoto.one.Log.switchSystemLogs();
                    } else {
                        long size = com.selnoto.one.Log.getLatestLogSize();
                        // The limit is (10*2)*1024*1000 = 20,480,000 bytes. A larger latest log is
                        // switched right away.
                        if ( size > (10 * 2) * 1024 * 1000 ) {
                            Log.p("getDataRest max log size reached: " + size);
                            com.selnoto.one.Log.switchSystemLogs();
                        }
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Merges a DataResponse into the store when the reply's date is not older than the store's.
     * Each map becomes a Mappable through MappingFactoryAdapter, is collected into mappableList,
     * raises parameter and UI change events, and is stamped with the reply date. Attendance and
     * AuthRequest maps are then removed from data so callers can persist them separately.
     * Changes-pending is cleared whatever the outcome.
     */
    public static int processData( Store store, DataResponse data, String baseUrl, List<Mappable> mappableList ) throws Exception {
        MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);    
        long storeDateUpdated = store.getStoreDateUpdated().getTime();
        long dateUpdated = data.getDateUpdated().getTime();
        int ret = STORE_NOT_UPDATED;
        // Example: store date 1000 and reply date 1000 with data merges, because equal dates pass.
        // Store 1200 and reply 1000 returns STORE_LOCAL_NEWER. Store 900 and reply 1000 with empty
        // data returns STORE_NOT_UPDATED. If the locked re-check below fails, the result is also
        // STORE_NOT_UPDATED.
        if ( storeDateUpdated <= dateUpdated && !data.getData().isEmpty() ) {
            synchronized(store) { //This is to make sure all this code runs in a single thread
                if (store.getStoreDateUpdated().getTime() <= data.getDateUpdated().getTime()) { //Again, check for changes since we are running this code in the single thread
                    Iterator it = data.getData().iterator();
                    List<Integer> remove = new ArrayList();
                    int index = -1;
                    boolean updateMenu = false;
                    for( ; it.hasNext();) {
                        Map map = (Map)it.next();
                        index++;
                        // Each map is tagged with its source URL under "@url" before the Mappable
                        // is created.
                        mfa.put(map, "@url", baseUrl);
                        Mappable mappable = mfa.create(Mappable.class, map);
                        mappableList.add(mappable);
                        // A Store record, or a Terminal record for the current terminal, fires a
                        // params change. Another terminal's record only has its param date set.
                        if ( mappable instanceof com.selnoto.Store ) {
                            store.setParamDateUpdated(data.getDateUpdated());
                            store.fireParamsChange();
                        } else if ( mappable instanceof com.selnoto.Terminal ) {
                            ((Terminal)mappable).setParamDateUpdated(data.getDateUpdated());
                            if ( Manager.getTerminal().getId() == ((Terminal)mappable).getId() ) {
                                store.fireParamsChange();
                            }
                        } else if ( mappable instanceof Attendance || mappable instanceof AuthRequest ) {
                            // Only the index is recorded here. Removing the entry now would
                            // invalidate the iterator walking the same list.
                            remove.add(index);
                        }
                        // UI events are raised only when a UI manager exists. updateMenu is set
                        // only inside this block, so the later fireStoreChange also runs only when
                        // a UI manager exists.
                        if ( Manager.getUIManager() != null ) {
                            if (mappable instanceof com.selnoto.Menu || mappable instanceof com.selnoto.Section || mappable instanceof Item) {
                                Mappable section = mappable;
                                // An Item fires a menu change only if both its menu and its
                                // section are found. Menu and Section records always fire it.
                                if (mappable instanceof Item) {
                                    Menu m = (Menu)store.getMenu((Item)mappable);
                                    if ( m != null ) {
                                        section = m.getSection((Item)mappable);
                                    }
                                }
                                if ( section != null ) {
                                    Manager.getUIManager().fireMenuChange();
                                }
                            } else {
                                updateMenu = true;
                            }
                        }
                        if ( mappable != null && mappable instanceof SerializableAdapter ) {
                            // The updated flag is read before setDateUpdated and written back
                            // after it, so stamping the date leaves that flag as it was.
                            boolean updated = ((SerializableAdapter)mappable).isUpdated();
                            ((SerializableAdapter)mappable).setDateUpdated(data.getDateUpdated());
                            ((SerializableAdapter)mappable).setUpdated(updated);
                        }
                        // Any processed map, of any type, makes the result STORE_UPDATED.
                        ret = STORE_UPDATED;
                    }
                    // Indexes are removed from last to first so earlier removals do not shift
                    // later positions. With remove = [1, 3], taking 3 and then 1 removes the
                    // intended maps, whereas 1 first would shift the old 3 to 2. Unboxing to int
                    // selects List.remove(int index), not remove(Object).
                    ListIterator li = remove.listIterator(remove.size());
                    while(li.hasPrevious()) {
                        int i = (Integer)li.previous();
                        data.getData().remove(i);
                    }  
                    if (updateMenu) {
                        Manager.getUIManager().fireStoreChange();
                    }
                    // Combo completion failures are emailed rather than rethrown, so the store
                    // date below is still advanced.
                    try {
                        store.completeComboGroups();
                        store.completeComboItems();
                        cleanupComboGroups(store);
                    } catch(Exception ex) {
                        EmailManager em = Manager.getEmailManager();
                        if ( em != null ) {
                            Terminal terminal = Manager.getTerminal();
                            if ( terminal != null ) {
                                em.addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": MenuClient (completeComboGroups, completeComboItems) failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", ex);
                            }
                        }
                    }
                    Log.p("forceStoreDateUpdated: " + data.getDateUpdated());
                    // Runs after the combo step whether or not that step failed, and before
                    // checkStatus.
                    store.forceStoreDateUpdated(data.getDateUpdated());
                    store.checkStatus();
                }
            }
        } else if (store.getStoreDateUpdated().getTime() > data.getDateUpdated().getTime()) {
            ret = STORE_LOCAL_NEWER;
        }
        // The minimum-version check runs whatever the merge outcome, even when nothing was
        // applied.
        if ( data.getMinimumVersion() != null ) {
            FormManager.checkTerminalUpgradeRequired(store, data.getMinimumVersion());
        }
        store.setStoreChangesPending(false);
        return ret;
    }        

    /**
     * Copies the combo groups into a Vector before iterating, so removing items and deleting
     * groups does not disturb the store's live enumeration. Each group whose serializer reports
     * deletable has its items removed and is then deleted. A delete failure is ignored and the
     * loop continues.
     */
    protected static void cleanupComboGroups(Store store) {
        Vector temp = new Vector();
        Enumeration e = store.getComboGroups();
        for (;e.hasMoreElements();temp.addElement(e.nextElement()));
        e = temp.elements();
        for (;e.hasMoreElements();) {
            ComboGroup group = (ComboGroup)e.nextElement();
            if ( group.getSerializer( Factory.getInstance() ).isDeletable() ) {
                Store.removeItems(group);
                try {
                    group.getSerializer( Factory.getInstance() ).delete();
                } catch(Exception ignore) {}
            } 
        }
    }


    
    /**
     * For the server URL, sends GET /store/{id}/isOpen and reads the boolean "value". For a peer,
     * sends an event message and parses the MappableMap "value" string with Boolean.parseBoolean,
     * so a missing value or anything other than "true" yields false. A null peer reply, a Status
     * reply or any other reply type throws.
     */
    public boolean isOpen(String baseUrl, Store store) throws Exception {
        boolean open = false;
        if ( baseUrl.equals( RestClient.getServerUrl(store)) ) {
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(baseUrl + "/store/" + store.getId() + "/isOpen" ).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            if ( !fetchResult.getStatus().isSuccess() ) {
                if ( fetchResult.getStatus().getException() != null ) {
                    throw fetchResult.getStatus().getException();
                } else {
                    throw new Exception(fetchResult.getStatus().getMessage());
                }
            }
            open = new MappingFactoryAdapter(store, store,  store).getBoolean(ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())), "value");
        } else {
            ResponseEventMessage response = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", baseUrl + "/store/isOpen", null));    
            if (response == null) {
                throw new RuntimeException("StoreClient.isOpen: " + baseUrl);
            }
            if ( response.getMappable() instanceof MappableMap ) {
                open = Boolean.parseBoolean((String)((MappableMap)response.getMappable()).getMap().get("value"));
            } else if ( (response.getMappable() instanceof Status) ) {
                throw new RuntimeException(((Status)response.getMappable()).getMessage());
            } else {
                throw new RuntimeException("StoreClient.isOpen: " + baseUrl + " (" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(response.getMappable()) + ")");
            }
        }
        return open;
    }
    
    /**
     * Builds an OpenStore from the user and terminal ids, the date, the card discount rates and
     * the exchange rates, and PUTs it. The fetchAsString overload that takes the caller's status
     * records the outcome there, and the method returns that status's success.
     */
    public boolean open(String baseUrl, Store store, User user, Terminal terminal, Date date, long creditCardDiscountRate, long onlineCreditCardDiscountRate, long debitCardDiscountRate, Map<String, String> rates, Status status) throws Exception {
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
        StoreRest.OpenStore open = new StoreRest.OpenStore();
        open.setUser(user.getId());
        open.setTerminal(terminal.getId());
        open.setDate(date);
        open.setCreditCardDiscountRate(creditCardDiscountRate);
        open.setOnlineCreditCardDiscountRate(onlineCreditCardDiscountRate);
        open.setDebitCardDiscountRate(debitCardDiscountRate);
        open.setExchangeRates(rates);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult.fetchAsString(Rest.put(baseUrl + "/store/" + store.getId() + "/open").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(open.write(mfa, false))).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout, status);
        return status.isSuccess();
    }
    
    /**
     * Follows the same pattern as open. On success the reply's "value" field is read as the close
     * date. Otherwise null is returned, and the details are in the caller's status.
     */
    public Date close(String baseUrl, Store store, User user, Terminal terminal, String closedMessage, Status status) throws Exception {
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);        
        StoreRest.CloseStore close = new StoreRest.CloseStore();
        close.setUser(user.getId());
        close.setTerminal(terminal.getId());
        close.setClosingMessage(closedMessage);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.put(baseUrl + "/store/" + store.getId() + "/close").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(close.write(mfa, false))).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout, status);
        Date date = null;
        if ( status.isSuccess() ) {
            date = mfa.getDate(ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())), "value");
        }
        return date;
    }

    protected Attendance getAttendance(String baseUrl, Store store, User user) throws Exception {
        return null;
    }

    protected boolean getAttendance(String baseUrl, Store store) throws Exception {
        return true;
    }

    public int getData( String baseUrl, Store store, int connectTimeout, int readTimeout ) throws Exception {
        return 0;
    }

    /**
     * Runs under the store's attendance lock, so clock-in and clock-out requests from this store
     * do not overlap. Always posts to the server URL and ignores baseUrl. On success the reply is
     * read back into the given Attendance. A failure that carries an exception throws; a failure
     * without one returns the failed status.
     */
    public Status clockIn(String baseUrl, Store store, Attendance in) throws Exception {
        synchronized(store.getAttendanceLock()) {
            AttendanceRest.ClockInData data = new AttendanceRest.ClockInData(in);
            ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/attendance/clockIn").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(data)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            if ( fetchResult.getStatus().isSuccess() ) {
                in.read(new MappingFactoryAdapter(store, store, store), ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
            } else if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            }
            return fetchResult.getStatus();
        }
    }

    /**
     * Uses the same locking and flow as clockIn and also sends the sale date and the cash, check,
     * debit and credit totals. The status created first is replaced by the fetch result.
     */
    public Status clockOut(String baseUrl, Store store, Attendance out, Date saleDate, long cash, long check, long debitCard, long creditCard ) throws Exception {
        Status status = new Status();
        synchronized(store.getAttendanceLock()) {
            AttendanceRest.ClockOutData data = new AttendanceRest.ClockOutData(out, saleDate, cash, check, debitCard, creditCard);
            ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/attendance/clockOut").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(data)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            if ( fetchResult.getStatus().isSuccess() ) {
                out.read(new MappingFactoryAdapter(store, store, store), ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
            } else if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            }
            status = fetchResult.getStatus();
            return status;
        }
    }
    
    /**
     * Posts a mail with a body URL to the server's /store/mail. Only isError triggers a throw,
     * using the status exception when there is one and the status message otherwise.
     */
    public void sendMail(Store store, String to, String cc, String bcc, String subject, String body, String bodyUrl, String from) throws Exception {
        StoreRest.Mail mail = new StoreRest.Mail();
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        mail.setFrom(from);
        mail.setTo(to);
        mail.setCc(cc);
        mail.setBcc(bcc);
        mail.setSubject(subject);
        mail.setBody(body);
        mail.setBodyUrl(bodyUrl);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/store/mail").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(mail)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isError() ) {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
    }
     
    /**
     * Same flow as the other sendMail, but with file attachments instead of a body URL. In this
     * overload the from address comes first in the parameter list.
     */
    public void sendMail(Store store, String from, String to, String cc, String bcc, String subject, String body, ArrayList<Map<String, byte[]>> files ) throws Exception {
        StoreRest.Mail mail = new StoreRest.Mail();
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        mail.setFrom(from);
        mail.setTo(to);
        mail.setCc(cc);
        mail.setBcc(bcc);
        mail.setSubject(subject);
        mail.setBody(body);
        mail.setFiles(files);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/store/mail").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(mail)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isError() ) {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
    }

    public void uploadFile( com.selnoto.Store store, Terminal terminal,  String url, int type  ) {
        // Delegates with compression turned off.
        uploadFile(store, terminal, url, type, false);
    }
    
    /**
     * Returns at once. The UploadFile task runs later on the shared single-thread executor, so its
     * failures never reach the caller.
     */
    public void uploadFile( com.selnoto.Store store, Terminal terminal,  String url, int type, boolean compress  ) {
        Log.p("uploadFile: " + url);
        executor.execute( new UploadFile( store, terminal, url, type, compress ) );
    }
    
    /**
     * Takes the store for the adapter and credentials from Manager rather than from a parameter.
     * Builds a map of user, forcedBy (which may be null), date, terminal and cash drawer, PUTs it
     * to baseUrl and returns the reply's boolean "value". Failures throw.
     */
    public boolean writeNoSale(String baseUrl, long user, Long forcedBy, Date date, long terminal, long cashDrawer) throws Exception {
        Store store = Manager.getStore();
        MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        HashMap map = new HashMap();
        mfa.put(map, "user", user);
        mfa.put(map, "forcedBy", forcedBy);
        mfa.put(map, "date", date);
        mfa.put(map, "terminal", terminal);
        mfa.put(map, "cashDrawer", cashDrawer);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.put(baseUrl + "/cashDrawer/noSale").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(map)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isSuccess() ) {
            return mfa.getBoolean(ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())), "value");
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
    }
    
    /**
     * Serializes the terminal with its own write method and PUTs it to the server. Returns true
     * unless the status is an error, in which case it throws.
     */
    public boolean writeTerminal(Terminal terminal) throws Exception {
        Store store = Manager.getStore();
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.put(RestClient.getServerUrl(store) + "/terminal").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(terminal.write(mfa, false))).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isError() ) {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
        return true;
    }

    public boolean hasCashInOutsPending(String url) throws MalformedURLException, IOException {
        return false;
    }
    
    /**
     * Serializes the petty cash record directly with the object mapper and PUTs it to baseUrl.
     * Returns true on success and throws otherwise.
     */
    public boolean writePettyCash(String baseUrl, CashInOutPettyCash cashInOutPettyCash) throws Exception {
        Store store = Manager.getStore();
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.put(baseUrl + "/cashInOut/pettyCash").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(cashInOutPettyCash)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isSuccess() ) {
            return true;
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
    }

    /**
     * Runs under the store's safe lock. On success the reply is read back into depositWithdrawal.
     * The safe's updated flag is reset only when the safe has no other new deposits or
     * withdrawals, so any remaining ones stay marked.
     */
    public boolean writeSafeDepositWithdrawal(String baseUrl, Store store, Safe safe, com.selnoto.Safe.DepositWithdrawal depositWithdrawal ) throws Exception {
        synchronized(store.getSafeLock()) {
            MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
            ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.put(baseUrl + "/safe/" + safe.getId() + "/depositWithdrawal").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(depositWithdrawal)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            if ( fetchResult.getStatus().isSuccess() ) {
                depositWithdrawal.read( mfa, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
                if (!safe.hasNewDepositWithdrawals() ) {
                    safe.resetUpdated();
                }
                return true;
            } else {
                if ( fetchResult.getStatus().getException() != null ) {
                    throw fetchResult.getStatus().getException();
                } else {
                    throw new Exception(fetchResult.getStatus().getMessage());
                } 
            }
        }
    }
    
    /**
     * Reports when and on which terminal a user read a message. If the message records no reading
     * terminal for that user, the current terminal's id is sent instead.
     */
    public boolean writeMessageRead(String baseUrl, Store store, Message message, User user) throws Exception {
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        MessageRest.MessageRead messageRead = new MessageRest.MessageRead();
        Terminal terminal = (Terminal)message.getTerminalRead(user);
        Date date = message.getDateRead(user);
        messageRead.setId(message.getId());
        messageRead.setUser(user.getId());
        messageRead.setTerminal(terminal == null ? Manager.getTerminal().getId() : terminal.getId());
        messageRead.setDate(date);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.put(baseUrl + "/message/" + message.getId() + "/read").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(messageRead)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isSuccess() ) {
            return true;
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
    }    
    
    /**
     * Sends a request only to a peer. The check uses startsWith, so any baseUrl beginning with the
     * server URL skips the request and returns false. A peer reply with no mappables, or whose
     * mappable is a CashInOut, counts as success.
     */
    protected boolean getCashInOut(String baseUrl, Store store) throws Exception {
        boolean ret = false;
        if ( !baseUrl.startsWith( RestClient.getServerUrl(store)) ) {
            ResponseEventMessage response = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", baseUrl + "/cashInOut", null));
            if (response == null) {
                throw new RuntimeException("StoreClient.getCashInOut timeout: " + baseUrl);
            }
            if ( response.getMappables() == null || response.getMappable() instanceof  CashInOut ) {
                ret = true;
            } else if ( (response.getMappable() instanceof Status) ) {
                throw new Exception(((Status)response.getMappable()).getMessage());
            } else {
                throw new RuntimeException("StoreClient.getCashInOut: " + baseUrl + " (" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(response.getMappable()) + ")");
            }
        }
        return ret;
    }
        
    /**
     * Posts the id, user, optional cash drawer and in/out dates, and builds a new CashInOut from
     * the reply instead of updating the argument. A cashInOut without a user throws
     * NullPointerException before any request is sent.
     */
    protected CashInOut getCashInOut(String baseUrl, Store store, CashInOut cashInOut) throws Exception {
        MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        CashInOutRest.CashInOutInput input = new CashInOutRest.CashInOutInput();
        input.setId(cashInOut.getId());
        input.setUser(cashInOut.getUser().getId());
        if ( cashInOut.getCashDrawer() != null ) {
            input.setCashDrawer(cashInOut.getCashDrawer().getId());
        }
        input.setCashInDate(cashInOut.getCashInDate());
        input.setCashOutDate(cashInOut.getCashOutDate());
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(baseUrl + "/cashInOut").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(input)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isSuccess() ) {
            return mfa.create(CashInOut.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
    }

    /**
     * Uses the same prefix test as getCashInOut. Succeeds when the peer sends no mappables or a
     * mappables ArrayList; any other reply throws.
     */
    protected boolean getPettyCash(String baseUrl, Store store) throws Exception {
        boolean ret = false;
        if ( !baseUrl.startsWith( RestClient.getServerUrl(store)) ) {
            ResponseEventMessage response = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", baseUrl + "/cashInOut/pettyCash", null));
            if (response == null) {
                throw new RuntimeException("StoreClient.getPettyCash timeout: " + baseUrl);
            }
            if ( response.getMappables() == null || response.getMappables() instanceof ArrayList) {
                ret = true;
            } else {
                throw new RuntimeException("StoreClient.getPettyCash: " + baseUrl + " (" + ObjectMapperProvider.getDefaultMapper().writeValueAsString(response.getMappable()) + ")");
            }
        }
        return ret;
    }
    
    /**
     * Posts with no body, then queues each AuthRequest from the reply's "root" array through
     * saveStoreLater. Returns true only if at least one was queued, and false when "root" is
     * absent or empty.
     */
    protected boolean getAuthRequests( String baseUrl, Store store ) throws Exception {
        MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(baseUrl + "/authRequest").timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isSuccess() ) {
            Map data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
            boolean ret = false;
            if ( data.get("root") != null ) {
                Iterator it = ((ArrayList<Map>)data.get("root")).iterator();
                for(;it.hasNext();) {
                    Map map = (Map)it.next();
                    Manager.getStoreManager().saveStoreLater(mfa.create(AuthRequest.class, map));
                    ret = true;
                }
            }
            return ret;
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
    }

    /**
     * P2P
     */
    public boolean isLoggedIn(String baseUrl) throws Exception {
        // Always sent as an event message, with no server-URL check. The MappableMap "value"
        // string gives the answer, a Status reply throws its message, and any other reply throws
        // with its JSON.
        ResponseEventMessage response = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", baseUrl + "/store/loggedIn", null));    
        if (response == null) {
            throw new RuntimeException("StoreClient.isLoggedIn timeout: " + baseUrl);
        }
        if ( response.getMappable() instanceof MappableMap ) {
            return Boolean.parseBoolean((String)((MappableMap)response.getMappable()).getMap().get("value"));
        } else if ( (response.getMappable() instanceof Status) ) {
            throw new RuntimeException(((Status)response.getMappable()).getMessage());
        } else {
            ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
            throw new RuntimeException("StoreClient.isLoggedIn: " + baseUrl + " (" + om.writeValueAsString(response.getMappable()) + ")");
        }
    }

    /**
     * P2P
     */
    public boolean isLoggedIn(String baseUrl, User user) throws Exception {
        // Same as the other isLoggedIn, but scoped by the user id in the path.
        ResponseEventMessage response = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", baseUrl + "/store/loggedIn/" + user.getId(), null));    
        if (response == null) {
            throw new RuntimeException("StoreClient.isLoggedIn (" + user.getId() + ") timeout: " + baseUrl);
        }
        if ( response.getMappable() instanceof MappableMap ) {
            return Boolean.parseBoolean((String)((MappableMap)response.getMappable()).getMap().get("value"));
        } else if ( (response.getMappable() instanceof Status) ) {
            throw new RuntimeException(((Status)response.getMappable()).getMessage());
        } else {
            ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
            throw new RuntimeException("StoreClient.isLoggedIn (" + user.getId() + "): " + baseUrl + " (" + om.writeValueAsString(response.getMappable()) + ")");
        }
    }

    /**
     * P2P
     */
    public boolean isClockedIn(String baseUrl, Store store, User user) throws Exception {
        // Uses the same reply handling as isLoggedIn, but the request goes out as a PUT.
        ResponseEventMessage response = Manager.populateAndSendMessageAndWait(new RequestEventMessage("PUT", baseUrl + "/store/clockedIn/" + user.getId(), null));    
        if (response == null) {
            throw new RuntimeException("StoreClient.isClockedIn (" + user.getId() + ") timeout: " + baseUrl);
        }
        if ( response.getMappable() instanceof MappableMap ) {
            return Boolean.parseBoolean((String)((MappableMap)response.getMappable()).getMap().get("value"));
        } else if ( (response.getMappable() instanceof Status) ) {
            throw new RuntimeException(((Status)response.getMappable()).getMessage());
        } else {
            ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
            throw new RuntimeException("StoreClient.isClockedIn (" + user.getId() + "): " + baseUrl + " (" + om.writeValueAsString(response.getMappable()) + ")");
        }
    }

    /**
     * Tells the server that the terminal's command was processed. The result is only the status's
     * success, so a failed status returns false instead of throwing.
     */
    public boolean processedTerminalCommand( String baseUrl, Store store, Terminal terminal ) throws Exception  {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(baseUrl + "/terminal/" + terminal.getId() + "/processedCommand").timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        return fetchResult.getStatus().isSuccess();
    }
    
    /**
     * Always targets the server URL. On success the reply is mapped into KeyStoreManagerPasswords;
     * otherwise the method throws.
     */
    public StoreRest.KeyStoreManagerPasswords getKeyStoreManagerData( Store store ) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(getServerUrl(store) + "/store/keyStoreManagerData" ).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        StoreRest.KeyStoreManagerPasswords passwords;
        if ( fetchResult.getStatus().isSuccess() ) {
            passwords = new MappingFactoryAdapter(store, store, store).create(StoreRest.KeyStoreManagerPasswords.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
        return passwords;
    }
    
    /**
     * The URL comes from getServerUrl(store), not from baseUrl. The batch number becomes the
     * "type" path segment.
     */
    public StoreRest.PaymentRefs getPaymentRefs( String baseUrl, Store store, int batch ) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(getServerUrl(store) + "/store/paymentRefs/type/" + batch ).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        StoreRest.PaymentRefs refs;
        if ( fetchResult.getStatus().isSuccess() ) {
            refs = new MappingFactoryAdapter(store, store, store).create(StoreRest.PaymentRefs.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
        return refs;
    }

    /**
     * Fetches payment refs for one payment terminal by id, with the same error handling as the
     * batch overload.
     */
    public StoreRest.PaymentRefs getPaymentRefs( String baseUrl, Store store, PaymentTerminal paymentTerminal ) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(getServerUrl(store) + "/store/paymentRefs/paymentTerminal/" + paymentTerminal.getId() ).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        StoreRest.PaymentRefs refs;
        if ( fetchResult.getStatus().isSuccess() ) {
            refs = new MappingFactoryAdapter(store, store, store).create(StoreRest.PaymentRefs.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
        return refs;
    }

    /**
     * Same as getPaymentRefs for a payment terminal, with "/settled" appended to the path.
     */
    public StoreRest.PaymentRefs getSettledPaymentRefs( String baseUrl, Store store, PaymentTerminal paymentTerminal ) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(getServerUrl(store) + "/store/paymentRefs/paymentTerminal/" + paymentTerminal.getId() + "/settled" ).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        StoreRest.PaymentRefs refs;
        if ( fetchResult.getStatus().isSuccess() ) {
            refs = new MappingFactoryAdapter(store, store, store).create(StoreRest.PaymentRefs.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
        return refs;
    }

    /**
     * Fetches totals for a batch type from the server, with the same handling as getPaymentRefs.
     */
    public StoreRest.PaymentTotals getPaymentTotals( String baseUrl, Store store, int batch ) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(getServerUrl(store) + "/store/paymentTotals/type/" + batch ).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        StoreRest.PaymentTotals totals;
        if ( fetchResult.getStatus().isSuccess() ) {
            totals = new MappingFactoryAdapter(store, store, store).create(StoreRest.PaymentTotals.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
        return totals;
    }

    /**
     * User and date are optional and stay unset when null. Posts to the server's /terminal and
     * throws only on an error status.
     */
    public void setTerminalEnabledOnServer( Store store, Terminal terminal, User user, Date date, boolean enabled ) throws Exception {
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        TerminalRest.TerminalEnableData in = new TerminalRest.TerminalEnableData();
        in.setTerminal( terminal.getId() );
        if ( user != null ) {
            in.setUser( user.getId() );
        }
        if ( date != null ) {
            in.setDate( date );
        }
        in.setEnabled(enabled);
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/terminal").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(in)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isError() ) {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
    }
    
    /**
     * Sends the change through the source terminal rather than the server. Enabling opens a
     * short-lived web socket to the source's network name, which sends the request once and
     * closes, so there is no reply to check. Disabling goes through the source's event endpoint
     * and waits for a reply; anything but a non-error Status throws.
     */
    public void setTerminalEnabled( Terminal source, Store store, Terminal terminal, User user, Date date, boolean enabled ) throws Exception   {
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        TerminalRest.TerminalEnableData in = new TerminalRest.TerminalEnableData();
        String url = getUrl(source.getNetworkName());
        in.setTerminal( terminal.getId() );
        in.setUser( user.getId() );
        in.setDate( date );
        in.setEnabled(enabled);
        RequestEventMessage req = new RequestEventMessage("POST", url + "/terminal", in);
        Log.p("POST: " + url + "/terminal");
        Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(in));
        if ( enabled ) {
            // For enabling, the request carries the target terminal's id and network name as its
            // source, along with the current date.
            req.setSourceId(terminal.getId());
            req.setHostAddress(terminal.getNetworkName());
            req.setDate(new Date());
            req.setTimeout(100);
            TerminalEnableEventSocket web = new TerminalEnableEventSocket(source, req);
            web.connect(Configuration.getSocketConnectTimeout());
        } else {
            source.getEventClientEndPoint(true);
            ResponseEventMessage response = Manager.populateAndSendMessageAndWait(req);    
            if (response == null) {
                throw new RuntimeException("StoreClient.setTerminalEnabled: " + url);
            }
            if ( !(response.getMappable() instanceof Status) ) {
                throw new RuntimeException("StoreClient.setTerminalEnabled: " + url + " (" + om.writeValueAsString(response.getMappable()) + ")");
            } else if ( ((Status)response.getMappable()).isError() ) {
                throw new RuntimeException(((Status)response.getMappable()).getMessage());
            }
        }
    }
    
    /**
     * Posts the report request to the server and returns a copy of the reply's "root" list. A
     * reply without "root" makes the ArrayList constructor throw NullPointerException.
     */
    public ArrayList<String> getReport( Store store, StoreRest.Report in ) throws Exception {
        ObjectMapper om = ObjectMapperProvider.getDefaultMapper();
        Map map;
        ArrayList<String> al;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/store/report").timeout(connectTimeout).readTimeout(readTimeout).body(om.writeValueAsString(in)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isSuccess() ) {
            map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
            al = new ArrayList((List)map.get("root"));
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
        return al;
    }

    /**
     * Handles a customer's promotion report the same way as getReport, but with a GET that puts
     * the customer id and report type in the path.
     */
    public ArrayList<String> getLoyaltyPromotionReport( Store store, long customerId, int reportType ) throws Exception {
        Map map;
        ArrayList<String> al;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + customerId + "/promoReport/" + reportType ).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isSuccess() ) {
            map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
            al = new ArrayList((List)map.get("root"));
        } else {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
        return al;
    }

    /**
     * Closes a payment terminal with a GET to the server; baseUrl and user are not sent. Throws
     * only on an error status.
     */
    public void closePaymentTerminal( String baseUrl, Store store, User user, PaymentTerminal paymentTerminal ) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/paymentTerminal/" + paymentTerminal.getId() + "/close" ).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        if ( fetchResult.getStatus().isError() ) {
            if ( fetchResult.getStatus().getException() != null ) {
                throw fetchResult.getStatus().getException();
            } else {
                throw new Exception(fetchResult.getStatus().getMessage());
            } 
        }
    }

    /**
     * A one-shot web socket to a terminal on port 4442. It sends its single request as soon as it
     * opens and then closes. All incoming messages are ignored, and its callbacks are not
     * dispatched to the EDT.
     */
    public static class TerminalEnableEventSocket extends WebSocket implements EventClientEndPoint {
        protected final String hostAddress;
        protected boolean debug;
        protected final Terminal terminal;
        protected final RequestEventMessage requestEventMessage;
        
        public TerminalEnableEventSocket( Terminal terminal, RequestEventMessage requestEventMessage ) {
            super("ws://" + terminal.getNetworkName() + ":4442");
            this.setCallbacksOnEdt(false);
            this.hostAddress = terminal.getNetworkName();
            this.terminal = terminal;
            this.requestEventMessage = requestEventMessage;
        }
        
        @Override
        public void onMessage(EventMessage inputMessage) throws Exception {
        }

        @Override
        public void onMessage(String message) {
        }
        
        @Override
        public void onMessage(byte[] message) {
        }
        
        @Override
        public void close() {
            super.autoReconnect(0);
            super.close();
        }

        @Override
        public void onOpen() {
            if ( debug ) {
                Log.p("onOpen TerminalEnableEventSocket: " + getTerminalInfo());
            }
            try {
                // Sends the request and then closes. If the send throws, the error is logged and
                // the close is skipped.
                sendMessage(requestEventMessage);
                close();
            } catch(Exception ex) {
                Log.e(ex);
            }
        }

        @Override
        public void onClose(int statusCode, String message) {
            onClose();
        }        
        
        @Override
        public void onClose() {
            if ( debug ) {
                Log.p("onClose TerminalEnableEventSocket: " + getTerminalInfo());
            }
        }        

        @Override
        public void onError( Exception ex ) {
            // Wraps the exception as the cause of a new Throwable and delegates to the Throwable
            // overload.
            onError(new Throwable(ex));
        }
        
        @Override
        public void onError( Throwable ex ) {
            if ( debug ) {
                Log.p("onError TerminalEnableEventSocket: " + getTerminalInfo());
            }
        }
        
        @Override
        public void sendMessage( EventMessage message ) throws Exception {
            // Stamps the message with the current store's id as its root when a store is set, then
            // sends it as JSON text.
            if ( Manager.getStore() != null ) {
                message.setRootId(Manager.getStore().getId());
            }
            send(ObjectMapperProvider.getDefaultMapper().writeValueAsString(message));
        }
        
        @Override
        public boolean isOpen() {
            // True only in the OPEN state, not while connecting or closing.
            return getReadyState() == WebSocketState.OPEN;
        }        
        
        @Override
        public boolean isDebug() {
            return debug;
        }

        @Override
        public void setDebug(boolean debug) {
            this.debug = debug;
        }
        
        /**
         * Returns the target terminal's name and network name, used in the debug log lines.
         */
        public String getTerminalInfo() {
            return terminal.getName() + " (" + terminal.getNetworkName() + ")";
        }
    }
}
