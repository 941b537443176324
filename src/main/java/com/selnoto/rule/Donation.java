/*
 * Keeps a donation rule's settings in params: percentage, rounding method code, charity name,
 * fixed amount, and numbered lists of order types and recipe groups. Scalars read back with
 * different defaults: an unset percentage is null, an unset amount is 0, and an unset rounding
 * method throws. List setters clear every key of their prefix and rewrite 1..n while holding the
 * params lock. Recipe groups are resolved by scanning the store for matching names.
 */
package com.selnoto.rule;

import com.selnoto.Charity;
import com.selnoto.RecipeGroup;
import com.selnoto.Store;

import java.util.Enumeration;
import java.util.Vector;

public class Donation extends Rule {
    public Integer getPercentage() {
        String percentage = getParam("PERCENTAGE");
        // Null means no percentage is set, so callers must check before unboxing.
        return percentage == null ? null : Integer.valueOf(percentage);
    }

    public void setPercentage(int percentage) {
        synchronized (params) {
            addParam("PERCENTAGE", Integer.toString(percentage));
        }
    }

    public int getRoundingMethod() {
        // There is no default: Integer.parseInt(null) throws NumberFormatException when
        // ROUNDING_METHOD was never set.
        return Integer.parseInt(getParam("ROUNDING_METHOD"));
    }

    public void setRoundingMethod(int roundingMethod) {
        addParam("ROUNDING_METHOD", Integer.toString(roundingMethod));
    }

    public String getCharity() {
        // Returns the stored name only; no Charity object is resolved.
        return getParam("CHARITY");
    }

    public void setCharity(Charity charity) {
        synchronized (params) {
            // Both setCharity overloads write the same CHARITY key, so the last call wins.
            addParam("CHARITY", charity.getName());
        }
    }

    public void setCharity(String name) {
        synchronized (params) {
            addParam("CHARITY", name);
        }
    }

    public long getAmount() {
        String amount = getParam("AMOUNT");
        // Zero is also the value for an unset amount, so a stored "0" and no entry read the same.
        return amount == null ? 0 : Long.parseLong(amount);
    }

    public void setAmount(long amount) {
        synchronized (params) {
            addParam("AMOUNT", Long.toString(amount));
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
                // Clearing all ORDER_TYPE_ keys first keeps a shorter new list from leaving older
                // higher-numbered entries readable.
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
        Enumeration e = store.getRecipeGroups();
        // The result order follows the store, not the RECIPE_GROUP_n order.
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
                addParam("RECIPE_GROUP_" + index, recipeGroup.getName());
                index++;
            }
        }
    }

}
