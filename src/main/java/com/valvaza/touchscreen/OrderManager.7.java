/*
 * Keeps this touchscreen terminal's view of customer orders in step with other terminals. Incoming
 * event messages enter through fireEvent(EventMessage) and are handed to the executor, which
 * fetches order details, saves them, rebroadcasts them with Manager.sendMessage and tells
 * registered listeners. The inherited order, payment, selection and discount collections are
 * guarded by collectionsLock, while orderSafe gives each order remote id its own read/write lock.
 * fireChange must run after an order changes, because it fills ordersByRemoteId and
 * orderRemoteIdsByPaymentRemoteId, and the payment lookups read those maps. Repeated failures on
 * an order can make this terminal take over as that order's master.
 */
package com.valvaza.touchscreen;
import com.codename1.io.Log;
import com.torberix.db.MappingFactory;
import com.torberix.event.ConnectEvent;
import com.torberix.event.EventMessage;
import com.torberix.event.EventMessageListener;
import com.torberix.event.ResponseEventMessage;
import com.torberix.net.SocketUtils;
import com.torberix.util.DateUtils;
import com.torberix.util.EventObject;
import com.torberix.util.ObjectSafe;
import com.valvaza.ordyximpl.InetAddress;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * As an EventMessageListener, this manager receives every event through fireEvent(EventMessage),
 * which then dispatches on the runtime type of the message.
 */
public class OrderManager extends com.valvaza.OrderManager implements EventMessageListener {

    /**
     * Set to true only in fireEvent, when the synchronize-all fallback itself throws; the flag is
     * set while holding the monitor of whichever instance hit the error.
     */
    private static boolean fireSynchronizeAllEventPending = false;

    /**
     * Per-remote-id locks: the write lock is held while a remote detail change is applied, and the
     * read lock while fireChange rebuilds the lookup maps.
     */
    protected ObjectSafe orderSafe = new ObjectSafe();
    protected CustomerOrder order = null;
    protected Store store = null;
    protected StoreManager storeManager = null;
    /**
     * Time in milliseconds of the last recorded "HTTPS hostname wrong" error; isHttpsHostnameWrong
     * moves it forward at most once per five minutes.
     */
    protected long lastHttpsHostnameWrong = 0l;
    /**
     * Guarded by its own monitor rather than collectionsLock; hasPaymentsPending searches it after
     * the payments map.
     */
    protected final Vector<Payment> paymentQueue = new Vector<Payment>();
    /**
     * Failure counts per order remote id, used by processFailure; an entry is removed once its
     * count reaches the threshold, whether or not mastership changed.
     */
    protected final Hashtable<String, Integer> failureQueue = new Hashtable<String, Integer>();
    /**
     * processFailure appends to this on every call, so the same remote id can appear many times.
     */
    protected final Vector<String> tried = new Vector<String>();
    protected final Vector<OrderManagerChangeListener> changeListeners = new Vector<OrderManagerChangeListener>();

  /**
   * Returns a Payment object of an order
   */
    protected Payment getPayment(String remoteId) {
        // First tries the fast path through the payment-to-order map that fireChange fills. If
        // that misses, it scans deleted orders, updated orders, then the keys of the deleted and
        // updated selection and discount maps, in that order. The first match wins, and null means
        // no collection holds the payment id.
        synchronized (collectionsLock) {
            Payment p = null;

            String orderRemoteId = (String)orderRemoteIdsByPaymentRemoteId.get(remoteId);
            if (orderRemoteId != null) {
                CustomerOrder o = (CustomerOrder)getOrder(orderRemoteId);
                p = (Payment)o.getPayment(remoteId);
            }
            if (p == null) {
                p = getPayment(deletedOrders.elements(), remoteId);
            }
            if (p == null) {
                p = getPayment(updatedOrders.elements(), remoteId);
            }
            if (p == null) {
                p = getPayment(deletedSelections.keys(), remoteId);
            }
            if (p == null) {
                p = getPayment(updatedSelections.keys(), remoteId);
            }
            if (p == null) {
                p = getPayment(deletedDiscounts.keys(), remoteId);
            }
            if (p == null) {
                p = getPayment(updatedDiscounts.keys(), remoteId);
            }

            return p;
        }
    }

