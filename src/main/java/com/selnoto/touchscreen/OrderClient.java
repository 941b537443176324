/*
 * Keeps local orders in step with the central server or another device: it pulls order data in
 * batches, merges each order map into the shared OrderManager, and pushes local order and payment
 * edits back. Each request takes one of two routes, chosen by comparing the URL with
 * RestClient.getServerUrl(store): an authenticated REST call whose JSON becomes a DataResponse, or
 * a RequestEventMessage sent through Manager.populateAndSendMessageAndWait. The three batch fetch
 * families register their URL in a static map, so only one thread fetches from a URL at a time,
 * and they refuse to start before orders are loaded from storage. Merges of one order are
 * serialized by the ObjectSafe write lock keyed on its remoteId.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.util.EasyThread;
import com.codename1.util.regex.StringReader;
import com.selnoto.OrderActivityLog;
import com.selnoto.StoreNotOpenException;
import com.selnoto.StoreUnavailableException;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.touchscreen.rest.internal.CustomerOrderRest;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Sends messages to Orders
 */
public class OrderClient {
    /**
     * Result codes of getOrderByRemoteId(url, orderManager, store, order, currentTime). They say
     * whether re-fetching one order left it missing from the manager, newer than the copy held
     * before the fetch, or unchanged.
     */
    public static final int ORDER_NOT_FOUND = 1;
    public static final int ORDER_UPDATED = 2;
    public static final int ORDER_NOT_UPDATED = 3;
    
    /**
     * Single named background thread that runs the printer manager for online orders reloaded in
     * getOrderDetails. Printing therefore does not block the thread that is merging orders.
     */
    private static final EasyThread runPrinterManagerThread = EasyThread.start("OrderClient RunPrinterManager");

    /**
     * Maps each URL to the thread currently fetching order batches from it. Every read and write
     * synchronizes on this map, so checking and registering happen as one step.
     */
    private static final Map<String, Thread> processingGetOrders = new HashMap();    
    private static String storeNotOpenExceptionClassName = new StoreNotOpenException().getClass().getName();
    private static String storeUnavailableExceptionClassName = new StoreUnavailableException().getClass().getName();

    /**
     * True while some thread holds the fetch registration for this URL, including a thread that is
     * still unwinding nested batch calls.
     */
    public boolean isProcessingGetOrders(String url) {
        synchronized (processingGetOrders) {
            return processingGetOrders.containsKey(url);            
        }
    }

    /**
     * Re-entrant for the thread that already owns the URL. This matters because the batch fetchers
     * call themselves again for the next batch, and each nested call registers the URL again.
     * Another thread gets an exception instead of waiting. A fetch is also refused until the
     * OrderManager reports that stored orders were retrieved, so server data is never merged into
     * an empty manager that storage would later fill.
     */
    public void startProcessingGetOrders(String url) throws Exception {
        synchronized (processingGetOrders) {
            Thread t = processingGetOrders.get(url);
            if (t != null && t != Thread.currentThread()) {
                throw new Exception("Already processing getOrders() for " + url);
            }
            if (!Manager.getOrderManager().retrievedOrdersFromStorage()) {
                throw new Exception("Orders were not retrieved from storage yet.");
            }
            processingGetOrders.put(url, Thread.currentThread());
        }
    }
    
    /**
     * Returns the thread that was registered, or null if none was. In a chain of nested batch
     * calls, the innermost call's finally clears the entry, so the outer calls remove nothing and
     * get null.
     */
    public Thread finishedProcessingGetOrders(String url) {
        synchronized (processingGetOrders) {
            return processingGetOrders.remove(url);
        }
    }

    /**
     * The overloads fill in defaults step by step: fullLoad true, then connect and read timeouts
     * from Configuration, then fireSynchronizeAll true.
     */
    public void getOrdersByRemoteId(String url, Store store, int max) throws Exception {
        getOrdersByRemoteId(url, store, max, true);
    }
    
    public void getOrdersByRemoteId(String url, Store store, int max, boolean fullLoad) throws Exception {
        getOrdersByRemoteId(url, store, max, fullLoad, Configuration.getSocketConnectTimeout(), Configuration.getSocketOrderHandlerReadTimeout());
    }

    public void getOrdersByRemoteId(String url, Store store, int max, boolean fullLoad, int connectTimeout, int readTimeout) throws Exception {
        getOrdersByRemoteId(url, store, max, fullLoad, connectTimeout, readTimeout, true);
    }
    
    /**
     * startProcessingGetOrders runs before the try on purpose: if it throws because another thread
     * owns the URL, the finally block does not run and so cannot remove that thread's
     * registration. A false result from processGetOrdersDataResponse means the batch was partial.
     * The method then calls itself with the same arguments, and the request body is rebuilt from
     * the store on each call. Each further batch adds one level of recursion.
     */
    public void getOrdersByRemoteId(String url, Store store, int max, boolean fullLoad, int connectTimeout, int readTimeout, boolean fireSynchronizeAll) throws Exception {
        startProcessingGetOrders(url);
        try {
            if (!processGetOrdersDataResponse(url, store, getOrdersByRemoteIdDataResponse(url, store, max, fullLoad, connectTimeout, readTimeout), fullLoad, connectTimeout, readTimeout, fireSynchronizeAll)) {
                getOrdersByRemoteId(url, store, max, fullLoad, connectTimeout, readTimeout, fireSynchronizeAll);
            }
        } finally {
            finishedProcessingGetOrders(url);            
        }
    }

    /**
     * Same default chain as getOrdersByRemoteId, but it ends at the new-orders endpoint.
     */
    public void getNewOrdersByRemoteId(String url, Store store, int max) throws Exception {
        getNewOrdersByRemoteId(url, store, max, true);
    }
    
    public void getNewOrdersByRemoteId(String url, Store store, int max, boolean fullLoad) throws Exception {
        getNewOrdersByRemoteId(url, store, max, fullLoad, Configuration.getSocketConnectTimeout(), Configuration.getSocketOrderHandlerReadTimeout());
    }

