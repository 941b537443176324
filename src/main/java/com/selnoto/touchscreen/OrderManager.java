package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.StoreNotOpenException;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.util.EventObject;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Status;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    public static final int MAX_TRIES_BEFORE_MASTER_CHANGE = 5;
    private final static String filename = "orderManager.dat";
    private final static String orderRemoteIdSeqFilename = "orderId.dat";
    /**
     * The exception is instantiated once, at class load, only to capture its runtime class name as
     * a string.
     */
    private static String storeNotOpenExceptionClassName = new StoreNotOpenException().getClass().getName();
    private static String orderInUseExceptionClassName = new OrderInUseException().getClass().getName();
    private static int WRITE_LOCK_TIMEOUT = 500;
    private static int CHECK_GATEWAY_EVERY_N_TH_TIME = 10;

    /**
     * Number of decimal digits in Long.MAX_VALUE: 9223372036854775807 gives 19.
     */
    public static final int LONG_MAX_DIGITS = Long.toString(Long.MAX_VALUE).length();
    private static final Object generateOrderRemoteIdLock = new Object();
    private static int lastOrderRemoteIdSeq = -1;
    /**
     * The platform's separator is appended, so with "/" this is "orders/".
     */
    public static final String ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();
    private static boolean fireSynchronizeAllEventPending = false;

    protected final ReentrantLock lock = NativeLookup.create(ReentrantLock.class);
    protected final ReentrantLock orderLock = NativeLookup.create(ReentrantLock.class);
    protected ObjectSafe orderSafe = new ObjectSafe();
    protected CustomerOrder order = null;
    protected String orderRemoteId = "";
    protected String lastOrderRemoteId = null;
    protected Store store = null;
    protected CustomerOrder currentOrder = null;
    protected StoreManager storeManager = null;
    protected boolean forceCallProcess = true;
    protected Exception masterOrderException = null;
    protected int checkGatewayCounter = 0;
    protected boolean debug = false;
    protected long lastHttpsHostnameWrong = 0;
    protected boolean retrievedOrdersFromStorage = false;
    protected final Vector<Payment> paymentQueue = new Vector();
    /**
     * isOrdersSynchronized is false while this table holds any entry.
     */
    protected final Hashtable<String, String> orderQueue = new Hashtable();
    protected final Hashtable<String, Integer> failureQueue = new Hashtable();
    protected final Vector<String> tried = new Vector();
    protected final Vector<OrderManagerChangeListener> changeListeners = new Vector();
    /**
     * The data string is a terminal network name; null or "" means the store's own URL. Nothing is
     * done in demo mode or for a disabled terminal. A fetch failure is logged and rethrown so the
     * executor sees the run as failed.
     */
    protected TaskExecutor taskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String data) throws Exception {
            if (!Selnoto.isDemoMode()) {
                Terminal terminalDB = Manager.getStore().getTerminal(data);
                if (isDebug()) {
                    Log.p("***** Orders SYNCHRONIZE ALL: " + data + " *****");
                }
                if (terminalDB != null && terminalDB.isDisabled()) {
                    Log.p("***** OrderManager taskExecutor Terminal disabled: " + data + " *****");
                } else {
                    try {
                        new OrderClient().getOrdersByRemoteId(data == null || data.equals("") ? RestClient.getUrl(store) : RestClient.getUrl(data), store, 1);
                    } catch (Exception e) {
                        Log.e(e);
                        throw e;
                    }
                }
            }
        }
    };
    /**
     * The data string is ignored. Each run verifies orders for all terminal network names.
     */
    protected TaskExecutor verifyOrderTaskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String data) throws Exception {
            if (!Selnoto.isDemoMode()) {
                verifyOrders(storeManager.getTerminalNetworkNames());
            }
        }
    };

    public static interface OrderManagerChangeListener {
        /**
         * When the order being listened to is changed, this listener will be called
         *
         * @param eventObject
         */
        public void fireChange(EventObject eventObject);
    }

    /**
     * Constructor
     */
    public OrderManager() {
        // store stays null with this constructor. read, setOrder and the task executor all
        // dereference it, so it has to be assigned before they are used.
        super();
        taskExecutor.setName("OrderManagerTaskExecutor");
    }

    public OrderManager(final Store store) {
        this();
        this.store = store;
    }

    /**
     * Rebuilds the pending change sets from a map in the shape produced by write. super.read runs
     * first so the orders exist for the lookups below. Every list except paymentQueue must be
     * present. A missing one throws before any entry is read, but write always puts all of them.
     */
    @Override
    public void read(MappingFactory mappingProvider, Map value) throws Exception {
        super.read(mappingProvider, value);
        synchronized (collectionsLock) {
            for (Map map : (ArrayList<Map>) value.get("deletedOrders")) {
                // Each entry has its own try, so one unreadable entry is skipped and the rest
                // still load.
                try {
                    CustomerOrder support = (CustomerOrder) super.getOrder(mappingProvider.getLong(map, "id").longValue());
                    // A deleted order no longer held by the manager is recreated as a stub
                    // carrying only its id and server.
                    if (support == null) {
                        support = new CustomerOrder(store, mappingProvider.getLong(map, "id").longValue());
                        support.setServer(store.getUser(mappingProvider.getLong(map, "serverId").longValue()));
                    }
                    deletedOrders.addElement(support);
                } catch (Exception e) {
                }
            }
            for (String remoteId : (ArrayList<String>) value.get("updatedOrders")) {
                try {
                    CustomerOrder support = (CustomerOrder) super.getOrder(remoteId);
                    // Updated orders, selections and discounts are stored only by remote id.
                    // Entries that no longer resolve against the loaded orders are dropped.
                    if (support != null) {
                        updatedOrders.addElement(support);
                    }
                } catch (Exception e) {
                }
            }
            for (Map<String, Map> map : (ArrayList<Map<String, Map>>) value.get("deletedSelections")) {
                try {
                    CustomerOrder support = (CustomerOrder) super.getOrder(mappingProvider.getString(map, "remoteId"));
                    if (support != null) {
                        Vector<com.selnoto.MainSelection> supportDeleteSelections = deletedSelections.get(support);
                        // The vector is created only when there is something to add. An empty list
                        // leaves no entry in the map, and the loop below does not run.
                        if (!((ArrayList<Map>) map.get("selections")).isEmpty() && supportDeleteSelections == null) {
                            supportDeleteSelections = new Vector<com.selnoto.MainSelection>();
                            deletedSelections.put(support, supportDeleteSelections);
                        }
                        for (Map m : (ArrayList<Map>) map.get("selections")) {
                            // Deleted selections no longer exist in the order, so they are rebuilt
                            // as new objects holding only id, remote id and changedBy.
                            MainSelection selection = new MainSelection(support);
                            selection.setId(mappingProvider.getLong(m, "id"));
                            selection.setRemoteId(mappingProvider.getString(m, "remoteId"));
                            // changedBy is optional: write omits the key when it is null, and here
                            // it reads back as null.
                            selection.setChangedBy(mappingProvider.getLong(m, "changedBy") == null ? null : store.getUser(mappingProvider.getLong(m, "changedBy").longValue()));
                            selection.setParent(support);
                            supportDeleteSelections.addElement(selection);
                        }
                    }
                } catch (Exception e) {
                }
            }
            for (Map<String, Map> map : (ArrayList<Map<String, Map>>) value.get("updatedSelections")) {
                try {
                    CustomerOrder support = (CustomerOrder) super.getOrder(mappingProvider.getString(map, "remoteId"));
                    if (support != null) {
                        Vector<com.selnoto.MainSelection> supportUpdateSelections = updatedSelections.get(support);
                        if (!((ArrayList<Map>) map.get("selections")).isEmpty() && supportUpdateSelections == null) {
                            supportUpdateSelections = new Vector<com.selnoto.MainSelection>();
                            updatedSelections.put(support, supportUpdateSelections);
                        }
                        for (String remoteId : (ArrayList<String>) map.get("selections")) {
                            com.selnoto.MainSelection selection = (com.selnoto.MainSelection) support.getSelection(remoteId);
                            if (selection != null) {
                                supportUpdateSelections.addElement(selection);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            for (Map<String, Map> map : (ArrayList<Map<String, Map>>) value.get("deletedDiscounts")) {
                try {
                    CustomerOrder support = (CustomerOrder) super.getOrder(mappingProvider.getString(map, "remoteId"));
                    if (support != null) {
                        Vector<com.selnoto.CustomerOrderDiscount> supportDeleteDiscounts = deletedDiscounts.get(support);
                        if (!((ArrayList<Map>) map.get("discounts")).isEmpty() && supportDeleteDiscounts == null) {
                            supportDeleteDiscounts = new Vector<com.selnoto.CustomerOrderDiscount>();
                            deletedDiscounts.put(support, supportDeleteDiscounts);
                        }
                        for (Map m : (ArrayList<Map>) map.get("discounts")) {
                            CustomerOrderDiscount discount = new CustomerOrderDiscount(support);
                            discount.setId(mappingProvider.getLong(m, "id"));
                            discount.setRemoteId(mappingProvider.getString(m, "remoteId"));
                            supportDeleteDiscounts.addElement(discount);
                        }
                    }
                } catch (Exception e) {
                }
            }
            for (Map<String, Map> map : (ArrayList<Map<String, Map>>) value.get("updatedDiscounts")) {
                try {
                    CustomerOrder support = (CustomerOrder) super.getOrder(mappingProvider.getString(map, "remoteId"));
                    if (support != null) {
                        Vector<com.selnoto.CustomerOrderDiscount> supportUpdateDiscounts = updatedDiscounts.get(support);
                        if (!((ArrayList<Map>) map.get("discounts")).isEmpty() && supportUpdateDiscounts == null) {
                            supportUpdateDiscounts = new Vector<com.selnoto.CustomerOrderDiscount>();
                            updatedDiscounts.put(support, supportUpdateDiscounts);
                        }
                        for (String remoteId : (ArrayList<String>) map.get("discounts")) {
                            CustomerOrderDiscount discount = (CustomerOrderDiscount) support.getDiscount(remoteId);
                            if (discount != null) {
                                supportUpdateDiscounts.addElement(discount);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            for (Map<String, Map> map : (ArrayList<Map<String, Map>>) value.get("payments")) {
                try {
                    CustomerOrder support = (CustomerOrder) super.getOrder(mappingProvider.getString(map, "remoteId"));
                    if (support != null) {
                        Vector<com.selnoto.Payment> supportPayments = payments.get(support);
                        for (String remoteId : (ArrayList<String>) map.get("payments")) {
                            Payment payment = (Payment) support.getPayment(remoteId);
                            if (payment != null) {
                                // A payment already listed for the order is skipped, so duplicates
                                // in the stored list collapse. The remote-id index is updated only
                                // together with the list, which keeps the two in step.
                                if (supportPayments == null || !supportPayments.contains(payment)) {
                                    if (supportPayments == null) {
                                        supportPayments = new Vector<com.selnoto.Payment>();
                                        payments.put(support, supportPayments);
                                    }
                                    supportPayments.addElement(payment);
                                    orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), support.getRemoteId());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            // queued payments belong to dummy orders rebuilt from the stored order data
            ArrayList<Map> paymentQueueMaps = (ArrayList<Map>) value.get("paymentQueue");
            // An absent paymentQueue key leaves the queue unchanged.
            if (paymentQueueMaps != null) {
                for (Map map : paymentQueueMaps) {
                    CustomerOrder customerOrderDummy = new CustomerOrder();
                    customerOrderDummy.setId(mappingProvider.getLong(map, "orderId"));
                    customerOrderDummy.setRemoteId(mappingProvider.getString(map, "orderRemoteId"));
                    customerOrderDummy.setType(mappingProvider.getInteger(map, "orderType"));
                    customerOrderDummy.setDummy(true);
                    Payment payment = new Payment(customerOrderDummy);
                    payment.read(mappingProvider, (Map) map.get("payment"));
                    paymentQueue.addElement(payment);
                }
            }
        }
    }

    /**
     * Produces the map read expects. Deleted entities are written with their ids because they
     * cannot be looked up again. Updated ones are written by remote id only. Everything is written
     * under collectionsLock so the sets form one snapshot.
     */
    @Override
    public Map write(MappingFactory mappingProvider, boolean preserveId) {
        Map map = super.write(mappingProvider, preserveId);
        synchronized (collectionsLock) {
            ArrayList deletedOrdersMaps = new ArrayList();
            map.put("deletedOrders", deletedOrdersMaps);
            for (com.selnoto.CustomerOrder customerOrder : deletedOrders) {
                HashMap customerOrderMap = new HashMap();
                deletedOrdersMaps.add(customerOrderMap);
                mappingProvider.put(customerOrderMap, "id", customerOrder.getId());
                // Every deleted order must have a server here, and read uses it to rebuild the
                // stub.
                mappingProvider.put(customerOrderMap, "serverId", customerOrder.getServer().getId());
            }
            ArrayList updatedOrdersRemoteIds = new ArrayList();
            map.put("updatedOrders", updatedOrdersRemoteIds);
            for (com.selnoto.CustomerOrder customerOrder : updatedOrders) {
                updatedOrdersRemoteIds.add(customerOrder.getRemoteId());
            }
            ArrayList deletedSelectionsMaps = new ArrayList();
            map.put("deletedSelections", deletedSelectionsMaps);
            for (Map.Entry<com.selnoto.CustomerOrder, Vector<com.selnoto.MainSelection>> entry : deletedSelections.entrySet()) {
                Map orderSelections = new HashMap();
                deletedSelectionsMaps.add(orderSelections);
                mappingProvider.put(orderSelections, "remoteId", entry.getKey().getRemoteId());
                ArrayList selectionMaps = new ArrayList();
                orderSelections.put("selections", selectionMaps);
                for (com.selnoto.MainSelection selection : entry.getValue()) {
                    HashMap selectionMap = new HashMap();
                    selectionMaps.add(selectionMap);
                    mappingProvider.put(selectionMap, "id", selection.getId());
                    mappingProvider.put(selectionMap, "remoteId", selection.getRemoteId());
                    if (selection.getChangedBy() != null) {
                        mappingProvider.put(selectionMap, "changedBy", selection.getChangedBy().getId());
                    }
                }
            }
            ArrayList updatedSelectionsMaps = new ArrayList();
            map.put("updatedSelections", updatedSelectionsMaps);
            for (Map.Entry<com.selnoto.CustomerOrder, Vector<com.selnoto.MainSelection>> entry : updatedSelections.entrySet()) {
                Map orderSelections = new HashMap();
                updatedSelectionsMaps.add(orderSelections);
                mappingProvider.put(orderSelections, "remoteId", entry.getKey().getRemoteId());
                ArrayList selectionMaps = new ArrayList();
                orderSelections.put("selections", selectionMaps);
                for (com.selnoto.MainSelection selection : entry.getValue()) {
                    selectionMaps.add(selection.getRemoteId());
                }
            }
            ArrayList deletedDiscountsMaps = new ArrayList();
            map.put("deletedDiscounts", deletedDiscountsMaps);
            for (Map.Entry<com.selnoto.CustomerOrder, Vector<com.selnoto.CustomerOrderDiscount>> entry : deletedDiscounts.entrySet()) {
                Map orderDiscounts = new HashMap();
                deletedDiscountsMaps.add(orderDiscounts);
                mappingProvider.put(orderDiscounts, "remoteId", entry.getKey().getRemoteId());
                ArrayList discounts = new ArrayList();
                orderDiscounts.put("discounts", discounts);
                for (com.selnoto.CustomerOrderDiscount discount : entry.getValue()) {
                    HashMap discountMap = new HashMap();
                    discounts.add(discountMap);
                    mappingProvider.put(discountMap, "id", discount.getId());
                    mappingProvider.put(discountMap, "remoteId", discount.getRemoteId());
                }
            }
            ArrayList updatedDiscountsMaps = new ArrayList();
            map.put("updatedDiscounts", updatedDiscountsMaps);
            for (Map.Entry<com.selnoto.CustomerOrder, Vector<com.selnoto.CustomerOrderDiscount>> entry : updatedDiscounts.entrySet()) {
                Map orderDiscounts = new HashMap();
                updatedDiscountsMaps.add(orderDiscounts);
                mappingProvider.put(orderDiscounts, "remoteId", entry.getKey().getRemoteId());
                ArrayList discountRemoteIds = new ArrayList();
                orderDiscounts.put("discounts", discountRemoteIds);
                for (com.selnoto.CustomerOrderDiscount discount : entry.getValue()) {
                    discountRemoteIds.add(discount.getRemoteId());
                }
            }
            ArrayList paymentsMaps = new ArrayList();
            map.put("payments", paymentsMaps);
            for (Map.Entry<com.selnoto.CustomerOrder, Vector<com.selnoto.Payment>> entry : payments.entrySet()) {
                Map orderPayments = new HashMap();
                paymentsMaps.add(orderPayments);
                mappingProvider.put(orderPayments, "remoteId", entry.getKey().getRemoteId());
                ArrayList paymentsRemoteIds = new ArrayList();
                orderPayments.put("payments", paymentsRemoteIds);
                for (com.selnoto.Payment payment : entry.getValue()) {
                    paymentsRemoteIds.add(payment.getRemoteId());
                }
            }
            ArrayList paymentQueueMaps = new ArrayList();
            map.put("paymentQueue", paymentQueueMaps);
            for (Payment payment : paymentQueue) {
                Map paymentMap = new HashMap();
                paymentQueueMaps.add(paymentMap);
                // The order's id, remote id and type are kept with each queued payment so read can
                // rebuild a dummy order for it.
                mappingProvider.put(paymentMap, "orderId", payment.getOrder().getId());
                mappingProvider.put(paymentMap, "orderRemoteId", payment.getOrder().getRemoteId());
                mappingProvider.put(paymentMap, "orderType", payment.getOrder().getType());
                paymentMap.put("payment", payment.write(mappingProvider, preserveId));
            }
        }
        return map;
    }

    /**
     * read drops saved entries whose orders it cannot find, so orders are loaded from storage
     * before the manager's own state.
     */
    public void initOrderManager() {
        getOrdersFromStorage();
        loadOrderManager();
    }

    /**
     * Only the order queue and the task executor's queue are considered. Queued payments and
     * failure counts do not affect this result.
     */
    public boolean isOrdersSynchronized() {
        return orderQueue.isEmpty() && !taskExecutor.hasQueue();
    }

    /**
     * Boolean.parseBoolean yields false for a missing parameter, so the local queue check is the
     * default. When the check fails, reason is marked as an error and the result is false.
     */
    public boolean confirmIsOrdersSynchronized(Status reason) {
        if (Boolean.parseBoolean(store.getParam("USE_SYNCHRONIZE_ALL_ORDERS"))) {
            return Manager.getStoreManager().synchronizeAllOrders(reason, false);
        } else {
            boolean isOrdersSynchronized = isOrdersSynchronized();
            if (!isOrdersSynchronized) {
                String message = Selnoto.getResourceBundle().getString("ORDER_MANAGER_TASK_EXECUTOR_PENDING");
                reason.setError(true);
                reason.setMessage(message);
            }
            return isOrdersSynchronized;
        }
    }

    public int size() {
        return orders.size();
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    public ReentrantLock getOrderLock() {
        return orderLock;
    }

    public ObjectSafe getOrderSafe() {
        return orderSafe;
    }

    /**
     * Defaults: the order is cloned and clearing it triggers processing.
     */
    public CustomerOrder setOrder(CustomerOrder order) {
        return setOrder(order, true);
    }

    public CustomerOrder setOrder(CustomerOrder order, boolean doClone) {
        return setOrder(order, doClone, true);
    }

    /**
     * Locks are taken as orderLock first, then the read lock keyed by the incoming order's remote
     * id, and released in reverse. process() is only called after both are released, so a
     * synchronization run never starts while this thread holds orderLock.
     */
    public CustomerOrder setOrder(CustomerOrder order, boolean doClone, boolean doProcess) {
        boolean prevOrderNull = this.order == null;
        if (order == null && Boolean.parseBoolean(store.getParam("DEBUG_SET_ORDER_NULL"))) {
            Log.e(new Exception("setOrder(null, " + doClone + ")"));
        }
        CustomerOrder result;
        orderLock.lock();
        try {
            // The remote id is captured before the order reference may be replaced below, so the
            // unlock in the finally block uses the same key the lock was taken with.
            String id = order != null ? order.getRemoteId() : null;
            if (order != null) {
                orderSafe.lockReadLock(order.getRemoteId());
            }
            try {
                // A copy whose remote id the manager already holds is swapped for the managed
                // instance. Only an order with an unknown remote id passes through unchanged. If
                // the lookup still yields null, the call fails without touching the working order.
                if (order != null && !contains(order) && contains(order.getRemoteId())) {
                    order = (CustomerOrder) getOrder(order.getRemoteId());
                    if (order == null) {
                        Log.p("***** OrderManager.setOrder FAILED: CustomerOrder passed into setOrder was not found in the orderManager and is also not completely new *****");
                        throw new RuntimeException("CustomerOrder passed into setOrder was not found in the orderManager and is also not completely new");
                    }
                }
                // Once lastOrderRemoteId has a value, it follows every switch away from the
                // working order. Before that, only clearing the working order (passing null)
                // records the first value; switching directly from one order to another does not.
                if (lastOrderRemoteId != null) {
                    if (this.order != null && (order == null || !this.order.getRemoteId().equals(order.getRemoteId()))) {
                        lastOrderRemoteId = this.order.getRemoteId();
                    }
                } else if (order == null && this.order != null) {
                    lastOrderRemoteId = this.order.getRemoteId();
                }
                // With no working order this is "" rather than null. isWorkingOrder then never
                // dereferences null, but isWorkingOrder("") returns true while no order is set.
                orderRemoteId = order == null ? "" : order.getRemoteId();
                // When cloning, the working order is a separate object from the managed one. Only
                // the clone has its activity logs removed.
                this.order = (doClone && order != null) ? (CustomerOrder) cloneOrder(order) : order;
                if (doClone && order != null) {
                    this.order.removeAllActivityLogs();
                }
                result = this.order;
            } finally {
                if (id != null) {
                    orderSafe.unlockReadLock(id);
                }
            }
        } finally {
            orderLock.unlock();
        }
        // clearing a previously set working order triggers a synchronization run
        if (doProcess && order == null && !prevOrderNull) {
            // On iOS the run happens inline on the calling thread and its failure is only logged.
            // Elsewhere it is deferred through processLater().
            if (Configuration.isIOS()) {
                try {
                    process();
                } catch (Exception e) {
                    Log.e(e);
                }
            } else {
                processLater();
            }
        }
        return result;
    }

    /**
     * Returns the working instance itself, not a copy, and clears its cache on every call.
     */
    public CustomerOrder getOrder() {
        orderLock.lock();
        try {
            if (order != null) {
                order.clearCache();
            }
            return order;
        } finally {
            orderLock.unlock();
        }
    }

    public String getOrderRemoteId() {
        orderLock.lock();
        try {
            return orderRemoteId;
        } finally {
            orderLock.unlock();
        }
    }

    public String getLastOrderRemoteId() {
        return lastOrderRemoteId;
    }

    public boolean hasWorkingOrder() {
        orderLock.lock();
        try {
            return this.order != null;
        } finally {
            orderLock.unlock();
        }
    }

    public boolean isWorkingOrder(String orderRemoteId) {
        orderLock.lock();
        try {
            return this.orderRemoteId.equals(orderRemoteId);
        } finally {
            orderLock.unlock();
        }
    }

    /**
     * Fetches the order from the server unless it has local changes; if the
     * server reports changes, the local order is removed.
     *
     * @param order
     * @return the status code of the fetch, or 3 when the order was not fetched
     * @throws Exception
     */
    public int getOrder(CustomerOrder order) throws Exception {
        // The write lock on the order's remote id excludes setOrder's read lock on the same order
        // for the whole fetch.
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            OrderClient orderClient = new OrderClient();
            // An order with local master changes, new master payments or pending updates is not
            // fetched, so the server copy cannot overwrite it.
            if ((order.isNew() && order.isMaster()) || (order.containsNewPayments() && order.isMaster()) || isUpdated(order)) {
                return 3;
            } else {
                int changeStatus = orderClient.getOrderByRemoteId(OrderClient.getUrl(store, order), this, store, order, order.getDateUpdated());
                if (changeStatus == 1) {
                    removeOrder(order);
                }
                return changeStatus;

            }
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }

    public boolean forceCallProcess() {
        return forceCallProcess;
    }

    /**
     * lastRunSuccessful is written under lock.
     */
    @Override
    public void setLastRunSuccessful(boolean b) {
        lock.lock();
        try {
            this.lastRunSuccessful = b;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Queued payments count as pending updates even when the superclass reports none.
     */
    @Override
    public boolean isUpdated() {
        return super.isUpdated() || paymentQueue.size() > 0;
    }

    public boolean isUpdated(boolean actualUpdated) {
        return isUpdated(null, actualUpdated);
    }

}
