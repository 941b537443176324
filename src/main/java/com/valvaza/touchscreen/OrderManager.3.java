package com.valvaza.touchscreen;
import com.codename1.io.Log;
import com.torberix.db.DeleteVetoException;
import com.torberix.event.EventMessageListener;
import com.torberix.util.ObjectSafe;
import com.valvaza.OrderActivityLog;
import com.valvaza.rule.Rule;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Touchscreen order manager. It merges incoming orders and payments into the cached copy under a
 * per-order write lock, writes what changed and keeps the order list in step.
 */
public class OrderManager extends com.valvaza.OrderManager implements EventMessageListener {

    protected ObjectSafe orderSafe = new ObjectSafe();
    protected Store store = null;

    public CustomerOrder writeOrder(final CustomerOrder order, final OrderBackupManager backupManager,
                                    User user, final boolean fireEvent, final boolean fireChange,
                                    final boolean writeLastUpdated, final boolean processLater) throws Exception {
        CustomerOrder currentOrder = order;
        Vector currentSelections = null;
        Vector currentDiscounts = null;
        CustomerOrder oldOrder;
        Enumeration enumeration;
        boolean updated = false;
        boolean sameInstance = false;

        //*******************************
        //* VALIDATE ORDER
        //*******************************
        order.clearCache();

        // The per-order write lock is keyed by remote id and taken before collectionsLock. The
        // finally block unlocks by currentOrder's remote id; currentOrder may become the cached
        // copy, which was looked up by that same id.
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            synchronized (collectionsLock) {
                //try to retrieve an old order in the cache
                oldOrder = (CustomerOrder) getOrder(order.getRemoteId());

                //if an old order is found, retrieve the selections that were added or updated, since we last updated the terminal
                if (oldOrder != null) {
                    currentSelections = updatedSelections.get(oldOrder);
                }

                //if an old order is found, retrieve the discounts that were added or updated, since we last updated the terminal
                if (oldOrder != null) {
                    currentDiscounts = updatedDiscounts.get(oldOrder);
                }

                //information on what has changed for this order since we last updated the terminal
                boolean orderUpdated = backupManager.isUpdated(order, false, false, true, true, true);

                //does this terminal calculate Loyalty Points?
                boolean moduleLoyaltyInUse = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));

                // When the cache already holds this exact instance, oldOrder becomes null.
                // Everything is then written unconditionally and the order is saved in place
                // rather than swapped.
                if (oldOrder != order) {
                    if (oldOrder != null) {
                        // Copies id, version and update date from the cached copy so the writes
                        // update the existing record instead of creating a new one.
                        order.setId(oldOrder.getId());
                        if (writeLastUpdated)
                            order.setLastUpdated(oldOrder.getLastUpdated());
                        order.setVersion(oldOrder.getVersion());
                        order.setDateUpdated(oldOrder.getDateUpdated());
                        if (moduleLoyaltyInUse && oldOrder.getCustomer() != null) {
                            // Reverses the cached copy's net loyalty effect on the customer:
                            // subtract points earned, add back points redeemed. A balance of 100
                            // with 10 earned and 5 redeemed becomes 95. The new order's net is
                            // added back at the end of the method.
                            int prevOrderLoyaltyPointsEarned = store.getLoyalty().getPoints(oldOrder);
                            int prevOrderLoyaltyPointsRedeemed = store.getLoyalty().getPointsRedeemed(oldOrder);
                            oldOrder.getCustomer().setLoyaltyPoints(store, oldOrder.getCustomer().getLoyaltyPoints(store) - prevOrderLoyaltyPointsEarned + prevOrderLoyaltyPointsRedeemed);

                            // If the incoming order carries a different customer instance with the
                            // same id, it gets the same reversal. That way the final add-back,
                            // applied to whichever order is returned, starts from the adjusted
                            // balance on both instances.
                            if (order.getCustomer() != null && (order.getCustomer().getId() == oldOrder.getCustomer().getId()) &&
                                    order.getCustomer() != oldOrder.getCustomer()) {
                                order.getCustomer().setLoyaltyPoints(store, order.getCustomer().getLoyaltyPoints(store) - prevOrderLoyaltyPointsEarned + prevOrderLoyaltyPointsRedeemed);
                            }
                        }
                    }
                } else {
                    //the cached order is the same instance, so there is no separate old order to merge
                    sameInstance = true;
                    oldOrder = null;
                }

