/*
 * Attaches a store's listed taxes to order selections as defaults, and detaches them, for orders
 * whose type matches. Each method holds the order manager's lock, maps each configured tax to the
 * order's own tax entry by name, and tests each selection's recipe group. Selections without a
 * group, or whose group is in the rule's list, are affected. apply covers every active selection,
 * the two-argument apply covers one given selection, and remove undoes apply for selections whose
 * menu item can be found. An empty order-type list matches every order, but an empty group list
 * matches only selections without a recipe group.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.CustomerOrder;
import com.selnoto.CustomerOrderTax;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.Menu;
import com.selnoto.RecipeGroup;
import com.selnoto.Store;
import com.selnoto.Tax;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.SettableId;

import java.util.Enumeration;
import java.util.Vector;

public class CustomerOrderTaxExempt extends com.selnoto.rule.CustomerOrderTaxExempt implements SettableId {
    /**
     * Ids of -1 are ignored.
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
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                Vector<Integer> orderTypes = getOrderTypes();
                if(orderTypes.isEmpty() || orderTypes.contains(order.getType())) {
                    Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
                    // Taxes form the outer loop, so each matching selection gets one addDefault
                    // call per configured tax.
                    for(Enumeration<Tax> e = getTaxes(store).elements() ; e.hasMoreElements() ;) {
                        // The order's tax entry with the same name, not the store's Tax object, is
                        // what gets attached to selections.
                        CustomerOrderTax taxExempt = order.getTax(e.nextElement().getName());
                        for(MainSelection selection : order.getActiveSelections()) {
                            // A selection with no recipe has no group and so always receives the
                            // tax.
                            RecipeGroup recipeGroup = selection.getRecipe() == null ? null : store.getRecipeGroup(selection.getRecipe());
                            //
                            // If there is no recipe group or if the list is contained in the list of groups, 
                            // then include the tax
                            //
                            if(recipeGroup == null || recipeGroups.contains(recipeGroup)) {
                                selection.addDefault(taxExempt);
                            }
                        }
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Undoes apply. Selections whose menu or item can't be found keep the tax.
     */
    public void remove(Store store) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                Vector<Integer> orderTypes = getOrderTypes();
                if(orderTypes.isEmpty() || orderTypes.contains(order.getType())) {
                    Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
                    for(Enumeration<Tax> e = getTaxes(store).elements() ; e.hasMoreElements() ;) {
                        Tax tax = e.nextElement();
                        CustomerOrderTax taxExempt = order.getTax(tax.getName());
                        for(MainSelection selection : order.getActiveSelections()) {
                            // The menu is looked up by the selection's menu id; a missing menu or
                            // a missing recipe gives no item, and such a selection is skipped.
                            Menu menu = store.getMenu(selection.getMenuId());
                            MainItem item = menu != null && selection.getRecipe() != null ?
                                    menu.getMainItem(selection.getRecipe()) : null;
                            RecipeGroup recipeGroup = selection.getRecipe() == null ? null : store.getRecipeGroup(selection.getRecipe());
                            // This check is the only difference from apply: the tax stays on
                            // selections whose item cannot be resolved.
                            if(item != null) {
                                //
                                // If there is no recipe group or if the list is contained in the list of groups, 
                                // then exclude the tax
                                //
                                if(recipeGroup == null || recipeGroups.contains(recipeGroup)) {
                                    selection.removeDefault(taxExempt);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Apply this rule on the current selection
     * @param store the store
     * @param selection the current selection
     */
    public void apply(Store store, MainSelection selection) {
        // Works on the given selection alone, without walking the order's selections, so it can
        // run as soon as a selection is created, as CustomerOrderDefaultItem does through
        // RuleManager.apply.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                Vector<Integer> orderTypes = getOrderTypes();
                if(orderTypes.isEmpty() || orderTypes.contains(order.getType())) {
                    Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
                    for(Enumeration<Tax> e = getTaxes(store).elements() ; e.hasMoreElements() ;) {
                        Tax tax = e.nextElement();
                        // The group lookup does not depend on the tax but is repeated for each
                        // tax.
                        RecipeGroup recipeGroup = selection.getRecipe() == null ? null : store.getRecipeGroup(selection.getRecipe());
                        //
                        // If there is no recipe group or if the list is contained in the list of groups, 
                        // then include the tax
                        //
                        if(recipeGroup == null || recipeGroups.contains(recipeGroup)) {
                            // The order's tax is looked up by name for each tax, as in apply.
                            selection.addDefault(order.getTax(tax.getName()));
                        }
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

}
