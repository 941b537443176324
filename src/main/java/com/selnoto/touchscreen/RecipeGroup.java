/*
 * Touchscreen recipe group that shows its name as its text and tells whether any
 * NonCompableRecipeGroups rule in the store lists it.
 */
package com.selnoto.touchscreen;

import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.rule.NonCompableRecipeGroups;

import java.util.Enumeration;

public class RecipeGroup extends com.selnoto.RecipeGroup {

    protected RecipeGroup(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * True unless some rule's groups include this group, and the loop stops at the first such
     * rule.
     */
    public boolean isCompable(Store store) {
        Enumeration<Rule> rulesListEnumerator = store.getRules(NonCompableRecipeGroups.class.getName()).elements();
        boolean compable = true;
        while(rulesListEnumerator.hasMoreElements() && compable) {
            NonCompableRecipeGroups nonCompableRecipeGroups = (NonCompableRecipeGroups)rulesListEnumerator.nextElement();
            if(nonCompableRecipeGroups.getRecipeGroups(store).contains(this)) {
                compable = false;
            }
        }
        return compable;
    }
}