                //Determine HOLD Based on Prep Times of Stations that should be made onHold
                //checkHoldBasedOnPrepTime to set hold to true if necessary.
                boolean isHoldBasedOnePrepTime = Boolean.parseBoolean(store.getParam("ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES"));
                if (isHoldBasedOnePrepTime) {
                    // Hold is settled before the order is written, so the written record carries
                    // it.
                    order.checkHoldBasedOnPrepTimes(store, true);
                }

                //write the order so we can retrieve the Id
                if (oldOrder == null || (updatedOrders != null && updatedOrders.contains(oldOrder)) || orderUpdated) {
                    // The timestamp is refreshed only for new or changed orders. An order written
                    // only because it is in updatedOrders keeps the timestamp copied from the
                    // cached copy.
                    if (writeLastUpdated && (oldOrder == null || orderUpdated)) {
                        order.setLastUpdated();
                    }

                    order.getSerializer(Factory.getInstance()).write();
                    updated = true;
                }

                //iterate through the order's selections
                for (Iterator selectionIter = order.getSelections().iterator(); selectionIter.hasNext(); ) {
                    com.valvaza.MainSelection selection = (com.valvaza.MainSelection) selectionIter.next();
                    com.valvaza.MainSelection oldSelection;

                    if (oldOrder == null) {
                        oldSelection = null;
                    } else {
                        oldSelection = (com.valvaza.MainSelection) oldOrder.getSelection(selection.getRemoteId());
                    }

                    //update the selection with the last updated date if the remote id matches, so that the isUpdated method will function properly
                    boolean selectionUpdated = backupManager.isUpdated(selection, true, true, true, true, true, true, true, true, true);
                    if (oldSelection != null) {
                        if (writeLastUpdated) {
                            selection.setLastUpdated(oldSelection.getLastUpdated());
                        }
                        // Only selections implementing SettableId take over the cached id.
                        if (selection instanceof SettableId) {
                            ((SettableId) selection).setId(oldSelection.getId());
                        }
                    }
                    //write the selection if it is found in the list of selections that were added or updated, since we last updated the terminal
                    if ((currentSelections != null && (oldSelection != null && currentSelections.contains(oldSelection))) || selectionUpdated) {
                        // Write the last update if the selection has been updated and it is required
                        if (writeLastUpdated && selectionUpdated) {
                            selection.setLastUpdated();
                        }
                        selection.setChangedBy(user);
                        selection.getSerializer(Factory.getInstance()).write();
                        updated = true;
                    }
                }//for loop

                //iterate through the order's discounts
                for (com.valvaza.CustomerOrderDiscount item : order.getDiscounts()) {
                    CustomerOrderDiscount discount = (CustomerOrderDiscount) item;
                    CustomerOrderDiscount oldDiscount;

                    if (oldOrder == null) {
                        oldDiscount = null;
                    } else {
                        oldDiscount = (CustomerOrderDiscount) oldOrder.getDiscount(discount.getRemoteId());
                    }

                    //update the discount with the last updated date if the remote id matches, so that the isUpdated method will function properly
                    boolean discountUpdated = backupManager.isUpdated(discount);
                    if (oldDiscount != null) {
                        if (writeLastUpdated) {
                            discount.setLastUpdated(oldDiscount.getLastUpdated());
                        }
                        discount.setId(oldDiscount.getId());
                    }

                    //write the discount if it is found in the list of discounts that were added or updated, since we last updated the terminal
                    if ((currentDiscounts != null && (oldDiscount != null && currentDiscounts.contains(oldDiscount))) || discountUpdated) {
                        // Write the last update if the discount has been updated and it is required
                        if (writeLastUpdated && discountUpdated) {
                            discount.setLastUpdated();
                        }
                        discount.getSerializer(Factory.getInstance()).write();
                        updated = true;
                    }
                }//for loop

                //iterate through the order's payments
                for (com.valvaza.Payment payment : order.getPayments()) {
                    // Payments only inherit id and timestamp here. They are written later, and
                    // only if something in the order was written.
                    Payment oldPayment;
                    if (oldOrder == null) {
                        oldPayment = null;
                    } else {
                        oldPayment = (Payment) oldOrder.getPayment(payment.getRemoteId());
                    }

                    if (oldPayment != null) {
                        if (writeLastUpdated) {
                            payment.setLastUpdated(oldPayment.getLastUpdated());
                        }
                        ((Payment) payment).setId(oldPayment.getId());
                    }
                }//for loop

