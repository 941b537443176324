/*
 * Keeps several rule settings as params: ordered lists of parent and child recipe group names, an
 * optional quantity, and a list of order type numbers. Getters walk numbered keys from 1 until one
 * is missing and resolve names with the store one at a time. List setters replace a whole list
 * under the params lock by removing every key of the prefix and writing 1..n.
 */
package com.selnoto.rule;

import com.selnoto.RecipeGroup;
import com.selnoto.Store;

import java.util.Vector;

public class CustomerOrderRecipeGroups extends Rule {
    public Vector<RecipeGroup> getParents(Store store) {
        Vector<RecipeGroup> groups = new Vector<RecipeGroup>();
        int i = 1;
        String name;
        // This keeps the stored order. A name the store does not resolve is skipped but the loop
        // goes on, since only a missing key ends it.
        do {
            name = getParam("PARENT_NAME_" + i);
            if (name != null) {
                RecipeGroup recipeGroup = store.getRecipeGroup(name);
                if (recipeGroup != null) {
                    groups.add(recipeGroup);
                }
            }
            i++;
        } while (name != null);
        return groups;
    }

    public void setParents(Vector<RecipeGroup> parents) {
        synchronized (params) {
            // Removing all old keys first means that shrinking from three parents to one leaves no
            // stale PARENT_NAME_2 or PARENT_NAME_3 behind.
            for (String key : getParamKeys("PARENT_NAME_")) {
                removeParam(key);
            }
            int i = 1;
            for (RecipeGroup group : parents) {
                addParam("PARENT_NAME_" + i, group.getName());
                i++;
            }
        }
    }

    public Vector<RecipeGroup> getChildren(Store store) {
        Vector<RecipeGroup> groups = new Vector<RecipeGroup>();
        int i = 1;
        String name;
        do {
            name = getParam("CHILD_NAME_" + i);
            if (name != null) {
                RecipeGroup recipeGroup = store.getRecipeGroup(name);
                if (recipeGroup != null) {
                    groups.add(recipeGroup);
                }
            }
            i++;
        } while (name != null);
        return groups;
    }

    public void setChildren(Vector<RecipeGroup> parents) {
        synchronized (params) {
            for (String key : getParamKeys("CHILD_NAME_")) {
                removeParam(key);
            }
            int i = 1;
            for (RecipeGroup group : parents) {
                addParam("CHILD_NAME_" + i, group.getName());
                i++;
            }
        }
    }

    public Integer getQuantity() {
        // Returns null when unset; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        return getParam("QUANTITY") == null ? null : Integer.parseInt(getParam("QUANTITY"));
    }

    public void setQuantity(int quantity) {
        addParam("QUANTITY", Integer.toString(quantity));
    }

    public Vector<Integer> getOrderTypes() {
        Vector<Integer> orderTypes = new Vector<Integer>();
        int i = 1;
        String orderType = getParam("ORDER_TYPE_" + i);
        while (orderType != null) {
            // Integer.valueOf throws NumberFormatException on a non-numeric stored value, which
            // aborts the whole list.
            orderTypes.addElement(Integer.valueOf(orderType));
            i++;
            orderType = getParam("ORDER_TYPE_" + i);
        }
        return orderTypes;
    }

    public void setOrderTypes(Vector<Integer> orderTypes) {
        synchronized (params) {
            for (String key : getParamKeys("ORDER_TYPE_")) {
                removeParam(key);
            }
            int index = 1;
            for (Integer orderType : orderTypes) {
                addParam("ORDER_TYPE_" + index, orderType.toString());
                index++;
            }
        }
    }

}
