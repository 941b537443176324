/*
 * Keeps this terminal's customer orders, the single working order being edited, and the queues of
 * order, selection, discount and payment changes still to be sent, and persists them as one
 * manager file plus one file per order. Edits enter through setOrder, writeOrder, writePayment and
 * addPayment, which compare a copy against an OrderBackupManager, write only changed parts through
 * their serializers and save. process and synchronizeOrders then push pending work in a fixed
 * order: queued remote fetches, queued payments, new orders, payments, order updates, then
 * selection and discount changes. Each order is guarded by a per-remote-id write lock in
 * orderSafe, taken before collectionsLock, while orderLock guards the working order. Changes
 * announced by other terminals are merged on background executors, with checkMasterAndVersion
 * deciding which copy wins and which terminal is master.
 */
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
import com.selnoto.Item;
import com.selnoto.Selection;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.util.ResourceBundle;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeSet;
import com.selnoto.OrderActivityLog;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.ordyximpl.MalformedURLException;
import java.io.IOException;
import java.util.Set;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.EventMessage;
import com.selnoto.event.ResponseEventMessage;
import java.util.TreeMap;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.net.Utils;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.util.DateUtils;
import com.selnoto.layout.AreaLocation;
import com.selnoto.touchscreen.rule.Donation;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import java.util.Iterator;
import java.util.List;

/**
 * Extends the shared order manager, whose orders vector, ordersByRemoteId and
 * orderRemoteIdsByPaymentRemoteId indexes, collectionsLock and pending collections (updatedOrders,
 * deletedOrders and the per-order selection, discount and payment tables) are used here directly.
 * As an EventMessageListener it receives messages from other terminals through
 * fireEvent(EventMessage).
 */
