/*
 * Holds a rule's selected taxes, order types and recipe groups as numbered string params and
 * rebuilds object lists from them. Taxes and recipe groups are stored by name and read back by
 * scanning the store's own collections for matching names. Order types are stored as decimal
 * integers. Every setter deletes all keys of its prefix and writes the new list as 1..n inside one
 * block synchronized on params.
 */
package com.selnoto.rule;

import com.selnoto.RecipeGroup;
import com.selnoto.Store;
import com.selnoto.Tax;

import java.util.Enumeration;
import java.util.Vector;

public class CustomerOrderTaxExempt extends Rule {
    public Vector<Tax> getTaxes(Store store) {
        Vector<Tax> taxes = new Vector<Tax>();
        Vector<String> names = new Vector<String>();
        int i = 1;
        String name = getParam("TAX_NAME_" + i);
        // Names are gathered until the first missing index, so a gap ends the list early.
        while (name != null) {
            names.addElement(name);
            i++;
            name = getParam("TAX_NAME_" + i);
        }
        if (!names.isEmpty()) {
            Enumeration e = store.getTaxes();
            // Matching is by exact name, so the result is in the store's order and each enumerated
            // tax is added at most once. Stored names that no store tax carries are ignored.
            while (e.hasMoreElements()) {
                Tax tax = (Tax) e.nextElement();
                if (names.contains(tax.getName())) {
                    taxes.addElement(tax);
                }
            }
        }
        return taxes;
    }

    public void setTaxes(Vector<Tax> taxes) {
        synchronized (params) {
            for (String key : getParamKeys("TAX_NAME_")) {
                removeParam(key);
            }
            Enumeration<Tax> e = taxes.elements();
            int index = 1;
            while (e.hasMoreElements()) {
                Tax tax = e.nextElement();
                // Only the name is persisted, so getTaxes finds a tax only while its name in the
                // store still equals the stored one.
                addParam("TAX_NAME_" + index, tax.getName());
                index++;
            }
        }
    }

    public Vector<Integer> getOrderTypes() {
        Vector<Integer> orderTypes = new Vector<Integer>();
        int i = 1;
        String orderType = getParam("ORDER_TYPE_" + i);
        while (orderType != null) {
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
            Enumeration<Integer> e = orderTypes.elements();
            int index = 1;
            while (e.hasMoreElements()) {
                Integer orderType = e.nextElement();
                addParam("ORDER_TYPE_" + index, orderType.toString());
                index++;
            }
        }
    }

    public Vector<RecipeGroup> getRecipeGroups(Store store) {
        Vector<RecipeGroup> recipeGroups = new Vector<RecipeGroup>();
        Vector<String> recipeGroupNames = new Vector<String>();
        int i = 1;
        String recipeGroupName = getParam("RECIPE_GROUP_" + i);
        while (recipeGroupName != null) {
            recipeGroupNames.addElement(recipeGroupName);
            i++;
            recipeGroupName = getParam("RECIPE_GROUP_" + i);
        }
        // Here the store is scanned even when no names were read, and the result is then simply
        // empty.
        Enumeration e = store.getRecipeGroups();
        while (e.hasMoreElements()) {
            RecipeGroup recipeGroup = (RecipeGroup) e.nextElement();
            if (recipeGroupNames.contains(recipeGroup.getName())) {
                recipeGroups.addElement(recipeGroup);
            }
        }
        return recipeGroups;
    }

    public void setRecipeGroups(Vector<RecipeGroup> recipeGroups) {
        synchronized (params) {
            for (String key : getParamKeys("RECIPE_GROUP_")) {
                removeParam(key);
            }
            Enumeration<RecipeGroup> e = recipeGroups.elements();
            int index = 1;
            while (e.hasMoreElements()) {
                RecipeGroup recipeGroup = e.nextElement();
                // Recipe groups are written by name under RECIPE_GROUP_n, the same keys that
                // getRecipeGroups reads.
                addParam("RECIPE_GROUP_" + index, recipeGroup.getName());
                index++;
            }
        }
    }

}