    public void getNewOrdersByRemoteId(String url, Store store, int max, boolean fullLoad, int connectTimeout, int readTimeout) throws Exception {
        getNewOrdersByRemoteId(url, store, max, fullLoad, connectTimeout, readTimeout, true);
    }
    
    /**
     * Same register, fetch, merge and repeat-on-partial flow as getOrdersByRemoteId, but it uses
     * /order/new/byRemoteId and the input from getNewOrdersInput.
     */
    public void getNewOrdersByRemoteId(String url, Store store, int max, boolean fullLoad, int connectTimeout, int readTimeout, boolean fireSynchronizeAll) throws Exception {
        startProcessingGetOrders(url);
        try {
            if (!processGetOrdersDataResponse(url, store, getNewOrdersByRemoteIdDataResponse(url, store, max, fullLoad, connectTimeout, readTimeout), fullLoad, connectTimeout, readTimeout, fireSynchronizeAll)) {
                getNewOrdersByRemoteId(url, store, max, fullLoad, connectTimeout, readTimeout, fireSynchronizeAll);
            }
        } finally {
            finishedProcessingGetOrders(url);            
        }        
    }

    /**
     * Same default chain as the other fetchers. Here the caller chooses the starting offset and
     * the page size.
     */
    public void getOrdersByOffset(String url, Store store, int offset, int max) throws Exception {
        getOrdersByOffset(url, store, offset, max, true);
    }
    
    public void getOrdersByOffset(String url, Store store, int offset, int max, boolean fullLoad) throws Exception {
        getOrdersByOffset(url, store, offset, max, fullLoad, Configuration.getSocketConnectTimeout(), Configuration.getSocketOrderHandlerReadTimeout());
    }

    public void getOrdersByOffset(String url, Store store, int offset, int max, boolean fullLoad, int connectTimeout, int readTimeout) throws Exception {
        getOrdersByOffset(url, store, offset, max, fullLoad, connectTimeout, readTimeout, true);
    }

    /**
     * Paging is explicit here: each partial batch makes the next call start at offset + max. For
     * example, offset 0 and max 50 with partial replies requests offsets 0, 50, 100 and so on
     * until a complete reply arrives.
     */
    public void getOrdersByOffset(String url, Store store, int offset, int max, boolean fullLoad, int connectTimeout, int readTimeout, boolean fireSynchronizeAll) throws Exception {
        startProcessingGetOrders(url);
        try {
            if (!processGetOrdersDataResponse(url, store, getOrdersByOffsetDataResponse(url, store, offset, max, fullLoad, connectTimeout, readTimeout), fullLoad, connectTimeout, readTimeout, fireSynchronizeAll)) {
                getOrdersByOffset(url, store, offset + max, max, fullLoad, connectTimeout, readTimeout, fireSynchronizeAll);
            }
        } finally {
            finishedProcessingGetOrders(url);            
        }        
    }
    
    /**
     * Returns true (stop) for a null response or a complete one, and false for a partial one so
     * the caller fetches again. Orders count as coming from the server only when the URL exactly
     * equals the store's server URL. On the final batch, a non-empty result fires the sync-all
     * event (if asked for and from the server) and a general change event.
     */
    public boolean processGetOrdersDataResponse(String url, Store store, DataResponse dr, boolean fullLoad, int connectTimeout, int readTimeout, boolean fireSynchronizeAll) throws Exception {
        boolean retVal = true;
        
        if (dr != null) {
            Log.p("************ processGetOrdersDataResponse received: " + dr.getData().size());
            // The data is merged before anything else, so the events fired below see every order
            // in this batch.
            processGetOrdersByRemoteIdData(store, dr, url.equals(RestClient.getServerUrl(store)), fullLoad, true);
            boolean partial = dr.isPartial();
            if (partial) {
                Log.p("************ processGetOrdersDataResponse received partial");
            } else {
                Log.p("************ processGetOrdersDataResponse received done");
                if (fireSynchronizeAll && url.equals(RestClient.getServerUrl(store)) && !dr.getData().isEmpty()) {
                    Manager.getOrderManager().fireSynchronizeAllEvent();
                }
                if (!dr.getData().isEmpty()) {
                    Manager.getOrderManager().fireChange(null, false);
                }
                
                // Sets the store's pending-changes flag when the response is dated later than the
                // store. For example, 1000 ms against 900 ms sets it true. This comparison feeds
                // only setStoreChangesPending; the value returned is set from partial just below.
                retVal = (dr.getDateUpdated().getTime() > store.getStoreDateUpdated().getTime());
                store.setStoreChangesPending(retVal);
            }
            Log.p("************ OrderManager size: " + Manager.getOrderManager().size());
            // A partial response returns false so the caller fetches the rest
            retVal = !partial;
        }
        
        return retVal;
    }    

