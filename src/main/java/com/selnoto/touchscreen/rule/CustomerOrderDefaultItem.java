/*
 * Adds a configured default item to the current customer order once, when the order's area and
 * type match the rule, and removes it again. Both apply and remove hold the order manager's lock
 * for their whole run. They find this rule's earlier selection through the rule the order keeps
 * under this rule's name and the remote ids that rule holds. An empty area list or an empty
 * order-type list matches every order.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.Area;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;

import java.util.Vector;

public class CustomerOrderDefaultItem extends com.selnoto.rule.CustomerOrderDefaultItem implements SettableId {
    /**
     * An id of -1 is ignored, so the current id stays.
     */
    @Override
    public void setId(long id) {
        if(id != -1) {
            this.id = id;
        }
    }

    /**
     * @inheritDoc
     */
    public void apply(Store store) {
        MainItem item = getDefaultItem(store);
        // If the store has no default item for this rule, nothing is locked or changed.
        if(item != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if(order != null) {
                    Vector<Area> areas = getAreas(store);
                    Vector<Integer> orderTypes = getOrderTypes();
                    MainSelection selection = null;
                    // The order's copy of this rule, not this instance, is searched for the remote
                    // id of an active selection; a match means the item is already on the order
                    // and is not added a second time.
                    CustomerOrderDefaultItem rule = (CustomerOrderDefaultItem)order.getRule(getName());
                    if(rule != null) {
                        // Look for a selection already added by this rule
                        for(MainSelection sel : order.getActiveSelections()) {
                            if(rule.containsRemoteId(sel.getRemoteId())) {
                                selection = sel;
                                break;
                            }
                        }
                    }
                    
                    // An area match needs the order to have an area, so with a non-empty area list
                    // an order without an area gets no item.
                    if (selection == null && (areas.isEmpty() || 
                            (order.getArea() != null && areas.contains(order.getArea()))) &&
                            (orderTypes.isEmpty() || orderTypes.contains(order.getType()))) {
                        selection = order.newSelection(item, store, (Menu)store.getMenu(item), 
                            Manager.getUser(), 1, 1, 1);
                        // RuleManager.apply ends in CustomerOrderTaxExempt, which takes the order
                        // lock again on this thread while it is still held here, so the lock must
                        // allow reentry.
                        RuleManager.apply(store, selection);
                        Manager.fireAddItemActivity(selection, 1, store,
                            Manager.getTerminal(), Manager.getUser(),
                            false);                        
                        // Links this rule to the new selection on the order; the remote-id lookups
                        // above and in remove go through the rule the order holds.
                        order.add(this, selection);
                        order.add(selection);
                        
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
    }

    /**
     * Removes the item from the order
     * @param store
     */
    public void remove(com.selnoto.Store store) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            com.selnoto.CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                CustomerOrderDefaultItem rule = (CustomerOrderDefaultItem)order.getRule(getName());
                if(rule != null) {
                    MainSelection selection = null;
                    for(MainSelection sel : order.getActiveSelections()) {
                        if(rule.containsRemoteId(sel.getRemoteId())) {
                            selection = sel;
                            break;
                        }
                    }
                    // Only the first matching selection is removed and released; if none matches,
                    // the order is left as it was.
                    if(selection != null) {
                        order.remove(selection);
                        selection.release();
                    
                    }
                }
            }
            
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
    }
    

}