                //iterate through the order's selections that were deleted, since we last updated the terminal
                enumeration = backupManager.getDeletedMainSelections(order);
                while (enumeration.hasMoreElements()) {
                    com.valvaza.MainSelection selection = (com.valvaza.MainSelection) enumeration.nextElement();

                    try {
                        selection.setChangedBy(user);
                        selection.getSerializer(Factory.getInstance()).delete();
                        updated = true;
                    } catch (DeleteVetoException dve) {
                        Log.e(dve);

                        //log debug
                        Terminal terminal = Manager.getTerminal();
                        EmailManager emailManager = Manager.getEmailManager();
                        Log.p("");
                        Log.p("************ DeleteVetoException ************");
                        Log.p("************ Current Order ************");
                        Log.p("");
                        order.log(ValvaZa.getResourceBundle(), store, this, "US", false, true);
                        Log.p("************************************************");
                        for (Enumeration allOrderEnum = getOrders(); allOrderEnum.hasMoreElements(); ) {
                            CustomerOrder tmpOrder = (CustomerOrder) allOrderEnum.nextElement();
                            if (tmpOrder.contains(selection)) {
                                Log.p("");
                                tmpOrder.log(ValvaZa.getResourceBundle(), store, this, "US", false, true);
                            }
                        }
                        Log.p("************************************************");
                        Log.p("");
                        if (terminal != null && emailManager != null) {
                            emailManager.addEmail(Configuration.getExceptionEmail(), "", "",
                                    store.getExtendedName() + ": DeleteVetoException on terminal: " + terminal.getName() + " (ID: " + terminal.getId() + ")",
                                    "Log will be automatically send to the server");
                            terminal.setRetrieveLog(true);
                        }

                        // The epoch update date forces a full refresh of this order on the next
                        // download.
                        order.setDateUpdated(new Date(0));//this will cause a complete refresh of this order, when downloading
                    }
                }//while loop

                //iterate through the order's discounts that were deleted, since we last updated the terminal
                for (Enumeration disEnum = backupManager.getDeletedDiscounts(order); disEnum.hasMoreElements(); ) {
                    CustomerOrderDiscount discount = (CustomerOrderDiscount) disEnum.nextElement();

                    try {
                        discount.getSerializer(Factory.getInstance()).delete();
                        updated = true;
                    } catch (DeleteVetoException dve) {
                        Log.e(dve);

                        //log debug
                        Terminal terminal = Manager.getTerminal();
                        EmailManager emailManager = Manager.getEmailManager();
                        Log.p("");
                        Log.p("************ DeleteVetoException ************");
                        Log.p("************ Current Order ************");
                        Log.p("");
                        order.log(ValvaZa.getResourceBundle(), store, this, "US", false, true);
                        Log.p("************************************************");
                        for (Enumeration allOrderEnum = getOrders(); allOrderEnum.hasMoreElements(); ) {
                            CustomerOrder tmpOrder = (CustomerOrder) allOrderEnum.nextElement();
                            if (tmpOrder.contains(discount)) {
                                Log.p("");
                                tmpOrder.log(ValvaZa.getResourceBundle(), store, this, "US", false, true);
                            }
                        }
                        Log.p("************************************************");
                        Log.p("");
                        if (terminal != null && emailManager != null) {
                            emailManager.addEmail(Configuration.getExceptionEmail(), "", "",
                                    store.getExtendedName() + ": DeleteVetoException on terminal: " + terminal.getName() + " (ID: " + terminal.getId() + ")",
                                    "Log will be automatically send to the server");
                            terminal.setRetrieveLog(true);
                        }

                        order.setDateUpdated(new Date(0));//this will cause a complete refresh of this order, when downloading
                    }
                }//while loop

                //written any activity logs that have not previously been written for the order
                Vector logs = new Vector();
                for (enumeration = order.getActivityLogs(); enumeration.hasMoreElements(); )
                    logs.addElement(((OrderActivityLog) enumeration.nextElement()).getRemoteId());

                if (oldOrder != null) {
                    for (enumeration = oldOrder.getActivityLogs(); enumeration.hasMoreElements(); )
                        logs.remove(((OrderActivityLog) enumeration.nextElement()).getRemoteId());
                }

                if (logs.size() > 0) {
                    updated = true;

                    // Any new activity log triggers a rewrite of the order, even if it was already
                    // written above.
                    order.getSerializer(Factory.getInstance()).write();
                }