    /**
     * Returns null for a payment id that fireChange has not yet registered.
     */
    public String getOrderRemoteIdByPaymentRemoteId(String paymentRemoteId) {
        synchronized (collectionsLock) {
            String orderRemoteId = (String)orderRemoteIdsByPaymentRemoteId.get(paymentRemoteId);
            return orderRemoteId;
        }
    }

    /**
     * Walks the orders until one contains a payment with an equal remote id, then stops; the inner
     * break and the p == null test end both loops at the first match.
     */
    private Payment getPayment(Enumeration orders, String remoteId) {
        Payment p = null;

        while ((p == null) && (orders.hasMoreElements())) {
            CustomerOrder o = (CustomerOrder)orders.nextElement();
            for (com.valvaza.Payment current : o.getPayments()) {
                if (current.getRemoteId().equals(remoteId)) {
                    p = (Payment)current;
                    break;
                }
            }
        }
        return p;
    }

    /**
     * Checks two sources in turn: the orders used as keys of the payments map, then the orders of
     * queued payments. Orders are matched by remote id, not by identity. collectionsLock is
     * released before paymentQueue is locked, so the two locks are never held together.
     */
    private boolean hasPaymentsPending(CustomerOrder order) {
        boolean result = false;

        synchronized (collectionsLock) {
            for (Enumeration e = payments.keys(); e.hasMoreElements() && !result;) {
                Object o = e.nextElement();
                CustomerOrder o2 = (CustomerOrder)o;
                if (o2.getRemoteId().equals(order.getRemoteId())) {
                    result = true;
                }
            }
        }

        if (!result) {
            synchronized (paymentQueue) {
                for (Enumeration e = paymentQueue.elements();
                        e.hasMoreElements() && !result;) {
                    Payment p = (Payment)e.nextElement();
                    CustomerOrder o2 = (CustomerOrder)p.getOrder();
                    if (o2.getRemoteId().equals(order.getRemoteId())) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
   * Returns the payments of all orders made on a specific payment terminal
   */
    public TreeMap<Long, com.valvaza.Payment> getPayments(PaymentTerminal paymentTerminal) {
        synchronized (collectionsLock) {

            TreeMap<Long, com.valvaza.Payment> result = new TreeMap<Long, com.valvaza.Payment>();

            for (com.valvaza.CustomerOrder o : orders) {
                for (com.valvaza.Payment current : o.getPayments()) {
                    if ((current.getPaymentTerminal() != null) && (paymentTerminal.equals(current.getPaymentTerminal()))) {
                        result.put(current.getId(), current);
                    }
                }
            }
            return result;
        }
    }

    public void log() {
        // The whole dump is built in memory first, so it reaches the log as one Log.p entry
        // instead of many.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bos);
        print(ps);
        Log.p(bos.toString());
    }

    public void print(PrintStream ps) {
        // Holds collectionsLock for the whole dump so the seven sections describe one consistent
        // state. An exception while printing one order is logged and the loop goes on to the next
        // order.
        synchronized (collectionsLock) {
            ps.println("************ DELETED ORDERS ************");
            for (Enumeration e = deletedOrders.elements(); e.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)e.nextElement();
                try {
                    o.print(ValvaZa.getResourceBundle(), store, this, ps, "US", false, true);
                } catch (Exception e2) {
                    Log.e(e2);
                }
                ps.println();
            }
            ps.println("************ UPDATED ORDERS ************");
            for (Enumeration e = updatedOrders.elements(); e.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)e.nextElement();
                try {
                    o.print(ValvaZa.getResourceBundle(), store, this, ps, "US", false, true);
                } catch (Exception e2) {
                    Log.e(e2);
                }
                ps.println();
            }
            ps.println("************ DELETED SELECTIONS ************");
            for (Enumeration e = deletedSelections.keys(); e.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)e.nextElement();
                try {
                    o.print(ValvaZa.getResourceBundle(), store, this, ps, "US", false, true);
                } catch (Exception e2) {
                    Log.e(e2);
                }
                ps.println();
            }
            ps.println("************ UPDATED SELECTIONS ************");
            for (Enumeration e = updatedSelections.keys(); e.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)e.nextElement();
                try {
                    o.print(ValvaZa.getResourceBundle(), store, this, ps, "US", false, true);
                } catch (Exception e2) {
                    Log.e(e2);
                }
                ps.println();
            }
            ps.println("************ DELETED DISCOUNTS ************");
            for (Enumeration e = deletedDiscounts.keys(); e.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)e.nextElement();
                try {
                    o.print(ValvaZa.getResourceBundle(), store, this, ps, "US", false, true);
                } catch (Exception e2) {
                    Log.e(e2);
                }
                ps.println();
            }
            ps.println("************ UPDATED DISCOUNTS ************");
            for (Enumeration e = updatedDiscounts.keys(); e.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)e.nextElement();
                try {
                    o.print(ValvaZa.getResourceBundle(), store, this, ps, "US", false, true);
                } catch (Exception e2) {
                    Log.e(e2);
                }
                ps.println();
            }
            ps.println("************ PAYMENTS ************");
            for (Enumeration e = payments.keys(); e.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)e.nextElement();
                try {
                    o.print(ValvaZa.getResourceBundle(), store, this, ps, "US", false, true);
                } catch (Exception e2) {
                    Log.e(e2);
                }
                ps.println();
            }
        }
    }

    /**
     * Returns false for an unknown remote id instead of failing.
     */
    public boolean isMaster(String remoteId) {
        CustomerOrder order = (CustomerOrder)getOrder(remoteId);
        if (order != null) {
            return order.isMaster();
        }
        return false;
    }

    @Override
    public void fireEvent(final EventMessage object) {
        if (object instanceof ConnectEvent) {
            Terminal  terminal = (Terminal) store.getTerminal(object.getSourceId().longValue());
            if (terminal != null) {
                final String sourceHostAddress = ((ConnectEvent) object).getSourceHostAddress();
                if (isDebug()) {
                    Log.p("***** OrderManager.fireEvent ConnectEvent: processLater (" + sourceHostAddress + ") *****");
                }
                terminal.setNetworkName(sourceHostAddress);
                this.processLater(sourceHostAddress);
            }
        } else if (object instanceof OrderChangeEvent) {
            if (object.getMappable() == null) {
                if (isDebug()) {
                    Log.p("***** OrderManager.fireEvent OrderChangeEvent: processLater (" + object.getHostAddress() + ") *****");
                }
                this.processLater(object.getHostAddress());
            } else if (object.getMappable() instanceof com.valvaza.CustomerOrder) {
                processCustomerOrderDetailChangeLater((OrderChangeEvent)object);
            }
        } else if (object instanceof StoreManager.StoreChangeEvent) {
            if (object.getMappable() instanceof StoreManager.StoreStatusChange) {
               processStoreStatusChangeLater((StoreManager.StoreStatusChange)object.getMappable());
            }
        } else if (object instanceof ResponseEventMessage) {
        }
    }

    private void processCustomerOrderDetailChangeLater(final OrderChangeEvent changeEvent) {
       // Runs on the executor so event delivery is not blocked by the network fetch of order
       // details.
       execute(new Runnable() {
          public void run() {
             final CustomerOrder changeOrder = (CustomerOrder) changeEvent.getMappable();
             try {
                String remoteId = changeOrder.getRemoteId();
                Log.p("OrderManager Handle CustomerOrderDetailChangeEvent RemoteId: " + remoteId);
                String hostAddress = changeEvent.getHostAddress();
                // The write lock on the remote id keeps other changes to the same order from
                // interleaving with this fetch-and-save.
                orderSafe.lockWriteLock(remoteId);
                try {
                   CustomerOrder order = (CustomerOrder) getOrder(remoteId);
                   String master = changeOrder.getMaster();
                   String version = changeOrder.getVersion();
                   long latestElapsed = changeEvent.getLatestElapsed();
                   Date dateUpdated = changeOrder.getDateUpdated();
                   // A change is applied when the order is unknown locally, or when
                   // checkMasterAndVersion accepts the incoming master, version, elapsed value and
                   // update date against the local copy.
                   if ((order == null) || checkMasterAndVersion(order, master, version, latestElapsed, dateUpdated)) {
                      boolean addOrder = false;
                      if (order == null) {
                         order = (CustomerOrder) newOrderFromServer();
                         order.setMaster(master);
                         order.setRemoteId(remoteId);
                         addOrder = true;
                        Log.p("OrderManager Handle CustomerOrderDetailChangeEvent NewOrder RemoteId: " + remoteId);
                      }
                      // Details are fetched only when the local copy is not a new master order,
                      // not a master order holding new payments, and not marked as updated by
                      // isUpdated; in those cases the local copy is kept as it is.
                      if (!(order.isNew() && order.isMaster()) && !(order.containsNewPayments() && order.isMaster()) && !isUpdated(order)) {
                         MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                         OrderClient orderClient = new OrderClient();
                         // Payments are checked before details are fetched. Only when
                         // getOrderDetails reports success is the order saved, rebroadcast and
                         // announced to listeners.
                         if (checkPayments(store, order, changeOrder)) {
                            if (orderClient.getOrderDetails(mappingFactory, OrderManager.this, store, order, changeOrder, null)) {
                               Log.p("OrderManager Handle CustomerOrderDetailChangeEvent StoreOrder RemoteId: " + remoteId);
                               saveOrder(order);
                               fireEvent(order);
                               fireChange(order, false);
                            }
                         }
                      }
                      // A newly created order is registered through addOrder. An existing order
                      // gets fireChange here as well, so listeners hear about it even when the
                      // fetch was skipped, and twice when it succeeded.
                      if (addOrder) {
                        Log.p("OrderManager Handle CustomerOrderDetailChangeEvent AddOrder RemoteId: " + remoteId);
                        addOrder(order, false, false);
                      } else {
                         fireChange(order, false);
                      }
                   }
                } catch (Exception e) {
                   Log.e(e);
                   processLater(hostAddress);
                } finally {
                   // Unlocking in finally keeps the order's write lock from staying held after an
                   // exception.
                   orderSafe.unlockWriteLock(remoteId);
                }
             } finally {
                // The incoming order object is released in every case, including when locking or
                // fetching throws.
                changeOrder.release();
             }
          }
       }, "processCustomerOrderDetailChangeLater");
    }

    /**
     * Moves the batch id update onto the executor, just as order changes are handled.
     */
    private void processStoreStatusChangeLater(final StoreManager.StoreStatusChange storeStatusChange) {
       execute(new Runnable() {
          public void run() {
             batchIdChange(storeStatusChange.getBatchId());
          }
       }, "processStoreStatusChangeLater (OrderManager)");
    }

    /**
     * Broadcasts an OrderChangeEvent built from this terminal's network name, which peers handle
     * as a full resync request. Exceptions are logged here rather than thrown.
     */
    public void fireSynchronizeAllEvent() {
        try {
            Terminal terminal = Manager.getTerminal();
            String hostAddress = terminal.getNetworkName();
            OrderChangeEvent changeEvent = generateOrderChangeEvent(hostAddress);
            Manager.sendMessage(changeEvent);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    public void fireEvent(CustomerOrder changeOrder) {
        this.fireEvent(changeOrder, false);
    }

    /**
     * An empty master is first filled with this terminal's network name. The change is broadcast
     * only when this terminal is the order's master, or when deleted forces it. Pending store
     * changes are then announced with the order's update date. Any exception falls back to a
     * synchronize-all broadcast.
     */
    public void fireEvent(CustomerOrder changeOrder, boolean deleted) {
        try {
            if (changeOrder.getMaster().length() == 0) {
                // fix master not known
                changeOrder.setMaster(Manager.getTerminal().getNetworkName());
            }
            if (deleted || changeOrder.getMaster().equals(Manager.getTerminal().getNetworkName())) {
                if (isDebug()) {
                    Log.p("***** CustomerOrderChangeEvent (" + changeOrder.getName() + ", " + changeOrder.getRemoteId() + ", " + changeOrder.getMaster() + ", " + changeOrder.getLatestElapsed() + ", " + changeOrder.getDateUpdated() + ", force: " + deleted + ") *****");
                }
                Manager.sendMessage(generateOrderChangeEvent(changeOrder));
            }
            if (this.store.hasStoreChangesPending() && (storeManager != null)) {
                if (isDebug()) {
                    Log.p("***** StoreChangeEvent (STORE_CHANGE_NOTIFY_PENDING) *****");
                }
                storeManager.notifyPendingChange(changeOrder.getDateUpdated());
            }
        } catch (Exception e) {
            Log.e(e);
            try {
                fireSynchronizeAllEvent();
            } catch (Exception e1) {
                Log.e(e1);
                synchronized (this) {
                    fireSynchronizeAllEventPending = true;
                }
            }
        }
    }

    /**
     * Only non-master orders are counted. A missing count starts at 1 and is incremented right
     * away, so the first failure stores 2. The second, third and fourth failures then store 3, 4
     * and 5, and the takeover check runs on the fourth.
     */
    private void processFailure(CustomerOrder order) {
        tried.addElement(order.getRemoteId());
        if (!order.isMaster()) {
          Integer ioRetries = failureQueue.get(order.getRemoteId());
          int retries = (ioRetries == null ? 1 : ioRetries);
          retries++;
          failureQueue.put(order.getRemoteId(), retries);
          if (retries >= 5) {
            try {
              InetAddress hostIp = InetAddress.getLocalHost();
              // The takeover is attempted only when the local host address is a valid IP.
              if (SocketUtils.isValidIP(hostIp.getHostAddress())) {
                boolean change = false;
                // Takeover happens when PrinterManager reports the order as not held. If it is
                // held, takeover needs the DateUtils.getElapsed(0l) value to exceed 2.5 heartbeat
                // intervals and the master terminal to be unknown, unreachable within 5000 ms, or
                // to throw when looked up.
                if (!PrinterManager.isHold(this.store, Manager.getTerminal(), order.getRemoteId(), true, true)) {
                  change = true;
                } else if (DateUtils.getElapsed(0l) > (2.5 * Manager.getDynamicMasterSlave().getHeartBeatInterval())) {
                  try {
                    Terminal masterTerminal = StoreManager.getTerminal(store, order.getMaster());
                    if ((masterTerminal == null) || !Manager.isReachable(masterTerminal.getNetworkName(), 5000)) {
                      // master terminal unknown or not reachable
                      change = true;
                    }
                  } catch (Exception e) {
                    change = true;
                  }
                }
                if (change) {
                  if (isDebug()) {
                    Log.p("***** MASTER CHANGED (processFailure) from " + order.getMaster() + " to " + hostIp.getHostAddress() + " (" + order.getName() + ", " + order.getRemoteId() + ") *****");
                  }
                  // Taking over sets this terminal's address as master, stamps its version, marks
                  // wasMaster, touches the order and broadcasts the change so the other terminals
                  // learn the new master.
                  order.setMaster(hostIp.getHostAddress());
                  order.setVersion(Manager.getTerminal());
                  order.setWasMaster(true);
                  touchOrder(order);
                  Manager.sendMessage(generateOrderChangeEvent(order));
                }
              }
            } catch (Exception e) {
              Log.e(e);
            } finally {
              // The count is cleared after every threshold check, so a further failure starts
              // counting from the beginning again.
              failureQueue.remove(order.getRemoteId());
            }
          }
        }
    }

    private void isHttpsHostnameWrong(Exception e) {
        // Only messages containing the hostname error are recorded. For example, errors at 0, 2
        // and 6 minutes set the time at 0, keep it at 2 because the 5-minute window has not
        // passed, and move it at 6.
        if ((e.getMessage() != null) && (e.getMessage().contains("HTTPS hostname wrong"))) {
            long currentTime = (new Date()).getTime();
            if (lastHttpsHostnameWrong < (currentTime - 5 * 60 * 1000)) {
                lastHttpsHostnameWrong = currentTime;
            }
        }
    }

    public void processLater(String hostAddress) {
        this.taskExecutor.processLater(hostAddress);
    }

    public void processLater() {
        this.processLater(false);
    }

    public void processLater(final boolean force) {
        this.processLater(1, force);
    }

    /**
     * Calls process(count, force) on the task executor. Its exceptions are logged and not rethrown
     * to the executor.
     */
    public void processLater(final int count, final boolean force) {
        this.taskExecutor.execute(new Runnable() {

            public void run() {
                try {
                    process(count, force);
                } catch (final Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    public void addChangeListener(OrderManagerChangeListener listener) {
        // contains compares with equals, so adding an equal listener a second time has no effect.
        synchronized (changeListeners) {
            if (!changeListeners.contains(listener)) {
                changeListeners.addElement(listener);
            }
        }
    }

    public boolean removeChangeListener(OrderManagerChangeListener listener) {
        synchronized (changeListeners) {
            return changeListeners.remove(listener);
        }
    }

    private void fireChange(CustomerOrder order, boolean addOrRemove) {
        // For a given order, only that order and its payments are written into the lookup maps,
        // and this path does not take collectionsLock.
        if (order != null) {
            ordersByRemoteId.put(order.getRemoteId(), order);
            for (com.valvaza.Payment payment : order.getPayments()) {
                orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), order.getRemoteId());
            }
        } else {
            // For a null order, every order from getOrders is read again under its own read lock
            // and written into both maps, which rebuilds them from the current state.
            synchronized (collectionsLock) {
                // order can be null: refresh the maps for all orders
                for (Enumeration e = getOrders(); e.hasMoreElements();) {
                    CustomerOrder current = (CustomerOrder)e.nextElement();
                    orderSafe.lockReadLock(current.getRemoteId());
                    try {
                        current = (CustomerOrder)getOrder(current.getRemoteId());
                        ordersByRemoteId.put(current.getRemoteId(), current);
                        for (com.valvaza.Payment payment : current.getPayments()) {
                            orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), current.getRemoteId());
                        }
                    } finally {
                        orderSafe.unlockReadLock(current.getRemoteId());
                    }
                }
            }
        }

        // Listeners receive a null remote id after the full refresh, which means every order may
        // have changed.
        String remoteId = (order == null ? null : order.getRemoteId());
        fireChange(remoteId, addOrRemove);
    }

    /**
     * Each listener gets its own new event, created in Vector order, with the add-or-remove flag
     * passed through unchanged.
     */
    public void fireChange(String remoteId, boolean addOrRemove) {
        for (Enumeration e = changeListeners.elements(); e.hasMoreElements();) {
            OrderManagerChangeListener current = (OrderManagerChangeListener)e.nextElement();
            current.fireChange(new OrderManagerChangeEvent(remoteId, addOrRemove));
        }
    }

    /**
     * An order change event carries one extra long, latestElapsed, on top of the base fields; it
     * is written and read under the key "latestElapsed", so both sides must use the same key.
     */
    public static class OrderChangeEvent extends EventMessage {

        protected long latestElapsed;

        @Override
        public void read(MappingFactory mappingFactory, Map input)
                throws Exception {
            super.read(mappingFactory, input);
            setLatestElapsed(mappingFactory.getLong(input, "latestElapsed"));
        }

        @Override
        public Map write(MappingFactory mappingFactory, boolean full) {
            Map output = super.write(mappingFactory, full);
            mappingFactory.put(output, "latestElapsed", getLatestElapsed());
            return output;
        }

        public long getLatestElapsed() {
            return latestElapsed;
        }

        public void setLatestElapsed(long latestElapsed) {
            this.latestElapsed = latestElapsed;
        }
    }

    /**
     * Implemented by anything that wants to hear about order changes; fireChange calls it on the
     * thread that made the change.
     */
    public interface OrderManagerChangeListener {

        public void fireChange(EventObject changeEvent);
    }

    /**
     * Event given to change listeners. fireChange passes its addOrRemove flag as insideOrder.
     */
    public static class OrderManagerChangeEvent extends EventObject {

        private String remoteId = null;
        private boolean insideOrder = false;

        public OrderManagerChangeEvent(String remoteId, boolean insideOrder) {
            // The base class gets a non-null source even for the full-refresh event, while
            // getRemoteId still returns null in that case.
            super((remoteId == null ? "" : remoteId));
            this.remoteId = remoteId;
            this.insideOrder = insideOrder;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public boolean isInsideOrder() {
            return insideOrder;
        }
    }

}
