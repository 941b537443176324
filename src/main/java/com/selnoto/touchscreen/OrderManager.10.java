package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.OrderActivityLog;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.layout.AreaLocation;
import com.selnoto.util.EventObject;
import com.selnoto.util.ObjectSafe;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    
    private static final Object generateOrderRemoteIdLock = new Object();
    
    /**
     * Shared by all instances and guarded by generateOrderRemoteIdLock.
     */
    private static int lastOrderRemoteIdSeq = -1;
    
    public static class UpdatePending extends MappableAdapter {
        
    }
    
    /**
     * Holds per-remoteId read/write locks.
     */
    protected ObjectSafe orderSafe = new ObjectSafe();
    public static class OrderManagerChangeEvent extends EventObject {
        private String remoteId;
        private boolean insideOrder;

        public OrderManagerChangeEvent(String remoteId, boolean insideOrder) {
            // The event source falls back to "" for a null remoteId, while getRemoteId still
            // returns null.
            super((remoteId == null) ? "" : remoteId);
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
    
    public interface OrderManagerChangeListener  {
        void fireChange(EventObject event);
    }
    
    protected CustomerOrder order = null;
    protected Store store = null;

    /**
     * Decides which copy of the order wins. Returns true only when the caller should take the
     * incoming copy: when the local copy is older, or when both are equal and fromNode sorts lower
     * than the current master. When the local copy is newer, it returns false and fires an event
     * for the local copy if the master differs. fromNode must not be null.
     */
    public boolean checkMasterAndVersion(CustomerOrder currentOrder, String fromNode, String toNode, long latestElapsed, Date dateUpdated) {
        // Decides here which version of the order is kept, so there are no synchronization issues later on.
        boolean masterDiffers = !currentOrder.getMaster().equals(fromNode);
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
            // Returns true even when the master already matches, because the incoming copy is
            // still newer.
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

    /**
     * Future orders never count as open.
     */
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
    
    /**
     * Re-opens every order with unfinalized payments. Returns true if any order had them, even if
     * it was gone before it could be re-opened.
     */
    public boolean reOpenUnfinalizedNosherPaymentOrders(User user, Terminal terminal) {
        synchronized (collectionsLock) {
            boolean reOpen = false;
            // Iterates a copy because re-opening and writing orders goes back through this manager
            // while the loop runs.
            Vector copy = new Vector(orders);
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
                            // Reloads by remoteId under the locks, because the object in the copy
                            // may already have been replaced.
                            CustomerOrder lastOrder = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
                            if(lastOrder != null){
                                lastOrder = Manager.getOrderManager().setOrder(lastOrder);
                                Manager.getOrderBackupManager().setOrder(lastOrder);
                                lastOrder.reOpen();
                                lastOrder.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, lastOrder.getId(), terminal.getId(), 
                                        user.getId(), -1, 7, 0,0, lastOrder.getTotal(), lastOrder.getTotal(), "", ""));

                                lastOrder = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, lastOrder, 
                                        Manager.getOrderBackupManager(), false, true, true));
                                Manager.fireActivity(new ActivityEvent(48, lastOrder));
                                lastOrder.release();
                                
                                // Clears the current order so the re-opened one is not left
                                // selected.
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

    /**
     * Returns the first open, non-future order with a payment taken on this drawer, or null.
     */
    public CustomerOrder hasOpenOrders(CashDrawer cashDrawer) {
        synchronized (collectionsLock) {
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
        for (com.selnoto.CustomerOrder order : orders) {
            if (order.getType() != -9 && !order.isTipAdjusted(store)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts payments, not orders, so one order with two unadjusted payments adds 2.
     */
    public int getUnadjustedTipsCount() {
        int unadjustedTipsCount = 0;
        for (com.selnoto.CustomerOrder order : orders) {
            if (order.getType() != -9) {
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
            if (order.getType() != -9) {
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
        if (Manager.getIntegrationManager() != null) {
            Manager.getIntegrationManager().add(order, order.isMaster());
        }                        
    }

    /**
     * Returns false when src has new payments whose remoteIds are missing from target's "payments"
     * list. Each missing payment is written through its serializer, and a write failure is logged
     * without stopping the rest. Without new payments it returns true.
     */
    public boolean checkPayments(MappingFactoryAdapter factory, Store store, CustomerOrder src, Map target) throws Exception {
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
                    // Vector.remove drops only the first match, so a remoteId listed twice in src
                    // needs two entries in target.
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

    /**
     * Same check as above, but against an order object instead of a mapped one.
     */
    public boolean checkPayments(Store store, CustomerOrder src, com.selnoto.CustomerOrder tar) {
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
    
    /**
     * Builds ids as the sequence number followed by the terminal's number string, so seq 42 on a
     * terminal whose number string is "03" gives "4203". The sequence wraps from Integer.MAX_VALUE
     * back to 1. Any id already held by an order is skipped. A null terminal yields "" and sends
     * an exception email.
     */
    public String generateOrderRemoteId(Terminal terminal) {
        String orderRemoteId = "";
        synchronized (generateOrderRemoteIdLock) {
            if (terminal != null) {
                int seq = lastOrderRemoteIdSeq;
                // -1 means nothing has been loaded since start-up. The saved value plus one is
                // used, and a missing or unreadable file restarts at 1.
                if (seq == -1) {
                    try {
                        Map m = (Map) Storage.restoreObject(Map.class, "orderId.dat");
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
                // Keeps advancing past ids still in use. The shared counter moves with each
                // attempt, so a later call never hands out a skipped value again before wrapping.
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
                // Saves after every id so a restart continues after the last one issued. A failed
                // save is only logged, and the in-memory counter still advances.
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
        synchronized (generateOrderRemoteIdLock) {
            // Setting 0 rather than -1 skips the reload from storage, so the next generated id
            // starts at sequence 1.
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

    /**
     * Picks the open, non-future order of the given type with the smallest local creation time.
     * The earlier-enumerated order wins a tie. Returns null if there is none.
     */
    public String getOldestOpenOrderRemoteId(User user, Area area, int type) {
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

    /**
     * Orders whose master is not in masters get a new master. Each order is re-read under its
     * write lock because the enumerated instance may have been replaced or removed, which gives
     * null. An exception on one order is logged and the loop moves on.
     */
    public void verifyOrders(TreeSet<String> masters) {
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
    
    /**
     * When an open order at the location starts with originalName, a trailing "-<number>" is
     * stripped and the count of all open orders at the location is appended. For example, "Table
     * 5-2" with 3 open orders gives "Table 5-3". A non-numeric suffix is kept, so "A-B" gives
     * "A-B-3".
     */
    public String getNextOrderName(AreaLocation selectedLocation, String originalName) {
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
    
    public static class OrderChangeEvent extends EventMessage {
        
        protected long latestElapsed;

        @Override
        public void read(MappingFactory f, Map m) throws Exception {
            super.read(f, m);
            setLatestElapsed(f.getLong(m, "latestElapsed"));
        }

        @Override
        public Map write(MappingFactory f, boolean cascade) {
            Map m = super.write(f, cascade);
            f.put(m, "latestElapsed", getLatestElapsed());
            return m;
        }
        
        public long getLatestElapsed() {
            return latestElapsed;
        }

        public void setLatestElapsed(long latestElapsed) {
            this.latestElapsed = latestElapsed;
        }
    }
    
    /**
     * latestElapsed is copied only from a CustomerOrder and otherwise stays 0. A terminal must be
     * set on Manager.
     */
    public static OrderChangeEvent generateOrderChangeEvent(Mappable m) {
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
    
    /**
     * The message travels in the host address field.
     */
    public static OrderChangeEvent generateOrderChangeEvent(String message) {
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

}
