/*
 * Works out a donation amount as a percentage of the charges on the current order. apply registers
 * the rule with the order through order.add when a selection that is not a donation selection
 * passes the order-type and recipe-group filters. isSendable, under the order manager's lock,
 * resets the amount to zero and then adds the rounded share of each matching active selection's
 * charge. It never stops the order from being sent.
 */
package com.valvaza.touchscreen.rule;

import com.torberix.util.RoundingUtils;
import com.torberix.util.Status;
import com.valvaza.CustomerOrder;
import com.valvaza.MainSelection;
import com.valvaza.RecipeGroup;
import com.valvaza.Store;
import com.valvaza.touchscreen.DonationSelection;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.SettableId;

import java.util.Vector;

/**
 * The Donation rule.
 *
 */
public class Donation extends com.valvaza.rule.Donation implements SettableId
{
   public Donation()
   {
   }

   /**
    * An id of -1 is ignored and the current id is kept.
    */
   public void setId(long id)
   {
      if (id != -1)
      {
         this.id = id;
      }
   }

   public void apply(Store store, MainSelection ms)
   {
      // Donation selections never trigger this rule.
      if (!(ms instanceof DonationSelection))
      {
         Manager.getOrderManager().getOrderLock().lock();
         try
         {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null)
            {
               Vector<Integer> orderTypes = getOrderTypes();
               Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
               if (orderTypes.isEmpty() || orderTypes.contains(order.getType()))
               {
                  RecipeGroup recipeGroup = ms.getRecipe() == null ? null : store.getRecipeGroup(ms.getRecipe());
                  // Here an empty recipe-group list matches every selection.
                  if (recipeGroups.isEmpty() || recipeGroups.contains(recipeGroup))
                  {
                     order.add(this);
                  }
               }
            }
         } finally
         {
            Manager.getOrderManager().getOrderLock().unlock();
         }
      }
   }

   public boolean isSendable(Store store, Status status)
   {
      Manager.getOrderManager().getOrderLock().lock();
      try
      {
         CustomerOrder order = Manager.getOrderManager().getOrder();
         return isSendable(store, order, status);
      } finally
      {
         Manager.getOrderManager().getOrderLock().unlock();
      }
   }

   public boolean isSendable(Store store, CustomerOrder order, Status status)
   {
      Vector<Integer> orderTypes = getOrderTypes();
      Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
      // The amount is rebuilt from zero on each call, so repeated checks do not add up.
      setAmount(0);
      if (orderTypes.isEmpty() || orderTypes.contains(order.getType()))
      {
         for (MainSelection ms : order.getActiveSelections())
         {
            RecipeGroup recipeGroup = ms.getRecipe() == null ? null : store.getRecipeGroup(ms.getRecipe());
            if (recipeGroups.isEmpty() || recipeGroups.contains(recipeGroup))
            {
               // For example, a charge of 2000 with a percentage of 250 gives 2000 * 250 / 10000 =
               // 50.0, which is then rounded with the rule's rounding method.
               setAmount(getAmount() + RoundingUtils.round((double) (ms.getCharge() * getPercentage().intValue()) / 10000.0, getRoundingMethod()));
            }
         }
      }
      // Always returns true; this method only refreshes the amount.
      return true;
   }
}