public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    public static final int MAX_TRIES_BEFORE_MASTER_CHANGE = 5;
    /**
     * Same name that loadOrderManager, saveOrderManager and deleteOrdersFromStorage pass as a
     * literal for the manager's own state file.
     */
    private final static String filename = "orderManager.dat";
    /**
     * Same name that generateOrderRemoteId and resetOrderRemoteId pass as a literal; the stored
     * object is a map with a single "seq" entry holding the sequence as a string.
     */
    private final static String orderRemoteIdSeqFilename = "orderId.dat";
    /**
     * Built from a throwaway instance so the fully qualified name matches the class;
     * getPosStoreNotOpenException searches exception messages for it, which recognises a
     * store-not-open failure reported inside another exception's text.
     */
    private static String storeNotOpenExceptionClassName = new StoreNotOpenException().getClass().getName();
    /**
     * Fully qualified name that getPosOrderInUseException searches for in exception messages.
     */
    private static String orderInUseExceptionClassName = new OrderInUseException().getClass().getName();
    /**
     * Passed to every tryLockWriteLock call here. When an order's lock is not obtained within it,
     * the processing loops skip that order for the current pass, and addPayment queues the payment
     * instead of waiting.
     */
    private static int WRITE_LOCK_TIMEOUT = 500;
    /**
     * doTask increments checkGatewayCounter and resets it to 0 on reaching this value, so the
     * counter cycles through 1 to 9 and back to 0.
     */
    private static int CHECK_GATEWAY_EVERY_N_TH_TIME = 10;

    /**
     * Number of decimal digits in Long.MAX_VALUE, which is 19.
     */
    public static final int LONG_MAX_DIGITS = Long.toString(Long.MAX_VALUE).length();
    private static final Object generateOrderRemoteIdLock = new Object();
    /**
     * Shared by all instances under generateOrderRemoteIdLock. The value -1 means the stored
     * sequence has not been read yet; resetOrderRemoteId sets 0 so the next generated id uses 1.
     */
    private static int lastOrderRemoteIdSeq = -1;
    /**
     * Directory prefix for the per-order files, built with the platform's separator; the files
     * inside are recognised by names containing "order_".
     */
    public static final String ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();
    /**
     * Static flag set when fireEvent could not even broadcast its fallback synchronize-all
     * message; doTask retries the broadcast and clears the flag once it succeeds.
     */
    private static boolean fireSynchronizeAllEventPending = false;

    /**
     * Guards loading the manager and order files and the lastRunSuccessful flag.
     */
    protected final ReentrantLock lock = NativeLookup.create(ReentrantLock.class);
    /**
     * Guards the working order fields order and orderRemoteId. Methods that need both take this
     * lock before the order's orderSafe lock, as setOrder and mergeOrderChange do.
     */
    protected final ReentrantLock orderLock = NativeLookup.create(ReentrantLock.class);
    /**
     * Per-remote-id read/write locks. lockWriteLock waits, tryLockWriteLock gives up after
     * WRITE_LOCK_TIMEOUT, and lock and unlock without an id are used by batchIdChange to hold
     * every order at once.
     */
    protected ObjectSafe orderSafe = new ObjectSafe();
    /**
     * The working order. By default setOrder stores a clone of the held order, so edits stay apart
     * from the held instance until writeOrder merges them back.
     */
    protected CustomerOrder order = null;
    /**
     * Remote id of the working order, or an empty string when there is none, so equals comparisons
     * against it never meet null.
     */
    protected String orderRemoteId = "";
    /**
     * Remote id of the working order that was last left; see setOrder for when it is updated.
     */
    protected String lastOrderRemoteId = null;
    protected Store store = null;
    protected CustomerOrder currentOrder = null;
    protected StoreManager storeManager = null;
    /**
     * Starts true; a pass that fails with a store-not-open message sets it to true, and any other
     * outcome resets it to false.
     */
    protected boolean forceCallProcess = true;
    /**
     * First failure of an order this terminal masters during a pass. While it is set, later steps
     * leave master orders alone, and the pass rethrows it at the end before clearing it.
     */
    protected Exception masterOrderException = null;
    protected int checkGatewayCounter = 0;
    protected boolean debug = false;
    /**
     * Millisecond time of the last recorded HTTPS hostname error, refreshed at most once every
     * five minutes by isHttpsHostnameWrong.
     */
    protected long lastHttpsHostnameWrong = 0;
    protected boolean retrievedOrdersFromStorage = false;
    /**
     * Payments whose order lock addPayment could not obtain in time; the queue is persisted with
     * the manager file and retried by processPaymentQueue on each pass.
     */
    protected final Vector<Payment> paymentQueue = new Vector();
    /**
     * Maps an order remote id to the network name of the master to fetch it from;
     * processOrderQueue drains it at the start of each pass.
     */
    protected final Hashtable<String, String> orderQueue = new Hashtable();
    /**
     * Failure count per remote id for orders this terminal does not master; processFailure uses it
     * to decide when to take mastership over.
     */
    protected final Hashtable<String, Integer> failureQueue = new Hashtable();
    /**
     * Remote ids that failed earlier in the current pass, so later steps of the same pass skip
     * them; cleared at the start of every pass.
     */
    protected final Vector<String> tried = new Vector();
    protected final Vector<OrderManagerChangeListener> changeListeners = new Vector();
    /**
     * Background worker that fetches orders from one terminal. The string it receives is a network
     * name; a null or empty one means the store's own URL. Nothing is fetched in demo mode or when
     * the named terminal is known and disabled; other failures are logged and rethrown to the
     * executor.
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
                        // The URL is chosen from the terminal name when one is given, otherwise
                        // from the store, and the fetched orders are merged into this manager by
                        // the client.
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
     * Background worker that reassigns mastership of held orders whose master is not among the
     * store's terminal network names; does nothing in demo mode.
     */
    protected TaskExecutor verifyOrderTaskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String data) throws Exception {
            if (!Selnoto.isDemoMode()) {
                verifyOrders(storeManager.getTerminalNetworkNames());
            }
        }
    };

    /**
     * Implemented by screens that must react to order changes; fireChange(String, boolean) calls
     * every registered listener with an OrderManagerChangeEvent on the caller's thread.
     */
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
        super();
        taskExecutor.setName("OrderManagerTaskExecutor");
    }

    /**
     * The store whose params, terminals, batch id and URLs every method here reads; the
     * no-argument constructor leaves it null until this constructor sets it.
     */
    public OrderManager(final Store store) {
        this();
        this.store = store;
    }

    /**
     * Restores the pending-change collections that write stored. Orders must already be held,
     * because updated orders, selections, discounts and payments were stored only as remote ids
     * and are resolved against them; entries whose order or part is gone are dropped, and an
     * exception on one entry skips only that entry.
     */
    @Override
    public void read(MappingFactory mappingProvider, Map value) throws Exception {
        super.read(mappingProvider, value);
        synchronized (collectionsLock) {
            // Deleted orders keep their id and server id; when the order is no longer held, a stub
            // is rebuilt from them so the deletion can still be sent.
            for (Map map : (ArrayList<Map>) value.get("deletedOrders")) {
                try {
                    CustomerOrder support = (CustomerOrder) super.getOrder(mappingProvider.getLong(map, "id").longValue());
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
                    if (support != null) {
                        updatedOrders.addElement(support);
                    }
                } catch (Exception e) {
                }
            }
            // Deleted selections cannot be resolved from their order any more, so each is rebuilt
            // from its stored id, remote id and changedBy and reattached to the held order as its
            // parent.
            for (Map<String, Map> map : (ArrayList<Map<String, Map>>) value.get("deletedSelections")) {
                try {
                    CustomerOrder support = (CustomerOrder) super.getOrder(mappingProvider.getString(map, "remoteId"));
                    if (support != null) {
                        Vector<com.selnoto.MainSelection> supportDeleteSelections = deletedSelections.get(support);
                        // The vector is created only for a non-empty list, so an order stored with
                        // no selections gets no entry in the table.
                        if (!((ArrayList<Map>) map.get("selections")).isEmpty() && supportDeleteSelections == null) {
                            supportDeleteSelections = new Vector<com.selnoto.MainSelection>();
                            deletedSelections.put(support, supportDeleteSelections);
                        }
                        for (Map m : (ArrayList<Map>) map.get("selections")) {
                            MainSelection selection = new MainSelection(support);
                            selection.setId(mappingProvider.getLong(m, "id"));
                            selection.setRemoteId(mappingProvider.getString(m, "remoteId"));
                            selection.setChangedBy(mappingProvider.getLong(m, "changedBy") == null ? null : store.getUser(mappingProvider.getLong(m, "changedBy").longValue()));
                            selection.setParent(support);
                            supportDeleteSelections.addElement(selection);
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Updated selections are looked up live in the held order by remote id; any that are
            // missing there are dropped rather than rebuilt.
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
            // Deleted discounts are rebuilt from id and remote id, the same way as deleted
            // selections.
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
            // Updated discounts are resolved by remote id in the held order, the same way as
            // updated selections.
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
            // Payments are deduplicated per order and also re-entered in the payment-to-order
            // index, which newPayment uses for uniqueness and getPayment for lookups.
            for (Map<String, Map> map : (ArrayList<Map<String, Map>>) value.get("payments")) {
                try {
                    CustomerOrder support = (CustomerOrder) super.getOrder(mappingProvider.getString(map, "remoteId"));
                    if (support != null) {
                        Vector<com.selnoto.Payment> supportPayments = payments.get(support);
                        for (String remoteId : (ArrayList<String>) map.get("payments")) {
                            Payment payment = (Payment) support.getPayment(remoteId);
                            if (payment != null) {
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
            // A stored map without this key leaves the queue empty, so a manager file lacking it
            // still loads.
            if (paymentQueueMaps != null) {
                for (Map map : paymentQueueMaps) {
                    // The stub carries only id, remote id and type, which is all write stores for
                    // it and all addPayment needs to find the held order by remote id.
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
     * Serializes the pending collections under collectionsLock so the map is one consistent
     * snapshot. Deleted parts are stored with their ids because they are gone from their orders;
     * updated parts and payments only by remote id, since read looks them up in the held orders;
     * queued payments are stored whole with their order's id, remote id and type.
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
                // Every deleted order needs a server here; read restores the stub's server from
                // this id.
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
                    // changedBy is optional; read turns a missing value back into null.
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
                mappingProvider.put(paymentMap, "orderId", payment.getOrder().getId());
                mappingProvider.put(paymentMap, "orderRemoteId", payment.getOrder().getRemoteId());
                mappingProvider.put(paymentMap, "orderType", payment.getOrder().getType());
                paymentMap.put("payment", payment.write(mappingProvider, preserveId));
            }
        }
        return map;
    }

    /**
     * Order files are loaded before the manager file, because read resolves its pending entries
     * against the orders already held.
     */
    public void initOrderManager() {
        getOrdersFromStorage();
        loadOrderManager();
    }

    /**
     * True only when no remote fetches wait in orderQueue and the fetch executor has nothing
     * queued; outgoing pending changes are not considered here.
     */
    public boolean isOrdersSynchronized() {
        return orderQueue.isEmpty() && !taskExecutor.hasQueue();
    }

    public boolean confirmIsOrdersSynchronized(Status reason) {
        // With USE_SYNCHRONIZE_ALL_ORDERS set to "true" the store manager decides; otherwise the
        // local queues are checked and, when busy, reason is marked as an error with a localized
        // message.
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

    public CustomerOrder setOrder(CustomerOrder order) {
        return setOrder(order, true);
    }

    public CustomerOrder setOrder(CustomerOrder order, boolean doClone) {
        return setOrder(order, doClone, true);
    }

    public CustomerOrder setOrder(CustomerOrder order, boolean doClone, boolean doProcess) {
        // Recorded before anything changes, so clearing a previously set working order can be
        // detected at the end.
        boolean prevOrderNull = this.order == null;
        // With DEBUG_SET_ORDER_NULL set to "true", clearing the working order is logged with a
        // stack trace, showing which caller cleared it.
        if (order == null && Boolean.parseBoolean(store.getParam("DEBUG_SET_ORDER_NULL"))) {
            Log.e(new Exception("setOrder(null, " + doClone + ")"));
        }
        CustomerOrder result;
        orderLock.lock();
        try {
            // Captured before order may be swapped for the held instance below, so the read lock
            // is released on the same key it was taken on.
            String id = order != null ? order.getRemoteId() : null;
            if (order != null) {
                orderSafe.lockReadLock(order.getRemoteId());
            }
            try {
                // A different instance whose remote id is held is replaced by the held one, so the
                // working copy is cloned from the held state; an order whose remote id is unknown
                // is taken as brand new and kept.
                if (order != null && !contains(order) && contains(order.getRemoteId())) {
                    order = (CustomerOrder) getOrder(order.getRemoteId());
                    if (order == null) {
                        Log.p("***** OrderManager.setOrder FAILED: CustomerOrder passed into setOrder was not found in the orderManager and is also not completely new *****");
                        throw new RuntimeException("CustomerOrder passed into setOrder was not found in the orderManager and is also not completely new");
                    }
                }
                // Once set, lastOrderRemoteId follows every switch away from a working order;
                // before that it is set only when the working order is cleared. Example: with A
                // working and nothing recorded, setting B records nothing, clearing then records
                // B, and afterwards switching from C to D records C.
                if (lastOrderRemoteId != null) {
                    if (this.order != null && (order == null || !this.order.getRemoteId().equals(order.getRemoteId()))) {
                        lastOrderRemoteId = this.order.getRemoteId();
                    }
                } else if (order == null && this.order != null) {
                    lastOrderRemoteId = this.order.getRemoteId();
                }
                orderRemoteId = order == null ? "" : order.getRemoteId();
                // The clone's activity logs are removed, so logs gathered while editing are only
                // the new ones; writeOrder later adds the held order's logs back.
                this.order = (doClone && order != null) ? cloneOrder(order) : order;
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
            // On iOS the synchronization runs on the caller's thread with failures logged;
            // elsewhere it is queued on the fetch executor.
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

    /**
     * Compares with the stored remote id, which is empty when nothing is being edited, so a null
     * argument gives false and an empty one gives true when there is no working order.
     */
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
        // Holds the order's write lock for both the check and the fetch. Orders carrying local
        // work not yet sent, a new master order, a master order with new payments or any pending
        // update, are not fetched, so server data cannot overwrite them; for others the client's
        // status is returned, and a status of 1 drops the local copy.
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            OrderClient orderClient = new OrderClient();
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

    @Override
    public void setLastRunSuccessful(boolean b) {
        // Guarded by lock, the same lock held while the manager and order files are loaded.
        lock.lock();
        try {
            this.lastRunSuccessful = b;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isUpdated() {
        // Queued payments count as pending even though they live outside the base collections.
        return super.isUpdated() || paymentQueue.size() > 0;
    }

    public boolean isUpdated(boolean actualUpdated) {
        return isUpdated(null, actualUpdated);
    }


    /**
     * Indicates if any of the orders or their payments has been updated and it 
     * should be send to the server.
     * If excludeMaster is true then it ignores any order updates that have
     * IS_MASTER set to true.
     *
     * @param user
     * @param excludeMaster
     * @return true if pending orders are available
     */
    public boolean isUpdated(User user, boolean excludeMaster) {
        // Without filters the plain check is used, which also counts queued payments. With a user
        // or excludeMaster, only the base collections are scanned, one after the other, stopping
        // at the first order that passes both filters.
        if (user == null && !excludeMaster) {
            return isUpdated();
        } else {
            synchronized (collectionsLock) {
                boolean updated = false;
                for (Enumeration<com.selnoto.CustomerOrder> e = updatedOrders.elements(); e.hasMoreElements();) {
                    CustomerOrder order = (CustomerOrder)e.nextElement();
                    if ((!excludeMaster || !order.isMaster()) && (user == null || isAssociated(order, user))) {
                        updated = true;
                        break;
                    }
                }
                if (!updated) {
                    for (Enumeration<com.selnoto.CustomerOrder> e = deletedOrders.elements(); e.hasMoreElements();) {
                        CustomerOrder order = (CustomerOrder)e.nextElement();
                        if ((!excludeMaster || !order.isMaster()) && (user == null || isAssociated(order, user))) {
                            updated = true;
                            break;
                        }
                    }
                }
                if (!updated) {
                    for (Enumeration<com.selnoto.CustomerOrder> e = deletedSelections.keys(); e.hasMoreElements();) {
                        CustomerOrder order = (CustomerOrder)e.nextElement();
                        if ((!excludeMaster || !order.isMaster()) && (user == null || isAssociated(order, user))) {
                            updated = true;
                            break;
                        }
                    }
                }
                if (!updated) {
                    for (Enumeration<com.selnoto.CustomerOrder> e = updatedSelections.keys(); e.hasMoreElements();) {
                        CustomerOrder order = (CustomerOrder)e.nextElement();
                        if ((!excludeMaster || !order.isMaster()) && (user == null || isAssociated(order, user))) {
                            updated = true;
                            break;
                        }
                    }
                }
                if (!updated) {
                    for (Enumeration<com.selnoto.CustomerOrder> e = deletedDiscounts.keys(); e.hasMoreElements();) {
                        CustomerOrder order = (CustomerOrder)e.nextElement();
                        if ((!excludeMaster || !order.isMaster()) && (user == null || isAssociated(order, user))) {
                            updated = true;
                            break;
                        }
                    }
                }
                if (!updated) {
                    for (Enumeration<com.selnoto.CustomerOrder> e = updatedDiscounts.keys(); e.hasMoreElements();) {
                        CustomerOrder order = (CustomerOrder)e.nextElement();
                        if ((!excludeMaster || !order.isMaster()) && (user == null || isAssociated(order, user))) {
                            updated = true;
                            break;
                        }
                    }
                }
                if (!updated) {
                    for (Enumeration<com.selnoto.CustomerOrder> e = payments.keys(); e.hasMoreElements();) {
                        CustomerOrder order = (CustomerOrder)e.nextElement();
                        if ((!excludeMaster || !order.isMaster()) && (user == null || isAssociated(order, user))) {
                            updated = true;
                            break;
                        }
                    }
                }
                return updated;
            }
        }
    }
    
    /**
     * A user is associated with an order they own or with any order that holds a payment they
     * created.
     */
    private boolean isAssociated(CustomerOrder o, User u) {
        boolean associated = o.getOwner() != null && o.getOwner().equals(u);
        if (!associated) {
            for (com.selnoto.Payment payment : o.getPayments()) {
                if (payment.getCreatedBy().equals(u)) {
                    associated = true;
                    break;
                }
            }
        }
        return associated;
    }    
    
    public void setStoreManager(StoreManager storeManager) {
        this.storeManager = storeManager;
    }

    public StoreManager getStoreManager() {
        return storeManager;
    }

    public CustomerOrder newOrder() {
        // Creates a locally created order with a fresh sequence-based remote id, the store's
        // current batch, and tip, tax and gratuity settings from store params, where a missing
        // param parses as false.
        CustomerOrder order = new CustomerOrder(store);
        order.setLocalCreated();
        order.setRemoteId(generateOrderRemoteId(Manager.getTerminal()));
        order.setBatchId(store.getBatchId());
        order.setTipAndGratuityAfterTax(Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_AFTER_TAX")));
        order.setTipAndGratuityBeforeCompAndDisc(Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_BEFORE_COMP_AND_DISC")));
        // Created as master on this terminal; processOrders sends it to the server while it is new
        // and master.
        order.setMaster();
        // Starts with a date one millisecond after the epoch, as newOrderFromServer also does.
        order.setDateUpdated(new Date(1));
        order.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
        if (Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"))) {
            // Gratuity and its minimum seats are set only with MODULE_GRATUITY; a missing value
            // gives 0, and a non-numeric one throws NumberFormatException out of newOrder.
            order.setGratuityPercentage(store.getParam("GRATUITY") == null ? 0 : Integer.parseInt(store.getParam("GRATUITY")));
            order.setGratuityMinSeats(store.getParam("GRATUITY_MIN_SEATS") == null ? 0 : Integer.parseInt(store.getParam("GRATUITY_MIN_SEATS")));
        }
        
        // The listeners let this manager hear about the order's serializer writes and deletes.
        order.getSerializer(Factory.getInstance()).addDeleteListener(this);
        order.getSerializer(Factory.getInstance()).addWriteListener(this);

        return order;
    }

    /**
     * Used for re-orders. Returns null when a combo selection no longer
     * verifies against the store.
     */
    private com.selnoto.MainSelection reOrderSelection(User user, com.selnoto.MainItem item, CustomerOrder o, com.selnoto.MainSelection r, TreeSet<String> unavailableItems) {
        // Builds the new selection in order o from the original r. A combo is rebuilt only when it
        // still verifies against the store, each active child being re-added and any child whose
        // item is gone listed by name; a failed combo returns null. Other items are rebuilt
        // directly. A selection charge rule for the item is attached as a clone.
        com.selnoto.MainSelection s = null;
        Menu menu = (Menu)store.getMenu(item);
        if (item instanceof ComboItem) {
            ComboSelection cr = (ComboSelection)r;
            if (cr.verifyComboItem(store, true, false)) {
                s = o.newSelection(item, store, menu, Manager.getUser(), r.getSeat(), r.getCourse(), r.getQuantity());
                reOrderSelection(user, r, item, s, o, menu, unavailableItems);
                for (com.selnoto.MainSelection selection : cr.getActiveSelections()) {
                    Item cti = ((Selection) selection).getItem(store, false);
                    if (cti != null) {
                        Menu ctm = (Menu)store.getMenu(cti);
                        com.selnoto.MainSelection sb = o.newSelection(cti, store, ctm, user, selection.getSeat(), selection.getCourse(), selection.getQuantity());
                        reOrderSelection(user, selection, cti, sb, o, ctm, unavailableItems);

                        ((ComboSelection) s).add(sb);
                    } else {
                        unavailableItems.add(selection.getName());
                    }
                }
            } else {
                unavailableItems.add(r.getName());
            }
        } else {
            s = o.newSelection(item, store, menu, user, r.getSeat(), r.getCourse(), r.getQuantity());
            reOrderSelection(user, r, item, s, o, menu, unavailableItems);
        }
        Rule selectionChargeRule = item instanceof com.selnoto.MainItem ? store.getSelectionChargeRule(item) : null;
        if (selectionChargeRule != null) {
            o.add(selectionChargeRule.cloneRule(), s);
        }
        return s;
    }
    
    /**
     * Re-checks each preparation of s against the store, looked up by id and then by name. Missing
     * ones are only listed; ones the menu item no longer allows, or whose item is gone, are
     * removed and listed. A name match with a different id is swapped for the store's preparation,
     * keeping the old charges, before charge and taxes are reset from the store.
     */
    private void reOrderPreparations(Selection s, CustomerOrder o, TreeSet<String> unavailableItems) {
        if (s.getPreparations().iterator().hasNext()) {
            for (com.selnoto.Preparation p : s.getPreparations()) {
                Preparation pr = (Preparation)store.getPreparation(p.getId());
                if (pr == null) {
                    pr = (Preparation)store.getPreparation(p.getName());
                }
                if (pr != null) {
                    Menu menu = (Menu)store.getMenu(s.getMenuId());
                    Item i = menu == null ? null : menu.getItem(s.getRecipe());
                    Section ii = i != null && menu != null ? (Section)menu.getSection(i) : null;
                    if (i == null || !i.isAvailable(store, pr)) {
                        s.remove(p);
                        unavailableItems.add(p.getName());
                        continue;
                    }
                    com.selnoto.Selection.PreparationCharge spc = s.getPreparationCharge(p);
                    if (spc.getPreparation().getId() != pr.getId()) {
                        s.remove(p);
                        s.add(pr, spc.getCharge(), spc.getChargeCash(), spc.getChargeCredit());
                        spc = s.getPreparationCharge(pr);
                    }
                    com.selnoto.Preparation.PreparationCharge pc = pr.getPreparationCharge(i, ii, menu);
                    // The charge comes from the store's charge for this preparation on this item,
                    // section and menu, or 0 when none applies; all tax amounts are cleared first
                    // so only taxes still defined come back.
                    spc.setCharge(pc == null ? 0 : pc.getPrice());
                    spc.removeAllTaxAmounts();
                    if (pc != null) {
                        for (com.selnoto.Tax t : pc.getTaxAmounts()) {
                            // Taxes are matched to the order's taxes by name; a tax the order
                            // lacks is skipped, and a null amount removes both the regular and
                            // cash amounts.
                            CustomerOrderTax cot = (CustomerOrderTax)o.getTax(t.getName());
                            if (cot != null) {
                                Long a = pc.getTaxAmount(t);
                                if (a != null) {
                                    s.addTaxAmount(spc.getPreparation(), cot, a);
                                    s.addTaxAmountCash(spc.getPreparation(), cot, a);
                                } else {
                                    s.removeTaxAmount(spc.getPreparation(), cot);
                                    s.removeTaxAmountCash(spc.getPreparation(), cot);
                                }
                            }
                        }
                        // Credit taxes are handled in their own loop because the charge keeps
                        // separate credit amounts.
                        for (com.selnoto.Tax t: pc.getTaxAmountsCredit()) {
                            CustomerOrderTax cot = (CustomerOrderTax)o.getTax(t.getName());
                            if (cot != null) {
                                Long a = pc.getTaxAmountCredit(t);
                                if (a != null) {
                                    s.addTaxAmountCredit(spc.getPreparation(), cot, a);
                                } else {
                                    s.removeTaxAmountCredit(spc.getPreparation(), cot);
                                }
                            }
                        }
                    }
                } else {
                    unavailableItems.add(p.getName());
                }
            }
        }
    }

    /**
     * Checks ingredient changes against the menu: added ingredients get their current regular,
     * cash and credit prices, other changes are kept only while the recipe still holds the
     * ingredient, and changes whose recipe item is gone are dropped and listed. Removal waits for
     * a second loop so s.getChanges is not modified while it is iterated.
     */
    private void reOrderChanges(com.selnoto.MainSelection s, Menu m, TreeSet<String> unavailableItems) {
        ArrayList<Selection.Change> r = new ArrayList<>();
        for (Selection.Change rc : s.getChanges()) {
            Item item = m.getItem(rc.getRecipe());
            if (item != null) {
                if (item instanceof AdditionalIngredient) {
                    rc.setCharge(item.getPrice());
                    rc.setChargeCash(item.getPrice());
                    rc.setChargeCredit(item.getPriceCredit());
                } else if (!item.getRecipe().contains(rc.getIngredient())) {
                    r.add(rc);
                }
            } else {
                r.add(rc);
            }
        }
        for (Selection.Change rc : r) {
            unavailableItems.add(rc.getRecipe().getName());
            s.remove(rc.getIngredient());
        }
    }

    /**
     * Copies each side of the original r onto s when its menu exists, is enabled and valid, still
     * has the side item, and has enough available. Availability is compared with quantity times
     * 100, so quantity 2 needs at least 200; with 150 the side's name is listed instead. Sides
     * whose menu is gone are skipped without being listed.
     */
    private void reOrderSides(User user, com.selnoto.MainSelection r, com.selnoto.MainSelection s, CustomerOrder o, TreeSet<String> unavailableItems) {
        if (r.getSides().iterator().hasNext()) {
            for (com.selnoto.MainSelection.Side sd : r.getSides()) {
                Menu menu = (Menu)store.getMenu(sd.getSelection().getMenuId());
                if (menu != null) {
                    SideItem si = (SideItem)menu.getSideItem(sd.getSelection().getRecipe());
                    if (si == null || menu.isDisabled() || !menu.isValid() || (sd.getSelection().getAvailable() != null && sd.getSelection().getAvailable() < sd.getSelection().getQuantity() * 100)) {
                        unavailableItems.add(sd.getSelection().getName());
                    } else {
                        SideSelection sds = o.newSideSelection(s, si, menu, user);
                        sds.copySelectionProperties(sd.getSelection());
                        reOrderPreparations(sds, o, unavailableItems);
                        s.add(sds);
                    }
                }
            }
        }
    }

    private void reOrderSelection(User user, com.selnoto.MainSelection r, Item item, com.selnoto.MainSelection s, CustomerOrder o, Menu m, TreeSet<String> unavailableItems) {
        // Rebuilds s from r: the copied sides are released and removed so sides come back only
        // from available ones, then preparations, sides and changes are re-checked before prices
        // are reset.
        s.copySelectionProperties(r);
        for (com.selnoto.MainSelection.Side sd : s.getSides()) {
            sd.getSelection().release();
        }
        s.removeAllSides();
        reOrderPreparations(s, o, unavailableItems);
        s.setSideCount(item.getSideCount());
        reOrderSides(user, r, s, o, unavailableItems);
        reOrderChanges(s, m, unavailableItems);
        
        // Combos take the item's price and addition price and point refId at the item. Combo
        // children take the combo group's addition price when refId is set and the group and item
        // are found, otherwise keeping the copied price. Plain items take the item's prices. Cash
        // prices are set from the regular price.
        if (item instanceof ComboItem) {
            s.setPrice(item.getPrice());
            s.setPriceCash(item.getPrice());
            s.setPriceCredit(item.getPriceCredit());

            s.setAdditionPrice(item.getAdditionPrice());
            s.setAdditionPriceCash(item.getAdditionPrice());
            s.setAdditionPriceCredit(item.getAdditionPriceCredit());
            
            ((ComboSelection)s).setRefId(item.getId());
        } else if (r.getParent() instanceof ComboSelection) {
            if (s.getRefId() != -1L) {
                com.selnoto.ComboGroup.ComboGroupMainItem cti = store.getComboGroup(s.getRefId()) == null ? null : store.getComboGroup(s.getRefId()).getComboGroupMainItem(item.getId());
                if (cti != null) {
                    s.setPrice(cti.getAdditionPrice());
                    s.setPriceCash(cti.getAdditionPrice());
                    s.setPriceCredit(cti.getAdditionPriceCredit());
                }
            }            
        } else {
            s.setPrice(item.getPrice());
            s.setPriceCash(item.getPrice());
            s.setPriceCredit(item.getPriceCredit());
            
            s.setAdditionPrice(item.getAdditionPrice());
            s.setAdditionPriceCash(item.getAdditionPrice());
            s.setAdditionPriceCredit(item.getAdditionPriceCredit());
        }
    }    
    
    /**
     * Re-order has the following rules:
     *     - Unavailable items are skipped and their names are returned.
     *     - Unavailable preparations, the preparation is removed.
     *     - Changes that no longer apply to the recipe are removed.
     *     - Price and Price Cash are reset to the item's current price.
     *     - Seat, Course and Quantity are retained.
     *
     * @param user
     * @param originalOrder
     * @param status receives an error when the original order has no items or copying it fails
     * @return the names of the unavailable items
     */
    public TreeSet<String> reOrder(User user, CustomerOrder originalOrder, Status status) {
        ResourceBundle bundle = Selnoto.getResourceBundle();
        TreeSet<String> unavailableItems = new TreeSet<String>();
        // A missing original, or one with no active selections, is reported through status and
        // returns an empty set.
        if (originalOrder == null || !originalOrder.getActiveSelections().iterator().hasNext()) {
            status.setError(true);
            status.setMessage(bundle.getString("ORDER_NO_ITEMS"));
        } else {
            orderLock.lock();
            try {
                // Without a working order nothing is added, the returned set stays empty and
                // status is left unchanged.
                if (order != null) {
                    for (com.selnoto.MainSelection selection : originalOrder.getActiveSelections()) {
                        // System selections and three special selection types are not re-ordered
                        // and are not listed as unavailable either.
                        if (selection.isSystemSelection() || selection instanceof WineEmotionSelection || selection instanceof EBeerSelection || selection instanceof SacoaSelection) {
                            continue;
                        }
                        Integer a = selection.getAvailable();
                        // Selections with less availability than quantity times 100 are listed as
                        // unavailable; a null availability means no limit is checked.
                        if (a != null && a < (selection.getQuantity() * 100)) {
                            unavailableItems.add(selection.getName());
                            continue;
                        }                    
                        com.selnoto.MainItem item = (com.selnoto.MainItem)((Selection) selection).getItem(store);
                        if (item != null) {
                            // Each rebuilt selection is logged as an add activity for the given
                            // user and then added to the working order through OrderRest, which
                            // reports into status.
                            com.selnoto.MainSelection sa = reOrderSelection(user, item, order, selection, unavailableItems);
                            if (sa != null) {
                                Manager.fireAddItemActivity(sa, sa.getQuantity(), store, Manager.getTerminal(), user, true);
                                OrderRest.addSelection(store, order, sa, true, true, status);
                            }
                        } else {
                            unavailableItems.add(selection.getName());
                        }                    
                    }
                    // Rules present on both orders get the original's params merged in; rules only
                    // on the original are cloned over.
                    for (Rule r : originalOrder.getRules()) {
                        Rule ro = order.getRule(r.getName());
                        if (ro == null) {
                            ro = r.cloneRule();
                        } else {
                            for (String key : r.getParamKeys()) {
                                ro.addParam(key, r.getParam(key));
                            }
                        }
                        order.add(ro);
                    }
                    order.setCustomer(originalOrder.getCustomer());
                }
            } catch(Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(e.getMessage());
            } finally {
                orderLock.unlock();
            }
        }
        return unavailableItems;
    }    
    
    /**
     * Bare shell for order data received from elsewhere; unlike newOrder it gets no remote id,
     * batch or master, so callers such as processOrderQueue fill those in.
     */
    public CustomerOrder newOrderFromServer() {
        CustomerOrder o = new CustomerOrder();
        o.setDateUpdated(new Date(1));
        o.getSerializer(Factory.getInstance()).addDeleteListener(this);
        o.getSerializer(Factory.getInstance()).addWriteListener(this);

        return o;
    }
    
    /**
     * Marks a new selection as locally created, optionally gives it a remote id not used by any
     * selection of its order, and registers the order as write listener and this manager as write
     * and delete listener.
     */
    public void initSelection(com.selnoto.MainSelection selection, boolean generateRemoteId) {
        
        selection.setLocalCreated();
        
        if (generateRemoteId) {
            String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            while (selection.getOrder().getSelection(remoteId, true) != null) {
                remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            }
            selection.setRemoteId(remoteId);
        }
        
        selection.getSerializer(Factory.getInstance()).addWriteListener(selection.getOrder());
        selection.getSerializer(Factory.getInstance()).addDeleteListener(this);
        selection.getSerializer(Factory.getInstance()).addWriteListener(this);
    }
    
    public CustomerOrderDiscount newDiscount(CustomerOrder order) {
        return newDiscount(order, true);
    }
    
    public CustomerOrderDiscount newDiscount(CustomerOrder order, boolean generateRemoteId) {
        CustomerOrderDiscount discount = new CustomerOrderDiscount(order);
        return newDiscount(discount, generateRemoteId);
    }

    public CustomerOrderDiscount newDiscount(CustomerOrderDiscount discount) {
        return newDiscount(discount, true);
    }
    
    /**
     * Same as initSelection for discounts: a remote id unique within the order when requested,
     * then listeners for the order and this manager.
     */
    public CustomerOrderDiscount newDiscount(CustomerOrderDiscount discount, boolean generateRemoteId) {
        
        if (generateRemoteId) {
            String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            while (discount.getOrder().getDiscount(remoteId) != null) {
                remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            }
            discount.setRemoteId(remoteId);
        }

        discount.getSerializer(Factory.getInstance()).addWriteListener(discount.getOrder());
        discount.getSerializer(Factory.getInstance()).addDeleteListener(this);
        discount.getSerializer(Factory.getInstance()).addWriteListener(this);
        
        return discount;
    }

    public Payment newPayment(CustomerOrder order) {
        return newPayment(order, true);
    }
    
    public Payment newPayment(CustomerOrder order, boolean generateRemoteId) {
        Payment payment = new Payment(order);
        if (generateRemoteId) {
            String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            // Payment remote ids are checked against the payment index of every held order, not
            // only this one, because the index maps each payment remote id to a single order.
            while (orderRemoteIdsByPaymentRemoteId.containsKey(remoteId)) {
                remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            }
            payment.setRemoteId(remoteId);
        }        

        // The order listens to the payment's writes, this manager to its writes and deletes.
        payment.getSerializer(Factory.getInstance()).addWriteListener(order);
        payment.getSerializer(Factory.getInstance()).addDeleteListener(this);
        payment.getSerializer(Factory.getInstance()).addWriteListener(this);
        
        return payment;        
    }
    
    public boolean isUpdated(long orderId) {
        // Looks the order up by id; a lookup failure is logged and, like a missing order, reports
        // no pending changes.
        CustomerOrder order = null;
        try {
            order = (CustomerOrder)super.getOrder(orderId);
        } catch(Exception e) {
            Log.e(e);
        }
        return order == null ? false : super.isUpdated(order);
    }

    public boolean isUpdated(String orderRemoteId) {
        CustomerOrder order = null;
        try {
            order = (CustomerOrder)super.getOrder(orderRemoteId);
        } catch(Exception e) {
            Log.e(e);
        }
        return order == null ? false : super.isUpdated(order);
    }

    public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager orderBackupManager, User user, boolean unlock, boolean debugTrail) throws Exception {
        // unlock and debugTrail are passed on as fireEvent and fireChange of the full overload;
        // deepClone and notifyServer are both true.
        return writeOrder(order, orderBackupManager, user, unlock, debugTrail, true);
    }

    public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager orderBackupManager, User user, boolean unlock, boolean debugTrail, boolean validate) throws Exception {
        // validate becomes deepClone, and notifyServer is true.
        return writeOrder(order, orderBackupManager, user, unlock, debugTrail, validate, true);
    }
    
    /**
     * Write the order to the collections/save to database
     */
    public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager orderBackupManager, User user, boolean fireEvent, boolean fireChange, boolean deepClone, boolean notifyServer) throws Exception {
        // Merges an edited copy of an order into the held one and writes only what differs. Parts
        // that changed against the backup, or were already pending, are written; if nothing was
        // written the copy is released and the held order returned, otherwise the copy replaces
        // the held order, inheriting its ids, pending deletions, payments, activity logs, rules
        // and master. The per-order write lock is held throughout.
        order.clearCache();
                
        orderSafe.lockWriteLock(order.getRemoteId());
        boolean dirty;
        try {
            synchronized(collectionsLock) {
                // The held instance, if any. Its pending selection and discount vectors are taken
                // now, so parts already waiting to be sent are written again even when the backup
                // shows no change.
                CustomerOrder cacheOrder = (CustomerOrder)getOrder(order.getRemoteId());
                Vector updatedSelectionsCache = cacheOrder == null ? null : updatedSelections.get(cacheOrder);
                Vector discountSelectionsCache = cacheOrder == null ? null : updatedDiscounts.get(cacheOrder);
                //check if order data is different
                    boolean updated = orderBackupManager.isUpdated(order, false, false, true, true, true);
                                
                    // Boolean.parseBoolean returns false for a missing or non-"true" value, so the
                    // loyalty module defaults to off. An order already held as this instance had its
                    // points added when first written and gets no reversal, so none are added again.
                    boolean loyaltyEnabled = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY")) && cacheOrder != order;
                    if(cacheOrder == order) {
                        // The order itself is already held; there is no cached copy to merge from
                        cacheOrder = null;
                    } else if(cacheOrder != null) {
                        // The copy inherits the held order's id, version and date updated, and its
                        // last-updated time when deepClone is set, so it can take the held order's
                        // place.
                        order.setId(cacheOrder.getId());
                        if(deepClone) {
                            order.setLastUpdated(cacheOrder.getLastUpdated());
                        }
                        order.setVersion(cacheOrder.getVersion());
                        order.setDateUpdated(cacheOrder.getDateUpdated());
                        if (loyaltyEnabled && cacheOrder.getCustomer() != null) {
                            /*
                             * Remove all existing loyalty points and then check if within
                             * the incoming backup order their were points allocated, if so
                             * re-add them.
                             */
                            revertLoyalty(cacheOrder, true);
                            if(order.getCustomer() != null && orderBackupManager.getBackupOrder() != null && orderBackupManager.getBackupOrder().getCustomer() != null 
                                    && orderBackupManager.getBackupOrder().getCustomer().getId() == order.getCustomer().getId()) {
                                // Sets the Customer Loyalty Points Object, need to revert back to the same object referenced in order.
                                order.getCustomer().setLoyaltyPoints(store, revertLoyalty(orderBackupManager.getBackupOrder(), false));
                            } 
                        }
                    }
            
                    // With ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES set to "true", hold is
                    // re-evaluated before the header is written.
                    if(Boolean.parseBoolean(store.getParam("ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES"))) {
                        order.checkHoldBasedOnPrepTimes(store, true);
                    }
                    // The header is written when there is no held copy, when the held copy is
                    // already pending, or when the backup shows a change; only the first and last
                    // cases give it a new last-updated time, and only with deepClone.
                    if (cacheOrder == null || (updatedOrders != null && updatedOrders.contains(cacheOrder)) || updated) {
                        /* Only set LastUpdated when the Order has not been
                         * previously saved or when it has, if it is strictly
                         * different*/
                        if (deepClone && (cacheOrder == null || updated)) {
                            order.setLastUpdated();
                        }
                        order.getSerializer(Factory.getInstance()).write();
                        dirty = true;
                    } else {
                        dirty = false;
                    }
                    
                    // Each selection takes its held counterpart's id, and last-updated time with
                    // deepClone, and is written with user as changedBy when it changed against the
                    // backup or was already pending.
                    for(com.selnoto.MainSelection selection : order.getSelections()) {
                        com.selnoto.MainSelection cacheMainSelection = cacheOrder == null ? null : (com.selnoto.MainSelection)cacheOrder.getSelection(selection.getRemoteId());
                        boolean selUpdated = orderBackupManager.isUpdated(selection, true, true, true, true, true, true, true, true, true);
                        if(cacheMainSelection != null) {
                            if(deepClone) {
                                selection.setLastUpdated(cacheMainSelection.getLastUpdated());
                            }
                            if(selection instanceof SettableId) {
                                ((SettableId)selection).setId(cacheMainSelection.getId());
                            }
                        }
                        if ((updatedSelectionsCache != null && cacheMainSelection != null && updatedSelectionsCache.contains(cacheMainSelection)) || selUpdated) {
                            /*
                             * Only set LastUpdated when the Order has not been
                             * previously saved or when it has, if it is strictly
                             * different*/
                            if (deepClone && selUpdated) {
                                selection.setLastUpdated();
                            }
                            selection.setChangedBy(user);
                            selection.getSerializer(Factory.getInstance()).write();
                            dirty = true;
                        }
                    }
                    // Discounts follow the same rule as selections: inherit id and time from the
                    // held counterpart, and write when changed or already pending.
                    for(com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
                        CustomerOrderDiscount cacheDiscount = cacheOrder == null ? null : (CustomerOrderDiscount)cacheOrder.getDiscount(discount.getRemoteId());
                        boolean discUpdated = orderBackupManager.isUpdated((CustomerOrderDiscount)discount);
                        if(cacheDiscount != null) {
                            if(deepClone) {
                                discount.setLastUpdated(cacheDiscount.getLastUpdated());
                            }
                            ((CustomerOrderDiscount)discount).setId(cacheDiscount.getId());
                        }
                        if ((discountSelectionsCache != null && cacheDiscount != null && discountSelectionsCache.contains(cacheDiscount)) || discUpdated) {
                            /*
                             * Only set LastUpdated when the Order has not been
                             * previously saved or when it has, if it is strictly
                             * different*/
                            if (deepClone && discUpdated) {
                                discount.setLastUpdated();
                            }
                            discount.getSerializer(Factory.getInstance()).write();
                            dirty = true;
                        }
                    }
                    // Payments are not written here; they only inherit ids and last-updated times,
                    // so the copy's payments match the held ones.
                    for(com.selnoto.Payment payment : order.getPayments()) {
                        Payment cachePayment = cacheOrder == null ? null : (Payment)cacheOrder.getPayment(payment.getRemoteId());
                        if(cachePayment != null) {
                            if(deepClone) {
                                payment.setLastUpdated(cachePayment.getLastUpdated());
                            }
                            ((Payment)payment).setId(cachePayment.getId());
                        }
                    }
                    // Selections the backup holds but the copy lacks are deleted through their
                    // serializers with user as changedBy.
                    Enumeration selections = orderBackupManager.getDeletedMainSelections(order);
                    while(selections.hasMoreElements()) {
                        com.selnoto.MainSelection mainSelection = (com.selnoto.MainSelection)selections.nextElement();
                        try {
                            mainSelection.setChangedBy(user);
                            mainSelection.getSerializer(Factory.getInstance()).delete();
                            dirty = true;
                        } catch(DeleteVetoException ex) {
                            // A vetoed deletion is logged along with every held order containing
                            // the selection; an exception email is queued, the terminal is asked
                            // to send its log, and the order's date updated is set to the epoch.
                            Log.e(ex);
                            Terminal terminal = Manager.getTerminal();
                            EmailManager emailManager = Manager.getEmailManager();
                            Log.p("");
                            Log.p("************ DeleteVetoException ************");
                            Log.p("************ Current Order ************");
                            Log.p("");
                            order.log(Selnoto.getResourceBundle(), store, this, "US", false, true);
                            Log.p("************************************************");
                            Enumeration orders = getOrders();
                            while(orders.hasMoreElements()) {
                                CustomerOrder customerOrder = (CustomerOrder)orders.nextElement();
                                if(customerOrder.contains(mainSelection)) {
                                    Log.p("");
                                    customerOrder.log(Selnoto.getResourceBundle(), store, this, "US", false, true);
                                }
                            }
                            Log.p("************************************************");
                            Log.p("");
                            if(terminal != null && emailManager != null) {
                                emailManager.addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": DeleteVetoException on terminal: " + terminal.getName() + " (ID: " + terminal.getId()  + ")", "Log will be automatically send to the server");
                                terminal.setRetrieveLog(true);
                            }
                            order.setDateUpdated(new Date(0));
                        }
                    }
                    // Discount deletions follow the same path, including the veto handling.
                    Enumeration discounts = orderBackupManager.getDeletedDiscounts(order);
                    while(discounts.hasMoreElements()) {
                        CustomerOrderDiscount customerOrderDiscount = (CustomerOrderDiscount)discounts.nextElement();
                        try {
                            customerOrderDiscount.getSerializer(Factory.getInstance()).delete();
                            dirty = true;
                        } catch(DeleteVetoException ex) {
                            Log.e(ex);
                            Terminal terminal = Manager.getTerminal();
                            EmailManager emailManager = Manager.getEmailManager();
                            Log.p("");
                            Log.p("************ DeleteVetoException ************");
                            Log.p("************ Current Order ************");
                            Log.p("");
                            order.log(Selnoto.getResourceBundle(), store, this, "US", false, true);
                            Log.p("************************************************");
                            Enumeration orders = getOrders();
                            while(orders.hasMoreElements()) {
                                CustomerOrder customerOrder = (CustomerOrder)orders.nextElement();
                                if(customerOrder.contains(customerOrderDiscount)) {
                                    Log.p("");
                                    customerOrder.log(Selnoto.getResourceBundle(), store, this, "US", false, true);
                                }
                            }
                            Log.p("************************************************");
                            Log.p("");
                            if(terminal != null && emailManager != null) {
                                emailManager.addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": DeleteVetoException on terminal: " + terminal.getName() + " (ID: " + terminal.getId()  + ")", "Log will be automatically send to the server");
                                terminal.setRetrieveLog(true);
                            }
                            order.setDateUpdated(new Date(0));
                        }
                    }

                    // Activity logs on the copy that the held order lacks force a header write, so
                    // new logs reach the server even when nothing else changed.
                    Vector<String> activityLogRemoteIds = new Vector<String>();
                    Enumeration<OrderActivityLog> activityLogsBackup = order.getActivityLogs();
                    while(activityLogsBackup.hasMoreElements()) {
                        activityLogRemoteIds.addElement(activityLogsBackup.nextElement().getRemoteId());
                    }
                    if(cacheOrder != null) {
                        Enumeration<OrderActivityLog> activityLogOrphans = cacheOrder.getActivityLogs();
                        while(activityLogOrphans.hasMoreElements()) {
                            activityLogRemoteIds.remove(activityLogOrphans.nextElement().getRemoteId());
                        }
                    }
                    if(activityLogRemoteIds.size() > 0) {
                        order.getSerializer(Factory.getInstance()).write();
                        dirty = true;
                    }
                    if (dirty) {
                        // setVersion stamps this terminal and reports whether the header was
                        // updated, which feeds wasMaster below.
                        boolean orderHeaderUpdated = order.setVersion(Manager.getTerminal());
                        if (cacheOrder != null) {
                            // Deletions still pending on the held order are moved onto the copy
                            // and deleted again, so they stay pending after the held order is
                            // removed.
                            Vector<com.selnoto.MainSelection> deletedMainSelectionCache = deletedSelections.get(cacheOrder);
                            if(deletedMainSelectionCache != null) {
                                Enumeration<com.selnoto.MainSelection> deletedMainSelectionCacheElements = deletedMainSelectionCache.elements();
                                while(deletedMainSelectionCacheElements.hasMoreElements()) {
                                    com.selnoto.MainSelection deletedMainSelection = deletedMainSelectionCacheElements.nextElement();
                                    deletedMainSelection.setOrder(order);
                                    deletedMainSelection.setParent(order);
                                    deletedMainSelection.getSerializer(Factory.getInstance()).delete();
                                }
                            }
                            Vector<com.selnoto.CustomerOrderDiscount> deletedDiscountCache = deletedDiscounts.get(cacheOrder);
                            if(deletedDiscountCache != null) {
                                Enumeration<com.selnoto.CustomerOrderDiscount> deletedDisountCacheElements = deletedDiscountCache.elements();
                                while(deletedDisountCacheElements.hasMoreElements()) {
                                    CustomerOrderDiscount deletedDiscount = (CustomerOrderDiscount)deletedDisountCacheElements.nextElement();
                                    deletedDiscount.setOrder(order);
                                    deletedDiscount.getSerializer(Factory.getInstance()).delete();
                                }
                            }

                            // Payments still pending on the held order are rewritten on the copy,
                            // so they remain pending under the new instance.
                            Vector<com.selnoto.Payment> paymentsCache = payments.get(cacheOrder);
                            if (paymentsCache != null) {
                                Enumeration<com.selnoto.Payment> paymentsCacheElements = paymentsCache.elements();
                                while(paymentsCacheElements.hasMoreElements()) {
                                    Payment payment = (Payment)paymentsCacheElements.nextElement();
                                    Payment orderPayment = (Payment)order.getPayment(payment.getRemoteId());
                                    if (orderPayment != null) {
                                        orderPayment.getSerializer(Factory.getInstance()).write();
                                    }
                                }
                            }
                            
                            // Payments of the cached order missing from this order are cloned onto it
                            for (com.selnoto.Payment payment : cacheOrder.getPayments()) {
                                // Only payments the copy lacks are cloned over; the clone keeps
                                // the held payment's id and remote id.
                                Payment orderPayment = (Payment)order.getPayment(payment.getRemoteId());
                                if (orderPayment != null) {
                                    continue;
                                }
                                clonePayment(order, (Payment)payment).getSerializer(Factory.getInstance()).write();
                            }                            

                            activityLogsBackup = cacheOrder.getActivityLogs();
                            while(activityLogsBackup.hasMoreElements()) {
                                // Apply the cached order's activity logs to this order
                                order.add(activityLogsBackup.nextElement());
                            }
                            // Rules of the held order are merged into the copy: params are added
                            // to a rule of the same name, otherwise the rule is cloned.
                            for(Rule rule : cacheOrder.getRules()) {
                                Rule currentOrderRule = order.getRule(rule.getName());
                                if(currentOrderRule == null) {
                                    currentOrderRule = rule.cloneRule();
                                } else {
                                    for(String paramKey : rule.getParamKeys()) {
                                        currentOrderRule.addParam(paramKey, rule.getParam(paramKey));
                                    }
                                }
                                order.add(currentOrderRule);
                            }
                            
                            // Master comes from the held order; wasMaster is kept, or set when
                            // this write changed the header.
                            order.setMaster(cacheOrder.getMaster());
                            order.setWasMaster(cacheOrder.wasMaster() || orderHeaderUpdated);
                            verifyMasterOnHoldOrder(order);
                            // The held order is removed, which deletes its file and clears its
                            // queue entries, before the copy is added in its place and saved
                            // again.
                            removeOrder(cacheOrder);
                            if(order.isClosed() && order.getBalanceDue() != 0) {
                                order.reOpen();
                                order.getSerializer(Factory.getInstance()).write();
                            }
                    
                            // Loyalty points for the merged order are applied after the revert
                            // done earlier, so the customer's balance reflects this version only.
                            if(loyaltyEnabled && order.getCustomer() != null) {
                                setLoyalty(order, true);
                            }
                    
                            // addOrder saves the order file and fires the event and change
                            // notification as requested.
                            addOrder(order, fireEvent, fireChange);
                        } else {
                            order.setWasMaster(orderHeaderUpdated);
                            verifyMasterOnHoldOrder(order);
                            if(order.isClosed() && order.getBalanceDue() != 0) {
                                order.reOpen();
                                order.getSerializer(Factory.getInstance()).write();
                            }
                            // Without a held copy the order is saved directly and the
                            // notifications fired here, since addOrder is not called in this
                            // branch.
                            saveOrder(order);
                    
                            if(loyaltyEnabled && order.getCustomer() != null) {
                                setLoyalty(order, true);
                            }

                            // The change notification is sent whether or not fireChange is set;
                            // the flag is passed on as its insideOrder value.
                            if(fireEvent) fireEvent(order);
                            fireChange(order, fireChange);
                        }
                    } else {
                        // Nothing was written: the copy is released, the loyalty revert is undone,
                        // and the held instance is returned so callers continue with it.
                        if(cacheOrder != null) {
                            order.release();
                            if(loyaltyEnabled && cacheOrder.getCustomer() != null) {
                                // Restore the loyalty points reverted above
                                setLoyalty(cacheOrder, true);
                            }
                            order = cacheOrder;
                        }
                    }
            }
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
        // The manager file is saved only after the write lock is released, and notifyServer queues
        // a run on the fetch executor.
        if(dirty) {
            saveOrderManager();
        }
        if(notifyServer) {
            processLater();
        }
        return order;
    }
    
    private int revertLoyalty(CustomerOrder order, boolean save) {
        // Removes this order's effect from the customer's balance: points earned are taken off and
        // points redeemed given back. Example: balance 500, an order earning 40 and redeeming 100
        // gives 500 - 40 + 100 = 560. With save false only the value is computed.
        Customer customer = (Customer)order.getCustomer();
        int points = customer.getLoyaltyPoints(store) - store.getLoyalty().getPoints(order)
                + store.getLoyalty().getPointsRedeemed(order);
        if(save) {
            customer.setLoyaltyPoints(store, points);
        }
        return points;
    }
    
    private int setLoyalty(CustomerOrder order, boolean save) {
        // Inverse of revertLoyalty: with the same order, 560 becomes 560 + 40 - 100 = 500.
        Customer customer = (Customer)order.getCustomer();
        int points = customer.getLoyaltyPoints(store) + store.getLoyalty().getPoints(order)
                - store.getLoyalty().getPointsRedeemed(order);
        if(save) {
            customer.setLoyaltyPoints(store, points);
        }
        return points;
    }
    
    private void verifyMasterOnHoldOrder(CustomerOrder order) {
        // An on-hold order mastered by an iOS handheld is handed to a random store terminal, with
        // a version made of that terminal's id, a dash and the order timestamp; if no terminal is
        // found the order is left as it was.
        if(isMasterOnHoldOrderIOSHanheld(store, order)) {
            Terminal anyTerminal = StoreManager.getRandomTerminal(store);
            if(anyTerminal != null) {
                order.setMaster(anyTerminal.getNetworkName());
                order.setVersion(anyTerminal.getId() + "-" + order.getTimestamp());
            }
        }        
    }
    
    public static boolean isMasterOnHoldOrderIOSHanheld(Store store, CustomerOrder order) {
        // True only for an order on hold whose master terminal is known, is a handheld and reports
        // sdk version "ios", compared ignoring case.
        if(order.isHold()) {
            Terminal masterTerminal = (Terminal)order.getMasterTerminal(store);
            if(masterTerminal != null && masterTerminal.isHandheld() && masterTerminal.getSdkVersion() != null && masterTerminal.getSdkVersion().equalsIgnoreCase("ios")) {
                return true;
            }
        }
        return false;
    }    

    public CustomerOrder writePayment(Vector paymentsSnapshot, boolean savePayment) throws Exception {
        // savePayment is passed on as exception, which ends up as the insideOrder flag of the
        // change notification; lastUpdated and save are both true.
        return writePayment(paymentsSnapshot, savePayment, true);
    }
    
    public CustomerOrder writePayment(Vector paymentsSnapshot, boolean savePayment, boolean fire) throws Exception {
        // fire becomes lastUpdated, and save is true.
        return writePayment(paymentsSnapshot, savePayment, fire, true);
    }
    
    public CustomerOrder writePayment(Vector payments, boolean exception, boolean lastUpdated, boolean save) throws Exception { 
        // All payments are taken to belong to the first payment's order; an empty vector does
        // nothing and returns null. When a different instance of that order is held, each payment
        // is copied onto it, cloned when absent, and the incoming payment and order are released,
        // so the held instance remains the only copy.
        CustomerOrder order = null;
        if (payments.size() > 0) {
            order = (CustomerOrder)((Payment)payments.elementAt(0)).getOrder();
            CustomerOrder anotherOrder;
            
            orderSafe.lockWriteLock(order.getRemoteId());
            try {
                anotherOrder = (CustomerOrder)getOrder(order.getRemoteId());
                if (anotherOrder == null) {
                    anotherOrder = order;
                }
                
                for (Enumeration e = payments.elements(); e.hasMoreElements();) {
                    Payment payment = (Payment)e.nextElement();
                    
                    if(anotherOrder!= order){
                        Payment otherPayment = (Payment)anotherOrder.getPayment(payment.getRemoteId());
                        
                        if(otherPayment == null){
                            otherPayment = clonePayment(anotherOrder, payment);
                        }else{
                            copyPaymentProperties(otherPayment, payment, true);
                        }
                        
                        payment.release();
                        payment = otherPayment;
                    }

                    if(lastUpdated) {
                        payment.setLastUpdated();
                    }
                    payment.getSerializer(Factory.getInstance()).write();
                }
                
                if(anotherOrder!= order){
                    order.release();
                }
                
                // A header version change marks the order as having been master on this terminal.
                if(anotherOrder.setVersion(Manager.getTerminal())){
                    anotherOrder.setWasMaster(true);
                }
                saveOrder(anotherOrder);
                // save controls both the order event and queuing a server run; the change
                // notification and the manager save happen either way.
                if(save) {
                    fireEvent(anotherOrder);
                }
                fireChange(anotherOrder, exception);
            } finally {
                orderSafe.unlockWriteLock(order.getRemoteId());
            }
            order = anotherOrder;
            saveOrderManager();
            if (save) {
                processLater();
            }
        }

        return order;
    }
        
    public CustomerOrder cloneOrder(CustomerOrder order) {
        return cloneOrder(order, true, true, true, true, true);
    }

    public CustomerOrder cloneOrder(CustomerOrder order, boolean cloneIds, boolean cloneSeledtions, boolean cloneDiscounts, boolean clonePayments, boolean cloneRules) {
        // Builds a detached copy from newOrderFromServer. The flags choose which parts are copied;
        // when selections are skipped, a tax adjustment selection is still carried over. A payment
        // that fails to be added is left out silently.
        CustomerOrder cloned = newOrderFromServer();
        
        for(com.selnoto.CustomerOrderTax cot : order.getTaxes()) {
            cloned.add((CustomerOrderTax)cot.clone());
        }

        if(cloneIds) {
            cloned.setId(order.getId());
            cloned.setRemoteId(order.getRemoteId());        
            cloned.setLocalCreated(order.getLocalCreated());
            cloned.setExtOrderId(order.getExtOrderId());
        } else {
            // Without cloneIds the copy gets a new sequence remote id and creation time, while its
            // id stays the default of a new order.
            String remoteId = generateOrderRemoteId(Manager.getTerminal());
            cloned.setRemoteId(remoteId);
            cloned.setLocalCreated();
        }
        copyOrderProperties(cloned, order);
        if(cloneSeledtions) {
            for (com.selnoto.MainSelection selection : order.getSelections()) {
                //in case of cloning we need to redifine id's
                cloned.add(cloneSelection(cloned, selection, cloneIds));
            }
        } else {//clone tax adjust
            TaxAdjustmentSelection tas = (TaxAdjustmentSelection)order.getTaxAdjustmentSelection();
            if(tas != null) {
                cloned.add(cloneSelection(cloned, tas, cloneIds));
            }
        }
        
        if(cloneDiscounts) {
            for (com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
                //in case of cloning we need to redifine id's
                cloned.add(cloneDiscount(cloned, (CustomerOrderDiscount)discount, cloneIds));
            }
        }

        if(clonePayments) {
            for (com.selnoto.Payment fromPayment : order.getPayments()) {
                //in case of cloning we need to redifine id's
                Payment payment = clonePayment(cloned, (Payment)fromPayment);
                
                try{
                    cloned.add(payment);
                }catch(Exception ex){}
            }
        }
        
        if(cloneRules) {
            for (Rule rule : order.getRules()) {
                cloned.add(cloneRule(cloned, rule));
            }
        }
        
        return cloned;
    }
    
    public void copyOrderProperties(CustomerOrder to, CustomerOrder from) {
        // Copies header fields. The customer is copied into a new Customer with the same id, so
        // edits on the copy do not reach the source's customer object, and activity logs go into a
        // new table whose entries are the same objects as the source's.
        to.setName(from.getName());
        to.setDescription(from.getDescription());
        to.setMaster(from.getMaster());
        to.setWasMaster(from.wasMaster());
        to.setBatchId(from.getBatchId());

        to.setServer(from.getServer(), true);
        to.setDriver(from.getDriver());
        to.setDriverAssignedDate(from.getDriverAssignedDate());

        to.setType(from.getType());
        to.setSeats(from.getSeats());
        to.setPhoneNumber(from.getPhoneNumber());
        to.setAddress(from.getAddress());
        to.setCity(from.getCity());
        to.setState(from.getState());
        to.setPostalCode(from.getPostalCode());

        to.setTerminal(from.getTerminal());
        to.setArea(from.getArea());
        to.setAreaLocation(from.getAreaLocation());
        to.setFloatingLocationX(from.getFloatingLocationX());
        to.setFloatingLocationY(from.getFloatingLocationY());
        
        if(from.getCustomer() != null) {
            Customer customer = new Customer(from.getCustomer().getId());
            copyCustomerProperties(customer, (Customer)from.getCustomer());
            to.setCustomer(customer);
        } else {
            to.setCustomer(null);
        }
        
        to.setGratuityPercentage(from.getGratuityPercentage());
        to.setGratuityMinSeats(from.getGratuityMinSeats());
        to.setQuickSale(from.isQuickSale());
        to.setTaxOverride(from.isTaxOverride());

        to.setDateUpdated(from.getDateUpdated());
        to.setLastUpdated(from.getLastUpdated());
        to.setVersion(from.getVersion());
        to.setDummy(from.isDummy());
        
        //make a copy so as to retain the original object
        to.activityLogs = new Hashtable(from.activityLogs);
        
        // setCloseDate failures are logged. An open source reopens a closed target, so the
        // target's closed state follows the source.
        if (from.getCloseDate() != null) {
            try {
                to.setCloseDate(from.getCloseDate());
            } catch (Exception e) {
                Log.e(e);
            }
        } else if (to.getCloseDate() != null) {
            to.reOpen();
        }
        to.setClearedDate(from.getClearedDate());
        to.setLastPrinted(from.getLastPrinted());
        to.setTipAndGratuityAfterTax(from.isTipAndGratuityAfterTax());
        to.setTipAndGratuityBeforeCompAndDisc(from.isTipAndGratuityBeforeCompAndDisc());
    }

    public void copyCustomerProperties(Customer to, Customer from) {
        // Copies the customer field by field; store-scoped fields are read and written for this
        // store, and comps and params are added on top of whatever the target already holds.
        to.setName(from.getName());
        to.setDescription(from.getDescription());
        to.setTitle(from.getTitle());
        to.setFirstName(from.getFirstName());
        to.setMiddleInitial(from.getMiddleInitial());
        to.setLastName(from.getLastName());
        to.setEmailAddress(from.getEmailAddress());
        to.setHomeNumber(from.getHomeNumber());
        to.setCellNumber(from.getCellNumber());
        to.setDateOfBirth(from.getDateOfBirth());
        to.setAddress(from.getAddress());
        to.setCity(from.getCity());
        to.setState(from.getState());
        to.setPostalCode(from.getPostalCode());
        to.setLatitude(from.getLatitude());
        to.setLongitude(from.getLongitude());
        to.setPassword(from.getPassword());
        
        to.setTrack1(store, from.getTrack1(store));
        to.setTrack2(store, from.getTrack2(store));
        to.setTrack3(store, from.getTrack3(store));
        to.setCardNumber(store, from.getCardNumber(store));
        to.setNetOn(store, from.getNetOn(store));
        to.setDrivingDirections(store, from.getDrivingDirections(store));

        to.setCompPercentage(store, from.getCompPercentage(store));
        to.setOrders(store, from.getOrders(store));
        to.setDateCreated(from.getDateCreated());
        to.setMessage(store, from.getMessage(store));
        to.setLoyaltyPoints(store, from.getLoyaltyPoints(store));
        to.setFacebookUsername(from.getFacebookUsername());
        to.setFacebookUid(from.getFacebookUid());
        to.setSubscribe(store, from.isSubscribe(store));
        to.setUnsubscribe(store, from.isUnsubscribe(store));
        to.setAllowance(store, from.isAllowance(store));
        for (Enumeration e = from.getComps(store); e.hasMoreElements();) {
            to.add(store, (Comp)e.nextElement());
        }        
        for (String key : from.getParamKeys()) {
            to.addParam(key, from.getParam(key));
        }          
    }
    
    public com.selnoto.MainSelection cloneSelection(CustomerOrder to, com.selnoto.MainSelection fromSelection, boolean cloneIds) {
        return cloneSelection(to, fromSelection, cloneIds, null);
    }

    public com.selnoto.MainSelection cloneSelection(CustomerOrder to, com.selnoto.MainSelection fromSelection, boolean cloneIds, String ifBranchingSelFromOrderRemoteId) {
        // Copies a selection by writing it to a map and creating a new one from it, with the map's
        // customerOrder pointing at the target so the copy belongs there. Without cloneIds the
        // copy, its sides and, for combos, its children and their sides get fresh remote ids
        // unique in their order. Failures are logged and the result may be null.
        com.selnoto.MainSelection toSelection = null;
        
        try {
            MappingFactoryAdapter jafa = new MappingFactoryAdapter(store, store, store);

            Map map = fromSelection.write(jafa, false);

            //the clone belongs to the target order
            map.put("customerOrder", to);

            toSelection = jafa.create(com.selnoto.MainSelection.class, map);

            // With a branching order id, each clone records the source remote id and that order id
            // as its origin, read before the remote id is regenerated.
            if(ifBranchingSelFromOrderRemoteId  != null) {
                toSelection.setOrigRemoteId(fromSelection.getRemoteId());
                toSelection.setOrigOrderRemoteId(ifBranchingSelFromOrderRemoteId);
            }

            //must be reset too
            if(!cloneIds) {
                resetIds(toSelection);
            }

            for (com.selnoto.MainSelection.Side side : toSelection.getSides()) {
                SideSelection ss = (SideSelection)side.getSelection();
                //must be reset too
                ss.getSerializer(Factory.getInstance());
                // Side origins are read from the side's own remote id before it is replaced below.
                if(ifBranchingSelFromOrderRemoteId  != null) {                    
                    ss.setOrigRemoteId(ss.getRemoteId());                    
                    ss.setOrigOrderRemoteId(ifBranchingSelFromOrderRemoteId);
                }
                if(!cloneIds) {
                    // Side remote ids are checked for uniqueness against the target order; the
                    // side is given id -1 and marked locally created.
                    String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
                    while(to.getSelection(remoteId, true) != null) {//get guarantee of uniqunuess
                        remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
                    }
                    ss.setId(-1);
                    ss.setRemoteId(remoteId);
                    ss.setLocalCreated();
                }
            }

            // Combo children are handled like the top selection: origin recorded when branching,
            // ids reset when not cloning, and their sides likewise.
            if (toSelection instanceof ComboSelection) {
                for (com.selnoto.MainSelection ms : ((ComboSelection)toSelection).getSelections()) {
                    if(ifBranchingSelFromOrderRemoteId  != null) {
                        ms.setOrigRemoteId(ms.getRemoteId());     
                        ms.setOrigOrderRemoteId(ifBranchingSelFromOrderRemoteId);
                    }

                    if(!cloneIds) {
                        resetIds(ms);
                    }

                    for (com.selnoto.MainSelection.Side side : ms.getSides()) {
                        SideSelection ss = (SideSelection)side.getSelection();
                        ss.getSerializer(Factory.getInstance());

                        if(ifBranchingSelFromOrderRemoteId  != null) {
                            ss.setOrigRemoteId(ss.getRemoteId());
                            ss.setOrigOrderRemoteId(ifBranchingSelFromOrderRemoteId);
                        }

                        //must be reset too
                        if(!cloneIds) {
                            resetIds(ss);
                        }
                    }
                }
            } 
        }catch (Exception ex) {
            Log.e(ex);
        }
        
        return toSelection;
    }

    protected void resetIds(Selection selection) {
        // Gives the selection a remote id unused in its own order, marks it locally created and,
        // where the id is settable, sets it to -1, the same value cloneSelection uses for sides.
        String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
        CustomerOrder order = (CustomerOrder)selection.getOrder();;
        while(order.getSelection(remoteId, true) != null) {//get guarantee of uniqunuess
            remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
        }
        
        selection.setLocalCreated();
        selection.setRemoteId(remoteId);
        if(selection instanceof SettableId) {
            SettableId settableId = (SettableId)selection;
            settableId.setId(-1L);
        }
    }

    public CustomerOrderDiscount cloneDiscount(CustomerOrder to, CustomerOrderDiscount fromDiscount, boolean cloneIds) {
        // With cloneIds, id generation is skipped and the copy takes the source's id and remote
        // id; without, the discount keeps a newly generated remote id unique in the target.
        CustomerOrderDiscount discount = newDiscount(to, !cloneIds);
        copyDiscountProperties(discount, fromDiscount, cloneIds);
        return discount;
    }

    public void copyDiscountProperties(CustomerOrderDiscount to, CustomerOrderDiscount from, boolean cloneIds) {
        if(cloneIds) {
            to.setId(from.getId());
            to.setRemoteId(from.getRemoteId());        
        }
        to.setName(from.getName());
        to.setDescription(from.getDescription());
        to.setAmount(from.getAmount());
        to.setLoyaltyPointsNeeded(from.getLoyaltyPointsNeeded());
        to.setDiscBy(from.getDiscBy());
        to.setAuthBy(from.getAuthBy());
    }

    public Rule cloneRule(CustomerOrder to, Rule fromRule) {
        Rule toRule = null;
        
        try {
            // The rule's class needs an accessible no-argument constructor for this to produce an
            // instance.
            toRule = (Rule)fromRule.getClass().newInstance();
        } catch (Exception ex) {
            Log.e(ex);
        }
        
        copyRuleProperties(toRule, fromRule);
        return toRule;
    }

    public void copyRuleProperties(Rule to, Rule from) {
        to.setName(from.getName());
        for (String key : from.getParamKeys()) {
            to.addParam(key, from.getParam(key));
        }
    }

    public Payment clonePayment(CustomerOrder to, Payment fromPayment) {
        // The clone shares the source payment's id and remote id, so it represents the same
        // payment on another order instance.
        Payment payment = newPayment(to, false);
        copyPaymentProperties(payment, fromPayment, true);
        return payment;
    }
    
    public void copyPaymentProperties(Payment to, Payment from, boolean cloneIds) {
        // Without cloneIds the target keeps its own id and remote id; the listed fields, including
        // card data and the last-updated time, are copied either way.
        if(cloneIds) {
            to.setId(from.getId());
            to.setRemoteId(from.getRemoteId());        
        }
        to.setName(from.getName());
        to.setVoidBy(from.getVoidBy());
        to.setCreatedBy(from.getCreatedBy());
        to.setType(from.getType());
        to.setCardType(from.getCardType());
        to.setTrack1(from.getTrack1());
        to.setTrack2(from.getTrack2());
        to.setTrack3(from.getTrack3());
        to.setSubTotal(from.getSubTotal());
        to.setSurcharge(from.getSurcharge());
        to.setGratuity(from.getGratuity());
        to.setTip(from.getTip());
        to.setChange(from.getChange());
        to.setBalance(from.getBalance());
        to.setForeignCurrencyCode(from.getForeignCurrencyCode());
        to.setForeignCurrencySubTotal(from.getForeignCurrencySubTotal());
        to.setForeignCurrencyGratuity(from.getForeignCurrencyGratuity());
        to.setForeignCurrencyTip(from.getForeignCurrencyTip());
        to.setForeignCurrencyTendered(from.getForeignCurrencyTendered());
        to.setApproval(from.getApproval());
        to.setNumber(from.getNumber());
        to.setExpDate(from.getExpDate());
        to.setCardSecurityCode(from.getCardSecurityCode());
        to.setCardSecurityCodeConf(from.getCardSecurityCodeConf());
        to.setZipCode(from.getZipCode());
        to.setReferenceNumber(from.getReferenceNumber());
        to.setHostData(from.getHostData());
        to.setJsonData(from.getJsonData());
        to.setCaptured(from.getCaptured());
        to.setMimeType(from.getMimeType());
        to.setResponseCode(from.getResponseCode());
        to.setResponseMsg(from.getResponseMsg());
        to.setPayrollTip(from.isPayrollTip());
        to.setTerminal(from.getTerminal());
        to.setCashDrawer(from.getCashDrawer());
        to.setPaymentTerminal(from.getPaymentTerminal());
        to.setCardEntryMode(from.getCardEntryMode());
        to.setLastUpdated(from.getLastUpdated());
    }
    
    
    public void saveOrder(CustomerOrder order) {
        // Writes the order's own file when it is new or managed by id; a failed save deletes the
        // file so no partial one is left. The integration manager is notified whether or not the
        // save worked. Demo mode does neither.
        if(!Selnoto.isDemoMode()) {
            order.getServer();
            
            try {
                if (order.isNew() || isManaged(order.getId())) {
                    Storage.saveObject(order, ordersPathPrefix + order.getFilename());
                }
            } catch (Exception ex) {
                Selnoto.getResourceBundle();
                Log.e(ex);
                Storage.deleteObject(ordersPathPrefix + order.getFilename());
            }

            notifyIntegrationManager(order);
        }        
    }
    
    public void addOrder(CustomerOrder order, boolean exception) {
        // The shorter overloads fill in fireEvent, notifyChange and save as true wherever they are
        // not given.
        addOrder(order, true, true, exception, true);
    }

    public void addOrder(CustomerOrder order, boolean fireEvent, boolean exception) {
        addOrder(order, fireEvent, true, exception, true);
    }

    public void addOrder(CustomerOrder order, boolean fireEvent, boolean notifyChange, boolean exception, boolean save) {
        // Accepts orders that are new, future, or from the current or a later batch; anything else
        // is removed instead. The order is indexed only once per instance, under collectionsLock,
        // and only then are veto listeners attached and, for master orders, new parts written.
        // Saving and notifications follow whether or not it was already held.
        orderSafe.lockWriteLock(order.getRemoteId());
        try {

            //not added if old orders comes from server
            if(order.isNew() || order.getBatchId() >= store.getBatchId() || order.isFutureOrder()) {
                boolean exists;
                synchronized (collectionsLock) {
                    // Indexing by remote id and indexing its payments happen in the same locked
                    // block as the list insert, so lookups never see the order half added.
                    if(!orders.contains(order)) {
                        orders.addElement(order);
                        ordersByRemoteId.put(order.getRemoteId(), order);
                        for (com.selnoto.Payment payment : order.getPayments()) {
                            orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), order.getRemoteId());
                        }
                        exists = false;
                    } else {
                        exists = true;
                    }
                }

                if(!exists) {
                    boolean master = order.isMaster();

                    //must be called inside safe OrderManager's methods
                    order.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);

                    // New parts are written only when this terminal masters the order; SQL
                    // failures are logged and the remaining parts are still handled.
                    if (order.isNew() && master) {
                        try {
                            order.getSerializer(Factory.getInstance()).write();
                        } catch (SQLException ex) {
                            Log.e(ex);
                        }
                    }
                    
                    for (com.selnoto.MainSelection selection : order.getSelections()) {
                        //must be called inside safe OrderManager's methods
                        selection.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
                        if (selection.isNew() && master) {
                            try {
                                selection.getSerializer(Factory.getInstance()).write();
                            } catch (SQLException ex) {
                                Log.e(ex);
                            }
                        }
                    }

                    for (com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
                        //must be called inside safe OrderManager's methods
                        discount.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
                        if (discount.isNew() && master) {
                            try {
                                discount.getSerializer(Factory.getInstance()).write();
                            } catch (SQLException ex) {
                                Log.e(ex);
                            }
                        }
                    }

                    for (com.selnoto.Payment payment : order.getPayments()) {
                        //must be called inside safe OrderManager's methods
                        payment.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
                        if (payment.isNew() && master) {
                            try {
                                payment.getSerializer(Factory.getInstance()).write();
                            } catch (SQLException ex) {
                                Log.e(ex);
                            }
                        }
                    }

                }

                if (save) {
                    saveOrder(order);
                }

                if (fireEvent) {
                    fireEvent(order);
                }

                if (notifyChange) {
                    fireChange(order, exception);
                }
            } else {
                // Orders from an earlier batch are not kept: their file is deleted and any queue
                // entries cleared.
                removeOrder(order);
            }
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }

    public void addPayment(Payment payment, boolean exception) throws Exception { 
        // If the order's write lock is obtained in time, the payment is written onto the held
        // order: directly when the held instance is its own order or none is held, otherwise by
        // updating the held payment or cloning the payment on. If not, it is queued once for
        // processPaymentQueue and the manager file is left unsaved.
        CustomerOrder order = (CustomerOrder)payment.getOrder();
        
        boolean saveManager = true;
        if (orderSafe.tryLockWriteLock(order.getRemoteId(), WRITE_LOCK_TIMEOUT)) {
            try {
                CustomerOrder anotherOrder = (CustomerOrder)getOrder(order.getRemoteId());
                
                if(anotherOrder == null || anotherOrder == order) {
                    ((CustomerOrder)payment.getOrder()).setDummy(true);
                    payment.getSerializer(Factory.getInstance()).write();
                    saveOrder((CustomerOrder)payment.getOrder());                
                    fireEvent((CustomerOrder)payment.getOrder());
                    fireChange((CustomerOrder)payment.getOrder(), exception);
                } else {
                    Payment otherPayment = (Payment)anotherOrder.getPayment(payment.getRemoteId());
                    if(otherPayment != null) {
                        
                        // Only result fields and amounts are copied onto an existing held payment;
                        // its card and identity fields stay as held.
                        otherPayment.setReferenceNumber(payment.getReferenceNumber());
                        otherPayment.setHostData(payment.getHostData());
                        otherPayment.setJsonData(payment.getJsonData());
                        otherPayment.setCaptured(payment.getCaptured());
                        otherPayment.setMimeType(payment.getMimeType());
                        otherPayment.setPaymentTerminal(payment.getPaymentTerminal());
                        otherPayment.setApproval(payment.getApproval());
                        otherPayment.setTip(payment.getTip());
                        otherPayment.setSurcharge(payment.getSurcharge());
                        otherPayment.setGratuity(payment.getGratuity());
                        otherPayment.setChange(payment.getChange());
                        otherPayment.setBalance(payment.getBalance());
                        
                        otherPayment.getSerializer(Factory.getInstance()).write();
                    } else {
                        clonePayment(anotherOrder, payment).getSerializer(Factory.getInstance()).write();
                    }
                    
                    saveOrder(anotherOrder);
                    payment.release();
                    fireEvent(anotherOrder);
                    fireChange(anotherOrder, exception);
                }
            } finally {
                orderSafe.unlockWriteLock(order.getRemoteId());                
            }
        } else {
            // The queued payment gets a veto listener, and saving is left to the pass that drains
            // the queue.
            saveManager = false;
            synchronized (paymentQueue) {
                if(!paymentQueue.contains(payment)) {
                    paymentQueue.addElement(payment);
                    payment.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
                }
            }
        }
        
        if(saveManager) {
            saveOrderManager();
        }
    }
    
    @Override
    protected void removeOrder(long id) {
        // Finds the order by id, then reads it again by remote id under its write lock, since the
        // held instance may have been replaced meanwhile.
        try {
            CustomerOrder o = (CustomerOrder)super.getOrder(id);
            if (o != null) {
                String remoteId = o.getRemoteId();
                orderSafe.lockWriteLock(remoteId);
                try {
                    o = (CustomerOrder)getOrder(remoteId);
                    if (o != null) {
                        removeOrder(o);
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
                return;
            }
        } catch(Exception ex) {
            // Ignore this exception
        }
    }

    @Override
    protected void removeOrder(String orderRemoteId) {
        // The nested removeOrder takes the same remote id's write lock again.
        orderSafe.lockWriteLock(orderRemoteId);
        try {
            CustomerOrder o = (CustomerOrder)super.getOrder(orderRemoteId);
            if (o != null) {
                removeOrder(o);
            }
        } finally {
            orderSafe.unlockWriteLock(orderRemoteId);
        }        
    }
    
    protected void removeOrder(CustomerOrder o) {
        // Besides the base removal, clears the order from orderQueue and failureQueue and deletes
        // its file.
        orderSafe.lockWriteLock(o.getRemoteId());
        try {
            super.removeOrder(o);

            orderQueue.remove(o.getRemoteId());
            failureQueue.remove(o.getRemoteId());
            Storage.deleteObject(ordersPathPrefix + o.getFilename());
        } finally {
            orderSafe.unlockWriteLock(o.getRemoteId());
        }
    }
    
    @Override
    public void doTask() throws Exception {
        // Each background pass synchronizes and then retries a synchronize-all broadcast that
        // failed earlier.
        if(++checkGatewayCounter == CHECK_GATEWAY_EVERY_N_TH_TIME) {
            checkGatewayCounter = 0;
        }
        
        synchronizeOrders();
        checkExecutorStatus();
        
        synchronized(this) {
            // The pending flag is static, shared by all instances, while the retry runs under this
            // instance's monitor.
            if(fireSynchronizeAllEventPending) {
                try {
                    fireSynchronizeAllEvent();
                    fireSynchronizeAllEventPending = false;
                } catch(Exception ex) {
                    Log.e(ex);
                }
            }
        }
    }
    
    public void synchronizeOrders() throws Exception {
        // Background form of process: same steps in the same order, never forced, yielding between
        // steps, and without recording lastRunSuccessful.
        if(Selnoto.isDemoMode()) {
            return;
        }
        
        // tried collects orders that fail during this pass so the later steps skip them.
        tried.clear();
        
        try {
            // Remote fetches and queued payments run first. New orders are sent before payments
            // and updates because those steps leave new master orders alone until processOrders
            // has written them.
            processOrderQueue();
            Thread.yield();
            processPaymentQueue();
            Thread.yield();
            
            processOrders(false);
            Thread.yield();
            processPayments(false);
            Thread.yield();
            processUpdatedOrders(false);
            Thread.yield();
            processUpdatedSelections(false);
            Thread.yield();
            processDeletedSelections(false);
            Thread.yield();
            processUpdatedDiscounts(false);
            Thread.yield();
            processDeletedDiscounts(false);
            Thread.yield();
            processDeletedOrders(false);
        } catch(Exception ex) {
            // A failure whose message names StoreNotOpenException followed by a space sets
            // forceCallProcess; any other exception clears it.
            forceCallProcess = getPosStoreNotOpenException(ex) != -1;
            throw ex;
        } catch(Throwable t) {
            forceCallProcess = false;
            throw t;
        }
        
        // Reached only when every step finished; the recorded master failure is then thrown once
        // and cleared in finally.
        forceCallProcess = false;
        // Report a failure of a master order once, then clear it
        try {
            if(masterOrderException != null) {
                throw masterOrderException;
            }
        } finally {
            masterOrderException = null;
        }
    }

    public void process() throws Exception, MalformedURLException, IOException {
        process(1, false);
    }

    public void process(int number) throws Exception, MalformedURLException, IOException {
        process(number, false);
    }

    public void process(boolean force) throws Exception, MalformedURLException, IOException {
        // force lets the steps handle the working order, which they otherwise leave alone (the
        // payment, update and change steps only while this terminal masters it). URL and I/O
        // failures mark the run unsuccessful without touching forceCallProcess.
        if(Selnoto.isDemoMode()) {
            return;
        }
        
        tried.clear();
        
        try {
            processOrderQueue();
            processPaymentQueue();
            
            processOrders(force);
            processPayments(force);
            processUpdatedOrders(force);
            processUpdatedSelections(force);
            processDeletedSelections(force);
            processUpdatedDiscounts(force);
            processDeletedDiscounts(force);
            processDeletedOrders(force);
            
            setLastRunSuccessful(true);
        } catch(MalformedURLException ex) {
            setLastRunSuccessful(false);
            throw ex;
        } catch(IOException ex) {
            setLastRunSuccessful(false);
            throw ex;
        } catch(Exception ex) {
            forceCallProcess = getPosStoreNotOpenException(ex) != -1;
            setLastRunSuccessful(false);
            throw ex;
        } catch(Throwable t) {
            forceCallProcess = false;
            throw t;
        }
        
        forceCallProcess = false;
        // A master-order failure is rethrown only after a run that otherwise completed, and
        // cleared first so it is reported once.
        if(masterOrderException != null) {
            Exception masterException = masterOrderException;
            masterOrderException = null;
            throw masterException;
        }
    }
    
    public void process(int number, boolean force) throws Exception, MalformedURLException, IOException {
        // Runs process number times; the first failure stops the loop.
        for(int i = 0; i < number; i++) {
            process(force);
        }
    }    
    
    private boolean modifyOrder(CustomerOrder o, TreeSet<String> masterSlaveSet) {
        // Sends the pending updates of one order. Nothing is sent while it has payments pending,
        // in the payment table or the queue, so payments go first. A non-master order whose master
        // is unreachable is taken over first; a master order is sent only once it is no longer new
        // and no master failure happened this pass. The return value tells the caller to clean the
        // order.
        boolean cleanUpOrder = false;
        
        boolean hasPayments = hasPaymentsPending(o);
        if(!hasPayments) {
            boolean oldMaster = o.isMaster();
            boolean slaveSet = !oldMaster && setMaster(o, masterSlaveSet);
            if(slaveSet) {
                o.setMaster();
            }
            
            // Copies of the pending vectors are passed, so the server call works on a fixed set
            // even if edits add entries meanwhile.
            if((!o.isNew() && masterOrderException == null) || !oldMaster) {
                try {
                    cleanUpOrder = new OrderClient().writeOrder(
                            OrderClient.getUrl(store, o),
                            this, 
                            store, 
                            o, 
                            deletedSelections.get(o) == null ? null : new Vector(deletedSelections.get(o)), 
                            updatedSelections.get(o) == null ? null :new Vector(updatedSelections.get(o)), 
                            deletedDiscounts.get(o) == null ? null : new Vector(deletedDiscounts.get(o)), 
                            updatedDiscounts.get(o) == null ? null : new Vector(updatedDiscounts.get(o)));            
                    // Success clears the order's failure count and saves its file.
                    failureQueue.remove(o.getRemoteId());
                    saveOrder(o);
                } catch (Exception ex) {
                    // A failure counts towards a master change, is checked for the HTTPS hostname
                    // message and, when this terminal was master, stops further master work for
                    // this pass.
                    processFailure(o, ex);
                    isHttpsHostnameWrong(ex);
                    if (oldMaster) {
                        masterOrderException = ex;
                    }
                }
            }
        }
        
        return cleanUpOrder;
    }
    
    protected void cleanOrder(CustomerOrder o) {
        // Drops the order from every pending collection except payments, then removes it
        // altogether if it is no longer held and nothing remains pending.
        orderSafe.lockWriteLock(o.getRemoteId());
        try {
            synchronized(collectionsLock) {
                updatedOrders.remove(o);
                deletedSelections.remove(o);
                updatedSelections.remove(o);
                deletedDiscounts.remove(o);
                updatedDiscounts.remove(o);
                releaseIfNeeded(o);
            }
        } finally {
            orderSafe.unlockWriteLock(o.getRemoteId());
        }
    }
    
    protected void cleanPayment(CustomerOrder o, Payment p) {
        // Removes one sent payment, and the order's entry once its vector is empty, so a key in
        // payments always means payments remain.
        orderSafe.lockWriteLock(o.getRemoteId());
        try {
            synchronized(collectionsLock) {
                Vector vector = (Vector)payments.get(o);

                if(vector != null) {
                    vector.remove(p);
                    if(vector.isEmpty()) {
                        payments.remove(o);
                    }
                }
            }
        } finally {
            orderSafe.unlockWriteLock(o.getRemoteId());
        }
    }
    
    private boolean setMaster(CustomerOrder o, TreeSet<String> masterSlaveSet) {
        // Decides whether this terminal takes over a non-master order it last versioned. A master
        // already found unreachable this pass is taken from masterSlaveSet without another check;
        // otherwise a null master, or one not reachable within 5000, counts as gone and is
        // recorded. A failure of the reachability check itself answers false.
        boolean oldMaster = o.isMaster();
        
        if (!oldMaster && o.getVersionId() == Manager.getTerminal().getId()) {
            if(masterSlaveSet.contains(o.getMaster())) {
                Log.p("setMaster (oldMaster: " + o.getMaster() + "): " + o.getName() + 
                      " (Remote ID: " + o.getRemoteId() + ", ID: " + o.getId() + ")");
                return true;
            } else {
                try {
                    if(o.getMaster() == null || !Manager.isReachable(o.getMaster(), 5000)) {
                        try {
                            Log.p("setMaster (oldMaster: " + o.getMaster() + "): " + o.getName() + 
                                  " (Remote ID: " + o.getRemoteId() + ", ID: " + o.getId() + ")");
                            masterSlaveSet.add(o.getMaster());
                        } catch(Exception ex) {
                            // Ignore this
                        }
                        return true;
                    }
                } catch(Exception ex) {
                    return false;
                }
            }
        }
        
        return false;
    }
    
    private synchronized void processOrders(boolean force) throws Exception {
        // Sends new orders this terminal masters and takes over orders whose master is gone. Works
        // on a snapshot from the highest index down and stops as soon as a master failure is
        // recorded; the working order is skipped unless forced, as is any order whose lock is not
        // obtained in time.
        OrderClient oc = new OrderClient();
        Vector oo;
        synchronized(collectionsLock) {
            oo = new Vector(orders);
        }
        
        int s = oo.size();
        boolean save = false;
        TreeSet<String> masterSlaveSet = new TreeSet();
        for(int i = s - 1; i >= 0 && masterOrderException == null; i--) {
            CustomerOrder o = (CustomerOrder)oo.elementAt(i);
            
            // Only new orders are considered for takeover through setMaster here; existing ones
            // are taken over only through the dynamic-master rule below.
            boolean setMaster = o.isNew() && setMaster(o, masterSlaveSet);
            boolean masterSlave = false;
            
            // When this terminal is the dynamic master, an order last versioned by a terminal that
            // is unknown or disabled by an administrator is taken over, restamped with this
            // terminal and rewritten locally.
            if(Manager.getDynamicMasterSlave().isMaster() && 
               !setMaster && 
                ((!o.isNew() || !o.isMaster())) && !Manager.getTerminal().isDisabled()) {
                Terminal t = store.getTerminal(o.getVersionId());
                if(t == null || t.isDisabledByAdministrator()) {
                    masterSlave = true;
                    setMaster = true;
                }
            }
            
            if((setMaster || (o.isNew() && o.isMaster())) && (!orderRemoteId.equals(o.getRemoteId()) || force)) {
                String remoteId = o.getRemoteId();
                // The order is read again under its lock because the snapshot may hold a replaced
                // instance.
                if(!orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    continue;
                }

                CustomerOrder oo1 = null;
                try {
                    oo1 = (CustomerOrder)getOrder(remoteId);
                    if(oo1 != null && setMaster) {
                        oo1.setMaster();
                        if(masterSlave) {
                            try {
                                oo1.setVersion(Manager.getTerminal());
                                touchOrder(oo1, false);
                                save = true;
                            } catch(Exception ex) {
                                Log.e(ex);
                            }
                        }
                    }
                    
                    if(oo1 != null && oo1.isNew() && oo1.isMaster()) {
                        try {
                            // Closed state is read before the write. A closed order is closed
                            // again afterwards and queued as updated, so the close goes out as an
                            // update; an open one has its updated state reset.
                            boolean paid = oo1.isClosed();
                            if(!oc.writeOrder(OrderClient.getUrl(store, oo1), this, store, oo1, null, null, null, null)) {
                                // The call went through but the order was refused, so retrying will not help
                                Log.p("************ ORDER COULD NOT BE WRITTEN, EVEN THOUGH XMLRPC CALL WORKED. RETRYING WON'T CHANGE THAT, THEREFORE GOT RID OF THE ORDER ************");
                                // The server refused the order outright, so it is removed locally
                                // and its file deleted.
                                removeOrder(oo1);
                            } else {
                                cleanOrder(oo1);

                                synchronized(collectionsLock) {
                                    if(paid) {
                                        try {
                                            oo1.close();

                                            if(!updatedOrders.contains(oo1)) {
                                                updatedOrders.addElement(oo1);
                                            }
                                        } catch(Exception ex) {
                                            Log.e(ex);
                                        }
                                    }
                                }

                                if(!paid) {
                                    oo1.resetUpdated();
                                }

                                fireEvent(oo1);
                                fireChange(oo1, false);
                                saveOrder(oo1);
                            }

                            // Whether written or discarded, the failure count is cleared and the
                            // manager file saved at the end.
                            failureQueue.remove(oo1.getRemoteId());
                            save = true;
                        } catch(Exception ex) {
                            processFailure(oo1, ex);
                            isHttpsHostnameWrong(ex);
                            masterOrderException = ex;
                        }
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            } else if(o.containsNewPayments() && o.isMaster()) {
                String remoteId = o.getRemoteId();
                if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    try {
                        CustomerOrder oo1 = null;
                        oo1 = (CustomerOrder)getOrder(remoteId);
                        if(oo1 != null && oo1.containsNewPayments() && oo1.isMaster()) {
                            for(com.selnoto.Payment p : oo1.getPayments()) {
                                if(p.isNew()) {
                                    p.getSerializer(Factory.getInstance()).write();
                                }
                            }
                        }
                    } catch(Exception ex) {
                        Log.e(ex);
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
                }
            }
        }
        
        if(save) {
            saveOrderManager();
        }
    }
    
    private synchronized void processPayments(boolean force) throws Exception {
        // Sends pending payments per order from a snapshot, skipping orders that failed earlier
        // this pass and the working order while this terminal masters it, unless forced. Each sent
        // payment fires notifications and saves the order file; sent payments are cleaned
        // afterwards, and an order with none left pending is released if no longer needed.
        OrderClient oc = new OrderClient();
        Hashtable pp;
        synchronized(collectionsLock) {
            pp = new Hashtable(payments);
        }
        
        TreeSet<String> masterSlaveSet = new TreeSet();
        boolean save = false;
        for(CustomerOrder o : (Set<CustomerOrder>)pp.keySet()) {
            String remoteId = o.getRemoteId();
            
            if (!tried.contains(remoteId) &&
                    (force || 
                    !orderRemoteId.equals(remoteId) || 
                    !o.isMaster())) {
                if(!orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    continue;
                }

                try {
                    CustomerOrder oo =(CustomerOrder)getOrder(remoteId);
                    if(oo == null) {
                        // continue inside the try still runs the finally block, so the lock is
                        // released.
                        continue;
                    }
                    boolean oldMaster = oo.isMaster();
                    // Same takeover and new-master rule as modifyOrder.
                    boolean slaveSet = !oldMaster && setMaster(oo, masterSlaveSet);
                    if(slaveSet) {
                        oo.setMaster();
                    }

                    if((!oo.isNew() && masterOrderException == null) || !oldMaster) {
                        // The vector comes from the snapshot; a further copy is iterated so
                        // cleaning cannot disturb the loop.
                        Vector vector = (Vector)pp.get(oo);

                        if(vector != null) {
                            Vector paymentsToClean = new Vector();
                            Vector pcopy = new Vector(vector);
                            for(int k = 0; k < pcopy.size(); k++) {
                                Payment p = (Payment)pcopy.elementAt(k);
                                try {
                                    oc.writePayment(OrderClient.getUrl(store, oo), this, store, p);
                                    paymentsToClean.addElement(p);
                                    fireEvent(oo);
                                    fireChange(oo, false);
                                    failureQueue.remove(oo.getRemoteId());
                                    saveOrder(oo);
                                    save = true;
                                } catch(Exception ex) {
                                    processFailure(oo, ex);
                                    if(oldMaster) {
                                        masterOrderException = ex;
                                    }
                                }

                            }    

                            // Cleaning happens after all sends, so a failed payment stays pending
                            // for the next pass.
                            for(int k = 0; k < paymentsToClean.size(); k++) {
                                Payment p = (Payment)paymentsToClean.elementAt(k);
                                cleanPayment(oo, p);
                                pcopy.remove(p);
                            }

                            if(pcopy.isEmpty()) {
                                releaseIfNeeded(oo);
                            }
                        }
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            }
        }
        
        if(save) {
            saveOrderManager();
        }
    }

    private synchronized void processUpdatedOrders(boolean force) throws InterruptedException {
        // Sends updated orders from a snapshot, highest index first. An order still held and still
        // in updatedOrders is sent unless a master failure was recorded and it is master; one that
        // reports no changes is logged and dropped from the list.
        Vector oo1;
        synchronized(collectionsLock) {
            oo1 = new Vector(updatedOrders);
        }
        
        int s = oo1.size();
        boolean save = false;
        TreeSet<String> masterSlaveSet = new TreeSet();
        for(int i = s - 1; i >= 0; i--) {
            CustomerOrder o1 = (CustomerOrder)oo1.elementAt(i);
            String remoteId = o1.getRemoteId();
            
            if(!tried.contains(remoteId) &&
                (force || 
                !orderRemoteId.equals(remoteId) || 
                !o1.isMaster())) {
                if(!orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    continue;
                }

                try {
                    CustomerOrder o = (CustomerOrder)getOrder(remoteId);
                    if (o != null && updatedOrders.contains(o)) {
                        if(masterOrderException == null || !o.isMaster()) {
                            if (o.isUpdated()) {
                                if (modifyOrder(o, masterSlaveSet)) {
                                    cleanOrder(o);
                                    fireEvent(o);
                                    fireChange(o, false);
                                    save = true;
                                }
                            } else {
                                try {
                                    Log.p("***** OrderManager.processUpdatedOrders o.isUpdated == false (" +
                                        o.getName() + ", " + o.getRemoteId() + ") *****");
                                    o.log(Selnoto.getResourceBundle(), store, this, "US", false, true);
                                } catch(Exception ex) {
                                    Log.e(ex);
                                }

                                synchronized(collectionsLock) {
                                    updatedOrders.remove(o);
                                }
                                releaseIfNeeded(o);
                                save = true;
                            }
                        }
                    } else {
                        // An entry no longer held or no longer pending is dropped only when the
                        // snapshot's copy is a new master order with a total of 0.
                        o1 = (CustomerOrder)oo1.elementAt(i);
                        if (o1.isNew() && o1.isMaster() && o1.getTotal() == 0) {
                            synchronized(collectionsLock) {
                                updatedOrders.remove(o1);
                            }
                            releaseIfNeeded(o1);
                            save = true;
                        }
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            }
        }
        
        if(save) {
            saveOrderManager();
        }
    }
    
    private synchronized void processDeletedOrders(boolean ready) throws MalformedURLException, IOException, InterruptedException{
        
     
    }
    
    private synchronized void processUpdatedSelections(boolean ready) throws InterruptedException{
        
        // Sends orders with updated selections through modifyOrder, which sends all of an order's
        // pending parts at once; the deleted-selection and discount steps repeat this pattern.
        // logEntries serves as this step's set of unreachable masters, and the manager is saved in
        // finally even when a step throws.
        Hashtable   updateableCopy = null;

        synchronized (collectionsLock) {
            
            updateableCopy = new Hashtable(updatedSelections);
        }
            
        boolean save = false;

        TreeSet<String> logEntries = new TreeSet();

        try{

            for (Enumeration e = updateableCopy.keys(); e.hasMoreElements();) {

                CustomerOrder order = (CustomerOrder)e.nextElement();
                
                String remoteId = order.getRemoteId();
                
                if(!tried.contains(remoteId) && (ready || !orderRemoteId.equals(remoteId) || !order.isMaster())){

                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)){

                        try{

                            order = (CustomerOrder)getOrder(order.getRemoteId());

                            if(order != null){

                                // The order may have been sent by an earlier step of this pass, so
                                // its entry is checked again under the lock.
                                if(updatedSelections.containsKey(order)){

                                    if(masterOrderException == null || !order.isMaster()){

                                        if(modifyOrder(order, logEntries)){

                                            cleanOrder(order);

                                            fireEvent(order);

                                            fireChange(order, false);

                                            save= true;
                                        }
                                    }
                                }
                            }
                        }
                        finally{

                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }            
            }
        }
        finally{

            if(save){

                saveOrderManager();
            }
        }
    }

    private synchronized void processDeletedSelections(boolean ready) throws InterruptedException{

        // Same as processUpdatedSelections, driven by orders with deleted selections.
        Hashtable   deleteableCopy = null;

        synchronized (collectionsLock) {

            deleteableCopy = new Hashtable(deletedSelections);
        }

        boolean save = false;

        TreeSet<String> logEntries = new TreeSet();

        try{

            for (Enumeration e = deleteableCopy.keys(); e.hasMoreElements();) {

                CustomerOrder order = (CustomerOrder)e.nextElement();
                
                String remoteId = order.getRemoteId();
                
                if(!tried.contains(remoteId) && (ready || !orderRemoteId.equals(remoteId) || !order.isMaster())){

                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)){

                        try{

                            order = (CustomerOrder)getOrder(order.getRemoteId());

                            if(order != null){

                                if(deletedSelections.containsKey(order)){

                                    if(masterOrderException == null || !order.isMaster()){

                                        if(modifyOrder(order, logEntries)){

                                            cleanOrder(order);

                                            fireEvent(order);

                                            fireChange(order, false);

                                            save= true;
                                        }
                                    }
                                }
                            }
                        }
                        finally{

                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }
            }
        }
        finally{

            if(save){

                saveOrderManager();
            }
        }
    }

    private synchronized void processUpdatedDiscounts(boolean ready) throws InterruptedException{

        // Same as processUpdatedSelections, driven by orders with updated discounts.
        Hashtable   updateableCopy = null;

        synchronized (collectionsLock) {
            
            updateableCopy = new Hashtable(updatedDiscounts);
        }

        boolean save = false;

        TreeSet<String> logEntries = new TreeSet();

        try{

            for (Enumeration e = updateableCopy.keys(); e.hasMoreElements();) {

                CustomerOrder order = (CustomerOrder)e.nextElement();
                
                String remoteId = order.getRemoteId();
                
                if(!tried.contains(remoteId) && (ready || !orderRemoteId.equals(remoteId) || !order.isMaster())){

                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)){

                        try{

                            order = (CustomerOrder)getOrder(order.getRemoteId());

                            if(order != null){

                                if(updatedDiscounts.containsKey(order)){

                                    if(masterOrderException == null || !order.isMaster()){

                                        if(modifyOrder(order, logEntries)){

                                            cleanOrder(order);

                                            fireEvent(order);

                                            fireChange(order, false);

                                            save= true;
                                        }
                                    }
                                }
                            }
                        }
                        finally{

                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }
            }
        }
        finally{

            if(save){

                saveOrderManager();
            }
        }
    }

    private synchronized void processDeletedDiscounts(boolean ready) throws InterruptedException{

        // Same as processUpdatedSelections, driven by orders with deleted discounts.
        Hashtable   deleteableCopy = null;

        synchronized (collectionsLock) {
            
            deleteableCopy = new Hashtable(deletedDiscounts);
        }

        boolean save = false;

        TreeSet<String> logEntries = new TreeSet();
        
        try{

            for (Enumeration e = deleteableCopy.keys(); e.hasMoreElements();) {

                CustomerOrder order = (CustomerOrder)e.nextElement();
                
                String remoteId = order.getRemoteId();
                
                if(!tried.contains(remoteId) && (ready || !orderRemoteId.equals(remoteId) || !order.isMaster())){

                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)){

                        try{

                            order = (CustomerOrder)getOrder(order.getRemoteId());

                            if(order != null){

                                if(deletedDiscounts.containsKey(order)){

                                    if(masterOrderException == null || !order.isMaster()){

                                        if(modifyOrder(order, logEntries)){

                                            cleanOrder(order);

                                            fireEvent(order);

                                            fireChange(order, false);

                                            save= true;
                                        }
                                    }
                                }
                            }
                        }
                        finally{

                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }
            }
        }
        finally{

            if(save){

                saveOrderManager();
            }
        }
    }
    
    private synchronized void processPaymentQueue() throws Exception{
        
        // Feeds each queued payment back to addPayment, walking backwards and removing it first. A
        // payment whose lock is again not obtained is appended at the end, past the current index,
        // so it waits for the next pass.
        synchronized(paymentQueue){

            for(int i = paymentQueue.size() - 1; i >= 0; i--){
                
                Payment payment = paymentQueue.elementAt(i);
                
                paymentQueue.remove(payment);

                addPayment(payment, false);
            }
        }
    }
    
    private synchronized void processOrderQueue() throws InterruptedException{
        
        // Fetches orders that other terminals reported changed. When several queued orders share a
        // master, they are dropped and one full fetch from that master is queued instead. Example:
        // A and B from m1 and C from m2 give one processLater for m1 and a single fetch of C.
        Hashtable   orderQueueCopy = new Hashtable(orderQueue);
        
        Hashtable   pendingOrdersTable = new Hashtable();
        
        // several pending orders of the same master are replaced by one processLater for that master
        if(orderQueueCopy.size() > 1){
        
            for (Enumeration e = orderQueueCopy.keys(); e.hasMoreElements();) {

                String remoteID = (String)e.nextElement();        
                
                String masterId  = (String)orderQueueCopy.get(remoteID);
                
                Vector pendingIds = (Vector)pendingOrdersTable.get(masterId);
                
                if(pendingIds == null){
                    
                    pendingIds = new Vector();
                    
                    pendingOrdersTable.put(masterId, pendingIds);
                }
                
                pendingIds.addElement(remoteID);
            }
            
            for (Enumeration e = pendingOrdersTable.keys(); e.hasMoreElements();){

                String masterId  = (String)e.nextElement();
                
                Vector pendingIds = (Vector)pendingOrdersTable.get(masterId);
                
                if(pendingIds.size() > 1){
                    
                    if(isDebug()){
                        
                        Log.p("***** Combined " + pendingIds.size() + " pending changes into one processLater (" + masterId + ") *****");
                    }
                    
                    for(Enumeration eM = pendingIds.elements(); eM.hasMoreElements();){
                        
                        String remoteID = (String)eM.nextElement();        
                                
                        orderQueue.remove(remoteID);
                        
                        orderQueueCopy.remove(remoteID);
                    }
                    
                    processLater(masterId);
                }
            }
        }
        
        for (Enumeration e = orderQueueCopy.keys(); e.hasMoreElements();) {
            
            String remoteID = (String)e.nextElement();        
            
            String masterId  = (String)orderQueueCopy.get(remoteID);
            
            // An entry whose lock is not obtained stays queued for the next pass; once locked it
            // is removed from the queue before fetching, so a failure does not leave it there.
            if(orderSafe.tryLockWriteLock(remoteID, WRITE_LOCK_TIMEOUT)){

                try{

                    CustomerOrder order = (CustomerOrder)getOrder(remoteID);

                    orderQueue.remove(remoteID);

                    boolean newOrder = false;

                    // Unknown orders are fetched into a shell carrying the queued master and
                    // remote id, and added only after the fetch.
                    if(order == null){

                        order = newOrderFromServer();

                        order.setMaster(masterId);

                        order.setRemoteId(remoteID);

                        newOrder = true;
                    }

                    // Fetches the order unless it carries unsent local work; a status of 1 removes
                    // a held order.
                    getOrder(order);

                    if(newOrder){

                        addOrder(order, false, false);
                    }
                    else{

                        fireChange(order, false);
                    }
                }
                catch(Exception ex){
                    
                    Log.e(ex);
                    
                    // A failed fetch falls back to a full fetch from the order's master.
                    processLater(masterId);
                }
                finally{

                    orderSafe.unlockWriteLock(remoteID);
                }
            }
        }
    }
                
    /**
     * Restores the OrderManager from storage, falling back to the backup
     */
    private void loadOrderManager(){
		
        Log.p("************ OrderManager.loadOrderManager ************");

        // On a failed restore the file is deleted and, if a backup exists, it is put back and
        // loading repeated; if putting the backup back throws, the backup is deleted as well.
        lock.lock();

        try {

            Storage.restoreObject(this, "orderManager.dat");
        }
        catch(Exception ex){

            Storage.deleteObject("orderManager.dat");

            if(Storage.hasBackup("orderManager.dat")){
                
                try{
                    
                    Storage.restoreBackup("orderManager.dat");
                    
                    loadOrderManager();
                }
                catch(Exception ex2){
                    
                    Storage.deleteBackup("orderManager.dat");
                }
            }
        }
        finally{

            lock.unlock();
        }
            
        Log.p("************ OrderManager.loadOrderManager DONE ************");		
    }
    
    /**
     * Saves the OrderManager to storage, restoring the backup on failure
     */
    private void saveOrderManager(){
		
        Log.p("************ OrderManager.saveOrderManager ************");
	    
        // A backup is taken before each save; a failed save restores it, sends an exception email
        // naming this terminal and logs all pending collections. Holding collectionsLock keeps the
        // written state consistent; demo mode saves nothing.
        if(!Selnoto.isDemoMode()){

            synchronized(collectionsLock){
                try{
                    Storage.backup("orderManager.dat");

                    Storage.saveObject(this, "orderManager.dat");
                }
                catch(Exception ex){

                    try{

                        Storage.restoreBackup("orderManager.dat");
                    }
                    catch(Exception ex2){

                        Log.e(ex2);
                    }

                    Manager.sendExceptionEmail(store.getExtendedName() + ": OrderManagerSaver FAILED: " +
                            (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), "", ex);

                    Log.p("");
                    Log.p("************ OrderManagerSaver FAILED ************");
                    Log.p("");
                    log();
                    Log.p("************************************************");
                    Log.p("");
                }
            }
        }

        Log.p("************ OrderManager.saveOrderManager DONE ************");		
    }

    private int getPosStoreNotOpenException(Exception exception){

        // Returns the index of the first space after the class name, or -1 when the message is
        // null, lacks the name, or has no space after it. Example: "x:
        // com.selnoto.StoreNotOpenException: closed" gives the index of the space after the colon.
        int posException = exception.getMessage() == null ? -1 : exception.getMessage().indexOf(storeNotOpenExceptionClassName);

        if(posException != -1){

            posException = exception.getMessage().indexOf(" ", posException + storeNotOpenExceptionClassName.length());
        }
        
        return posException;
    }

    private int getPosOrderInUseException(Exception exception){

        // e.g. "internal server error: ...: com.selnoto.OrderInUseException: Order <id> is being offline used by <terminal> (<id>)"
        int posException = exception.getMessage() == null ? -1 : exception.getMessage().indexOf(orderInUseExceptionClassName);

        if(posException != -1){

            posException = exception.getMessage().indexOf(" ", posException + orderInUseExceptionClassName.length());
        }

        return posException;
    }

    private void releaseIfNeeded(CustomerOrder order){
        
        // Removes an order, deleting its file, once it is neither held in orders nor pending in
        // any collection; used after an order's last pending change or payment is sent.
        orderSafe.lockWriteLock(order.getRemoteId());            
        
        try{
            
            boolean delete = false;
        
            synchronized(collectionsLock){
                
                delete = !orders.contains(order) && !isUpdated(order);
            }
            
            if(delete){
                
                removeOrder(order);
            }
        }
        finally{
            
            orderSafe.unlockWriteLock(order.getRemoteId());            
        }
    }
    
    private void getOrdersFromStorage(){
        
        // Loads every order file in the orders directory. Orders of the current batch, or new
        // future orders, are added with no save and no notifications; others are logged and their
        // file deleted. A file that fails to load is deleted. retrievedOrdersFromStorage is set
        // even if listing failed.
        Log.p("************ getOrdersFromStorage ************");
        
        FileSystemStorage fs = FileSystemStorage.getInstance();
        
        boolean summaryRequired = false;
        
        lock.lock();
        
        try{
            
            String[] results = fs.listFiles(Storage.getPath(ordersPathPrefix));
            
            if(results != null){
                
                for(String result : results){
                    
                    int pos = result.indexOf("order_");
                    
                    if(pos != -1){
                        
                        CustomerOrder order = null;
                        
                        try{
                            
                            order = Storage.restoreObject(CustomerOrder.class, ordersPathPrefix + result, false);
                            
                            // addOrder applies its own batch rule as well, so only orders passing
                            // both checks are kept.
                            if(order.getBatchId() == this.store.getBatchId() || (order.isFutureOrder() && order.isNew())){
                                
                                addListeners(order);
                                
                                addOrder(order, false, false, false, false);
                                
                                // Progress is logged every 100 held orders.
                                if(size() % 100 == 0){
                                    
                                    Log.p("************ OrderManager size: " + Manager.getOrderManager().size());
                                }
                            }
                            else{

                                String message = "OrderManager.getOrdersFromStorage() wrong batchID (order batchID: " + order.getBatchId() + ", store batchID: " + this.store.getBatchId() + ")";
                                
                                try{

                                    ByteArrayOutputStream  baos = new ByteArrayOutputStream();

                                    ResourceBundle rb = Selnoto.getResourceBundle();

                                    order.print(rb, this.store, this, new PrintStream(baos), "US", false, true);

                                    Log.p("***** " + message + " *****");

                                    order.log(Selnoto.getResourceBundle(), this.store, this, "US", false, true);

                                    Storage.deleteObject(ordersPathPrefix + result);
                                }
                                catch(Exception e2){

                                    Log.e(e2);
                                }
                                finally{

                                    order.release();
                                }
                            }                            
                        }
                        catch(Exception ex){
                            Log.p("Failed Loading: " + result);
                            
                            fs.delete(fs.getAppHomePath() + result);
                        }
                        
                        summaryRequired = true;
                    }
                }
                
                Log.p("************ OrderManager size: " + Manager.getOrderManager().size());

                // One change notification with no order re-indexes every held order and tells
                // listeners that all orders changed.
                fireChange((CustomerOrder)null, false);
                
                // Any order file seen, loaded or not, makes this terminal broadcast a
                // synchronize-all so other terminals fetch its orders.
                if(summaryRequired){
                    
                    fireSynchronizeAllEvent();
                }
            }
        }
        catch(Exception ex){
            
            Log.e(ex);
        }
        finally{
            
            lock.unlock();
        }
        
        retrievedOrdersFromStorage = true;
        
        Log.p("************ getOrdersFromStorage done ************");
    }
    
    public boolean retrievedOrdersFromStorage(){
        
        return retrievedOrdersFromStorage;
    }
    
    protected void addListeners(CustomerOrder order){

        // Registers this manager's write and delete listeners on the order and each part, and the
        // order as delete listener on its parts, the same wiring restoreOrder applies.
        order.getSerializer(Factory.getInstance()).addDeleteListener(this);

        order.getSerializer(Factory.getInstance()).addWriteListener(this);

        for(com.selnoto.MainSelection sel : order.getSelections()){

            sel.getSerializer(Factory.getInstance()).addDeleteListener(order);

            sel.getSerializer(Factory.getInstance()).addDeleteListener(this);

            sel.getSerializer(Factory.getInstance()).addWriteListener(this);
        }

        for(com.selnoto.CustomerOrderDiscount disc : order.getDiscounts()){

            disc.getSerializer(Factory.getInstance()).addDeleteListener(order);

            disc.getSerializer(Factory.getInstance()).addDeleteListener(this);

            disc.getSerializer(Factory.getInstance()).addWriteListener(this);
        }

        for(com.selnoto.Payment payment : order.getPayments()){

            payment.getSerializer(Factory.getInstance()).addDeleteListener(order);

            payment.getSerializer(Factory.getInstance()).addDeleteListener(this);

            payment.getSerializer(Factory.getInstance()).addWriteListener(this);
        }  
    }

    protected static void deleteOrdersFromStorage() {
    	// Deletes every order file plus the manager file and its backup; a listing failure is
    	// ignored, per-file failures are logged.
    	FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
    	try {
        	String[] fileNames = fileSystemStorage.listFiles(Storage.getPath(ordersPathPrefix));
        	if(fileNames != null) {
        		for(String fileName : fileNames) {
        			if(!(fileName.indexOf("order_") == -1)) {
        				try {
        					fileName = ordersPathPrefix + fileName;
        					Storage.deleteObject(fileName);
        				} catch (Exception e) {
        					Log.e(e);
        				}
        			}
        		}
        	}
    	} catch(Exception e) {
    	}
        
    	try {
			Storage.deleteObject("orderManager.dat");
		} catch (Exception e) {
			Log.e(e);
		}
    	try {
			Storage.deleteBackup("orderManager.dat");
		} catch (Exception e) {
			Log.e(e);
		}
    }
    
    protected static boolean deleteFutureOrdersFromStorage() {
    	// Deletes order files whose name contains "order_F" and reports whether any was removed.
    	FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
    	boolean orderDeleted = false;
    	try {
        	String[] fileNames = fileSystemStorage.listFiles(Storage.getPath(ordersPathPrefix));
        	if(fileNames != null) {
        		for(String fileName : fileNames) {
        			if(!(fileName.indexOf("order_F") == -1)) {
        				try {
        					fileName = ordersPathPrefix + fileName;
        					Storage.deleteObject(fileName);
        					orderDeleted = true;
        				} catch (Exception e) {
        					Log.e(e);
        				}
        			}
        		}
        	}
    	} catch(Exception e) {
    	}
    	return orderDeleted;
    }
    
    private CustomerOrder restoreOrder(String objectName) {
        // Restores one order file and wires its listeners; on failure the file is deleted and null
        // returned.
        CustomerOrder order = null;
        
        lock.lock();
        
        try {
            objectName = ordersPathPrefix + objectName;
            order = Storage.restoreObject(CustomerOrder.class, objectName);
            order.getSerializer(Factory.getInstance()).addDeleteListener(this);
            order.getSerializer(Factory.getInstance()).addWriteListener(this);
            
            for(com.selnoto.MainSelection selection : order.getSelections()) {
                selection.getSerializer(Factory.getInstance()).addDeleteListener(order);
                selection.getSerializer(Factory.getInstance()).addDeleteListener(this);
                selection.getSerializer(Factory.getInstance()).addWriteListener(this);
            }
            
            for(com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
                discount.getSerializer(Factory.getInstance()).addDeleteListener(order);
                discount.getSerializer(Factory.getInstance()).addDeleteListener(this);
                discount.getSerializer(Factory.getInstance()).addWriteListener(this);
            }
            
            for(com.selnoto.Payment payment : order.getPayments()) {
                payment.getSerializer(Factory.getInstance()).addDeleteListener(order);
                payment.getSerializer(Factory.getInstance()).addDeleteListener(this);
                payment.getSerializer(Factory.getInstance()).addWriteListener(this);
            }
        } catch(Exception e) {
            Log.e(e);
            Storage.deleteObject(objectName);
            order = null;
        } finally {
            lock.unlock();
        }
        
        return order;
    }
    
    protected Payment getPayment(String paymentRemoteId) {
        // Finds a payment by remote id: first through the payment index, then by scanning the
        // orders in each pending collection in turn, returning the first match.
        CustomerOrder tmpOrder = null;
        Payment payment = null;

        synchronized(collectionsLock) {
            String orderRemoteId = orderRemoteIdsByPaymentRemoteId.get(paymentRemoteId);
            if(orderRemoteId != null) {
                tmpOrder = (CustomerOrder)getOrder(orderRemoteId);
                payment = (Payment)tmpOrder.getPayment(paymentRemoteId);
            }
            
            if(payment == null) {
                payment = getPayment(deletedOrders.elements(), paymentRemoteId);
            }

            if(payment == null) {
                payment = getPayment(updatedOrders.elements(), paymentRemoteId);
            }

            if(payment == null) {
                payment = getPayment(deletedSelections.keys(), paymentRemoteId);
            }

            if(payment == null) {
                payment = getPayment(updatedSelections.keys(), paymentRemoteId);
            }

            if(payment == null) {
                payment = getPayment(deletedDiscounts.keys(), paymentRemoteId);
            }

            if(payment == null) {
                payment = getPayment(updatedDiscounts.keys(), paymentRemoteId);
            }
        }
        return payment;
    }

    public String getOrderRemoteIdByPaymentRemoteId(String paymentRemoteId) {
        String orderRemoteId;
        
        synchronized(collectionsLock) {
            orderRemoteId = orderRemoteIdsByPaymentRemoteId.get(paymentRemoteId);
        }
        
        return orderRemoteId;
    }

    private Payment getPayment(Enumeration enumeration, String paymentRemoteId) {
        Payment payment = null;
        
        // Stops at the first order holding a payment with that remote id.
        while(payment == null && enumeration.hasMoreElements()) {
            for(com.selnoto.Payment pmt : ((CustomerOrder)enumeration.nextElement()).getPayments()){
                if(pmt.getRemoteId().equals(paymentRemoteId)) {
                    payment = (Payment)pmt;
                    break;
                }
            }
        }
        
        return payment;
    }

    private boolean hasPaymentsPending(CustomerOrder paymentsOrder){
        // Matches by remote id rather than instance, so a replaced copy of the order still counts;
        // checks the payment table first, then the queue.
        boolean hasPaymentPending = false;
        
        synchronized(collectionsLock) {
            Enumeration<com.selnoto.CustomerOrder> enumeration = payments.keys();
            while (!hasPaymentPending && enumeration.hasMoreElements()) {
                com.selnoto.CustomerOrder order = enumeration.nextElement();
                if(order.getRemoteId().equals(paymentsOrder.getRemoteId())){
                    hasPaymentPending = true;
                }
            }
        }
        if(!hasPaymentPending){
            synchronized(paymentQueue){
                Enumeration<Payment> enumerationQueue = paymentQueue.elements();
                while(!hasPaymentPending && enumerationQueue.hasMoreElements()){
                    Payment payment = enumerationQueue.nextElement();
                    if(payment.getOrder().getRemoteId().equals(paymentsOrder.getRemoteId())){
                        hasPaymentPending = true;
                    }
                }
            }
        }
        return hasPaymentPending;
    }
    
    public TreeMap<Long, com.selnoto.Payment> getPayments(PaymentTerminal paymentTerminal) {
        // Collects payments made on this payment terminal or on one sharing its batch, keyed by
        // payment id; payments with equal ids keep only the last one seen.
        TreeMap<Long, com.selnoto.Payment> paymentMap = null;
        
        synchronized(collectionsLock) {
            paymentMap = new TreeMap<>();
            
            for(com.selnoto.CustomerOrder customerOrder : orders) {
                for(com.selnoto.Payment payment : customerOrder.getPayments()) {
                    if(payment.getPaymentTerminal() != null && (paymentTerminal.equals(payment.getPaymentTerminal()) || paymentTerminal.hasSharedBatch(payment.getPaymentTerminal()))) {
                        paymentMap.put(payment.getId(), payment);
                    }
                }
            }
        }
        
        return paymentMap;
    }

    public void log() {
        // Prints the pending collections into a buffer and logs it as one entry.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(outputStream);
        print(printStream);
        Log.p(outputStream.toString());
    }

    public void print(PrintStream printStream) {
        // Prints each order of each pending collection; a failure printing one order is logged and
        // the rest continue.
        synchronized(collectionsLock) {
            printStream.println("************ DELETED ORDERS ************");
            Enumeration<com.selnoto.CustomerOrder> enumeration = deletedOrders.elements();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);            
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ UPDATED ORDERS ************");
            enumeration = updatedOrders.elements();
            while(enumeration.hasMoreElements()) {
                CustomerOrder  order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ DELETED SELECTIONS ************");
            enumeration = deletedSelections.keys();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ UPDATED SELECTIONS ************");
            enumeration = updatedSelections.keys();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ DELETED DISCOUNTS ************");
            enumeration = deletedDiscounts.keys();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ UPDATED DISCOUNTS ************");
            enumeration = updatedDiscounts.keys();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ PAYMENTS ************");
            enumeration = payments.keys();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }
        }
    }
    
    public boolean isMaster(String orderRemoteId) {
        // False for an unknown remote id.
        CustomerOrder order  = (CustomerOrder)getOrder(orderRemoteId);
        return order != null ? order.isMaster() : false;
    }
        
    /**
     * Message announcing an order change or, with no payload, asking receivers to fetch every
     * order from the sender. latestElapsed carries the order's value so receivers can compare
     * versions in checkMasterAndVersion.
     */
    public static class OrderChangeEvent extends EventMessage {
        protected long latestElapsed;

        public void read(MappingFactory mappingFactory, Map map) throws Exception {
            super.read(mappingFactory, map);
            setLatestElapsed(mappingFactory.getLong(map, "latestElapsed"));
        }

        public Map write(MappingFactory mappingFactory, boolean isDeep) {
            Map map = super.write(mappingFactory, isDeep);
            mappingFactory.put(map, "latestElapsed", getLatestElapsed());
            return map;
        }
        
        public long getLatestElapsed() {
            return latestElapsed;
        }
        
        public void setLatestElapsed(long currentElapsed) {
            this.latestElapsed = currentElapsed;
        }
    }
    
    @Override
    public void fireEvent(EventMessage eventMessage) {
        // Dispatches incoming messages: a connect from another terminal updates its network name
        // and fetches its orders; an order change event with no payload fetches all orders from
        // the sender and one with an order merges it in the background; a store status change
        // triggers a batch change; responses are ignored.
        if(eventMessage instanceof ConnectEvent) {
            ConnectEvent connectEvent = (ConnectEvent)eventMessage;
            Terminal terminal = store.getTerminal(eventMessage.getSourceId().longValue());
            // A terminal's own connect event is ignored.
            if(terminal != null && terminal.getId() != Manager.getTerminal().getId()) {
                terminal.setNetworkName(connectEvent.getSourceHostAddress());
                if(isDebug()) {
                    Log.p("***** OrderManager.fireEvent ConnectEvent: processLater (" + terminal.getNetworkName() + ") *****");
                }
                processLater(terminal.getNetworkName());
            }
        } else if(eventMessage instanceof OrderManager.OrderChangeEvent) {
            if(eventMessage.getMappable() == null) {
                if(isDebug()) {
                    Log.p("***** OrderManager.fireEvent OrderChangeEvent: processLater (" + eventMessage.getHostAddress() + ") *****");
                }
                processLater(eventMessage.getHostAddress());
            } else if(eventMessage.getMappable() instanceof com.selnoto.CustomerOrder) {
                processCustomerOrderDetailChangeLater((OrderChangeEvent)eventMessage);
            }            
        } else if(eventMessage instanceof StoreManager.StoreChangeEvent) {
            if(eventMessage.getMappable() instanceof StoreManager.StoreStatusChange) {
                processStoreStatusChangeLater((StoreManager.StoreStatusChange)eventMessage.getMappable());
            }
        } else if(eventMessage instanceof ResponseEventMessage) {
        }        
    }

    public static boolean populateIds(CustomerOrder order, CustomerOrder updatedOrder) {
        // Copies server-assigned ids onto parts still new locally, matched by remote id: the order
        // itself, active selections with settable ids, and payments. Returns true when any id was
        // copied, telling the caller to save.
        boolean isPopulated = false;
        long updatedId = updatedOrder.getId();
        if(order.isNew() && updatedId != -1) {
            order.setId(updatedId);
            isPopulated = true;
        }
        
        for(com.selnoto.MainSelection selection : updatedOrder.getActiveSelections()) {
            if(!selection.isNew()) {
                com.selnoto.MainSelection tmpSelection = (com.selnoto.MainSelection)order.getSelection(selection.getRemoteId());
                if(tmpSelection != null && tmpSelection.isNew() && tmpSelection instanceof SettableId) {
                    ((SettableId)tmpSelection).setId(selection.getId());
                    isPopulated = true;
                }
            }
        }
        
        for(com.selnoto.Payment payment : updatedOrder.getPayments()) {
            if(!payment.isNew()) {
                Payment tmpPayment = (Payment)order.getPayment(payment.getRemoteId());
                if(tmpPayment != null && tmpPayment.isNew()) {
                    tmpPayment.setId(payment.getId());
                    isPopulated = true;
                }
            }
        }
        return isPopulated;
    }

    private void processCustomerOrderDetailChangeLater(final OrderChangeEvent orderChangeEvent) {
        // Merges an order sent by another terminal on the background executor, under that order's
        // write lock, and releases the incoming object at the end whatever happens.
        execute(
            new Runnable() {
                public void run() {                    
                    final CustomerOrder customerOrder = (CustomerOrder)orderChangeEvent.getMappable();
                    try {
                        String orderRemoteId = customerOrder.getRemoteId();
                        String sourceHostAddress = orderChangeEvent.getHostAddress();
                        Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + ") RemoteId: " + orderRemoteId);
                        if(isDebug()) {
                            Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + "): " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(orderChangeEvent));
                        }
                        orderSafe.lockWriteLock(orderRemoteId);
                        try {
                            boolean newOrder = false;
                            boolean saveOrder = false;
                            CustomerOrder order = (CustomerOrder)getOrder(orderRemoteId);
                            String sourceMaster = customerOrder.getMaster();
                            String sourceVersion = customerOrder.getVersion();
                            long sourceLatestElapsed = orderChangeEvent.getLatestElapsed();
                            Date sourceDateUpdated = customerOrder.getDateUpdated();
                            // When the held copy wins according to checkMasterAndVersion, only ids
                            // are taken from the incoming copy.
                            if(order != null && !checkMasterAndVersion(order, sourceMaster, sourceVersion, sourceLatestElapsed, sourceDateUpdated)) {
                                if(order != null) {
                                    if(populateIds(order, customerOrder)) {
                                        Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + ") PopulatedIds RemoteId: " + orderRemoteId);
                                        saveOrder(order);
                                        fireEvent(order);
                                        fireChange(order, false);
                                    }
                                }                           
                            } else {
                                if(order == null) {
                                    order = newOrderFromServer();
                                    order.setMaster(sourceMaster);
                                    order.setRemoteId(orderRemoteId);
                                    newOrder = true;
                                    Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + ") NewOrder RemoteId: " + orderRemoteId);
                                }
                                // Details are taken only when there is no local work they could
                                // overwrite: not a new master order, no new payments on a master
                                // order, nothing pending.
                                if((!order.isNew() || !order.isMaster()) &&
                                   (!order.containsNewPayments() || !order.isMaster()) &&
                                   !(isUpdated(order))) {
                                    MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
                                    OrderClient orderClient = new OrderClient();
                                    // When a new local payment is missing from the incoming order,
                                    // or the details cannot be applied, only ids are copied.
                                    if(!checkPayments(store, order, customerOrder) || !orderClient.getOrderDetails(adapter, OrderManager.this, store, order, customerOrder, null)) {
                                        // details could not be taken over, so only the ids are copied
                                        saveOrder = populateIds(order, customerOrder);
                                    } else {
                                        saveOrder = true;
                                    }
                                }
                                if(saveOrder) {
                                    Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + ") StoreOrder RemoteId: " + orderRemoteId);
                                    saveOrder(order);
                                    fireEvent(order);
                                    fireChange(order, false);
                                }
                                // A new order is added without notifications; an existing one gets
                                // a change notification.
                                if(newOrder) {
                                    Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + ") AddOrder RemoteId: " + orderRemoteId);
                                    addOrder(order, false, false);
                                } else {
                                    fireChange(order, false);
                                }
                            }
                        } catch(Exception e) {
                            // Any failure falls back to a full fetch from the sender.
                            Log.e(e);
                            processLater(sourceHostAddress);
                        } finally {
                            orderSafe.unlockWriteLock(orderRemoteId);
                        }
                    } finally {
                        customerOrder.release();
                    }
                }
            }, "processCustomerOrderDetailChangeLater"
        );
    }

    private void processStoreStatusChangeLater(StoreManager.StoreStatusChange change){
        // Runs batchIdChange with the new batch id on the background executor.
        execute(
            new Runnable() {
                @Override
                public void run() {
                    batchIdChange(change.getBatchId());
                }
            }, "processStoreStatusChangeLater (OrderManager)"
        );
    }
    
    public void fireSynchronizeAllEvent() {
        // Broadcasts an event with no payload naming this terminal; receivers answer by fetching
        // all of this terminal's orders. Failures are logged.
        try {
            final OrderChangeEvent event = generateOrderChangeEvent(Manager.getTerminal().getNetworkName());
            Manager.sendMessage(event);
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    public void fireEvent(CustomerOrder order) {
        fireEvent(order, false);
    }
    
    public void fireEvent(CustomerOrder order, boolean forceAdd) {
        try {
            // An order with an empty master is claimed by this terminal. Only the master, or a
            // forced call, broadcasts the order. A broadcast failure falls back to a
            // synchronize-all, and if that throws the pending flag is set for doTask.
            if(order.getMaster().length() == 0) {
                order.setMaster(Manager.getTerminal().getNetworkName());
            }
            
            if(forceAdd || order.getMaster().equals(Manager.getTerminal().getNetworkName())) {
                if(isDebug()) {
                    Log.p("***** CustomerOrderChangeEvent (" + order.getName() + ", " + order.getRemoteId() + ", " + order.getMaster() + ", " + order.getLatestElapsed()+ ", " + order.getDateUpdated() + ", force: " + forceAdd + ") *****");
                }
                final OrderChangeEvent event = generateOrderChangeEvent(order);
                Manager.sendMessage(event);
            }
            
            // Pending store changes are announced as well, dated with the order's update date.
            if(store.hasStoreChangesPending() && storeManager != null) {
                if(isDebug()) {
                    Log.p("***** StoreChangeEvent (STORE_CHANGE_NOTIFY_PENDING) *****");
                }
                storeManager.notifyPendingChange(order.getDateUpdated());
            }
        } catch(Exception e) {
            Log.e(e);
            try {
                fireSynchronizeAllEvent();
            } catch(Exception ex) {
                Log.e(ex);
                synchronized(this) {
                    fireSynchronizeAllEventPending = true;
                }
            }
        }
    }
    
    public static class OrderManagerChangeEvent extends EventObject {

        private String remoteId;
        private boolean insideOrder;

        public OrderManagerChangeEvent(String source, boolean insideOrder) {
            // A null remote id is passed to the base as an empty string while getRemoteId keeps
            // null, which fireChange(CustomerOrder) sends when all orders changed.
            super(source == null ? "" : source);
            this.remoteId = source;
            this.insideOrder = insideOrder;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public boolean isInsideOrder() {
            return insideOrder;
        }

    }    
    
    private void processFailure(CustomerOrder order, Exception e) {
        // Records a failed order for this pass and, for orders this terminal does not master,
        // decides whether to take mastership. A WrongMasterException names the actual master,
        // which is adopted at once and the count cleared.
        tried.addElement(order.getRemoteId());
        if(!order.isMaster()) {
            if(e instanceof WrongMasterException && e.getMessage() != null) {
                String master = e.getMessage();
                try {
                    if(isDebug()) {
                        Log.p("***** MASTER CHANGED (WrongMasterException) from " + order.getMaster() + " to " + master + " (" + order.getName() + ", " + order.getRemoteId() + ") *****");
                    }
                    order.setMaster(master);
                    order.setVersion(Manager.getTerminal());
                    order.setWasMaster(true);
                    touchOrder(order);
                } catch (Exception e2) {
                    Log.e(e2);
                }
                failureQueue.remove(order.getRemoteId());
            } else {
                // Failures are counted per order: the first stores 2, so the count reaches 5 on
                // the fourth failure, after which the count is cleared whether or not mastership
                // changes.
                Integer count = failureQueue.get(order.getRemoteId());
                if(count == null) {
                    count = 1;
                }
                count++;
                failureQueue.put(order.getRemoteId(), count);
                if(count >= 5) {
                   try {
                        InetAddress inet = InetAddress.getLocalHost();
                        // Mastership moves to this terminal's address only when it is a valid IP;
                        // an order on hold at a printer moves only when the elapsed value exceeds
                        // 2.5 heartbeat intervals and its master is not reachable.
                        if(Utils.isValidIP(inet.getHostAddress())) {
                            boolean change = false;
                            if(PrinterManager.isHold(store, Manager.getTerminal(), order.getRemoteId(), true, true)) {
                                double elapsed = DateUtils.getElapsed(0);
                                if(elapsed > Manager.getDynamicMasterSlave().getHeartBeatInterval() * 2.5) {
                                    change = true;
                                    try {
                                        Terminal termMaster = StoreManager.getTerminal(store, order.getMaster());
                                        if(termMaster != null && Manager.isReachable(termMaster.getNetworkName(), 5000)) {
                                            change = false;
                                        }                                    
                                    } catch (Exception e2) {
                                        // Do nothing
                                    }
                                }
                            } else {
                                change = true;
                            }
                            if(change) {
                                if(isDebug()) {
                                    Log.p("***** MASTER CHANGED (processFailure) from " + order.getMaster() + " to " + inet.getHostAddress() + " (" + order.getName() + ", " + order.getRemoteId() + ") *****");
                                }
                                order.setMaster(inet.getHostAddress());
                                order.setVersion(Manager.getTerminal());
                                order.setWasMaster(true);
                                touchOrder(order);    
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                    failureQueue.remove(order.getRemoteId());
                }
            }
        }
    }
    
    private void isHttpsHostnameWrong(Exception e) {
        // Records the time of an HTTPS hostname error only when the previous record is more than
        // 300000 ms (five minutes) old. Example: errors at 0 s and 100 s keep the first time; one
        // at 400 s replaces it.
        if(e.getMessage() != null && e.getMessage().contains("HTTPS hostname wrong")) {
            long now = new Date().getTime();
            if(lastHttpsHostnameWrong < now - 300000) {
                lastHttpsHostnameWrong = now;
            }
        }
    }
    
    public void processLater(String order) {
        // Hands the terminal name to the fetch executor, whose worker fetches that terminal's
        // orders.
        taskExecutor.processLater(order);
    }
    
    public void processLater() {
        processLater(false);
    }
    
    public void processLater(boolean force) {
        processLater(1, force);
    }
    
    
    public void processLater(final int count, final boolean force) {
        // Runs process on the fetch executor; failures are logged there and not rethrown.
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    process(count, force);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }    
    
    public void addChangeListener(OrderManagerChangeListener l) {
        // A listener is registered once; removal reports whether it was present.
        synchronized (changeListeners) {
            if (!changeListeners.contains(l)) {
                changeListeners.addElement(l);
            }
        }
    }    
    
    public boolean removeChangeListener(OrderManagerChangeListener l) {
        synchronized (changeListeners) {
            return changeListeners.remove(l);
        }
    }    
    
    private void fireChange(CustomerOrder order, boolean insideOrder) {
        // Re-indexes the order and its payments before notifying listeners, so lookups by remote
        // id find this instance; any throwable is rethrown unchecked.
        try {
            if(order != null) {
                ordersByRemoteId.put(order.getRemoteId(), order);
                for(com.selnoto.Payment p : order.getPayments()) {
                    orderRemoteIdsByPaymentRemoteId.put(p.getRemoteId(), order.getRemoteId());
                }
            } else {
                // With no order given, every order is re-read under its read lock and the whole
                // remote-id and payment-to-order index is refreshed. Listeners then receive a null
                // remote id. The order's lock is taken before the collections' lock, as
                // processOrders takes them.
                Enumeration orders = getOrders();
                while (orders.hasMoreElements()) {
                    String remoteId = ((CustomerOrder)orders.nextElement()).getRemoteId();
                    orderSafe.lockReadLock(remoteId);
                    try {
                        synchronized (collectionsLock) {
                            CustomerOrder current = (CustomerOrder)getOrder(remoteId);
                            if (current != null) {
                                ordersByRemoteId.put(current.getRemoteId(), current);
                                for(com.selnoto.Payment p : current.getPayments()) {
                                    orderRemoteIdsByPaymentRemoteId.put(p.getRemoteId(), current.getRemoteId());
                                }
                            }
                        }
                    } finally {
                        orderSafe.unlockReadLock(remoteId);
                    }
                }
            }
            fireChange(order == null ? (String)null : order.getRemoteId(), insideOrder);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }    
    
    public void fireChange(String order, boolean insideOrder) {
        // Listeners are called on the caller's thread in registration order.
        Enumeration<OrderManagerChangeListener> e = changeListeners.elements();
        while (e.hasMoreElements()) {
            e.nextElement().fireChange(new OrderManagerChangeEvent(order, insideOrder));
        }
    }    
    
    public CustomerOrder mergeOrders(User sh, Terminal t, User s, String targetOrder, String sourceOrder) throws Exception {
        try {
            // Moves everything from the source order into the target and closes the source. Both
            // write locks are taken, target first; both orders must be open and not future, and
            // the source must have no payments, otherwise a plain Exception is thrown after the
            // backups are released. The work is done on clones and committed through writeOrder;
            // the target is returned.
            orderSafe.lockWriteLock(targetOrder);   
            try {
                orderSafe.lockWriteLock(sourceOrder);   
                try {
                    OrderBackupManager tb = new OrderBackupManager();
                    OrderBackupManager sb = new OrderBackupManager();
                    try {
                        CustomerOrder to = (CustomerOrder)getOrder(targetOrder);
                        CustomerOrder so = (CustomerOrder)getOrder(sourceOrder);
                        if(to != null && so != null && !to.isClosed() && !to.isFutureOrder() && !so.isClosed() && !so.isFutureOrder() && !so.hasPayments()) {
                            Vector<com.selnoto.MainSelection> selections = new Vector<com.selnoto.MainSelection>();
                            Vector<com.selnoto.CustomerOrderDiscount> discounts = new Vector<com.selnoto.CustomerOrderDiscount>();
                            Hashtable<String, AuthRequest> authsMap = new Hashtable<String, AuthRequest>();
                            TreeSet set = new TreeSet<AnnouncerStatus>();
                            boolean afterTaxDisountExists = to.hasTaxAdjustmentSelection();
                            to = cloneOrder(to);
                            so = cloneOrder(so);
                            tb.setOrder(to);
                            sb.setOrder(so);
                            // The source's seats are added to the target's.
                            to.setSeats(to.getSeats() + so.getSeats());
                            {
                                // The source's authorization requests are indexed by
                                // SELECTION_REMOTE_ID, so each moved selection can carry its
                                // request along.
                                Enumeration requests = store.getAuthRequests("ORDER_REMOTE_ID", so.getRemoteId());
                                while (requests.hasMoreElements()) {
                                    AuthRequest request = (AuthRequest)requests.nextElement();
                                    String selectionRemoteId = request.getParam("SELECTION_REMOTE_ID");
                                    if (selectionRemoteId != null) {
                                        authsMap.put(selectionRemoteId, request);
                                    }
                                }
                            }
                            
                            for (com.selnoto.MainSelection ms : so.getSelections()) {
                                selections.addElement(ms);
                            }

                            Enumeration<com.selnoto.MainSelection> selection = selections.elements();
                            while(selection.hasMoreElements()) {
                                com.selnoto.MainSelection s1 = selection.nextElement();
                                // A tax adjustment selection is not moved when the target already
                                // has one, and percentage selections are not moved; both stay on
                                // the source, which is closed below.
                                if (!afterTaxDisountExists || !(s1 instanceof TaxAdjustmentSelection)) {                            
                                    if (!(s1 instanceof PercentageSelection)) {
                                        // The clone gets fresh ids in the target and records its
                                        // source remote id and the source order as its origin.
                                        com.selnoto.MainSelection selectionClone = cloneSelection(to, s1, false, so.getRemoteId());
                                        AuthRequest authRequest = authsMap.get(s1.getRemoteId());
                                        // A matching request is pointed at the target order and
                                        // the clone, broadcast and saved.
                                        if(authRequest != null) {
                                            authRequest.addParam("ORDER_REMOTE_ID", to.getRemoteId());
                                            authRequest.addParam("SELECTION_REMOTE_ID", selectionClone.getRemoteId());
                                            storeManager.fireEvent(authRequest);
                                            Manager.getStoreManager().saveStoreLater(authRequest);
                                        }                                    
                                        // Announcer statuses of enabled printers are copied to the
                                        // clone and applied together after the loop.
                                        for (Announcer a : store.getAnnouncers()) {
                                            if (a instanceof Printer && !a.isDisabled()) {
                                                set.addAll(selectionClone.copyOrigAnnouncerStatus(store, a));
                                            }
                                        }                            
                                        // Rules attached to the selection move with it: cloned
                                        // onto the clone and removed from the source.
                                        Enumeration<Rule> ruleEnum = so.getRules(s1).elements();
                                        while (ruleEnum.hasMoreElements()) {
                                            Rule ruleClone = ruleEnum.nextElement();
                                            to.add(ruleClone.cloneRule(), selectionClone);
                                            so.remove(ruleClone, s1);
                                        }                            
                                        // An activity log is added on each side, carrying the
                                        // quantity and charge leaving the source and arriving at
                                        // the target.
                                        OrderActivityLog log = new OrderActivityLog(
                                            StoreManager.generateRemoteId(t),
                                            store,
                                            so.getId(),
                                            t.getId(),
                                            sh.getId(),
                                            s == null ? -1 : s.getId(),
                                            10,
                                            s1.getQuantity(),
                                            0,
                                            s1.getCharge(), 0,
                                            s1.getNameIncludingMultiplierAndPrefix(),
                                            to.getName()
                                        );
                                        so.add(log);                                 
                                        so.remove(s1);
                                        s1.release();
                                        to.add(selectionClone);
                                        log = new OrderActivityLog(
                                            StoreManager.generateRemoteId(t),
                                            store,
                                            to.getId(),
                                            t.getId(),
                                            sh.getId(),
                                            s == null ? -1 : s.getId(),
                                            9,
                                            0,
                                            selectionClone.getQuantity(),
                                            0, selectionClone.getCharge(),
                                            selectionClone.getNameIncludingMultiplierAndPrefix(),
                                            so.getName()
                                            
                                        );
                                        to.add(log);
                                    }
                                }
                            }
                            addAnnouncerStatus(set, true);
                            {
                                // Discounts move as clones with new remote ids.
                                for (com.selnoto.CustomerOrderDiscount d : so.getDiscounts()) {
                                    discounts.addElement(d);
                                }
                                for (com.selnoto.CustomerOrderDiscount discount : discounts) {
                                    CustomerOrderDiscount clone = cloneDiscount(to, (CustomerOrderDiscount)discount, false);
                                    so.remove(discount);
                                    to.add(clone);
                                }                            
                            }
                            // The source is renamed "source -> target", closed and announced as
                            // closed.
                            so.setName(so.getName() + " -> " + to.getName());
                            so.close();
                            AlertManager.sendOrderClosed(store, so);
                            Manager.fireActivity(new ActivityEvent(ActivityEvent.CLOSE_ORDER, so));
                            // The 5-argument writeOrder maps true and false to fireEvent and
                            // fireChange, so both orders are broadcast without a change
                            // notification.
                            to = writeOrder(to, tb, sh, true, false);
                            so = writeOrder(so, sb, sh, true, false);
                            return to;
                        }
                    } finally {
                        tb.release();
                        sb.release();
                    }
                    throw new Exception();
                    
                } finally {
                    orderSafe.unlockWriteLock(sourceOrder);
                }   
            } finally {
                orderSafe.unlockWriteLock(targetOrder);
            }           
        } catch (Throwable ex) {
            // Checked exceptions pass through sneakyThrow unchanged.
            throw sneakyThrow(ex);
        }
    }    
    
    
    public CustomerOrder moveSelections(User sh, Terminal t, User s, String targetOrder, String sourceOrder, ArrayList<com.selnoto.MainSelection> selections) throws Exception {
        try {
            // Moves the listed selections, matched by remote id in the source, from source to
            // target. Locking, cloning, requests, announcers, rules and logs are handled as in
            // mergeOrders, but the source may have payments, stays open, and is what is returned.
            orderSafe.lockWriteLock(targetOrder);   
            try {
                orderSafe.lockWriteLock(sourceOrder);   
                try {
                    OrderBackupManager tb = new OrderBackupManager();
                    OrderBackupManager sb = new OrderBackupManager();
                    try {
                        CustomerOrder to = (CustomerOrder)getOrder(targetOrder);
                        CustomerOrder so = (CustomerOrder)getOrder(sourceOrder);
                        if(to != null && so != null && !to.isClosed() && !to.isFutureOrder() && !so.isClosed() && !so.isFutureOrder()) {
                            TreeSet set = new TreeSet<AnnouncerStatus>();
                            boolean afterTaxDisountExists = to.hasTaxAdjustmentSelection();
                            to = cloneOrder(to);
                            so = cloneOrder(so);
                            tb.setOrder(to);
                            sb.setOrder(so);                       
                            Enumeration requests = null;
                            AuthRequest request = null;
                            for(com.selnoto.MainSelection ms : selections) {
                                com.selnoto.MainSelection selection = (com.selnoto.MainSelection)so.getSelection(ms.getRemoteId());
                                // Requests are searched again for each selection, taking the first
                                // whose SELECTION_REMOTE_ID matches.
                                requests = store.getAuthRequests("ORDER_REMOTE_ID", so.getRemoteId());
                                request = null;
                                while (requests.hasMoreElements()) {
                                    AuthRequest r = (AuthRequest)requests.nextElement();
                                    String selectionRemoteId = r.getParam("SELECTION_REMOTE_ID");
                                    if (selectionRemoteId != null && selectionRemoteId.equals(selection.getRemoteId())) {
                                        request = r;
                                        break;
                                    }
                                }                        
                                
                                if (!afterTaxDisountExists || !(selection instanceof TaxAdjustmentSelection)) {                            
                                    if (!(selection instanceof PercentageSelection)) {
                                        com.selnoto.MainSelection selectionClone = cloneSelection(to, selection, false, so.getRemoteId());
                                        if(request != null) {
                                            request.addParam("ORDER_REMOTE_ID", to.getRemoteId());
                                            request.addParam("SELECTION_REMOTE_ID", selectionClone.getRemoteId());
                                            storeManager.fireEvent(request);
                                            Manager.getStoreManager().saveStoreLater(request);
                                        }                                          
                                        for (Announcer a : store.getAnnouncers()) {
                                            if (a instanceof Printer && !a.isDisabled()) {
                                                set.addAll(selectionClone.copyOrigAnnouncerStatus(store, a));
                                            }
                                        }                            
                                        Enumeration<Rule> ruleEnum = so.getRules(selection).elements();
                                        while (ruleEnum.hasMoreElements()) {
                                            Rule ruleClone = ruleEnum.nextElement();
                                            to.add(ruleClone.cloneRule(), selectionClone);
                                            so.remove(ruleClone, selection);
                                        }                            
                                        OrderActivityLog log = new OrderActivityLog(
                                            StoreManager.generateRemoteId(t),
                                            store,
                                            so.getId(),
                                            t.getId(),
                                            sh.getId(),
                                            s == null ? -1 : s.getId(),
                                            24,
                                            selection.getQuantity(),
                                            0,
                                            selection.getCharge(), 0,
                                            selection.getNameIncludingMultiplierAndPrefix(),
                                            to.getName()
                                        );
                                        so.add(log);                                 
                                        so.remove(selection);
                                        selection.release();
                                        to.add(selectionClone);
                                        log = new OrderActivityLog(
                                            StoreManager.generateRemoteId(t),
                                            store,
                                            to.getId(),
                                            t.getId(),
                                            sh.getId(),
                                            s == null ? -1 : s.getId(),
                                            23,
                                            0,
                                            selectionClone.getQuantity(),
                                            0, selectionClone.getCharge(),
                                            selectionClone.getNameIncludingMultiplierAndPrefix(),
                                            so.getName()
                                            
                                        );
                                        to.add(log);
                                    }
                                }
                            }
                            
                            addAnnouncerStatus(set, true);

                            to = writeOrder(to, tb, sh, true, false);
                            so = writeOrder(so, sb, sh, true, false);
                            return so;
                        }
                    } finally {
                        tb.release();
                        sb.release();
                    }
                    throw new Exception();
                    
                } finally {
                    orderSafe.unlockWriteLock(sourceOrder);
                }   
            } finally {
                orderSafe.unlockWriteLock(targetOrder);
            }           
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }        
    
    
    public void addAnnouncerStatus(TreeSet<AnnouncerStatus> set, boolean pr) {
        // Adds each status to its printer or kitchen display without sending; with pr set and a
        // non-empty set, one store event carries them all.
        for (AnnouncerStatus as : set) {
            if (as.getAnnouncer() instanceof Printer) {
                Printer p = (Printer)as.getAnnouncer();
                p.add(as, false);
            } else if (as.getAnnouncer() instanceof KitchenDisplay) {
                KitchenDisplay k = (KitchenDisplay)as.getAnnouncer();
                k.add(as, false, false);
            }
        }
        if (pr && !set.isEmpty()) {
            Manager.getStoreManager().fireEvent(set);
        }
    }    
    
    public void touchOrder(String remoteId) throws Exception {
        // Rewrites a held order under its write lock; an unknown id does nothing.
        orderSafe.lockWriteLock(remoteId);               
        try {
            CustomerOrder order = (CustomerOrder)getOrder(remoteId);
            if(order != null) {
                touchOrder(order);
            }
        } finally {
            orderSafe.unlockWriteLock(remoteId);
        }        
    }
    
    public void touchOrder(CustomerOrder order) throws Exception {
        touchOrder(order, true);
    }    

    public void touchOrder(CustomerOrder order, boolean resetCheckSum) throws Exception {
        // Writes the order and every part through their serializers, saves its file and, with
        // resetCheckSum, the manager file too; processOrders passes false and saves once at the
        // end.
        order.getSerializer(Factory.getInstance()).write();
        for(com.selnoto.MainSelection s : order.getSelections()) {
            s.getSerializer(Factory.getInstance()).write();
        }
        for(com.selnoto.CustomerOrderDiscount d : order.getDiscounts()) {
            d.getSerializer(Factory.getInstance()).write();
        }
        for(com.selnoto.Payment p : order.getPayments()) {
            p.getSerializer(Factory.getInstance()).write();
        }        
        saveOrder(order);
        if(resetCheckSum) {
            saveOrderManager();
        }
    }

    public boolean forceProcessNewOrders(Status status) throws Exception, MalformedURLException, IOException {
        
        // Claims every new order for this terminal and rewrites it, then runs one process pass.
        // Returns true when no new orders remain; otherwise status receives a message naming this
        // terminal.
        Enumeration orders = getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)orders.nextElement();
            String remoteId = order.getRemoteId();
            orderSafe.lockWriteLock(remoteId);
            try {
                order = (CustomerOrder)getOrder(order.getRemoteId());
                if (order != null && order.isNew()) {
                    order.setMaster();
                    order.setWasMaster(true);    
                    touchOrder(order);
                }
            } finally {
                orderSafe.unlockWriteLock(remoteId);
            }
        }
                
        process();
        
        boolean hasNewOrders = containsNewOrders();
        
        if (hasNewOrders) {
            ResourceBundle rb = Selnoto.getResourceBundle();
            String message = rb.getString("TERMINAL_HAS_UPDATES_PENDING", new String[] { Manager.getTerminal().getNameAndArea() });
            status.setError(true);
            status.setMessage(message);
        }
        
        return !hasNewOrders;
        
    }

    public void touchOrders() {
        // Claims every held order for this terminal and rewrites it; the first failure is logged
        // and stops the loop.
        try {
            Enumeration orders = getOrders();
            while (orders.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)orders.nextElement();
                String remoteId = order.getRemoteId();
                orderSafe.lockWriteLock(remoteId);
                try {
                    order = (CustomerOrder)getOrder(order.getRemoteId());
                    if (order != null) {
                        order.setMaster();
                        order.setWasMaster(true);                
                        touchOrder(order);
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            }
        } catch(Exception ex) {
            Log.e(ex);
        }
    }
    
    public void batchIdChange(long batchId) {
        Log.p("batchIdChange");
        // Takes all order locks at once, then removes every non-future order from a batch earlier
        // than batchId, logging and emailing any that were still new, walking a snapshot from the
        // end.
        orderSafe.lock();
        Log.p("writeLocked all orders");
        boolean renameActiveOrder = false;
        boolean activeOrderDeleted = false;
        try {
            Vector orders = new Vector(this.orders);

            for(int i=orders.size() - 1; i>=0; i--) {
                CustomerOrder order = (CustomerOrder)orders.elementAt(i);
                String remoteId = order.getRemoteId();
                if (order.isFutureOrder()) {
                    continue;
                }
                if (order.getBatchId() >= batchId) {
                    if (!renameActiveOrder) {
                        // Becomes true when a kept order's remote id ends in this terminal's
                        // number string, as ids generated here do.
                        renameActiveOrder = order.getRemoteId().endsWith(Manager.getTerminal().getNumberString());
                    }
                    continue;
                }
                if (order.isNew()) {
                    Log.p("NEW ORDER: " + order.getRemoteId());
                    try {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        PrintStream stream = new PrintStream(b);
                        order.print(Selnoto.getResourceBundle(), store, this, stream, "US", false, true);
                        Log.p(b.toString());
                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", 
                                Manager.getStore().getName() + ": NEW ORDER AT CLOSING - " + 
                                    (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), 
                                "");                            
                    } catch(Exception ex) {
                        Log.e(ex);
                    }
                }
                try {
                    Log.p("remove order: " + order.getRemoteId());
                    removeOrder(order);
                } finally {
                    Log.p("remove writeLock");
                    // Removes the order's entry from orderSafe and unlocks it, so the removed
                    // order leaves no lock behind.
                    orderSafe.remove(remoteId).unlockWriteLock();
                    Log.p("removed writeLock");
                }
                activeOrderDeleted = true;
            }
            
        } finally {
            Log.p("unlock all orders");
            orderSafe.unlock();
            Log.p("unlocked all orders");
        }
        
        Log.p("lock order");
        orderLock.lock();
        try {
            Log.p("locked order");
            // With no orders left, or none numbered here, and no working order, the remote-id
            // sequence restarts so the next order gets 1. Listeners hear about the removal only if
            // an order was removed.
            if (orders.isEmpty() || !renameActiveOrder) {
                CustomerOrder order = getOrder();
                if (order == null) {
                    Log.p("before resetOrderRemoteId");
                    resetOrderRemoteId();
                    Log.p("after resetOrderRemoteId");
                }
            }
        } finally {
            Log.p("unlock order");
            orderLock.unlock();
            Log.p("unlocked order");
        }
        
        if (activeOrderDeleted) {
            fireChange((CustomerOrder) null, false);
        }
        
    }

    private static void undoOrderedSelections(Store store, CustomerOrder order) {
        // Reverses the ordered quantity of selections changed against the backup. Units are
        // quantity times the calculation multiplier times 100, rounded: a new selection with
        // quantity 2 and multiplier 0.5 gives -100; one raised from 1 to 3 at multiplier 1 gives
        // -(300 - 100) = -200. Zero adjustments are not sent.
        for(com.selnoto.MainSelection selection : (Vector<com.selnoto.MainSelection>)order.getSelections()) {
            if (Manager.getOrderBackupManager().isUpdated(selection, false, false, false, true, false, false, false, false, false)) {

                com.selnoto.MainSelection backup = (com.selnoto.MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);

                int adjustment = 0;
                if (backup == null) {
                    adjustment = -((int)Math.round((selection.getQuantity() * 100) * selection.getMultiplierForCalculation()));
                } else {
                    int currentOrderUnits = ((int)Math.round(selection.getQuantity() * selection.getMultiplierForCalculation() * 100.0));
                    int backupOrderUnits = ((int)Math.round(backup.getQuantity() * backup.getMultiplierForCalculation() * 100.0));
                    adjustment = -(currentOrderUnits - backupOrderUnits);
                }

                if (adjustment != 0) {
                    OrderRest.order(selection, adjustment);
                }
                
                // Changed selections of one special type are also cancelled for the current user.
                if (selection instanceof SacoaSelection) {
                    SacoaSelection select = (SacoaSelection)selection;
                    select.cancel(store, Manager.getUser());
                }
                
            }
        }
        Enumeration selections = Manager.getOrderBackupManager().getDeletedMainSelections(order);
        while(selections.hasMoreElements()) {
            Selection selection = (Selection)selections.nextElement();
            Selection backup = Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            if (backup != null) {
                //Back-order units of a deleted selection
                int units = ((int)Math.round((backup.getQuantity() * 100) * backup.getMultiplierForCalculation()));
                // A deleted selection gets its backup's units back.
                OrderRest.order(backup, units);
            }
            if (backup instanceof SacoaSelection) {
            }
        }
        
    }
    
    //return an order manager with the difference
    public OrderBackupManager mergeOrderChange(OrderBackupManager backupOrderManager, User user, Status status) {
        // Re-applies edits from the working order onto a fresh copy of the held order; without a
        // working order an empty backup manager is returned.
        OrderBackupManager changesOrderManager = new OrderBackupManager();
        if (order != null) {
            orderLock.lock();
            try {
                if (order != null) {
                    final String remoteId = order.getRemoteId();
                    orderSafe.lockWriteLock(remoteId);
                    try {
                        // Ordered units of the current edits are reversed before the working order
                        // is replaced.
                        undoOrderedSelections(this.store, order);
                        CustomerOrder o = (CustomerOrder)getOrder(order.getRemoteId());
                        CustomerOrder changes = order;      
                        
                        boolean loyalty = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));

                        // setOrder replaces the order field with a clone of the held order, so
                        // from here order is the fresh copy while changes keeps the previous
                        // edits.
                        setOrder(o);

                        // The returned backup manager is built on the fresh copy.
                        changesOrderManager.setOrder(order);

                        // Loyalty is reverted on the fresh copy before merging and applied to it
                        // again afterwards.
                        if (loyalty && order.getCustomer() != null) {
                            revertLoyalty(order, true);
                        }

                        //Update Selections

                        CustomerOrder currentOrder = o;
                        CustomerOrder changedOrder = changes;
                        
                        for(com.selnoto.MainSelection changedSelection : changedOrder.getSelections()) {

                            com.selnoto.MainSelection currentSelection = currentOrder == null ? null : (com.selnoto.MainSelection)currentOrder.getSelection(changedSelection.getRemoteId());
                            
                            //Merge only changed items whose current version was not itself updated
                            if (backupOrderManager.isUpdated(changedSelection, true, true, true, true, true, true, true, true, true) && 
                                    (currentSelection == null || !backupOrderManager.isUpdated(currentSelection, true, true, true, true, true, true, true, true, true))) {

                                // A changed selection whose held version is unchanged replaces the
                                // fresh copy's version, removed and added through OrderRest; a
                                // selection changed in the held order too keeps the held version.
                                com.selnoto.MainSelection originalSelection = (com.selnoto.MainSelection)order.getSelection(changedSelection.getRemoteId());
                                com.selnoto.MainSelection clone = cloneSelection(order, changedSelection, true);
                                
                                if (originalSelection != null) {
                                    OrderRest.removeSelection(order, originalSelection, user, "");
                                }
                                OrderRest.addSelection(store, order, clone, status);
                                
                            }
                        }

                        //Update Discounts

                        for(com.selnoto.CustomerOrderDiscount changedDiscount : (Vector<com.selnoto.CustomerOrderDiscount>)changedOrder.getDiscounts()) {

                            CustomerOrderDiscount currentDiscount = currentOrder == null ? null : (CustomerOrderDiscount)currentOrder.getDiscount(changedDiscount.getRemoteId());
                            
                            //Merge only changed discounts whose current version was not itself updated
                            if (backupOrderManager.isUpdated((CustomerOrderDiscount)changedDiscount) && 
                                    (currentDiscount == null || !backupOrderManager.isUpdated(currentDiscount))) {
                                // Discounts follow the same rule, replaced through the discount
                                // helpers.
                                CustomerOrderDiscount originalDiscount = (CustomerOrderDiscount)order.getDiscount(changedDiscount.getRemoteId());
                                CustomerOrderDiscount clone = cloneDiscount(order, (CustomerOrderDiscount)changedDiscount, true);
                                
                                if (originalDiscount != null) {
                                    Selnoto.removeDiscount(order, originalDiscount);
                                }
                                Selnoto.addDiscount(order, clone);
                                
                            }
                        }

                        // Rules of the edits are merged: params added to a rule of the same name,
                        // otherwise the rule is cloned.
                        for(Rule rule : (Vector<Rule>)changes.getRules()) {
                            Rule r = order.getRule(rule.getName());
                            if (r == null) {
                                r = rule.cloneRule();
                            } else {
                                for(String key : rule.getParamKeys()) {
                                    r.addParam(key, rule.getParam(key));
                                }
                            }
                            order.add(r);
                        }

                        if (loyalty && order.getCustomer() != null) {
                            setLoyalty(order, true);
                        }                                    

                        // The previous working copy is released once merged.
                        changes.release();
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
                }
            } finally {
                orderLock.unlock();
            }
        }

        return changesOrderManager;
    }

    public TreeMap<Integer, CustomerOrder> splitOrderBySeats(CustomerOrder order) {
        return splitOrderBySeats(null, order);
    }

    public TreeMap<Integer, CustomerOrder> splitOrderBySeats(CustomerOrder existingOrder, CustomerOrder order) {

        // Splits an order into one new order per seat, keyed by seat number in ascending order.
        // Each seat order copies header and rules with a fresh remote id, is named after the seat,
        // gets 1 seat for dine-in and 0 otherwise, no activity logs and this terminal as master.
        // When gratuity is suggested its minimum seats become 0. A null order gives an empty map.
        Log.p("********** START splitOrderBySeats **********");
        
        TreeMap<Integer, CustomerOrder> orders = new TreeMap<Integer, CustomerOrder>();
        
        if (order == null) {
            Log.p("********** END splitOrderBySeats **********");
            return orders;
        }
        
        ResourceBundle rb = Selnoto.getResourceBundle();
        
        //Update Selections
        boolean gratuity = order.getGratuitySuggested() == 0 ? false : true;
        
        for(com.selnoto.MainSelection selection : (Vector<com.selnoto.MainSelection>)order.getSelections()) {
            if (selection instanceof PercentageSelection) {
                continue;
            }
            Integer seat = selection.getSeat();
            CustomerOrder seatOrder = orders.get(seat);
            if (seatOrder == null) {
                seatOrder = cloneOrder(order, false, false, false, false, true);
                seatOrder.setName(order.getName() + "-" + rb.getString("SEAT") + ": " + seat);
                Log.p("Order: " + seatOrder.getName() + " (RemoteID: " + seatOrder.getRemoteId() + ")");
                seatOrder.setTerminal(Manager.getTerminal());
                seatOrder.setSeats(seatOrder.getType() == CustomerOrder.TYPE_DINE_IN ? 1 : 0);
                seatOrder.activityLogs.clear();
                if (gratuity) {
                    seatOrder.setGratuityMinSeats(0);
                }
                seatOrder.setMaster();
                orders.put(seat, seatOrder);
            }
            
            String existingRemoteId = null;
            // Selections also present in existingOrder record that order as their origin.
            if (existingOrder != null && existingOrder.getSelection(selection.getRemoteId()) != null) {
                existingRemoteId = existingOrder.getRemoteId();
            }
            
            // The clone is built against the source order, so its fresh remote ids are checked for
            // uniqueness there, before it is added to the seat order with its rules.
            com.selnoto.MainSelection clone = cloneSelection(order, selection, false, existingRemoteId);
            Vector<Rule> selectionRules = order.getRules(selection);
            for(Enumeration<Rule> e=selectionRules.elements(); e.hasMoreElements();) {
                Rule rule = e.nextElement();
                seatOrder.add(rule.cloneRule(), clone);
            }
            seatOrder.add(clone);
        }
        
        // Donation rules are re-checked and percentage default items applied on each split once
        // all selections are in.
        for(CustomerOrder o : orders.values()) {
            for(Rule rule : o.getRules(Donation.class.getName())) {
                Donation donation = (Donation)rule;
                donation.isSendable(store, o, new Status());
            }
            RuleManager.applyPercentageDefaultItem(store, o);
        }
        
        Log.p("********** END splitOrderBySeats **********");
        
        return orders;
        
    }

    public void getOrdersByRemoteId(String remoteId) throws Exception {
        // These fetches go through OrderClient and do nothing in demo mode; the default is
        // asynchronous.
        getOrdersByRemoteId(remoteId, true);
    }
    
    public void getOrdersByRemoteId(String remoteId, boolean async) throws Exception {
        if (!Selnoto.isDemoMode()){            
            OrderClient client = new OrderClient();            
            client.getOrdersByRemoteId(remoteId, store, 1, async);
        }
    }
    
    public void getNewOrdersByRemoteId(String remoteId, boolean async) throws Exception {
        if (!Selnoto.isDemoMode()){            
            OrderClient client = new OrderClient();            
            client.getNewOrdersByRemoteId(remoteId, store, 1, async);
        }
    }
    
    public void getOrdersByOffset(String offset, boolean async) throws Exception {
        if (!Selnoto.isDemoMode()){            
            OrderClient client = new OrderClient();            
            // The offset fetch passes the number of held orders and 250.
            client.getOrdersByOffset(offset, store, this.size(), 250, async);
        }
    }
    
    public void getOnlineOrdersByRemoteId() throws Exception {
        String url = OrderClient.getServerUrl(store);
        getOnlineOrdersByRemoteId(url);
    }
    
    public void getOnlineOrdersByRemoteId(String url) throws Exception {
        if (!Selnoto.isDemoMode()){            
            OrderClient client = new OrderClient();            
            client.getOrdersByRemoteId(url, store, 2);
        }
    }
    
    public Enumeration getOrdersByPermission(User user, Area area) {
        Enumeration enumeration = null;
        // ALL_ORDERS sees everything; with an area, ALL_AREA_ORDERS sees that user's area view;
        // otherwise the user's own orders. A null result becomes an empty enumeration.
        if (user.isGranted("ALL_ORDERS")) {
            enumeration = getOrders();
        } else {
            if (area != null) {
                if (user.isGranted("ALL_AREA_ORDERS")) {
                    enumeration = getOrders(user, area);
                } else {
                    enumeration = getOrders(user);
                }
            } else {
                enumeration = getOrders(user);
            }
        }
        if (enumeration == null) {
            enumeration = new Vector().elements();
        }
        return enumeration;
    }
    
    public boolean canHandleOrder(UIRequestEventMessage message, User user, Area area, CustomerOrder order, Status status) throws Exception {
        // The owner is allowed without checks. For an order in the given area either ALL_ORDERS or
        // ALL_AREA_ORDERS suffices; otherwise, or without an area, ALL_ORDERS is required, checked
        // through the message so status gets the reason.
        boolean allowed = true;
        if (order.getOwner() == null || !order.getOwner().equals(user)) {
            if (area == null || order.getArea() == null || order.getArea().getId() != area.getId()) {
                allowed = message.isGranted(store, "ALL_ORDERS", status);
            } else {
                Vector roles = new Vector();
                roles.addElement("ALL_ORDERS");
                roles.addElement("ALL_AREA_ORDERS");
                allowed = message.isGranted(store, roles, status);
            }
        }
        return allowed;
    }

    public Vector<CustomerOrder> getOpenOrders(AreaLocation areaLocation) {
        Vector<CustomerOrder> result = new Vector<CustomerOrder>();
        synchronized (collectionsLock) {
            Enumeration<com.selnoto.CustomerOrder> e = orders.elements();
            while (e.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)e.nextElement();
                if (!order.isClosed() && order.getAreaLocation() != null && order.getAreaLocation().equals(areaLocation) && !order.isFutureOrder()) {
                    result.addElement(order);
                }
            }
        }
        return result;
    }

    public Vector<CustomerOrder> getOpenOrders(String name) {
        Vector<CustomerOrder> result = new Vector<CustomerOrder>();
        synchronized (collectionsLock) {
            Enumeration<com.selnoto.CustomerOrder> e = orders.elements();
            while (e.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)e.nextElement();
                if (!order.isClosed() && !order.isFutureOrder() && order.getName().equals(name)) {
                    result.addElement(order);
                }
            }
        }
        return result;
    }

    public Vector<CustomerOrder> getOpenOrdersByPermission(User user, Area area, AreaLocation areaLocation) {
        Vector<CustomerOrder> result = new Vector<CustomerOrder>();
        Enumeration e = getOrdersByPermission(user, area);
        while (e.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            if (!order.isClosed() && !order.isFutureOrder() && order.getAreaLocation() != null && order.getAreaLocation().equals(areaLocation)) {
                result.addElement(order);
            }
        }
        return result;
    }

    public Vector<CustomerOrder> getUnclearedOrders(AreaLocation areaLocation) {
        Vector<CustomerOrder> result = new Vector<CustomerOrder>();
        // Closed but uncleared orders at the location, only when SHOW_UNCLEARED_ORDERS is "true";
        // otherwise the result is empty.
        if (Boolean.parseBoolean(store.getParam("SHOW_UNCLEARED_ORDERS"))) {
            synchronized (collectionsLock) {
                Enumeration<com.selnoto.CustomerOrder> e = orders.elements();
                while (e.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder)e.nextElement();
                    if (order.isClosed() && !order.isCleared() && order.getAreaLocation() != null && order.getAreaLocation().equals(areaLocation)) {
                        result.addElement(order);
                    }
                }
            }
        }
        return result;
    }
    
    public static class UpdatePending extends MappableAdapter {
        
    }

    public boolean checkMasterAndVersion(CustomerOrder currentOrder, String fromNode, String toNode, long latestElapsed, Date dateUpdated) {
        // Decides here which version of the order is kept, so there are no synchronization issues later on.
        boolean masterDiffers = !currentOrder.getMaster().equals(fromNode);
        // Returns true when the incoming copy, from fromNode with version toNode, should replace
        // the held one. If the held copy is newer it is rebroadcast when the masters differ and
        // false returned; if older, fromNode becomes master and true is returned.
        if (currentOrder.isNewer(toNode, latestElapsed, dateUpdated)) {
            if (masterDiffers) {
                if (isDebug()) {
                    Log.p("***** HAVE NEWER VERSION (" + 
                            currentOrder.getName() + ", " + 
                            currentOrder.getRemoteId() + ", " + 
                            currentOrder.getMaster() + ", " + 
                            currentOrder.getVersion() + ", " + 
                            currentOrder.getLatestElapsed() + ", " + 
                            currentOrder.getDateUpdated() + ", " + 
                            fromNode + ", " +
                            toNode + ", " + 
                            latestElapsed + ", " + 
                            dateUpdated + 
                            ") *****");
                }
                fireEvent(currentOrder, true);
            }
        } else if (currentOrder.isOlder(toNode, latestElapsed, dateUpdated)) {
            if (masterDiffers) {
                String master = currentOrder.getMaster();
                if (isDebug()) {
                    Log.p("***** MASTER CHANGED from " + 
                            master + " to " + fromNode + " (" + 
                            currentOrder.getName() + ", " + 
                            currentOrder.getRemoteId() + ", " +  
                            currentOrder.getVersion() + ", " + 
                            currentOrder.getLatestElapsed() + ", " + 
                            currentOrder.getDateUpdated() + ", " + 
                            fromNode + ", " +
                            toNode + ", " + 
                            latestElapsed + ", " + 
                            dateUpdated + 
                            ") *****");
                }
                currentOrder.setMaster(fromNode);
                currentOrder.isMaster();
            }
            return true;
        } else if (fromNode.compareTo(currentOrder.getMaster()) < 0) {
            // A master with a lower address is found, use this one
            if (isDebug()) {
                Log.p("***** MASTER CHANGED (lowest IP) from " + 
                        currentOrder.getMaster() + " to " + fromNode + " (" + 
                        currentOrder.getName() + ", " + 
                        currentOrder.getRemoteId() + ", " + 
                        currentOrder.getVersion() + ", " + 
                        currentOrder.getLatestElapsed() + ", " + 
                        currentOrder.getDateUpdated() + ", " + 
                        fromNode + ", " +
                        toNode + ", " + 
                        latestElapsed + ", " + 
                        dateUpdated + 
                        ") *****");
            }
            currentOrder.setMaster(fromNode);
            return true;
        }
        return false;
    }

    public boolean hasOpenOrders() {
        synchronized (collectionsLock) {
            for (com.selnoto.CustomerOrder order : orders) {
                if (!order.isClosed() && !order.isFutureOrder()) {
                    return true;
                }
            }
            return false;
        }
    }
    
    
    public boolean hasUnfinalizedNosherPayments() {
        synchronized (collectionsLock) {
            for (com.selnoto.CustomerOrder order : orders) {
                if (order.hasUnfinalizedNosherPayments()) {
                    return true;
                }
            }
            return false;
        }
    }
    
    public boolean reOpenUnfinalizedNosherPaymentOrders(User user, Terminal terminal) {
        // Reopens each order with unfinalized payments of that kind: under the working-order lock
        // and the order's lock it becomes the working order and backup, is reopened with an
        // activity log, written back, and the working order cleared, which queues a server run.
        // Returns whether any was found.
        boolean reOpen = false;
        Vector copy;
        synchronized (collectionsLock) {
            copy = new Vector(orders);
        }
            Iterator it = copy.iterator();
            while (it.hasNext()) {
                com.selnoto.CustomerOrder order = (com.selnoto.CustomerOrder)it.next();
                if (order.hasUnfinalizedNosherPayments()) {
                    reOpen = true;
                    // Re-open the order
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        orderSafe.lockWriteLock(order.getRemoteId());
                        try {
                            CustomerOrder lastOrder = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
                            if(lastOrder != null){
                                lastOrder = Manager.getOrderManager().setOrder(lastOrder);
                                Manager.getOrderBackupManager().setOrder(lastOrder);
                                lastOrder.reOpen();
                                lastOrder.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, lastOrder.getId(), terminal.getId(), 
                                        user.getId(), -1, 7, 0,0, lastOrder.getTotal(), lastOrder.getTotal(), "", ""));

                                lastOrder = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, lastOrder, 
                                        Manager.getOrderBackupManager(), false, true, true));
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.RE_OPEN_ORDER, lastOrder));
                                lastOrder.release();
                                
                                Manager.getOrderManager().setOrder(null);
                            }
                        } finally {
                            orderSafe.unlockWriteLock(order.getRemoteId());
                        }
                    } finally {
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                }
            }
        return reOpen;
    }
    
    
    public boolean hasOpenOrders(User user) {
        synchronized (collectionsLock) {
            for (com.selnoto.CustomerOrder order : orders) {
                if (order.getOwner() != null && order.getOwner().equals(user) && !order.isClosed() && !order.isFutureOrder()) {
                    return true;
                }
            }
            return false;
        }
    }

    public CustomerOrder hasOpenOrders(CashDrawer cashDrawer) {
        synchronized (collectionsLock) {
            // Returns the first open, non-future order with a payment on the cash drawer, or null.
            for (com.selnoto.CustomerOrder order : orders) {
                if (!order.isClosed() && !order.isFutureOrder()) {
                    for (com.selnoto.Payment payment : order.getPayments()) {
                        if (payment.getCashDrawer() != null && payment.getCashDrawer().equals(cashDrawer)) {
                            return (CustomerOrder)order;
                        }
                    }
                }
            }
            return null;
        }
    }
        
    public boolean hasUnadjustedTips() {
        // Refund orders are ignored; the first other order not tip-adjusted answers true.
        for (com.selnoto.CustomerOrder order : orders) {
            if (order.getType() != CustomerOrder.TYPE_REFUND && !order.isTipAdjusted(store)) {
                return true;
            }
        }
        return false;
    }

    public int getUnadjustedTipsCount() {
        // Counts payments not yet tip-adjusted across non-refund orders.
        int unadjustedTipsCount = 0;
        for (com.selnoto.CustomerOrder order : orders) {
            if (order.getType() != CustomerOrder.TYPE_REFUND) {
                for (com.selnoto.Payment payment : order.getPayments()) {
                    if (!payment.isTipAdjusted(store)) {
                        unadjustedTipsCount++;
                    }
                }
            }
        }
        return unadjustedTipsCount;
    }

    public int getUnadjustedTipsCount(PaymentTerminal paymentTerminal) {
        int unadjustedTipsCount = 0;
        for (com.selnoto.CustomerOrder order : orders) {
            if (order.getType() != CustomerOrder.TYPE_REFUND) {
                for (com.selnoto.Payment payment : order.getPayments()) {
                    if (payment.getPaymentTerminal() != null && payment.getPaymentTerminal().equals(paymentTerminal) && !payment.isTipAdjusted(store)) {
                        unadjustedTipsCount++;
                    }
                }
            }
        }
        return unadjustedTipsCount;
    }

    public void notifyIntegrationManager(CustomerOrder order) {
        // The integration manager is told whether this terminal masters the order.
        if (Manager.getIntegrationManager() != null) {
            Manager.getIntegrationManager().add(order, order.isMaster());
        }                        
    }

    public boolean checkPayments(MappingFactoryAdapter factory, Store store, CustomerOrder src, Map target) throws Exception {
        // Checks, only when src has new payments, that each of its payments appears in target's
        // payments list by remote id. Each missing one is written again so it stays pending, and
        // false is returned.
        boolean result = true;
        if (src.containsNewPayments()) {
            Vector remoteIds = new Vector();
            for (com.selnoto.Payment payment : src.getPayments()) {
                remoteIds.addElement(payment.getRemoteId());
            }
            List payments = (List) target.get("payments");
            if (payments != null && !payments.isEmpty()) {
                for (Object object : payments) {
                    Map payment = (Map) object;
                    String remoteId = factory.getString(payment, "remoteId");
                    remoteIds.remove(remoteId);
                }
            }
            if (remoteIds.size() > 0) {
                Enumeration e = remoteIds.elements();
                while (e.hasMoreElements()) {
                    Payment payment =  (Payment)src.getPayment((String)e.nextElement());
                    Manager.getEmailManager();
                    try {
                        payment.getSerializer(Factory.getInstance()).write();
                    } catch (Exception e1) {
                        Log.e(e1);
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    public boolean checkPayments(Store store, CustomerOrder src, com.selnoto.CustomerOrder tar) {
        // Same check against another order's payments instead of a map.
        boolean result = true;
        if (src.containsNewPayments()) {
            Vector remoteIds = new Vector();
            for (com.selnoto.Payment payment : src.getPayments()) {
                remoteIds.addElement(payment.getRemoteId());
            }
            for (com.selnoto.Payment payment : tar.getPayments()) {
                String remoteId = payment.getRemoteId();
                remoteIds.remove(remoteId);
            }
            if (remoteIds.size() > 0) {
                Enumeration e = remoteIds.elements();
                while (e.hasMoreElements()) {
                    Payment payment =  (Payment)src.getPayment((String)e.nextElement());
                    Manager.getEmailManager();
                    try {
                        payment.getSerializer(Factory.getInstance()).write();
                    } catch (Exception e1) {
                        Log.e(e1);
                    }
                    result = false;
                }
            }
        }
        return result;
    }
    
    public String generateOrderRemoteId(Terminal terminal) {
        // Builds a remote id from a sequence number followed by the terminal's number string,
        // under a static lock. The sequence resumes from the stored value plus one (1 if none can
        // be read), wraps from Integer.MAX_VALUE to 1, and skips ids already held. Example: stored
        // "41" with number string "07" gives "4207".
        String orderRemoteId = "";
        synchronized (generateOrderRemoteIdLock) {
            if (terminal != null) {
                int seq = lastOrderRemoteIdSeq;
                if (seq == -1) {
                    try {
                        Map m = Storage.restoreObject(Map.class, "orderId.dat");
                        String temp = (String) m.get("seq");
                        seq = Integer.parseInt(temp) + 1;
                    } catch (Exception e) {
                        seq = 1;
                    }
                } else if (seq == Integer.MAX_VALUE) {
                    seq = 1;
                } else {
                    seq++;
                }
                orderRemoteId = Integer.toString(seq) + terminal.getNumberString();
                lastOrderRemoteIdSeq = seq;
                while (getOrder(orderRemoteId) != null) {
                    seq = lastOrderRemoteIdSeq;
                    if (seq == Integer.MAX_VALUE) {
                        seq = 1;
                    } else {
                        seq++;
                    }
                    orderRemoteId = Integer.toString(seq) + terminal.getNumberString();
                    lastOrderRemoteIdSeq = seq;
                }
                // The new value is stored so the sequence survives a restart; a null terminal
                // yields an empty id and an exception email.
                try {
                    Map m = new HashMap();
                    m.put("seq", Integer.toString(lastOrderRemoteIdSeq));
                    Storage.saveObject(m, "orderId.dat");
                } catch (Exception ex) {
                    Log.e(ex);
                }
            } 
            if (orderRemoteId == null || orderRemoteId.length() == 0) {
                Manager.getEmailManager().addEmail(
                        Configuration.getExceptionEmail(), "", "",
                        Manager.getStore().getName() + ": orderRemoteId generation failed" + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"),
                        ""
                );
            }
        }
        return orderRemoteId;
    }
    
    public void resetOrderRemoteId() {
        // Stores 0 so the next generated id starts at 1.
        synchronized (generateOrderRemoteIdLock) {
            lastOrderRemoteIdSeq = 0;
            try {
                Map m = new HashMap();
                m.put("seq", Integer.toString(lastOrderRemoteIdSeq));
                Storage.saveObject(m, "orderId.dat");
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    public String getOldestOpenOrderRemoteId(User user, Area area, int type) {
        // Open, non-future order of the given type, visible to the user, with the earliest local
        // creation time; null when there is none.
        Enumeration e = getOrdersByPermission(user, area);
        CustomerOrder oldest = null;
        String name = null;
        while (e.hasMoreElements()) {
            CustomerOrder co = (CustomerOrder)e.nextElement();
            if (!co.isClosed() && !co.isFutureOrder()) {
                if (co.getType() == type && (oldest == null || oldest.getLocalCreated() > co.getLocalCreated())) {
                    oldest = co;
                }
            }
        }                
        if (oldest != null) {
            name = oldest.getRemoteId();
        }
        return name;
    }

    public void verifyOrders(TreeSet<String> masters) {
        // For each order whose master is not among masters, refreshes it from the server and,
        // unless that removed it, claims mastership; orders with unsent local work are not fetched
        // but still claimed.
        Enumeration e = getOrders();
        while (e.hasMoreElements()) {
            CustomerOrder co = (CustomerOrder)e.nextElement();
            String remoteId = co.getRemoteId();
            orderSafe.lockWriteLock(remoteId);
            try {
                co = (CustomerOrder)getOrder(remoteId);
                // Orders whose master is no longer known get a new master
                if (co != null && !masters.contains(co.getMaster())) {
                    String master = co.getMaster();
                    if (getOrder(co) != 1) {
                        co.setMaster();
                        if (isDebug()) {
                            Log.p("***** MASTER CHANGED from " + master + " to " + co.getMaster()
                                    + " (" + co.getName() + ", " + co.getRemoteId() + ") *****");
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                orderSafe.unlockWriteLock(remoteId);
            }
        }
    }
    
    @Override
    public void shutdown() {
        super.shutdown();
    }
    
    public String getNextOrderName(AreaLocation selectedLocation, String originalName) {
        // Takes the first open order at the location whose name starts with originalName, strips a
        // trailing "-number", and appends the count of open orders there. Example: orders "T5" and
        // "T5-1" give "T5-2". Without a match or a location, originalName is returned.
        if (selectedLocation != null) {
            Vector locationOrders = getOpenOrders(selectedLocation);
            Enumeration e = locationOrders.elements();
            while (e.hasMoreElements()) {
                CustomerOrder co = (CustomerOrder)e.nextElement();
                if (co.getName().startsWith(originalName)) {
                    String nameTemp = co.getName();
                    int spIndex = nameTemp.lastIndexOf("-");
                    if  (spIndex != -1 && spIndex < nameTemp.length()) {
                        try {
                            Long.parseLong(nameTemp.substring(spIndex+1));
                            nameTemp = nameTemp.substring(0, spIndex);
                        } catch (NumberFormatException nfe) {
                        }
                    }
                    return nameTemp + "-" + locationOrders.size();
                }
            }
        }
        return originalName;
    }
    
    public static OrderChangeEvent generateOrderChangeEvent(Mappable m) {
        // Source and host are this terminal; an order payload also carries its latestElapsed for
        // version comparison.
        OrderChangeEvent o = new OrderChangeEvent();
        o.setSourceId(Manager.getTerminal().getId());
        o.setHostAddress(Manager.getTerminal().getNetworkName());
        o.setDate(new Date());
        if (m != null) {
            o.setMappable(m);
            if (m instanceof CustomerOrder) {
                o.setLatestElapsed(((CustomerOrder)m).getLatestElapsed());
            }
        }
        return o;
    }
    
    public static OrderChangeEvent generateOrderChangeEvent(String message) {
        // No payload; message becomes the host address that receivers fetch all orders from.
        OrderChangeEvent o = new OrderChangeEvent();
        o.setSourceId(Manager.getTerminal().getId());
        o.setHostAddress(message);
        o.setDate(new Date());
        return o;
    }


    private void checkExecutorStatus() {
    // Do nothing
    }

    @Override
    public void notifyThreadFailed(String threadName) {
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to the type parameter is erased, so any throwable, checked or not, is thrown as
        // is; returning RuntimeException lets callers write throw sneakyThrow(t).
        throw (T) t;
    }
}