    /**
     * Fetches one batch of orders by remote id. For the server URL it sends a PUT with a JSON body
     * from getOrdersInput, authenticated with the store id as user name and SelnotoOne.getUdid()
     * as password, and maps the parsed JSON into a DataResponse. For any other URL it sends a
     * RequestEventMessage and waits for the reply. Every failure becomes an exception, so a
     * non-null DataResponse is returned whenever the method completes.
     */
    private DataResponse getOrdersByRemoteIdDataResponse(String url, Store store, int max, boolean fullLoad, int connectTimeout, int readTimeout) throws Exception {
        CustomerOrderRest rest = new CustomerOrderRest();
        ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
        DataResponse dr;
        // Exact string comparison is used here, including the scheme. writeOrder and writePayment
        // use isServerUrl instead, which ignores everything before "://".
        if (url.equals(RestClient.getServerUrl(store))) {
            Log.p("************ getOrdersByRemoteIdDataResponse: SERVER ************: " + url + "/order/byRemoteId");
            FetchResult fr = FetchResult.fetchAsString(Rest.put(url + "/order/byRemoteId").
                    timeout(connectTimeout).
                    readTimeout(readTimeout).
                    body(objectMapper.writeValueAsString(rest.getOrdersInput(store, max))).
                    basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).
                    jsonContent(), connectTimeout, readTimeout);
            // A failed fetch rethrows the exception it recorded. Without one, the status message
            // is wrapped in a plain Exception.
            if (!fr.getStatus().isSuccess()) {
                if (fr.getStatus().getException() != null) {
                    Log.p("************ getOrdersByRemoteIdDataResponse: ERROR ************: " + url + "/order/byRemoteId");
                    throw fr.getStatus().getException();
                } else {
                    Log.p("************ getOrdersByRemoteIdDataResponse: ERROR ************: " + url + "/order/byRemoteId");
                    throw new Exception(fr.getStatus().getMessage());
                }
            }
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            // The body is parsed into a raw Map first, then mapped into typed objects through a
            // factory bound to the store.
            Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData()));
            dr = factory.create(DataResponse.class, map);
        } else {
            Log.p("************ getOrdersByRemoteIdDataResponse: Manager.populateAndSendMessageAndWait ************");
            RequestEventMessage msg = new RequestEventMessage("PUT", url + "/order/byRemoteId", rest.getOrdersInput(store, max));
            // The read timeout also limits how long this call waits for the other device to reply.
            msg.setTimeout(readTimeout);
            ResponseEventMessage response = Manager.populateAndSendMessageAndWait(msg);
            // A null response means the wait ran out.
            if (response == null) {
                Log.p("************ getOrdersByRemoteIdDataResponse timeout: " + url);
                throw new RuntimeException("OrderClient.getOrdersByRemoteIdDataResponse timeout: " + url);
            }
            // The reply may carry a DataResponse (success), a Status (an error message from the
            // other side), or something else. Anything else is serialized to JSON into the
            // exception text to help diagnosis.
            if (response.getMappable() instanceof DataResponse) {
                dr = (DataResponse)response.getMappable();
            } else {
                if (response.getMappable() instanceof Status) {
                    throw new RuntimeException(((Status)response.getMappable()).getMessage());                
                } else {
                    throw new RuntimeException("OrderClient.getOrdersByRemoteIdDataResponse: " + url + " (" + objectMapper.writeValueAsString(response.getMappable()) + ")");
                }
            }
        }
        return dr;
    }
    
    /**
     * Same two-route fetch as getOrdersByRemoteIdDataResponse, but it calls /order/new/byRemoteId
     * with the input from getNewOrdersInput.
     */
    private DataResponse getNewOrdersByRemoteIdDataResponse(String url, Store store, int max, boolean fullLoad, int connectTimeout, int readTimeout) throws Exception {
        CustomerOrderRest rest = new CustomerOrderRest();
        ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
        DataResponse dr;
        if (url.equals(RestClient.getServerUrl(store))) {
            Log.p("************ getNewOrdersByRemoteIdDataResponse: SERVER ************: " + url + "/order/new/byRemoteId");
            FetchResult fr = FetchResult.fetchAsString(Rest.put(url + "/order/new/byRemoteId").
                    timeout(connectTimeout).
                    readTimeout(readTimeout).
                    body(objectMapper.writeValueAsString(rest.getNewOrdersInput(store, max))).
                    basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).
                    jsonContent(), connectTimeout, readTimeout);
            if (!fr.getStatus().isSuccess()) {
                if (fr.getStatus().getException() != null) {
                    Log.p("************ getNewOrdersByRemoteIdDataResponse: ERROR ************: " + url + "/order/new/byRemoteId");
                    throw fr.getStatus().getException();
                } else {
                    Log.p("************ getNewOrdersByRemoteIdDataResponse: ERROR ************: " + url + "/order/new/byRemoteId");
                    throw new Exception(fr.getStatus().getMessage());
                }
            }
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData()));
            dr = factory.create(DataResponse.class, map);
        } else {
            Log.p("************ getNewOrdersByRemoteIdDataResponse: Manager.populateAndSendMessageAndWait ************");
            RequestEventMessage msg = new RequestEventMessage("PUT", url + "/order/new/byRemoteId", rest.getNewOrdersInput(store, max));
            msg.setTimeout(readTimeout);
            ResponseEventMessage response = Manager.populateAndSendMessageAndWait(msg);
            if (response == null) {
                Log.p("************ getNewOrdersByRemoteIdDataResponse timeout: " + url);
                throw new RuntimeException("OrderClient.getNewOrdersByRemoteIdDataResponse timeout: " + url);
            }
            if (response.getMappable() instanceof DataResponse) {
                dr = (DataResponse)response.getMappable();
            } else {
                if (response.getMappable() instanceof Status) {
                    throw new RuntimeException(((Status)response.getMappable()).getMessage());                
                } else {
                    throw new RuntimeException("OrderClient.getNewOrdersByRemoteIdDataResponse: " + url + " (" + objectMapper.writeValueAsString(response.getMappable()) + ")");
                }
            }
        }
        return dr;
    }
    
    /**
     * Offset and page size go in the path and no body is sent. For example, offset 100 and max 50
     * request "order/offset/100/max/50" with GET.
     */
    private DataResponse getOrdersByOffsetDataResponse(String url, Store store, int offset, int max, boolean fullLoad, int connectTimeout, int readTimeout) throws Exception {
        new CustomerOrderRest();
        String uriComplement = "order/offset/" + offset + "/max/" + max;
        ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
        DataResponse dr;
        if (url.equals(RestClient.getServerUrl(store))) {
            Log.p("************ getOrdersByOffsetDataResponse: SERVER ************: " + url + "/" + uriComplement);
            FetchResult fr = FetchResult.fetchAsString(Rest.get(url + "/" + uriComplement).
                    timeout(connectTimeout).
                    readTimeout(readTimeout).
                    basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).
                    jsonContent(), connectTimeout, readTimeout);
            if (!fr.getStatus().isSuccess()) {
                if (fr.getStatus().getException() != null) {
                    Log.p("************ getOrdersByOffsetDataResponse: ERROR ************: " + url + "/" + uriComplement);
                    throw fr.getStatus().getException();
                } else {
                    Log.p("************ getOrdersByOffsetDataResponse: ERROR ************: " + url + "/" + uriComplement);
                    throw new Exception(fr.getStatus().getMessage());
                }
            }
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData()));
            dr = factory.create(DataResponse.class, map);
        } else {
            Log.p("************ getOrdersByOffsetDataResponse: Manager.populateAndSendMessageAndWait ************");
            RequestEventMessage msg = new RequestEventMessage("GET", url + "/" + uriComplement, null);
            msg.setTimeout(readTimeout);
            ResponseEventMessage response = Manager.populateAndSendMessageAndWait(msg);
            if (response == null) {
                Log.p("************ getOrdersByOffsetDataResponse timeout: " + url);
                throw new RuntimeException("OrderClient.getOrdersByOffsetDataResponse timeout: " + url);
            }
            if (response.getMappable() instanceof DataResponse) {
                dr = (DataResponse)response.getMappable();
            } else {
                if (response.getMappable() instanceof Status) {
                    throw new RuntimeException(((Status)response.getMappable()).getMessage());                
                } else {
                    throw new RuntimeException("OrderClient.getOrdersByOffsetDataResponse: " + url + " (" + objectMapper.writeValueAsString(response.getMappable()) + ")");
                }
            }
        }
        return dr;
    }
        
    /**
     * Merges every order map in the response in list order, sharing one factory. The six-argument
     * call binds to the overload whose last three parameters are fullLoad, fireSource and
     * fireChangeEvent. So fromServer arrives as fullLoad, fullLoad as fireSource, and fireSource
     * as fireChangeEvent.
     */
    public static void processGetOrdersByRemoteIdData(Store store, DataResponse dataResponse, boolean fromServer, boolean fullLoad, boolean fireSource) throws Exception {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        for (Map map : dataResponse.getData()) {
        	processGetOrdersByRemoteIdMap(store, factory, map, fromServer, fullLoad, fireSource);
        }                    
    }

    /**
     * Passes fireChangeEvent false, so each order created by this path fires its own change event.
     */
    private static boolean processGetOrdersByRemoteIdMap(
            Store store, 
            MappingFactoryAdapter factory, 
            Map map, 
            boolean fullLoad,
            boolean fireSource) throws Exception {
    	return processGetOrdersByRemoteIdMap(store, factory, map, fullLoad, fireSource, false);
    }

    /**
     * Merges one order map under the write lock for its remoteId. An order already held is
     * reloaded through getOrderDetails only when checkPayments accepts the map and the order has
     * no local updates. Otherwise, when fullLoad is false, only its master and version are checked
     * and the order is saved if the check passes. An unknown remoteId creates, fills and adds a
     * new order. Only that case returns true.
     */
    private static boolean processGetOrdersByRemoteIdMap(
            Store store, 
            MappingFactoryAdapter factory, 
            Map map, 
            boolean fullLoad,
            boolean fireSource,
            boolean fireChangeEvent) throws Exception {
        boolean retVal = false;
        boolean fireLoaded = false;
        
        OrderManager orderManager = Manager.getOrderManager();
        String remoteId = factory.getString(map, "remoteId");
        
        ObjectSafe orderSafe = orderManager.getOrderSafe();
        // Everything up to the finally runs under this lock. getOrderDetails takes the same
        // remoteId's write lock again while this one is held.
        orderSafe.lockWriteLock(remoteId);
        try {
            CustomerOrder order = (CustomerOrder)orderManager.getOrder(remoteId);
            if (order != null) {
                if (orderManager.checkPayments(factory, store, order, map) && !orderManager.isUpdated(order)) {
                    // addOrder is called again only when getOrderDetails actually read the map
                    // into the order. When it returns false, the local copy was kept and only its
                    // ids were updated.
                    if (getOrderDetails(factory, orderManager, store, order, null, map)) {
                        orderManager.addOrder(order, false);
                    }
                } else if (!fullLoad){   //Just check signature
                    long latestElapsed = factory.getLong(map, "latestElapsed");
                    String version = factory.getString(map, "version");
                    Date dateUpdated = factory.getDate(map, "dateUpdated");
                    if (orderManager.checkMasterAndVersion(order, factory.getString(map, "master"), version, latestElapsed, dateUpdated)){
                        orderManager.saveOrder(order);
                    }
                }
            } else {
                // The new order is filled before it is added to the manager. That means
                // getOrderDetails does not find it by remoteId and takes its full read path.
                order = orderManager.newOrderFromServer();
                getOrderDetails(factory, Manager.getOrderManager(), store, order, null, map);

                orderManager.addOrder(order, fireSource, false, false, true);
                
                if (order.isOnlineOrder() && !order.isSplitOrder()) {
                    // Boolean.parseBoolean returns true only for the text "true" in any letter
                    // case. A missing parameter therefore turns the dialog off.
                    boolean changeActiveOrder = Boolean.parseBoolean(store.getParam("ONLINE_ORDERING_SHOW_DIALOG_ON_NEW_ORDER"));
                    if (changeActiveOrder) {
                        String onlineOrderTerminalId = store.getParam("ONLINE_ORDERS_TERMINAL_ID");
                        if (onlineOrderTerminalId != null && !onlineOrderTerminalId.isEmpty()) {
                            // Only the terminal whose id matches ONLINE_ORDERS_TERMINAL_ID raises
                            // the new-online-order UI event. A value that is not a number throws
                            // NumberFormatException, which the finally still unlocks for.
                            if (Manager.getTerminal().getId() == Long.parseLong(onlineOrderTerminalId)) {
                                Manager.getUIManager().fireNewOnlineOrder(order.getId());
                            }
                        }
                    }
                }

                retVal = true;
                fireLoaded = true;
            }
        } finally {
            orderSafe.unlockWriteLock(remoteId);
        }

        // The change event is fired after the finally has released the lock. A true
        // fireChangeEvent leaves firing to the caller.
        if (fireLoaded && !fireChangeEvent) {
            orderManager.fireChange(remoteId, false);
        }

        return retVal;
    }
    
    /**
     * Fetches one order with GET "order/remoteId/" plus the id. For example, remoteId "abc" gives
     * "order/remoteId/abc". Unlike the batch fetches, the server reply is used as a raw Map rather
     * than a DataResponse, and another device must answer with a MappableMap. The five-argument
     * merge call binds fromServer to fullLoad and fullLoad to fireSource.
     */
    public void getOrderByRemoteId(String url, Store store, String remoteId, boolean fullLoad) throws Exception {
        String uriComplement = "order/remoteId/" + remoteId;
        ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
        Map map = null;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketOrderHandlerReadTimeout();

        if (url.equals(RestClient.getServerUrl(store))) {
            Log.p("************ getOrderByRemoteId: SERVER ************: " + url + "/" + uriComplement);
            FetchResult fr = FetchResult.fetchAsString(Rest.get(url + "/" + uriComplement).
                    timeout(connectTimeout).
                    readTimeout(readTimeout).
                    basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).
                    jsonContent(), connectTimeout, readTimeout);
            if (!fr.getStatus().isSuccess()) {
                if (fr.getStatus().getException() != null) {
                    Log.p("************ getOrderByRemoteId: ERROR ************: " + url + "/" + uriComplement);
                    throw fr.getStatus().getException();
                } else {
                    Log.p("************ getOrderByRemoteId: ERROR ************: " + url + "/" + uriComplement);
                    throw new Exception(fr.getStatus().getMessage());
                }
            }
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData()));
        } else {
            Log.p("************ getOrderByRemoteId: Manager.populateAndSendMessageAndWait ************");
            RequestEventMessage msg = new RequestEventMessage("GET", url + "/" + uriComplement, null);
            msg.setTimeout(readTimeout);
            ResponseEventMessage response = Manager.populateAndSendMessageAndWait(msg);
            if (response == null) {
                Log.p("************ getOrderByRemoteId timeout: " + url);
                throw new RuntimeException("OrderClient.getOrderByRemoteId timeout: " + url);
            }
            if (response.getMappable() instanceof MappableMap) {
                map = ((MappableMap)response.getMappable()).getMap();
            } else {
                if (response.getMappable() instanceof Status) {
                    throw new RuntimeException(((Status)response.getMappable()).getMessage());                
                } else {
                    throw new RuntimeException("OrderClient.getOrderByRemoteId: " + url + " (" + objectMapper.writeValueAsString(response.getMappable()) + ")");
                }
            }
        }
        
        // The map can be null only if the JSON parser returned null; otherwise a failed fetch has
        // already thrown.
        if (map != null) {
            processGetOrdersByRemoteIdMap(
                    store, 
                    new MappingFactoryAdapter(store, store, store),
                    map,
                    url.equals(RestClient.getServerUrl(store)),
                    fullLoad);
        }
    }

    /**
     * Re-fetches one order and classifies the outcome. The write lock for its remoteId is held
     * across the whole fetch, so other merges of this order wait.
     */
    public int getOrderByRemoteId(String url, OrderManager orderManager, Store store, CustomerOrder order, Date currentTime) throws Exception {
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            // These are copied before the fetch because a merge reads new data into the existing
            // CustomerOrder object. Reading them afterwards would compare the order with itself.
            String version = order.getVersion();
            long latestElapsed = order.getLatestElapsed();

            getOrderByRemoteId(url, store, order.getRemoteId(), true);
            
            // The order is looked up again because the fetch may have added or changed it. If no
            // order with this remoteId exists afterwards, the result is ORDER_NOT_FOUND.
            CustomerOrder afterOrder = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
            if (afterOrder == null) {
                return ORDER_NOT_FOUND;
            } else if (afterOrder.isNewer(version, latestElapsed, currentTime)) {
                return ORDER_UPDATED;
            } else {
                return ORDER_NOT_UPDATED;
            }
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }
    
    public CustomerOrder getPreviousOrder(String url, OrderManager orderManager, Store store, long orderId, long orderTime) throws Exception {
        return getPreviousNextOrder(url, orderManager, store, orderId, orderTime, true);
    }

    public CustomerOrder getNextOrder(String url, OrderManager orderManager, Store store, long orderId, long orderTime) throws Exception {
        return getPreviousNextOrder(url, orderManager, store, orderId, orderTime, false);
    }

    /**
     * Applies incoming data, taken from map or from cloneOrder when it is non-null, to order under
     * the remoteId write lock. Returns true when the data was read into order, and false when
     * order was kept because it is not older and the manager already holds it. In both cases
     * setWasMaster(false) runs before unlocking.
     */
    protected static boolean getOrderDetails(MappingFactoryAdapter factory, OrderManager orderManager, Store store, CustomerOrder order, CustomerOrder cloneOrder, Map map) throws Exception {
        boolean retVal = true;
        
        ObjectSafe orderSafe = orderManager.getOrderSafe();
        String remoteId = cloneOrder == null ? factory.getString(map, "remoteId") : cloneOrder.getRemoteId();
        orderSafe.lockWriteLock(remoteId);
        try {
            long latestElapsed = cloneOrder == null ? factory.getLong(map, "latestElapsed") : cloneOrder.getLatestElapsed();
            String version = cloneOrder == null ? factory.getString(map, "version") : cloneOrder.getVersion();
            Date dateUpdated = cloneOrder == null ? factory.getDate(map, "dateUpdated") : cloneOrder.getDateUpdated();        
            int type = cloneOrder == null ? factory.getInteger(map, "type") : cloneOrder.getType();
            Date systemTime = new Date();
            
            // Keeping the local copy still requires the server's ids. A temporary order is built
            // only to copy them across with populateIds.
            if (!order.isOlder(version, latestElapsed, dateUpdated) && orderManager.contains(remoteId)) {
                CustomerOrder tmpOrder;
                if (cloneOrder == null) {
                    tmpOrder = factory.create(CustomerOrder.class, map);
                } else {
                    tmpOrder = cloneOrder;
                    // retVal is used here to mark ownership: a temporary order made by the factory
                    // is released, while the caller's cloneOrder is not. retVal is then set to
                    // false in both cases.
                    retVal = false;
                }

                try {
                    OrderManager.populateIds(order, tmpOrder);
                } finally {
                    if (retVal) {
                        tmpOrder.release();
                    }
                }
                
                retVal = false;
            } else {
                
                OrderBackupManager orderBackupManager = null;
                // The backup manager is attached only for online orders on the terminal named in
                // ONLINE_ORDERS_TERMINAL_ID. It receives the order before release() and read() run
                // on it.
                if (CustomerOrder.isOnlineOrder(type)) {
                    String onlineOrderTerminalId = store.getParam("ONLINE_ORDERS_TERMINAL_ID");
                    if (onlineOrderTerminalId != null && !onlineOrderTerminalId.isEmpty()) {
                        if (Manager.getTerminal().getId() == Long.parseLong(onlineOrderTerminalId)) {
                            orderBackupManager = new OrderBackupManager();
                            orderBackupManager.setOrder(order);
                        }
                    }
                }
                
                order.release();
                
                // With no map, the clone is written to a map by the same factory and read from
                // that, so both sources go through the same read path.
                order.read(factory, map == null ? cloneOrder.write(factory, false) : map);
                // Listeners are registered again after the read, which follows the release.
                orderManager.addListeners(order);
                
                order.resetUpdated();
                
                if (orderBackupManager != null) {
                    // The clone and the final copies give the background job its own snapshot. It
                    // runs after this method has unlocked and returned, so it does not touch the
                    // live order.
                    final CustomerOrder printOrder = orderManager.cloneOrder(order, true, true, true, true, true);
                    final OrderBackupManager backupManager = orderBackupManager;
                    runPrinterManagerThread.run(() -> {
                        Manager.runPrinterManager(printOrder, backupManager, null, true);
                    });
                }
            }
            order.setWasMaster(false);
        } finally {
            orderSafe.unlockWriteLock(remoteId);
        }

        return retVal;
    }
    
    /**
     * Delegates with changeMaster false.
     */
    public boolean writeOrder(String url, OrderManager orderManager, Store store, CustomerOrder order, Vector<com.selnoto.MainSelection> removedSelections, Vector<com.selnoto.MainSelection> selections, Vector<com.selnoto.CustomerOrderDiscount> removedDiscounts, Vector<com.selnoto.CustomerOrderDiscount> discounts) throws Exception {
        return writeOrder(url, orderManager, store, order, removedSelections, selections, removedDiscounts, discounts, false);
    }

    /**
     * Delegates with changeMaster true.
     */
    public boolean writeOrderAndChangeMaster(String url, OrderManager orderManager, Store store, CustomerOrder order, Vector<com.selnoto.MainSelection> removedSelections, Vector<com.selnoto.MainSelection> selections, Vector<com.selnoto.CustomerOrderDiscount> removedDiscounts, Vector<com.selnoto.CustomerOrderDiscount> discounts) throws Exception {
        return writeOrder(url, orderManager, store, order, removedSelections, selections, removedDiscounts, discounts, true);
    }
    
    /**
     * Sends local edits of an order and then applies the reply. The route is chosen by
     * isServerUrl, so the scheme does not matter. Removed selections and removed discounts are
     * sent when non-null. All of the order's own discounts and activity logs are sent when
     * present. The method returns true once the reply is processed; every failure throws instead.
     */
    public boolean writeOrder(String url, OrderManager orderManager, Store store, CustomerOrder order, Vector<com.selnoto.MainSelection> removedSelections, Vector<com.selnoto.MainSelection> selections, Vector<com.selnoto.CustomerOrderDiscount> removedDiscounts, Vector<com.selnoto.CustomerOrderDiscount> discounts, boolean changeMaster) throws Exception {
        boolean fromServer = isServerUrl(store, url);
        com.selnoto.rest.internal.CustomerOrderRest.OrderData orderData = new com.selnoto.rest.internal.CustomerOrderRest.OrderData();
        order.getTotal();
        
        orderData.setOrder(order);
        if(removedSelections != null){
            ArrayList<com.selnoto.MainSelection> removedSelectionList = new ArrayList();
            for(com.selnoto.MainSelection ms : removedSelections){
                removedSelectionList.add(ms);
            }
            orderData.setRemovedSelections(removedSelectionList);
        }
        
        // A new order sent to the server takes all of its own selections. Otherwise only the given
        // selections are sent, and only when there is at least one. For example, an existing order
        // passed two changed selections sends just those two.
        if ((order.isNew() && fromServer) || (selections != null && selections.size() > 0)) {
            ArrayList<com.selnoto.MainSelection> selectionList = new ArrayList();
            Iterable selectionSource = (order.isNew() && fromServer) ? order.getSelections() : selections;
            for (Object ms : selectionSource) {
                selectionList.add((com.selnoto.MainSelection) ms);
            }
            orderData.setSelections(selectionList);
        }

        if (order.getDiscountCount() > 0) {
            ArrayList<com.selnoto.CustomerOrderDiscount> discountList = new ArrayList();
            for (com.selnoto.CustomerOrderDiscount d : order.getDiscounts()) {
                discountList.add(d);
            }
            orderData.setDiscounts(discountList);
        }

        if(removedDiscounts != null) {
            ArrayList<com.selnoto.CustomerOrderDiscount> removedDiscountList = new ArrayList();
            for(com.selnoto.CustomerOrderDiscount d : removedDiscounts){
                removedDiscountList.add(d);
            }
            orderData.setRemovedDiscounts(removedDiscountList);
        }
        
        ArrayList<OrderActivityLog> logList = new ArrayList<>();
        Enumeration<OrderActivityLog> enumLogList = order.getActivityLogs();
        while (enumLogList.hasMoreElements()) {
            logList.add(enumLogList.nextElement());
        }
        if (!logList.isEmpty()) {
            orderData.setLogs(logList);
        }
        
        ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
        DataResponse dr;
        if (fromServer) {
            int connectTimeout = Configuration.getSocketConnectTimeout();
            // Writes use the general socket read timeout, not the order handler timeout used by
            // fetches. The other-device route sets no timeout on its message.
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult fr = FetchResult.fetchAsString(Rest.put(url + "/order").
                    timeout(connectTimeout).
                    readTimeout(readTimeout).
                    body(objectMapper.writeValueAsString(orderData)).
                    basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).
                    jsonContent(), connectTimeout, readTimeout);


            if (!fr.getStatus().isSuccess()) {
                if (fr.getStatus().getException() != null) {
                    throw fr.getStatus().getException();
                } else {
                    throw new Exception(fr.getStatus().getMessage());
                }
            } 
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData()));
            try {
                dr = factory.create(DataResponse.class, map);
            } catch (Exception e) {
                Manager.sendExceptionEmail(store.getExtendedName() + ": OrderClient.writeOrder factory.create - " + (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), "ORDER DATA:\n\n" + objectMapper.writeValueAsString(orderData) + "\n\nResponse:\n\n" + objectMapper.writeValueAsString(map), e);
                Log.p("ORDER DATA:");
                Log.p(objectMapper.writeValueAsString(orderData));
                Log.p("Response:");
                Log.p(objectMapper.writeValueAsString(map));
                throw e;
            }
        } else {
            RequestEventMessage msg = new RequestEventMessage("PUT", url + "/order", orderData);
            ResponseEventMessage response = Manager.populateAndSendMessageAndWait(msg);
            if (response == null) {
                throw new RuntimeException("OrderClient.writeOrder timeout: " + url);
            }
            if (response.getMappable() instanceof DataResponse) {
                dr = (DataResponse)response.getMappable();
            } else {
                if (response.getMappable() instanceof Status) {
                    Status status = (Status)response.getMappable();
                    String message = status.getMessage();
                    // A remote terminal reports a wrong master as a Status message that begins
                    // with the exception's class name. It is turned back into a
                    // WrongMasterException holding only the text after "ClassName: ". For example,
                    // "com.selnoto.touchscreen.WrongMasterException: abc" yields "abc".
                    if (message != null && message.startsWith(WrongMasterException.class.getName())) {
                        throw new WrongMasterException(message.substring((WrongMasterException.class.getName() + ": ").length()));
                    } else {
                        throw new RuntimeException(status.getMessage());                
                    }
                } else {
                    throw new RuntimeException("orderClient.writeOrder: " + url + " (" + objectMapper.writeValueAsString(response.getMappable()) + ")");
                }
            }
        }
        
        if (dr != null) {
            // The device's notion of current time is updated from the response before the order is
            // processed.
            StoreClient.setCurrentTime(store, dr.getCurrentTime().getTime(), url);
            processWriteOrderData(store, order, dr, true);
        }
        
        return true;
    }

    /**
     * Applies the reply to a write. It reads only the first data map, so an empty data list throws
     * IndexOutOfBoundsException. The server id is stored and activity logs are cleared because
     * they have been sent. An order that still has new payments or local updates keeps its content
     * and takes only dateUpdated. Otherwise it is fully reloaded through getOrderDetails.
     */
    public static void processWriteOrderData(Store store, CustomerOrder order, DataResponse response, boolean fullLoad) throws Exception {
        MappingFactoryAdapter factory          = new MappingFactoryAdapter(store, store, store);
        OrderManager orderManager       = Manager.getOrderManager();
        List<Map> data                  = response.getData();
        boolean updateDate              = false;
        Map map                         = data.get(0);
        
        order.setId(factory.getLong(map, "id"));
        Manager.getOrderManager().cleanOrder(order);
        order.removeAllActivityLogs();
        
        if (order.containsNewPayments() || orderManager.isUpdated(order)) {
            // writeOrder passes fullLoad true, so this master and version check runs only for
            // other callers.
            if (!fullLoad) {
                long latestElapsed = factory.getLong(map, "latestElapsed");
                String version = factory.getString(map, "version");
                Date dateUpdated = factory.getDate(map, "dateUpdated");
                if (orderManager.checkMasterAndVersion(order, factory.getString(map, "master"), version, latestElapsed, dateUpdated)) {
                    orderManager.saveOrder(order);
                }
            }
            updateDate = true;
        } else {
            getOrderDetails(factory, orderManager, store, order, null, map);
        }
        
        if (updateDate) {
            order.setDateUpdated(factory.getDate(map, "dateUpdated"));
        }

        // As in processGetOrdersDataResponse: pending changes are flagged when the response is
        // dated later than the store.
        store.setStoreChangesPending(response.getDateUpdated().getTime() > store.getStoreDateUpdated().getTime());
    }
    
    /**
     * Same two-route send as writeOrder, with a PaymentData holding the payment and its order sent
     * to /order/payment. Afterwards the payment's server id and the order's state are taken from
     * the reply.
     */
    public void writePayment(String url, OrderManager orderManager, Store store, Payment payment) throws Exception {
        boolean fromServer = isServerUrl(store, url);
        com.selnoto.rest.internal.CustomerOrderRest.PaymentData paymentData = new com.selnoto.rest.internal.CustomerOrderRest.PaymentData();
        ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
        DataResponse dr;

        paymentData.setPayment(payment);
        paymentData.setOrder(payment.getOrder());
        
        if (fromServer) {
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult fr = FetchResult.fetchAsString(Rest.put(url + "/order/payment").
                    timeout(connectTimeout).
                    readTimeout(readTimeout).
                    body(objectMapper.writeValueAsString(paymentData)).
                    basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).
                    jsonContent(), connectTimeout, readTimeout);
            if (!fr.getStatus().isSuccess()) {
                if (fr.getStatus().getException() != null) {
                    throw fr.getStatus().getException();
                } else {
                    throw new Exception(fr.getStatus().getMessage());
                }
            } 
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fr.getResponseData()));
            try {
                dr = factory.create(DataResponse.class, map);
            } catch (Exception e) {
                Manager.sendExceptionEmail(store.getExtendedName() + ": OrderClient.writePayment factory.create - " + (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), "PAYMENT DATA:\n\n" + objectMapper.writeValueAsString(paymentData) + "\n\nResponse:\n\n" + objectMapper.writeValueAsString(map), e);
                Log.p("PAYMENT DATA:");
                Log.p(objectMapper.writeValueAsString(paymentData));
                Log.p("Response:");
                Log.p(objectMapper.writeValueAsString(map));
                throw e;
            }
        } else {
            RequestEventMessage msg = new RequestEventMessage("PUT", url + "/order/payment", paymentData);
            ResponseEventMessage response = Manager.populateAndSendMessageAndWait(msg);
            if (response == null) {
                throw new RuntimeException("OrderClient.writeOrder timeout: " + url);
            }
            if (response.getMappable() instanceof DataResponse) {
                dr = (DataResponse)response.getMappable();
            } else {
                if (response.getMappable() instanceof Status) {
                    throw new RuntimeException(((Status)response.getMappable()).getMessage());                
                } else {
                    throw new RuntimeException("orderClient.writeOrder: " + url + " (" + objectMapper.writeValueAsString(response.getMappable()) + ")");
                }
            }
        }
        
        if (dr != null) {
            StoreClient.setCurrentTime(store, dr.getCurrentTime().getTime(), url);
            processWritePaymentData(store, payment, dr, true);
        }
    }

    /**
     * Finds this payment in the reply's "payments" list by remoteId and stores the server id. Only
     * the first match is used, and a null id leaves the local id unchanged. The order is then
     * handled like processWriteOrderData: it keeps its content while it has new payments or
     * updates, and is otherwise reloaded from the first data map.
     */
    public static void processWritePaymentData(Store store, Payment payment, DataResponse response, boolean fullLoad) throws Exception {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        OrderManager orderManager = Manager.getOrderManager();
        CustomerOrder order = (CustomerOrder)payment.getOrder();
        List<Map> data = response.getData();
        boolean updateDate = false;
        Map map = data.get(0);

        List<Map> paymentList = (ArrayList)map.get("payments");
        if (paymentList != null) {
            for (Map paymentMap : paymentList) {
                String remoteId = factory.getString(paymentMap, "remoteId");
                if (remoteId != null && remoteId.equals(payment.getRemoteId())) {
                    Long paymentId = factory.getLong(paymentMap, "id");
                    if (paymentId != null) {
                        payment.setId(paymentId);
                    }                    
                    break;
                }
            }
        }
        
        orderManager.cleanPayment(order, payment);

        if (order.containsNewPayments() || orderManager.isUpdated(order)) {
            if (!fullLoad) {
                long latestElapsed = factory.getLong(map, "latestElapsed");
                String version = factory.getString(map, "version");
                Date dateUpdated = factory.getDate(map, "dateUpdated");
                if (orderManager.checkMasterAndVersion(order, factory.getString(map, "master"), version, latestElapsed, dateUpdated)) {
                    orderManager.saveOrder(order);
                }
            }
            updateDate = true;
        } else {
            getOrderDetails(factory, orderManager, store, order, null, response.getData().get(0));
        }

        if (updateDate) {
            order.setDateUpdated(factory.getDate(map, "dateUpdated"));
        }

        store.setStoreChangesPending(response.getDateUpdated().getTime() > store.getStoreDateUpdated().getTime());
    }

    /**
     * Defaults clearMasters to false.
     */
    public boolean hasUpdatesPending(String url) throws Exception {
        return hasUpdatesPending(url, false);
    }
    
    /**
     * Only another device is asked; the server URL always gives false. The answer is the
     * MappableMap's "value" string parsed with Boolean.parseBoolean. A Status reply becomes an
     * exception, and any other reply gives false. For example, clearMasters true requests url +
     * "/order/hasUpdatesPending/true".
     */
    public boolean hasUpdatesPending(String url, boolean clearMasters) throws Exception {
        boolean fromServer = isServerUrl(Manager.getStore(), url);
        if (!fromServer) {
            ResponseEventMessage message = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", url + "/order/hasUpdatesPending/" + clearMasters, null));
            if (message.getMappable() != null) {
                if (message.getMappable() instanceof MappableMap) {
                    Map map = ((MappableMap)message.getMappable()).getMap();
                    return Boolean.parseBoolean((String)map.get("value"));
                } else if (message.getMappable() instanceof Status) {
                    throw new Exception(((Status)message.getMappable()).getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Same query for one user, for example user 7 with clearMasters true gives
     * "/order/hasUpdatesPending/user/7/true". Unlike the overload without a user, a Status reply
     * here gives false rather than an exception.
     */
    public boolean hasUpdatesPending(String url, User user, boolean clearMasters) throws Exception {
        boolean fromServer = isServerUrl(Manager.getStore(), url);
        if (!fromServer) {
            ResponseEventMessage message = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", url + "/order/hasUpdatesPending/user/" + user.getId() + "/" + clearMasters, null));
            if (message.getMappable() != null && message.getMappable() instanceof MappableMap) {
                Map map = ((MappableMap)message.getMappable()).getMap();
                return Boolean.parseBoolean((String)map.get("value"));
            }
        }
        return false;
    }

    public CustomerOrder getArchivedOrderById(String url, OrderManager orderManager, Store store, long orderId) throws Exception {
        return null;
    }

    public CustomerOrder getArchivedOrderByRemoteId(String url, OrderManager orderManager, Store store, long archiveId, String remoteId) throws Exception {
        return null;
    }

    public static String getServerUrl(Store store) {
        return RestClient.getServerUrl(store);
    }
    
    public static boolean isServerUrl(Store store, String url) {
        String s = getServerUrl(store);
        int pos = s.indexOf("://");
        if (pos != -1) {
            s = s.substring(pos);
        } 
        pos = url.indexOf("://");
        if (pos != -1) {
            url = url.substring(pos);
        } 
        return s.equals(url);
    }
    
    /**
     * Both getUrl overloads pass straight through to RestClient.
     */
    public static String getUrl(Store store) {
        return RestClient.getUrl(store);
    }

    public static String getUrl(String path) {
        return RestClient.getUrl(path);
    }
   
    /**
     * Chooses where to send an order. A non-empty master that differs from this device's local
     * address is turned into a URL by getUrl(master); every other case uses
     * RestClient.getServerUrl(). If the local address lookup throws UnknownHostException, localIp
     * stays null and the server URL is used.
     */
    public static String getUrl(Store store, CustomerOrder order) {
        String url;
        String master = order.getMaster();
        String localIp = null;
        try {
        	localIp = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
        }
        if (localIp != null && master != null && master.length() > 0 && !master.equals(localIp)) {
            url = getUrl(master);
        } else {
            url = RestClient.getServerUrl();
        }
        return url;
    }

    private CustomerOrder getPreviousNextOrder(String url, OrderManager orderManager, Store store, long orderId, long orderTime, boolean previous) throws Exception {
        return null;
    }
}
