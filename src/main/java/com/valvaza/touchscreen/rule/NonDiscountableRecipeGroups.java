/*
 * A touchscreen form of the non-discountable recipe groups rule with a settable id; an id of -1
 * leaves the current id unchanged.
 */
package com.valvaza.touchscreen.rule;

import com.valvaza.touchscreen.SettableId;

public class NonDiscountableRecipeGroups extends com.valvaza.rule.NonDiscountableRecipeGroups implements SettableId
{
   public NonDiscountableRecipeGroups()
   {
   }

   public void setId(long id)
   {
      if (id != -1)
      {
         this.id = id;
      }
   }
}