                if (updated) {
                    //set master host one more time:
                    boolean wasMaster = order.setVersion(Manager.getTerminal());

                    if (oldOrder != null) {
                        //get all the deleted selections and attach them to the new order
                        Vector selections = (Vector) deletedSelections.get(oldOrder);
                        if (selections != null) {
                            for (enumeration = selections.elements(); enumeration.hasMoreElements(); ) {
                                com.valvaza.MainSelection selection = (com.valvaza.MainSelection) enumeration.nextElement();

                                //change the order that the selection is attached to
                                selection.setOrder(order);
                                selection.setParent(order);
                                selection.getSerializer(Factory.getInstance()).delete();
                            }//for loop
                        }//if

                        //get all the deleted discounts and attach them to the new order
                        Vector discounts = (Vector) deletedDiscounts.get(oldOrder);
                        if (discounts != null) {
                            for (enumeration = discounts.elements(); enumeration.hasMoreElements(); ) {
                                CustomerOrderDiscount discount = (CustomerOrderDiscount) enumeration.nextElement();

                                //change the order that the discount is attached to
                                discount.setOrder(order);
                                discount.getSerializer(Factory.getInstance()).delete();
                            }//for loop
                        }//if

                        //attach any payments from the old order to the new order, so that they are written
                        Vector copiedPayments = payments.get(oldOrder);
                        if (copiedPayments != null) {
                            for (enumeration = copiedPayments.elements(); enumeration.hasMoreElements(); ) {
                                //ignore the payments that have been removed
                                Payment dummy = (Payment) enumeration.nextElement();
                                Payment payment = (Payment) order.getPayment(dummy.getRemoteId());

                                if (payment != null) {
                                    payment.getSerializer(Factory.getInstance()).write();
                                }
                            }//for loop
                        }//if

                        //iterate through the payments of the old order, and copy any that have not been copied
                        for (com.valvaza.Payment oldPayment : oldOrder.getPayments()) {
                            Payment newPayment = (Payment) order.getPayment(oldPayment.getRemoteId());

                            if (newPayment == null) {
                                newPayment = clonePayment(order, (Payment) oldPayment);
                                newPayment.getSerializer(Factory.getInstance()).write();
                            }
                        }//for loop

                        //add the old activity logs that where not added
                        enumeration = oldOrder.getActivityLogs();
                        while (enumeration.hasMoreElements())
                            order.add((OrderActivityLog) enumeration.nextElement());

                        //add the old rules that where not added
                        for (Rule oldRule : oldOrder.getRules()) {
                            Rule rule = order.getRule(oldRule.getName());

                            if (rule == null)
                                rule = oldRule.cloneRule();
                            else {
                                for (String key : oldRule.getParamKeys()) {
                                    rule.addParam(key, oldRule.getParam(key));
                                }
                            }
                            order.add(rule);
                        }//for loop

                        // Master comes from the cached copy. wasMaster is true if either the
                        // cached copy or this write says so.
                        order.setMaster(oldOrder.getMaster());
                        order.setWasMaster(oldOrder.wasMaster() || wasMaster);
                        // Runs after the master is copied, so the iOS handheld check sees the
                        // final master.
                        verifyMasterOnHoldOrder(order);
                        //now remove the old order
                        removeOrder(oldOrder);

                        //add the new order to the end-of-day open orders list if necessary
                        if (order.isClosed() && order.getBalanceDue() != 0) {
                            order.reOpen();
                            order.getSerializer(Factory.getInstance()).write();
                        }

                        //add the order to order list
                        addOrder(order, fireEvent, fireChange);
                    } else {
                        //make master
                        order.setWasMaster(wasMaster);
                        verifyMasterOnHoldOrder(order);
                        //add the new order to the end-of-day open orders list if necessary
                        if (order.isClosed() && order.getBalanceDue() != 0) {
                            order.reOpen();
                            order.getSerializer(Factory.getInstance()).write();
                        }

                        //add the order to the order list and fire an event
                        saveOrder(order);

                        if (fireEvent)
                            fireEvent(order);

                        fireChange(order, fireChange);
                    }
                } else if (oldOrder != null) {
                    //release the record, so that it is not updated
                    order.release();
                    currentOrder = oldOrder;
                }

