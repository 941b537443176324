package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.OrderActivityLog;
import com.selnoto.event.EventMessageListener;
import com.selnoto.net.Utils;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.ObjectSafe;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    
    public static class OrderManagerChangeEvent extends EventObject {

        private String remoteId;
        private boolean insideOrder;

        public OrderManagerChangeEvent(String source, boolean insideOrder) {
            // A null remote id is passed on to the base class as an empty source, while
            // getRemoteId still returns null. A null there means the change is not tied to one
            // order.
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

    public static interface OrderManagerChangeListener {

        public void fireChange(EventObject e);

    }    
    
    protected ObjectSafe orderSafe = new ObjectSafe();
    
    protected CustomerOrder order = null;
    protected Store store = null;
    protected StoreManager storeManager = null;
    /**
     * This is a time in ms from Date.getTime. It stays 0 until a hostname error is first seen.
     */
    protected long lastHttpsHostnameWrong = 0;    
    
    private void processFailure(CustomerOrder order, Exception e) {
        tried.addElement(order.getRemoteId());
        if(!order.isMaster()) {
            // The exception message carries the new master's address. It is adopted directly
            // without counting failures, and any pending count for this order is dropped.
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
                Integer count = failureQueue.get(order.getRemoteId());
                if(count == null) {
                    count = 1;
                }
                // The first failure stores 2, because a missing count starts at 1 and is then
                // incremented. Takeover is therefore considered on the fourth consecutive failure
                // (2, 3, 4, 5), not the fifth.
                count++;
                failureQueue.put(order.getRemoteId(), count);
                if(count >= 5) {
                   try {
                        InetAddress inet = InetAddress.getLocalHost();
                        if(Utils.isValidIP(inet.getHostAddress())) {
                            boolean change = false;
                            // If isHold answers true, mastership moves only when the elapsed value
                            // exceeds 2.5 heartbeat intervals and the current master is not
                            // reachable within 5000. If isHold answers false, mastership moves at
                            // once.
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
                    // The counter is cleared whether or not mastership was taken. A failed or
                    // declined takeover starts a fresh run of four failures.
                    failureQueue.remove(order.getRemoteId());
                }
            }
        }
    }
    
    private void isHttpsHostnameWrong(Exception e) {
        if(e.getMessage() != null && e.getMessage().contains("HTTPS hostname wrong")) {
            long now = new Date().getTime();
            // The timestamp only moves once the previous one is more than 300000 ms (5 minutes)
            // old. It marks the start of the current 5-minute window, not the latest occurrence. A
            // value of 0 means none has been recorded.
            if(lastHttpsHostnameWrong < now - 300000) {
                lastHttpsHostnameWrong = now;
            }
        }
    }    
    
    
    /**
     * This maps a non-master order's remote id to its consecutive failure count, used by
     * processFailure.
     */
    protected final Hashtable<String, Integer> failureQueue = new Hashtable<String, Integer>();
    
    /**
     * Every order passed to processFailure has its remote id appended here, master or not, and
     * duplicates included.
     */
    protected final Vector<String> tried = new Vector<String>();
    
    public void processLater(String order) {
        taskExecutor.processLater(order);
    }
    
    /**
     * This is the same as one pass, not forced.
     */
    public void processLater() {
        processLater(false);
    }
    
    public void processLater(boolean force) {
        processLater(1, force);
    }
    
    
    /**
     * Any exception from process is logged inside the task, so it never reaches the executor.
     */
    public void processLater(final int count, final boolean force) {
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
    
    protected final Vector<OrderManagerChangeListener> changeListeners = new Vector<OrderManagerChangeListener>();    
    
    public void addChangeListener(OrderManagerChangeListener l) {
        synchronized (changeListeners) {
            // A listener that is already registered is not added twice.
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
        try {
            if(order != null) {
                ordersByRemoteId.put(order.getRemoteId(), order);
                for(com.selnoto.Payment p : order.getPayments()) {
                    orderRemoteIdsByPaymentRemoteId.put(p.getRemoteId(), order.getRemoteId());
                }
            } else {
                // With no order given, every order is re-read under its read lock and the whole
                // remote-id and payment-to-order index is refreshed. Listeners then receive a null
                // remote id.
                synchronized (collectionsLock) {
                    Enumeration orders = getOrders();
                    while (orders.hasMoreElements()) {
                        CustomerOrder current = (CustomerOrder)orders.nextElement();
                        orderSafe.lockReadLock(current.getRemoteId());
                        try {
                            current = (CustomerOrder)getOrder(current.getRemoteId());
                            ordersByRemoteId.put(current.getRemoteId(), current);
                            for(com.selnoto.Payment p : current.getPayments()) {
                                orderRemoteIdsByPaymentRemoteId.put(p.getRemoteId(), current.getRemoteId());
                            }
                        } finally {
                            orderSafe.unlockReadLock(current.getRemoteId());
                        }
                    }
                }              
            }
            fireChange(order == null ? (String)null : order.getRemoteId(), insideOrder);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }    
    
    public void fireChange(String order, boolean insideOrder) {
        // Each listener gets its own event object. Iteration is not synchronized on
        // changeListeners, unlike add and remove.
        Enumeration<OrderManagerChangeListener> e = changeListeners.elements();
        while (e.hasMoreElements()) {
            e.nextElement().fireChange(new OrderManagerChangeEvent(order, insideOrder));
        }
    }    
    
    public CustomerOrder mergeOrders(User sh, Terminal t, User s, String targetOrder, String sourceOrder) throws Exception {
        try {
            // Write locks are taken target first, then source, and released in reverse order by
            // the nested finally blocks.
            orderSafe.lockWriteLock(targetOrder);   
            try {
                orderSafe.lockWriteLock(sourceOrder);   
                try {
                    OrderBackupManager tb = new OrderBackupManager();
                    OrderBackupManager sb = new OrderBackupManager();
                    try {
                        CustomerOrder to = (CustomerOrder)getOrder(targetOrder);
                        CustomerOrder so = (CustomerOrder)getOrder(sourceOrder);
                        // A merge needs both orders to exist, be open and not be future orders,
                        // and the source must have no payments. Otherwise the method falls through
                        // to the plain Exception after the finally block.
                        if(to != null && so != null && !to.isClosed() && !to.isFutureOrder() && !so.isClosed() && !so.isFutureOrder() && !so.hasPayments()) {
                            Vector<com.selnoto.MainSelection> selections = new Vector<com.selnoto.MainSelection>();
                            Vector<com.selnoto.CustomerOrderDiscount> discounts = new Vector<com.selnoto.CustomerOrderDiscount>();
                            Hashtable<String, AuthRequest> authsMap = new Hashtable<String, AuthRequest>();
                            TreeSet set = new TreeSet<AnnouncerStatus>();
                            // This is read from the stored target before cloning. When the target
                            // already has a tax adjustment selection, the source's tax adjustment
                            // selections are not moved.
                            boolean afterTaxDisountExists = to.hasTaxAdjustmentSelection();
                            // All edits go to clones. The stored orders change only when
                            // writeOrder runs. The backup managers hold the clones and are
                            // released in the finally block whether or not the merge succeeds.
                            to = cloneOrder(to);
                            so = cloneOrder(so);
                            tb.setOrder(to);
                            sb.setOrder(so);
                            to.setSeats(to.getSeats() + so.getSeats());
                            {
                                Enumeration requests = store.getAuthRequests("ORDER_REMOTE_ID", so.getRemoteId());
                                while (requests.hasMoreElements()) {
                                    AuthRequest request = (AuthRequest)requests.nextElement();
                                    String selectionRemoteId = request.getParam("SELECTION_REMOTE_ID");
                                    if (selectionRemoteId != null) {
                                        authsMap.put(selectionRemoteId, request);
                                    }
                                }
                            }
                            
                            // Selections are copied into a separate list first, because
                            // so.remove(s1) below changes the source's own selection list while it
                            // is being walked.
                            for (com.selnoto.MainSelection ms : so.getSelections()) {
                                selections.addElement(ms);
                            }

                            Enumeration<com.selnoto.MainSelection> selection = selections.elements();
                            while(selection.hasMoreElements()) {
                                com.selnoto.MainSelection s1 = selection.nextElement();
                                if (!afterTaxDisountExists || !(s1 instanceof TaxAdjustmentSelection)) {                            
                                    // Percentage selections are never moved. In a merge they stay
                                    // on the source, which is then closed.
                                    if (!(s1 instanceof PercentageSelection)) {
                                        // Auth requests found for the source selection are
                                        // re-pointed at the target order and at the clone's remote
                                        // id, then fired and queued for saving.
                                        com.selnoto.MainSelection selectionClone = cloneSelection(to, s1, false, so.getRemoteId());
                                        AuthRequest authRequest = authsMap.get(s1.getRemoteId());
                                        if(authRequest != null) {
                                            authRequest.addParam("ORDER_REMOTE_ID", to.getRemoteId());
                                            authRequest.addParam("SELECTION_REMOTE_ID", selectionClone.getRemoteId());
                                            storeManager.fireEvent(authRequest);
                                            Manager.getStoreManager().saveStoreLater(authRequest);
                                        }                                    
                                        // Original announcer statuses from enabled printers are
                                        // gathered here and applied once after the loop. This way
                                        // a single store event covers the whole move.
                                        for (Announcer a : store.getAnnouncers()) {
                                            if (a instanceof Printer && !a.isDisabled()) {
                                                set.addAll(selectionClone.copyOrigAnnouncerStatus(store, a));
                                            }
                                        }                            
                                        // Rules attached to the selection are cloned onto the
                                        // target's copy and removed from the source. Without this
                                        // they would be left bound to a selection that no longer
                                        // exists there.
                                        Enumeration<Rule> ruleEnum = so.getRules(s1).elements();
                                        while (ruleEnum.hasMoreElements()) {
                                            Rule ruleClone = ruleEnum.nextElement();
                                            to.add(ruleClone.cloneRule(), selectionClone);
                                            so.remove(ruleClone, s1);
                                        }                            
                                        // The log entry is built before so.remove(s1) and
                                        // s1.release(), because it reads the selection's quantity,
                                        // charge and name. Each moved selection leaves one entry
                                        // on the source and one on the target.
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
                                            so.getId(),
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
                                // Discounts are copied out for the same reason, since
                                // so.remove(discount) changes the list being iterated.
                                for (com.selnoto.CustomerOrderDiscount d : so.getDiscounts()) {
                                    discounts.addElement(d);
                                }
                                for (com.selnoto.CustomerOrderDiscount discount : discounts) {
                                    CustomerOrderDiscount clone = cloneDiscount(to, (CustomerOrderDiscount)discount, false);
                                    so.remove(discount);
                                    to.add(clone);
                                }                            
                            }
                            // The source is renamed "source -> target" and closed. The alert and
                            // activity event are sent before either order is written. The target
                            // is written first and returned.
                            so.setName(so.getName() + " -> " + to.getName());
                            so.close();
                            AlertManager.sendOrderClosed(store, so);
                            Manager.fireActivity(new ActivityEvent(12, so));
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
            throw rethrow$(ex);
        }
    }    
    
    
    public CustomerOrder moveSelections(User sh, Terminal t, User s, String targetOrder, String sourceOrder, ArrayList<com.selnoto.MainSelection> selections) throws Exception {
        try {
            orderSafe.lockWriteLock(targetOrder);   
            try {
                orderSafe.lockWriteLock(sourceOrder);   
                try {
                    OrderBackupManager tb = new OrderBackupManager();
                    OrderBackupManager sb = new OrderBackupManager();
                    try {
                        CustomerOrder to = (CustomerOrder)getOrder(targetOrder);
                        CustomerOrder so = (CustomerOrder)getOrder(sourceOrder);
                        // Unlike a merge, this does not require the source to be payment-free. It
                        // does not add seats, move discounts or close the source, and it returns
                        // the written source rather than the target.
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
                                // The caller's selections are used only for their remote ids. The
                                // instance acted on is the one inside the cloned source.
                                com.selnoto.MainSelection selection = (com.selnoto.MainSelection)so.getSelection(ms.getRemoteId());
                                // The request list is fetched again for each selection, and the
                                // first request naming this selection wins.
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
                                            so.getId(),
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
            throw rethrow$(ex);
        }
    }        
    
    
    /**
     * Only printers and kitchen displays receive statuses, and other announcers in the set are
     * ignored. The store event fires only when pr is true and the set is not empty.
     */
    public void addAnnouncerStatus(TreeSet<AnnouncerStatus> set, boolean pr) {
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
    
    /**
     * This takes the order's write lock. An unknown remote id does nothing.
     */
    public void touchOrder(String remoteId) throws Exception {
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

    /**
     * The order and all its selections, discounts and payments are re-serialized before saving, so
     * the saved form matches their current state. The order manager is saved only when
     * resetCheckSum is true.
     */
    public void touchOrder(CustomerOrder order, boolean resetCheckSum) throws Exception {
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
}
