package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.Selection;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.rule.Rule;
import com.selnoto.util.ObjectSafe;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {

    /**
     * How long addPayment waits for an order's write lock before queueing the payment instead.
     */
    private static int WRITE_LOCK_TIMEOUT = 500;    

    /**
     * "orders" plus the platform separator. Order files are stored under it by filename.
     */
    public static final String ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();

    protected ObjectSafe orderSafe = new ObjectSafe();

    protected Store store = null;

    /**
     * Holds payments that could not get their order's lock. Guarded by synchronizing on itself,
     * and it never holds the same payment twice.
     */
    protected final Vector<Payment> paymentQueue = new Vector<Payment>();
    
    /**
     * Writes a batch of payments that must all belong to the order of the first payment. If the
     * manager holds a different instance for that remote id, each payment is copied into that
     * instance (matched by remote id, or cloned when absent) and the caller's copy is released.
     * The managed instance is then the one written, saved and returned. An empty vector locks
     * nothing, saves nothing and returns null.
     */
    public CustomerOrder writePayment(Vector payments, boolean exception, boolean lastUpdated, boolean save) throws Exception { 
        CustomerOrder order = null;
        if (payments.size() > 0) {
            order = (CustomerOrder)((Payment)payments.elementAt(0)).getOrder();
            CustomerOrder anotherOrder;
            
            // The lock is keyed by the order's remote id, so this method, addOrder and addPayment
            // never write the same order at once. The order variable is reassigned only after the
            // finally block, so the unlock uses the same key as the lock.
            orderSafe.lockWriteLock(order.getRemoteId());
            try {
                anotherOrder = (CustomerOrder)getOrder(order.getRemoteId());
                
                for (Enumeration e = payments.elements(); e.hasMoreElements();) {
                    Payment payment = (Payment)e.nextElement();
                    
                    // This is an identity comparison, so an equal but separate instance is still
                    // copied into the managed one.
                    if(anotherOrder!= order){
                        Payment otherPayment = (Payment)anotherOrder.getPayment(payment.getRemoteId());
                        
                        if(otherPayment == null){
                            otherPayment = (Payment)clonePayment(anotherOrder, payment);
                        }else{
                            copyPaymentProperties(otherPayment, payment, true);
                        }
                        
                        payment.release();
                        payment = otherPayment;
                    }

                    // The stamp is set after copyPaymentProperties, which copies lastUpdated from
                    // the source. Setting it earlier would be overwritten.
                    if(lastUpdated) {
                        payment.setLastUpdated();
                    }
                    payment.getSerializer(Factory.getInstance()).write();
                }
                
                if(anotherOrder!= order){
                    order.release();
                }
                
                // The order is flagged as having been master only when setVersion returns true for
                // this terminal.
                if(anotherOrder.setVersion(Manager.getTerminal())){
                    anotherOrder.setWasMaster(true);
                }
                saveOrder(anotherOrder);
                // save controls both the event and processLater. fireChange runs on every call.
                if(save) {
                    fireEvent(anotherOrder);
                }
                fireChange(anotherOrder, exception);
            } finally {
                orderSafe.unlockWriteLock(order.getRemoteId());
            }
            order = anotherOrder;
            // The manager is saved after the order lock is released.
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

    /**
     * Taxes are always copied. When selections are skipped, the tax adjustment selection is still
     * cloned. Payments keep their source ids whatever cloneIds says, because clonePayment always
     * copies ids.
     */
    public CustomerOrder cloneOrder(CustomerOrder order, boolean cloneIds, boolean cloneSeledtions, boolean cloneDiscounts, boolean clonePayments, boolean cloneRules) {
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
            // Only the remote id and creation time are fresh here. The numeric id stays as
            // newOrderFromServer left it.
            String remoteId = generateOrderRemoteId(Manager.getTerminal());
            cloned.setRemoteId(remoteId);
            cloned.setLocalCreated();
        }
        // Runs after the ids are set. It copies no ids, selections, discounts or payments.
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
    
    /**
     * The customer is copied into a new Customer with the same id, so the two orders do not share
     * one customer object. If the source is open and the target closed, the target is reopened. If
     * setCloseDate fails, the failure is logged and the remaining fields are still copied.
     */
    public void copyOrderProperties(CustomerOrder to, CustomerOrder from) {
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

    /**
     * Store-scoped fields are read and written through this manager's store. Comps and params are
     * added, so entries already on the target remain.
     */
    public void copyCustomerProperties(Customer to, Customer from) {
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

    /**
     * Clones by writing the source selection to a map through the mapping factory and creating a
     * new selection from that map. Because the map's customerOrder entry points at the target, the
     * clone belongs to the target. Any exception is logged and null is returned.
     */
    public com.selnoto.MainSelection cloneSelection(CustomerOrder to, com.selnoto.MainSelection fromSelection, boolean cloneIds, String ifBranchingSelFromOrderRemoteId) {
        com.selnoto.MainSelection toSelection = null;
        
        try {
            MappingFactoryAdapter jafa = new MappingFactoryAdapter(store, store, store);

            Map map = fromSelection.write(jafa, false);

            //the clone belongs to the target order
            map.put("customerOrder", to);

            toSelection = (MainSelection)jafa.create(MainSelection.class, map);

            // With a branching order id, each clone records the source remote id and that order id
            // as its origin. For sides, the origin is read after the remote id may already have
            // been regenerated.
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
                if(!cloneIds) {
                    String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
                    // A new id is generated until the target order has no selection with that
                    // remote id.
                    while(to.getSelection(remoteId, true) != null) {//get guarantee of uniqunuess
                        remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
                    }
                    // When ids are not kept, a side gets id -1, a fresh remote id and a new local
                    // creation time, the same reset resetIds applies.
                    ss.setId(-1);
                    ss.setRemoteId(remoteId);
                    ss.setLocalCreated();
                }

                if(ifBranchingSelFromOrderRemoteId  != null) {                    
                    ss.setOrigRemoteId(ss.getRemoteId());                    
                    ss.setOrigOrderRemoteId(ifBranchingSelFromOrderRemoteId);
                }
            }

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
                        SideSelection ss = new SideSelection(to);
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

    /**
     * Uniqueness is checked against the selection's own order, so the selection must already be
     * attached to a CustomerOrder. Selections that are not SettableId keep their numeric id.
     */
    protected void resetIds(Selection selection) {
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

    /**
     * newDiscount gets !cloneIds, and ids are copied from the source only when cloneIds is true.
     */
    public CustomerOrderDiscount cloneDiscount(CustomerOrder to, CustomerOrderDiscount fromDiscount, boolean cloneIds) {
        CustomerOrderDiscount discount = (CustomerOrderDiscount)newDiscount(to, !cloneIds);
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

    /**
     * Creates a rule of the same runtime class through its no-argument constructor, then copies
     * its name and params.
     */
    public Rule cloneRule(CustomerOrder to, Rule fromRule) {
        Rule toRule = null;
        
        try {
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

    /**
     * The id and remote id are always copied, so the clone matches the source by remote id.
     */
    public Payment clonePayment(CustomerOrder to, Payment fromPayment) {
        Payment payment = (Payment)newPayment(to, false);
        copyPaymentProperties(payment, fromPayment, true);
        return payment;
    }
    
    /**
     * lastUpdated is copied too. A caller that needs a new stamp must set it after this call.
     */
    public void copyPaymentProperties(Payment to, Payment from, boolean cloneIds) {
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
    
    
    /**
     * In demo mode nothing is written and the integration manager is not notified. Only new
     * orders, or orders whose id is managed, are written under ordersPathPrefix. If the write
     * fails, the file is deleted instead of being left behind, and the integration manager is
     * still notified.
     */
    public void saveOrder(CustomerOrder order) {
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
        addOrder(order, true, true, exception, true);
    }

    public void addOrder(CustomerOrder order, boolean fireEvent, boolean exception) {
        addOrder(order, fireEvent, true, exception, true);
    }

    /**
     * An order that is not new, not a future order and from a batch older than the store's is
     * removed instead of added. The exists check ensures the veto listeners and initial writes
     * happen once per instance. save, fireEvent and notifyChange still run for an order that was
     * already registered.
     */
    public void addOrder(CustomerOrder order, boolean fireEvent, boolean notifyChange, boolean exception, boolean save) {
        orderSafe.lockWriteLock(order.getRemoteId());
        try {

            //not added if old orders comes from server
            if(order.isNew() || order.getBatchId() >= store.getBatchId() || order.isFutureOrder()) {
                boolean exists;
                synchronized (collectionsLock) {
                    if(!orders.contains(order)) {
                        orders.addElement(order);
                        // The order list, the remote id index and the payment-to-order index are
                        // updated together under collectionsLock so they stay consistent.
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
                    // Read once so the order and all its children use the same decision. Only new
                    // items are written, and only when the order is master. A failed write is
                    // logged and the rest continue.
                    boolean master = order.isMaster();

                    //must be called inside safe OrderManager's methods
                    order.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);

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
                removeOrder(order);
            }
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }

    /**
     * Waits up to WRITE_LOCK_TIMEOUT for the order's lock. If the lock is not obtained, the
     * payment is queued once and the manager is not saved.
     */
    public void addPayment(Payment payment, boolean exception) throws Exception { 
        CustomerOrder order = (CustomerOrder)payment.getOrder();
        
        boolean saveManager = true;
        if (orderSafe.tryLockWriteLock(order.getRemoteId(), WRITE_LOCK_TIMEOUT)) {
            try {
                CustomerOrder anotherOrder = (CustomerOrder)getOrder(order.getRemoteId());
                
                // With no managed instance, or when the managed instance is this payment's own
                // order, that order is marked dummy and written directly.
                if(anotherOrder == null || anotherOrder == order) {
                    ((CustomerOrder)payment.getOrder()).setDummy(true);
                    payment.getSerializer(Factory.getInstance()).write();
                    saveOrder((CustomerOrder)payment.getOrder());                
                    fireEvent((CustomerOrder)payment.getOrder());
                    fireChange((CustomerOrder)payment.getOrder(), exception);
                } else {
                    Payment otherPayment = (Payment)anotherOrder.getPayment(payment.getRemoteId());
                    if(otherPayment != null) {
                        
                        // Only these fields are taken from the incoming payment. Subtotal, type,
                        // card data and ids stay as the managed payment has them.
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
                        // With no matching payment, a full clone keeping the same ids is written
                        // into the managed order.
                        clonePayment(anotherOrder, payment).getSerializer(Factory.getInstance()).write();
                    }
                    
                    saveOrder(anotherOrder);
                    // Released only after its values have been copied and the managed order saved.
                    payment.release();
                    fireEvent(anotherOrder);
                    fireChange(anotherOrder, exception);
                }
            } finally {
                orderSafe.unlockWriteLock(order.getRemoteId());                
            }
        } else {
            saveManager = false;
            synchronized (paymentQueue) {
                if(!paymentQueue.contains(payment)) {
                    paymentQueue.addElement(payment);
                    // A queued payment gets the delete veto listener just like managed items.
                    payment.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
                }
            }
        }
        
        if(saveManager) {
            saveOrderManager();
        }
    }

}
