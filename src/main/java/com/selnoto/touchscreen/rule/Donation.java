/*
 * Tracks a charity donation computed as a percentage of the charges of matching selections. apply
 * runs for each new selection that is not a donation selection and registers this rule on the
 * order when the order type and the selection's recipe group match. isSendable then recomputes the
 * amount from every matching active selection and never blocks sending. Empty order-type and group
 * lists match everything.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.RecipeGroup;
import com.selnoto.Store;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.util.RoundingUtils;
import com.selnoto.util.Status;

import java.util.Vector;

public class Donation extends com.selnoto.rule.Donation implements SettableId {
    /**
     * A value of -1 keeps the existing id.
     */
    @Override
    public void setId(long id) {
        if(id != -1) {
            this.id = id;
        }
    }

    public void apply(Store store, MainSelection selection) {
        // Donation selections themselves never register the rule.
        if(!(selection instanceof DonationSelection)) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if(order != null) {
                    Vector<Integer> orderTypes = getOrderTypes();
                    Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
                    if (orderTypes.isEmpty() || orderTypes.contains(order.getType())) {
                        RecipeGroup recipeGroup = selection.getRecipe() == null ? 
                                null : store.getRecipeGroup(selection.getRecipe());
                        // A selection without a recipe matches only when the group list is empty.
                        if(recipeGroups.isEmpty() || recipeGroups.contains(recipeGroup)) {
                            order.add(this);
                        }
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
    }


    public boolean isSendable(Store store, Status status) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            return isSendable(store, Manager.getOrderManager().getOrder(), status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * The order must not be null, since its type is read without a check. The amount is reset to 0
     * first, so each call rebuilds it rather than adding to the last result.
     */
    public boolean isSendable(Store store, CustomerOrder order, Status status) {
        Vector<Integer> orderTypes = getOrderTypes();
        Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
        setAmount(0);
        if (orderTypes.isEmpty() || orderTypes.contains(order.getType())) {
            for(MainSelection selection : order.getActiveSelections()) {
                RecipeGroup recipeGroup = selection.getRecipe() == null ? 
                        null : store.getRecipeGroup(selection.getRecipe());
                // Example: a charge of 1250 with a stored percentage of 500, which is 5%, adds
                // 1250*500/10000 = 62.5, rounded by the rule's rounding method.
                if(recipeGroups.isEmpty() || recipeGroups.contains(recipeGroup)) {
                    // Percentage is scaled by 10000
                    setAmount(getAmount() + RoundingUtils.round(
                            (double)(selection.getCharge() * getPercentage().intValue()) / 10000.0, 
                            getRoundingMethod()));
                }
            }
        }
        // Always true: this rule only updates the amount and never stops an order.
        return true;
    }
}
