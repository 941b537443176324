/*
 * Blocks sending an order that holds too few child recipe-group items for its parent recipe-group
 * items. isSendable sums the order's selection quantities over all parent groups and over all
 * child groups, and requires at least quantity children for each parent. On a shortfall it writes
 * a translated error naming both group lists into the status and returns false. The order is read
 * under the order manager's lock.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.CustomerOrder;
import com.selnoto.RecipeGroup;
import com.selnoto.Store;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.Vector;

public class CustomerOrderRecipeGroups extends com.selnoto.rule.CustomerOrderRecipeGroups implements SettableId {
    /**
     * -1 leaves the current id in place.
     */
    @Override
    public void setId(long id) {
        if(id != -1) {
            this.id = id;
        }
    }
    public boolean isSendable(Store store, Status status) {
        boolean ret = true;
        Vector<RecipeGroup> parents = getParents(store);
        Vector<RecipeGroup> childs = getChildren(store);
        // The check runs only when the parent field is set and at least one child group exists;
        // otherwise the order passes without taking the lock.
        if(parent != null && !childs.isEmpty()) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if(order != null) {
                    Vector<Integer> orderTypes = getOrderTypes();
                    // Unlike the other rules here, an empty order-type list matches no order, so a
                    // rule with no order types never blocks.
                    if(orderTypes.contains(order.getType())) {
                        int quantity = getQuantity();
                        int parentQuantity = 0;
                        for(RecipeGroup parent : parents) {
                            parentQuantity += order.getSelectionQuantity(parent);
                        }
                        
                        int childQuantity = 0;
                        for(RecipeGroup child : childs) {
                            childQuantity += order.getSelectionQuantity(child);
                        }
                        
                        // Example: 2 parent items with quantity 3 need 6 child items, so 5 fails
                        // and 6 passes; with no parent items the required count is 0 and the order
                        // passes.
                        if(childQuantity < parentQuantity * quantity) {
                            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                            // Group names are joined with a slash, for example "A/B", to fill the
                            // message's placeholders in the order parents, quantity, children.
                            StringBuilder parentNames = new StringBuilder();
                            StringBuilder childNames = new StringBuilder();
                            for(RecipeGroup parent : parents) {
                                if(parentNames.length() > 0) {
                                    parentNames.append("/");
                                }
                                parentNames.append(parent.getName());
                            }
                            
                            for(RecipeGroup child : childs) {
                                if(childNames.length() > 0) {
                                    childNames.append("/");
                                }
                                childNames.append(child.getName());
                            }
                            // The status carries the reason back to the caller and is only changed
                            // when the check fails.
                            status.setError(true);
                            status.setMessage(resourceBundle.getString("FOR_EACH_PARENT_YOU_NEED_X_OF_CHILD",
                                    new String[] {parentNames.toString(), Integer.toString(quantity), childNames.toString()})); 
                            ret = false;
                        }
                    }
                }

            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        
        return ret;
    }
}
