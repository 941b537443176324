/*
 * Attaches the order's taxes named by this rule to selections in chosen recipe groups, and
 * detaches them again. Each method holds the order manager's lock and skips orders whose type is
 * not in the rule's list, where an empty list accepts every type. Each rule tax is mapped to the
 * order's tax of the same name before it is passed to addDefault or removeDefault on a selection.
 * apply(Store) walks every active selection, apply(Store, MainSelection) handles one selection as
 * it is added, and remove(Store) undoes the order-wide pass.
 */
package com.valvaza.touchscreen.rule;

import com.valvaza.CustomerOrder;
import com.valvaza.CustomerOrderTax;
import com.valvaza.MainItem;
import com.valvaza.MainSelection;
import com.valvaza.Menu;
import com.valvaza.RecipeGroup;
import com.valvaza.Store;
import com.valvaza.Tax;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.SettableId;

import java.util.Enumeration;
import java.util.Vector;

public class CustomerOrderTaxExempt extends com.valvaza.rule.CustomerOrderTaxExempt implements SettableId
{
   public CustomerOrderTaxExempt()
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

   public void apply(Store store)
   {
      Manager.getOrderManager().getOrderLock().lock();
      try
      {
         CustomerOrder order = Manager.getOrderManager().getOrder();
         if (order != null)
         {
            Vector<Integer> orderTypes = getOrderTypes();
            // Unlike the order-type list, an empty recipe-group list does not mean all groups:
            // only selections with no recipe, or whose recipe has no group, then match.
            Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
            if (orderTypes.isEmpty() || orderTypes.contains(order.getType()))
            {
               for (Enumeration<Tax> e = getTaxes(store).elements(); e.hasMoreElements(); )
               {
                  Tax tax = e.nextElement();
                  // The order's tax is looked up once for each rule tax and used for every
                  // matching selection.
                  CustomerOrderTax orderTax = order.getTax(tax.getName());
                  for (MainSelection ms : order.getActiveSelections())
                  {
                     // A selection without a recipe counts as having no group, so it matches
                     // whenever the order type passes.
                     RecipeGroup recipeGroup = ms.getRecipe() == null ? null : store.getRecipeGroup(ms.getRecipe());
                     if (recipeGroup == null || recipeGroups.contains(recipeGroup))
                     {
                        ms.addDefault(orderTax);
                     }
                  }
               }
            }
         }
      } finally
      {
         Manager.getOrderManager().getOrderLock().unlock();
      }
   }

   public void remove(Store store)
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
               for (Enumeration<Tax> e = getTaxes(store).elements(); e.hasMoreElements(); )
               {
                  Tax tax = e.nextElement();
                  CustomerOrderTax orderTax = order.getTax(tax.getName());
                  for (MainSelection ms : order.getActiveSelections())
                  {
                     Menu menu = store.getMenu(ms.getMenuId());
                     // Both the menu and the recipe are needed to find the main item; if either is
                     // missing, mainItem stays null.
                     MainItem mainItem = menu == null || ms.getRecipe() == null ? null : menu.getMainItem(ms.getRecipe());
                     RecipeGroup recipeGroup = ms.getRecipe() == null ? null : store.getRecipeGroup(ms.getRecipe());
                     // The tax is left on a selection whose menu or main item cannot be found.
                     if (mainItem != null)
                     {
                        if (recipeGroup == null || recipeGroups.contains(recipeGroup))
                        {
                           ms.removeDefault(orderTax);
                        }
                     }
                  }
               }
            }
         }
      } finally
      {
         Manager.getOrderManager().getOrderLock().unlock();
      }
   }

   /**
    * Runs the same test as the order-wide apply but for a single selection, and RuleManager.apply
    * calls it when a selection is added; unlike remove, it does not look up the menu or the main
    * item.
    */
   public void apply(Store store, MainSelection ms)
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
               for (Enumeration<Tax> e = getTaxes(store).elements(); e.hasMoreElements(); )
               {
                  Tax tax = e.nextElement();
                  RecipeGroup recipeGroup = ms.getRecipe() == null ? null : store.getRecipeGroup(ms.getRecipe());
                  if (recipeGroup == null || recipeGroups.contains(recipeGroup))
                  {
                     ms.addDefault(order.getTax(tax.getName()));
                  }
               }
            }
         }
      } finally
      {
         Manager.getOrderManager().getOrderLock().unlock();
      }
   }
}
