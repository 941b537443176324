package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.Item;
import com.selnoto.Selection;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeSet;

public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {

    protected final ReentrantLock orderLock = (ReentrantLock)NativeLookup.create(ReentrantLock.class);
    protected CustomerOrder order = null;
    protected Store store = null;
    protected StoreManager storeManager = null;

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
        // With no user filter and masters included, the unfiltered check gives the answer.
        if (user == null && !excludeMaster) {
            return isUpdated();
        } else {
            // Scans under collectionsLock so the pending collections cannot change mid-scan.
            synchronized (collectionsLock) {
                boolean updated = false;
                for (Enumeration<com.selnoto.CustomerOrder> e = updatedOrders.elements(); e.hasMoreElements();) {
                    CustomerOrder order = (CustomerOrder)e.nextElement();
                    // A null user matches every order, and masters are skipped only when
                    // excludeMaster is true. The first match ends the scan, and later collections
                    // are not checked.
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
                    // These pending changes are keyed by order, so their keys are enumerated.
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
    
    private boolean isAssociated(CustomerOrder o, User u) {
        // An order belongs to a user who owns it or created any of its payments.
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
        this.storeManager = (StoreManager)storeManager;
    }

    @Override
    public StoreManager getStoreManager() {
        return storeManager;
    }

    @Override
    public CustomerOrder newOrder() {
        CustomerOrder order = new CustomerOrder(store);
        order.setLocalCreated();
        order.setRemoteId(generateOrderRemoteId(Manager.getTerminal()));
        order.setBatchId(store.getBatchId());
        // Boolean.parseBoolean gives false for a missing or non-"true" param.
        order.setTipAndGratuityAfterTax(Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_AFTER_TAX")));
        order.setTipAndGratuityBeforeCompAndDisc(Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_BEFORE_COMP_AND_DISC")));
        order.setMaster();
        // Sets the update date to one millisecond after the epoch, so any real update time
        // compares as newer than a freshly created order.
        order.setDateUpdated(new Date(1));
        order.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
        if (Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"))) {
            // A missing value means 0. A non-numeric value throws NumberFormatException.
            order.setGratuityPercentage(store.getParam("GRATUITY") == null ? 0 : Integer.parseInt(store.getParam("GRATUITY")));
            order.setGratuityMinSeats(store.getParam("GRATUITY_MIN_SEATS") == null ? 0 : Integer.parseInt(store.getParam("GRATUITY_MIN_SEATS")));
        }
        
        // Registers this manager for write and delete events on the order.
        order.getSerializer(Factory.getInstance()).addDeleteListener(this);
        order.getSerializer(Factory.getInstance()).addWriteListener(this);

        return order;
    }

    /**
     * Used for re-orders. Returns null when a combo selection no longer
     * verifies against the store.
     */
    private com.selnoto.MainSelection reOrderSelection(User user, com.selnoto.MainItem item, CustomerOrder o, com.selnoto.MainSelection r, TreeSet<String> unavailableItems) {
        com.selnoto.MainSelection s = null;
        Menu menu = (Menu)store.getMenu(item);
        if (item instanceof ComboItem) {
            ComboSelection cr = (ComboSelection)r;
            // A combo that no longer verifies is reported by name and yields null. Children whose
            // items are gone are reported by name and left out, but the combo itself is still
            // returned.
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
        Rule selectionChargeRule = item instanceof com.selnoto.MainItem ? store.getSelectionChargeRule((com.selnoto.MainItem)item) : null;
        if (selectionChargeRule != null) {
            // Adds a clone, so the order never shares the store's rule instance.
            o.add(selectionChargeRule.cloneRule(), s);
        }
        return s;
    }
    
    private void reOrderPreparations(Selection s, CustomerOrder o, TreeSet<String> unavailableItems) {
        if (s.getPreparations().iterator().hasNext()) {
            for (com.selnoto.Preparation p : s.getPreparations()) {
                // Looks up by id first and falls back to the name, so a preparation recreated
                // under a new id still matches.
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
                    // When the store preparation has a different id, the copied one is swapped for
                    // it, keeping the old charges. The charge entry is then re-read for the new
                    // preparation.
                    if (spc.getPreparation().getId() != pr.getId()) {
                        s.remove(p);
                        s.add(pr, spc.getCharge(), spc.getChargeCash(), spc.getChargeCredit());
                        spc = s.getPreparationCharge(pr);
                    }
                    com.selnoto.Preparation.PreparationCharge pc = pr.getPreparationCharge(i, ii, menu);
                    // The charge resets to the current price for this item, section and menu, or
                    // to 0 when none is defined.
                    spc.setCharge(pc == null ? 0 : pc.getPrice());
                    // Clears all taxes before re-adding, so taxes the current charge no longer
                    // carries do not survive.
                    spc.removeAllTaxAmounts();
                    if (pc != null) {
                        for (com.selnoto.Tax t : pc.getTaxAmounts()) {
                            // Taxes are matched by name, and applied only when the order has a tax
                            // of that name. The cash tax amount mirrors the regular one, and
                            // credit is handled separately below.
                            CustomerOrderTax cot = (CustomerOrderTax)o.getTax(t.getName());
                            if (cot != null) {
                                Long a = pc.getTaxAmount(t);
                                if (a != null) {
                                    s.addTaxAmount(p, cot, a);
                                    s.addTaxAmountCash(p, cot, a);
                                } else {
                                    s.removeTaxAmount(p, cot);
                                    s.removeTaxAmountCash(p, cot);
                                }
                            }
                        }
                        for (com.selnoto.Tax t: pc.getTaxAmountsCredit()) {
                            CustomerOrderTax cot = (CustomerOrderTax)o.getTax(t.getName());
                            if (cot != null) {
                                Long a = pc.getTaxAmountCredit(t);
                                if (a != null) {
                                    s.addTaxAmountCredit(p, cot, a);
                                } else {
                                    s.removeTaxAmountCredit(p, cot);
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

    private void reOrderChanges(com.selnoto.MainSelection s, Menu m, TreeSet<String> unavailableItems) {
        // Removals are collected first and applied after the loop, so the changes are not modified
        // while being iterated.
        ArrayList<Selection.Change> r = new ArrayList<>();
        for (Selection.Change rc : s.getChanges()) {
            Item item = m.getItem(rc.getRecipe());
            if (item != null) {
                // Additional ingredients are re-priced at current prices. Other changes are
                // dropped when their recipe is gone from the menu or no longer contains the
                // ingredient.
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

    private void reOrderSides(User user, com.selnoto.MainSelection r, com.selnoto.MainSelection s, CustomerOrder o, TreeSet<String> unavailableItems) {
        if (r.getSides().iterator().hasNext()) {
            for (com.selnoto.MainSelection.Side sd : r.getSides()) {
                Menu menu = (Menu)store.getMenu(sd.getSelection().getMenuId());
                // A side whose menu no longer exists is dropped silently and is not added to the
                // unavailable names.
                if (menu != null) {
                    SideItem si = (SideItem)menu.getSideItem(sd.getSelection().getRecipe());
                    // Skips the side when its item is gone from the menu, the menu is disabled or
                    // invalid, or stock is short. Availability is compared against quantity times
                    // 100, so a quantity of 2 needs at least 200 available.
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
        s.copySelectionProperties(r);
        // The property copy above brings the original's sides along. They are released and cleared
        // here so that reOrderSides can rebuild them from the original against the current menus.
        for (com.selnoto.MainSelection.Side sd : s.getSides()) {
            sd.getSelection().release();
        }
        s.removeAllSides();
        reOrderPreparations(s, o, unavailableItems);
        // The side count comes from the current item before the sides are rebuilt.
        s.setSideCount(item.getSideCount());
        reOrderSides(user, r, s, o, unavailableItems);
        reOrderChanges(s, m, unavailableItems);
        
        // Combos take the combo item's current prices and point their ref id at it. Cash price
        // always equals the base price.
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
     * @param status receives an error when the original order has no items
     * @return the names of the unavailable items
     */
    public TreeSet<String> reOrder(User user, CustomerOrder originalOrder, Status status) {
        ResourceBundle bundle = Selnoto.getResourceBundle();
        TreeSet<String> unavailableItems = new TreeSet<String>();
        // A null order or one with no active selections sets the error and returns an empty set.
        if (originalOrder == null || !originalOrder.getActiveSelections().iterator().hasNext()) {
            status.setError(true);
            status.setMessage(bundle.getString("ORDER_NO_ITEMS"));
        } else {
            // Every change to the current order happens under orderLock, which is released in
            // finally even on failure.
            orderLock.lock();
            try {
                // With no current order nothing is copied, and an empty set is returned without an
                // error.
                if (order != null) {
                    for (com.selnoto.MainSelection selection : originalOrder.getActiveSelections()) {
                        // System selections and these selection types are skipped silently, not
                        // reported as unavailable.
                        if (selection.isSystemSelection() || selection instanceof WineEmotionSelection || selection instanceof EBeerSelection || selection instanceof SacoaSelection) {
                            continue;
                        }
                        Integer a = selection.getAvailable();
                        // Same availability rule as sides: quantity times 100 must not exceed the
                        // available amount.
                        if (a != null && a < (selection.getQuantity() * 100)) {
                            unavailableItems.add(selection.getName());
                            continue;
                        }                    
                        com.selnoto.MainItem item = (com.selnoto.MainItem)((Selection) selection).getItem(store);
                        if (item != null) {
                            com.selnoto.MainSelection sa = reOrderSelection(user, item, order, selection, unavailableItems);
                            // A null result was already reported as unavailable inside
                            // reOrderSelection.
                            if (sa != null) {
                                Manager.fireAddItemActivity(sa, sa.getQuantity(), store, Manager.getTerminal(), user, true);
                                OrderRest.addSelection(store, order, sa, true, true, status);
                            }
                        } else {
                            unavailableItems.add(selection.getName());
                        }                    
                    }
                    // A rule already on the order by the same name gets each parameter of the
                    // original copied onto it; otherwise a clone is added.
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
            } finally {
                orderLock.unlock();
            }
        }
        // A TreeSet, so each name appears once, in sorted order.
        return unavailableItems;
    }    
    
    @Override
    public CustomerOrder newOrderFromServer() {
        CustomerOrder o = new CustomerOrder();
        // Orders from the server get the same minimal update date but no store, remote id or store
        // params.
        o.setDateUpdated(new Date(1));
        o.getSerializer(Factory.getInstance()).addDeleteListener(this);
        o.getSerializer(Factory.getInstance()).addWriteListener(this);

        return o;
    }
    
    public void initSelection(com.selnoto.MainSelection selection, boolean generateRemoteId) {
        
        selection.setLocalCreated();
        
        if (generateRemoteId) {
            String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            // Regenerates until no selection in this order uses the id.
            while (selection.getOrder().getSelection(remoteId, true) != null) {
                remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            }
            selection.setRemoteId(remoteId);
        }
        
        // The order listens to the selection's writes, and this manager listens to writes and
        // deletes.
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
    
    public CustomerOrderDiscount newDiscount(CustomerOrderDiscount discount, boolean generateRemoteId) {
        
        if (generateRemoteId) {
            String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            // Discount ids are unique only within their order.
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
            // Payment ids are checked against every payment id the manager tracks, not just this
            // order's.
            while (orderRemoteIdsByPaymentRemoteId.containsKey(remoteId)) {
                remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            }
            payment.setRemoteId(remoteId);
        }        

        payment.getSerializer(Factory.getInstance()).addWriteListener(order);
        payment.getSerializer(Factory.getInstance()).addDeleteListener(this);
        payment.getSerializer(Factory.getInstance()).addWriteListener(this);
        
        return payment;        
    }
    
    @Override
    public boolean isUpdated(long orderId) {
        CustomerOrder order = null;
        try {
            // Lookup failures are logged, and the order then counts as not updated.
            order = (CustomerOrder)super.getOrder(orderId);
        } catch(Exception e) {
            Log.e(e);
        }
        return order == null ? false : super.isUpdated(order);
    }

    @Override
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
        // Defaults validate and the final flag to true.
        return writeOrder(order, orderBackupManager, user, unlock, debugTrail, true);
    }

    public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager orderBackupManager, User user, boolean unlock, boolean debugTrail, boolean validate) throws Exception {
        return writeOrder(order, orderBackupManager, user, unlock, debugTrail, validate, true);
    }    
}
