/*
 * Persists a set of recipe groups as numbered name params and rebuilds it against a store.
 * getRecipeGroups reads names from RECIPE_GROUP_1 up to the first gap, then scans every store
 * recipe group and keeps those whose name is in that list, in the store's order. setRecipeGroups
 * rewrites the whole list as 1..n under the params lock.
 */
package com.selnoto.rule;

import com.selnoto.RecipeGroup;
import com.selnoto.Store;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Its own params are the numbered RECIPE_GROUP_n names.
 */
public class NonCompableRecipeGroups extends Rule {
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
        while (e.hasMoreElements()) {
            RecipeGroup recipeGroup = (RecipeGroup) e.nextElement();
            // Names that no store group has are dropped silently, and an empty name list yields an
            // empty result after a full scan.
            if (recipeGroupNames.contains(recipeGroup.getName())) {
                recipeGroups.addElement(recipeGroup);
            }
        }
        return recipeGroups;
    }

    public void setRecipeGroups(Vector<RecipeGroup> recipeGroups) {
        synchronized (params) {
            // Only the RECIPE_GROUP_ keys are replaced; remote ids and other params stay.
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
