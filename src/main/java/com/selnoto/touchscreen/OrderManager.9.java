package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.Selection;
import com.selnoto.event.EventMessageListener;
import com.selnoto.layout.AreaLocation;
import com.selnoto.ordyximpl.MalformedURLException;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.touchscreen.rule.Donation;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {

    protected final ReentrantLock orderLock = (ReentrantLock) NativeLookup.create(ReentrantLock.class);
    protected ObjectSafe orderSafe = new ObjectSafe();
    protected CustomerOrder order = null;
    protected Store store = null;

    public boolean forceProcessNewOrders(Status status) throws Exception, MalformedURLException, IOException {
        
        Enumeration orders = getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)orders.nextElement();
            String remoteId = order.getRemoteId();
            orderSafe.lockWriteLock(remoteId);
            try {
                // Re-read the order under its write lock, because the enumerated instance may have
                // been removed or replaced meanwhile. Null means it is gone.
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
                
        // process() runs after every per-order lock has been released.
        process();
        
        // Returns true only when no new orders remain after processing. Otherwise status is set to
        // an error that names this terminal.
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
            // Any exception is logged and swallowed, and it ends the loop, so later orders are not
            // touched.
            Log.e(ex);
        }
    }
    
    public void batchIdChange(long batchId) {
        Log.p("batchIdChange");
        orderSafe.lock();
        Log.p("writeLocked all orders");
        boolean renameActiveOrder = false;
        boolean activeOrderDeleted = false;
        try {
            // Iterate over a copy, because removeOrder changes this.orders during the loop.
            Vector orders = new Vector(this.orders);

            for(int i=orders.size() - 1; i>=0; i--) {
                CustomerOrder order = (CustomerOrder)orders.elementAt(i);
                String remoteId = order.getRemoteId();
                // Future orders survive a batch change untouched.
                if (order.isFutureOrder()) {
                    continue;
                }
                // Orders in the new batch or a later one are kept. If any kept order's remoteId
                // ends with this terminal's number string, the active remote id is not reset
                // below.
                if (order.getBatchId() >= batchId) {
                    if (!renameActiveOrder) {
                        renameActiveOrder = order.getRemoteId().endsWith(Manager.getTerminal().getNumberString());
                    }
                    continue;
                }
                // An order still new at closing has not been sent. It is logged in full and
                // reported by email before it is dropped.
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
                    // Removing the order also drops its entry from orderSafe and releases that
                    // write lock. This runs in finally, so the lock is released even if
                    // removeOrder throws.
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
        // orderLock is taken only after orderSafe is unlocked, so this method never holds both
        // locks at once. mergeOrderChange takes orderLock first and then the per-order write lock.
        orderLock.lock();
        try {
            Log.p("locked order");
            // Reset the remote id only when no order is active and either no orders remain or none
            // of the kept orders belongs to this terminal.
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
        
        // Listeners hear of the removal once, with a null order, after every lock is released.
        if (activeOrderDeleted) {
            fireChange((CustomerOrder) null, false);
        }
        
    }

    private static void undoOrderedSelections(Store store, CustomerOrder order) {
        for(com.selnoto.MainSelection selection : (Vector<com.selnoto.MainSelection>)order.getSelections()) {
            if (Manager.getOrderBackupManager().isUpdated(selection, false, false, false, true, false, false, false, false, false)) {

                com.selnoto.MainSelection backup = (com.selnoto.MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);

                // Units are quantity times multiplier times 100, rounded. For example, quantity 2
                // at multiplier 1.5 gives 300. With no backup the whole 300 is reversed (-300).
                // With a backup of quantity 1 at 1.5 (150), only the difference is reversed
                // (-150).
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
                
                if (selection instanceof SacoaSelection) {
                    SacoaSelection select = (SacoaSelection)selection;
                    select.cancel(store, Manager.getUser());
                }
                
            }
        }
        // Selections deleted since the backup get their backed-up units ordered again as a
        // positive amount.
        Enumeration selections = Manager.getOrderBackupManager().getDeletedMainSelections(order);
        while(selections.hasMoreElements()) {
            Selection selection = (Selection)selections.nextElement();
            Selection backup = Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            if (backup != null) {
                //Back-order units of a deleted selection
                int units = ((int)Math.round((backup.getQuantity() * 100) * backup.getMultiplierForCalculation()));
                OrderRest.order(backup, units);
            }
            if (backup instanceof SacoaSelection) {
            }
        }
        
    }
    
    //return an order manager with the difference
    public OrderBackupManager mergeOrderChange(OrderBackupManager backupOrderManager, User user, Status status) {
        OrderBackupManager changesOrderManager = new OrderBackupManager();
        if (order != null) {
            orderLock.lock();
            try {
                // Checked again under orderLock, because the order may have been cleared between
                // the first check and taking the lock.
                if (order != null) {
                    orderSafe.lockWriteLock(order.getRemoteId());
                    try {
                        // Ordered units are rolled back while the edited order is still the active
                        // one, before it is swapped for the stored version.
                        undoOrderedSelections(this.store, order);
                        CustomerOrder o = (CustomerOrder)getOrder(order.getRemoteId());
                        // Keep the edited instance before setOrder(o). Every later read of the
                        // field order comes after that call.
                        CustomerOrder changes = order;      
                        
                        boolean loyalty = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));

                        setOrder(o);

                        changesOrderManager.setOrder(order);

                        // Loyalty is reverted before merging and reapplied afterwards, so it is
                        // worked out on the merged result. parseBoolean treats a missing param as
                        // false.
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

                                com.selnoto.MainSelection originalSelection = (com.selnoto.MainSelection)order.getSelection(changedSelection.getRemoteId());
                                com.selnoto.MainSelection clone = cloneSelection(order, changedSelection, true);
                                
                                // A changed selection replaces the one with the same remoteId: the
                                // old one is removed first, then the clone is added.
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
                                CustomerOrderDiscount originalDiscount = (CustomerOrderDiscount)order.getDiscount(changedDiscount.getRemoteId());
                                CustomerOrderDiscount clone = cloneDiscount(order, (CustomerOrderDiscount)changedDiscount, true);
                                
                                if (originalDiscount != null) {
                                    Selnoto.removeDiscount(order, originalDiscount);
                                }
                                Selnoto.addDiscount(order, clone);
                                
                            }
                        }

                        for(Rule rule : (Vector<Rule>)changes.getRules()) {
                            // Rules are matched by name. For an existing rule, the incoming params
                            // overwrite params with the same key and leave the others in place.
                            Rule r = (Rule)order.getRule(rule.getName());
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

                        changes.release();
                    } finally {
                        orderSafe.unlockWriteLock(order.getRemoteId());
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

        Log.p("********** START splitOrderBySeats **********");
        
        TreeMap<Integer, CustomerOrder> orders = new TreeMap<Integer, CustomerOrder>();
        
        // A null order yields an empty map.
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
            // Selections are grouped by seat, and the TreeMap keeps the orders in ascending seat
            // number. A null seat throws from TreeMap.
            Integer seat = selection.getSeat();
            CustomerOrder seatOrder = orders.get(seat);
            if (seatOrder == null) {
                seatOrder = cloneOrder(order, false, false, false, false, true);
                seatOrder.setName(order.getName() + "-" + rb.getString("SEAT") + ": " + seat);
                Log.p("Order: " + seatOrder.getName() + " (RemoteID: " + seatOrder.getRemoteId() + ")");
                seatOrder.setTerminal(Manager.getTerminal());
                seatOrder.setSeats(seatOrder.getType() == -3 ? 1 : 0);
                // Each seat order starts with no activity logs of its own.
                seatOrder.activityLogs.clear();
                if (gratuity) {
                    seatOrder.setGratuityMinSeats(0);
                }
                seatOrder.setMaster();
                orders.put(seat, seatOrder);
            }
            
            String existingRemoteId = null;
            // Pass the existing order's remoteId only for selections that order already holds.
            if (existingOrder != null && existingOrder.getSelection(selection.getRemoteId()) != null) {
                existingRemoteId = existingOrder.getRemoteId();
            }
            
            com.selnoto.MainSelection clone = cloneSelection(order, selection, false, existingRemoteId);
            Vector<Rule> selectionRules = order.getRules(selection);
            // Rules tied to the selection are cloned and bound to the clone before the clone is
            // added.
            for(Enumeration<Rule> e=selectionRules.elements(); e.hasMoreElements();) {
                Rule rule = e.nextElement();
                seatOrder.add(rule.cloneRule(), clone);
            }
            seatOrder.add(clone);
        }
        
        for(CustomerOrder o : orders.values()) {
            for(Rule rule : o.getRules(Donation.class.getName())) {
                Donation donation = (Donation)rule;
                // Runs for its effect on each donation rule. The result and the Status are
                // discarded.
                donation.isSendable(store, o, new Status());
            }
            RuleManager.applyPercentageDefaultItem(store, o);
        }
        
        Log.p("********** END splitOrderBySeats **********");
        
        return orders;
        
    }

    public void getOrdersByRemoteId(String remoteId) throws Exception {
        getOrdersByRemoteId(remoteId, true);
    }
    
    public void getOrdersByRemoteId(String remoteId, boolean async) throws Exception {
        // In demo mode no request is made.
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
        // ALL_ORDERS overrides any area filtering. Never returns null: an empty enumeration stands
        // in.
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
        boolean allowed = true;
        // The owner may always handle the order. Anyone else needs ALL_ORDERS, unless the order's
        // area id matches the given area, in which case ALL_AREA_ORDERS is also offered.
        if (order.getOwner() == null || !order.getOwner().equals(user)) {
            // A missing area on either side counts as a different area.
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
        // Held so the collection does not change while it is scanned. Closed and future orders are
        // excluded.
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
        // Returns an empty list unless SHOW_UNCLEARED_ORDERS parses as true. Future orders are not
        // excluded here.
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

}
