/*
 * Extends the base non-discountable rule so its id can be set, with -1 leaving the id unchanged.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.touchscreen.SettableId;

public class NonDiscountableRecipeGroups extends com.selnoto.rule.NonDiscountableRecipeGroups implements SettableId {
    @Override
    public void setId(long id) {
        if(id != -1) {
            this.id = id;
        }
    }
}
