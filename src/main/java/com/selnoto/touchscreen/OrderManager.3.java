package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.selnoto.OrderActivityLog;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.event.EventMessageListener;
import com.selnoto.rule.Rule;
import com.selnoto.util.ObjectSafe;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Touchscreen order manager. It merges an incoming order into the copy already held under the same
 * remote id, serializes only what changed, and keeps customer loyalty points in step with the
 * merged result.
 */
public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    
    protected ObjectSafe orderSafe = new ObjectSafe();
    protected Store store = null;
    
    /**
     * Write the order to the collections/save to database
     */
    public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager orderBackupManager, User user, boolean fireEvent, boolean fireChange, boolean deepClone, boolean notifyServer) throws Exception {
        order.clearCache();
                
        // Only one writer per remote id at a time. The finally block releases the lock using the
        // remote id of whatever object `order` refers to at that point, which may be the cached
        // copy assigned at the end of the method.
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            boolean dirty;
            // The lookup, the per-order maps and removeOrder/addOrder all happen under
            // collectionsLock, so other threads never see the collections half-merged.
            synchronized(collectionsLock) {
                CustomerOrder cacheOrder = (CustomerOrder)getOrder(order.getRemoteId());
                // These are read before removeOrder runs below, because that call detaches the
                // cached order they are keyed by.
                Vector updatedSelectionsCache = cacheOrder == null ? null : updatedSelections.get(cacheOrder);
                Vector discountSelectionsCache = cacheOrder == null ? null : updatedDiscounts.get(cacheOrder);
                //check if order data is different
                    boolean updated = orderBackupManager.isUpdated(order, false, false, true, true, true);
                                
                    // Boolean.parseBoolean returns false for a missing or non-"true" value, so the
                    // loyalty module defaults to off.
                    boolean loyaltyEnabled = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
                    if(cacheOrder == order) {
                        // The order itself is already held; there is no cached copy to merge from
                        cacheOrder = null;
                    } else if(cacheOrder != null) {
                        // The incoming order takes over the stored id, version and update date of
                        // the copy it replaces.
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
            
                    // The hold flag is recalculated before the header is serialized, so the
                    // written header includes it.
                    if(Boolean.parseBoolean(store.getParam("ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES"))) {
                        order.checkHoldBasedOnPrepTimes(store, true);
                    }
                    // The header is written if the order is new, is queued as updated in
                    // updatedOrders, or differs from the backup.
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
                    
                    // Each selection takes its id from the cached selection with the same remote
                    // id. It is written if the cached order had it queued as updated or it differs
                    // from the backup, and it is stamped with the changing user.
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
                    // Every discount is cast to the touchscreen CustomerOrderDiscount. Any other
                    // subtype throws ClassCastException here.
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
                    // Payments only get their id and timestamp reconciled here. They are written
                    // further down, and only if the order turns out dirty.
                    for(com.selnoto.Payment payment : order.getPayments()) {
                        Payment cachePayment = cacheOrder == null ? null : (Payment)cacheOrder.getPayment(payment.getRemoteId());
                        if(cachePayment != null) {
                            if(deepClone) {
                                payment.setLastUpdated(cachePayment.getLastUpdated());
                            }
                            ((Payment)payment).setId(cachePayment.getId());
                        }
                    }
                    // A veto on a single deletion does not stop the loop. It dumps the current
                    // order and every held order that still contains the selection, optionally
                    // emails and flags the terminal for log retrieval, and sets the order's update
                    // date to the epoch.
                    Enumeration selections = orderBackupManager.getDeletedMainSelections(order);
                    while(selections.hasMoreElements()) {
                        com.selnoto.MainSelection mainSelection = (com.selnoto.MainSelection)selections.nextElement();
                        try {
                            mainSelection.setChangedBy(user);
                            mainSelection.getSerializer(Factory.getInstance()).delete();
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
                                if(customerOrder.contains(mainSelection)) {
                                    Log.p("");
                                    customerOrder.log(Selnoto.getResourceBundle(), store, this, "US", false, true);
                                }
                            }
                            Log.p("************************************************");
                            Log.p("");
                            // The notice is sent only when both a terminal and an email manager
                            // are available.
                            if(terminal != null && emailManager != null) {
                                emailManager.addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": DeleteVetoException on terminal: " + terminal.getName() + " (ID: " + terminal.getId()  + ")", "Log will be automatically send to the server");
                                terminal.setRetrieveLog(true);
                            }
                            order.setDateUpdated(new Date(0));
                        }
                    }
                    // Deleted discounts get the same veto handling as deleted selections.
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

                    // Whatever remote ids remain after the cached ones are removed are activity
                    // logs new to this order, and they force a header write. Vector.remove drops
                    // one occurrence per cached log, so an id that appears twice in the incoming
                    // order and once in the cache still counts as new.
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
                        // The return value records whether the header version was updated. It
                        // feeds wasMaster below.
                        boolean orderHeaderUpdated = order.setVersion(Manager.getTerminal());
                        if (cacheOrder != null) {
                            // Deletions still queued against the cached order are re-parented onto
                            // the incoming order before they are run, so they apply to the object
                            // that stays.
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

                            // Payments queued on the cached order are written from the incoming
                            // order's matching payment. Those missing from the incoming order are
                            // skipped here and cloned by the next loop.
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
                            // Cached rules missing from the order are cloned in. Existing rules
                            // have every cached parameter added to them before the rule is added
                            // to the order again.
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
                            
                            order.setMaster(cacheOrder.getMaster());
                            // The order counts as having been master if the cached copy was, or if
                            // the version update above says so.
                            order.setWasMaster(cacheOrder.wasMaster() || orderHeaderUpdated);
                            // This runs after the master is copied over, because it may hand a
                            // hold order away from an iOS handheld master.
                            verifyMasterOnHoldOrder(order);
                            // The cached object is removed before the merged order is added, so
                            // only one object per remote id is held.
                            removeOrder(cacheOrder);
                            // Any nonzero balance, including a negative one, reopens a closed
                            // order, and the reopened state is written.
                            if(order.isClosed() && order.getBalanceDue() != 0) {
                                order.reOpen();
                                order.getSerializer(Factory.getInstance()).write();
                            }
                    
                            if(loyaltyEnabled && order.getCustomer() != null) {
                                setLoyalty(order, true);
                            }
                    
                            addOrder(order, fireEvent, fireChange);
                        } else {
                            order.setWasMaster(orderHeaderUpdated);
                            verifyMasterOnHoldOrder(order);
                            if(order.isClosed() && order.getBalanceDue() != 0) {
                                order.reOpen();
                                order.getSerializer(Factory.getInstance()).write();
                            }
                            saveOrder(order);
                    
                            if(loyaltyEnabled && order.getCustomer() != null) {
                                setLoyalty(order, true);
                            }

                            // This branch calls saveOrder rather than addOrder, so the listeners
                            // are notified explicitly here.
                            if(fireEvent) fireEvent(order);
                            fireChange(order, fireChange);
                        }
                    } else {
                        // Nothing changed, so the incoming object is released and the cached copy
                        // is returned. Its loyalty points are applied again to undo the revert
                        // above.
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
        // The manager is saved only after the write lock is released, and only when something
        // changed.
        if(dirty) {
            saveOrderManager();
        }
        // The server is notified even when nothing was dirty.
        if(notifyServer) {
            processLater();
        }
        return order;
    }
    
    /**
     * Removes an order's loyalty effect from its customer's balance: points earned are taken off
     * and points redeemed are given back. The order must have a customer. Returns the new balance
     * and saves it only when save is true.
     */
    private int revertLoyalty(CustomerOrder order, boolean save) {
        Customer customer = (Customer)order.getCustomer();
        int points = customer.getLoyaltyPoints(store) - store.getLoyalty().getPoints(order)
                + store.getLoyalty().getPointsRedeemed(order);
        if(save) {
            customer.setLoyaltyPoints(store, points);
        }
        return points;
    }
    
    /**
     * The inverse of revertLoyalty. Example: balance 85, earned 20, redeemed 5, giving 85 + 20 - 5
     * = 100.
     */
    private int setLoyalty(CustomerOrder order, boolean save) {
        Customer customer = (Customer)order.getCustomer();
        int points = customer.getLoyaltyPoints(store) + store.getLoyalty().getPoints(order)
                - store.getLoyalty().getPointsRedeemed(order);
        if(save) {
            customer.setLoyaltyPoints(store, points);
        }
        return points;
    }
    
    /**
     * Hands a hold order whose master is an iOS handheld to a random store terminal. The new
     * version string is "<terminal id>-<timestamp>", for example "7-1234". If no terminal is
     * found, the order is left unchanged.
     */
    private void verifyMasterOnHoldOrder(CustomerOrder order) {
        if(isMasterOnHoldOrderIOSHanheld(store, order)) {
            Terminal anyTerminal = StoreManager.getRandomTerminal(store);
            if(anyTerminal != null) {
                order.setMaster(anyTerminal.getNetworkName());
                order.setVersion(anyTerminal.getId() + "-" + order.getTimestamp());
            }
        }        
    }
    
    /**
     * Returns true only for hold orders whose master terminal is a handheld reporting the SDK
     * version "ios", compared case-insensitively.
     */
    public static boolean isMasterOnHoldOrderIOSHanheld(Store store, CustomerOrder order) {
        if(order.isHold()) {
            Terminal masterTerminal = (Terminal)order.getMasterTerminal(store);
            if(masterTerminal != null && masterTerminal.isHandheld() && masterTerminal.getSdkVersion() != null && masterTerminal.getSdkVersion().equalsIgnoreCase("ios")) {
                return true;
            }
        }
        return false;
    }    

    /**
     * Passes fire = true.
     */
    public CustomerOrder writePayment(Vector paymentsSnapshot, boolean savePayment) throws Exception {
        return writePayment(paymentsSnapshot, savePayment, true);
    }
    
    /**
     * Passes true as the fourth argument.
     */
    public CustomerOrder writePayment(Vector paymentsSnapshot, boolean savePayment, boolean fire) throws Exception {
        return writePayment(paymentsSnapshot, savePayment, fire, true);
    }
    
}