                // Adds the returned order's net points to its customer, completing the reversal
                // above. Continuing the example: 95 + 12 earned - 5 redeemed = 102.
                if (moduleLoyaltyInUse && !sameInstance && currentOrder.getCustomer() != null) {
                    currentOrder.getCustomer().setLoyaltyPoints(store, currentOrder.getCustomer().getLoyaltyPoints(store) + store.getLoyalty().getPoints(currentOrder) - store.getLoyalty().getPointsRedeemed(currentOrder));
                }
            }//sync
        } finally {
            orderSafe.unlockWriteLock(currentOrder.getRemoteId());
        }

        //an order was just updated, so indicate this in the order manager's file
        if (updated)
            saveOrderManager();

        if (processLater)
            processLater();

        return currentOrder;
    }

    /**
     * For an on-hold order whose master is an iOS handheld, hands mastership to a random terminal.
     * The version becomes "<terminal id>-<timestamp>", e.g. terminal 7 and timestamp 1234 give
     * "7-1234". If no terminal is returned, the order is left unchanged.
     */
    private void verifyMasterOnHoldOrder(CustomerOrder order) {
        if (OrderManager.isMasterOnHoldOrderIOSHanheld(store, order)) {
            Terminal t = StoreManager.getRandomTerminal(store);
            if (t != null) {
                order.setMaster(t.getNetworkName());
                order.setVersion(t.getId() + "-" + order.getTimestamp());
            }
        }
    }

    //verify if master host of this on-hold order is an ios handheld
    public static boolean isMasterOnHoldOrderIOSHanheld(Store store, CustomerOrder order) {
        // Only on-hold orders qualify. The SDK version must equal "ios", ignoring case, on a
        // handheld.
        if (order.isHold()) {
            Terminal master = (Terminal) order.getMasterTerminal(store);
            if (master != null && master.isHandheld() && master.getSdkVersion() != null && master.getSdkVersion().equalsIgnoreCase("ios")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults to refreshing the payments' last updated date and firing the event.
     */
    public CustomerOrder writePayment(Vector payments, boolean fireChange) throws Exception {
        return writePayment(payments, fireChange, true);
    }

    /**
     * Write a series of payments that have all been added to the same order.
     *
     * @param payments         The Vector objects to process.
     * @param fireChange       Should the tables be updated concurrently?
     * @param writeLastUpdated Should the last updated date of the payments be set?
     * @return The order that was updated.
     */
    public CustomerOrder writePayment(Vector payments, boolean fireChange, boolean writeLastUpdated) throws Exception {
        return writePayment(payments, fireChange, writeLastUpdated, true);
    }

    /**
     * All payments must belong to one order, which is taken from the first payment. An empty
     * vector returns null without locking or saving. If the cache holds a different instance, each
     * payment is merged into the cached copy and the incoming payment is released. The cached copy
     * is what gets written, saved and returned.
     */
    public CustomerOrder writePayment(Vector payments, boolean fireChange, boolean writeLastUpdated, boolean fireEvent) throws Exception {
        CustomerOrder order;
        CustomerOrder oldOrder;
        CustomerOrder newOrder;
        Payment oldPayment;
        Payment newPayment;

        if (payments.size() > 0) {
            order = (CustomerOrder) ((Payment) payments.elementAt(0)).getOrder();
            orderSafe.lockWriteLock(order.getRemoteId());
            try {
                oldOrder = (CustomerOrder) getOrder(order.getRemoteId());
                newOrder = oldOrder;

                //iterate through and save all the payments
                for (Enumeration enumeration = payments.elements(); enumeration.hasMoreElements(); ) {
                    oldPayment = (Payment) enumeration.nextElement();

                    if (oldOrder != order) {
                        newPayment = (Payment) oldOrder.getPayment(oldPayment.getRemoteId());

                        // A payment missing from the cached order is cloned into it. Otherwise its
                        // properties are copied onto the cached payment.
                        if (newPayment == null) {
                            newPayment = clonePayment(oldOrder, oldPayment);
                        } else {
                            copyPaymentProperties(newPayment, oldPayment, true);
                        }

                        //release old copy
                        oldPayment.release();

                        //change to new copy
                        oldPayment = newPayment;
                    }

                    if (writeLastUpdated) {
                        oldPayment.setLastUpdated();
                    }

                    oldPayment.getSerializer(Factory.getInstance()).write();
                }//for loop

                //release the old order
                if (oldOrder != order) {
                    // The incoming order is released only once its payments have been moved to the
                    // cached copy.
                    order.release();
                }

                //write last updated so that we known when the table was updated
                if (newOrder.setVersion(Manager.getTerminal()))
                    newOrder.setWasMaster(true);

                saveOrder(newOrder);

                if (fireEvent) {
                    fireEvent(newOrder);
                }

                fireChange(newOrder, fireChange);
            } finally {
                orderSafe.unlockWriteLock(order.getRemoteId());
            }

            // Need to write the Order Manager since the order is written (very important for balance due)
            saveOrderManager();

            // Unlike writeOrder, deferred processing here is tied to fireEvent.
            if (fireEvent) {
                processLater();
            }
        } else {
            newOrder = null;
        }

        //return the updated order
        return newOrder;
    }

    /**
     * Clones the order with all clone options enabled.
     *
     * @param order the order to clone
     * @return the cloned order
     */
    public CustomerOrder cloneOrder(CustomerOrder order) {
        // Clones with every option set to true.
        return cloneOrder(order, true, true, true, true, true);
    }
}
