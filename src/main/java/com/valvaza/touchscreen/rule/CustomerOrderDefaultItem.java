/*
 * Adds a configured default main item to the current order as a new selection, and takes it off
 * again. apply does anything only when getDefaultItem returns an item, and it works while holding
 * the order manager's lock. It adds nothing when an active selection has a remote id that the
 * order's rule of the same name contains. Otherwise it checks the area and order-type filters,
 * builds the selection, runs the per-selection rules through RuleManager, records the add activity
 * and attaches the selection to the order. remove holds the same lock, finds the first such
 * selection, removes it and releases it.
 */
package com.valvaza.touchscreen.rule;

import com.valvaza.Area;
import com.valvaza.MainItem;
import com.valvaza.MainSelection;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.SettableId;
import com.valvaza.touchscreen.Store;

import java.util.Vector;

public class CustomerOrderDefaultItem extends com.valvaza.rule.CustomerOrderDefaultItem implements SettableId
{
   public CustomerOrderDefaultItem()
   {
   }

   /**
    * An id of -1 is ignored, so the current id is kept.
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
      MainItem defaultItem = getDefaultItem(store);
      if (defaultItem != null)
      {
         Manager.getOrderManager().getOrderLock().lock();
         try
         {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null)
            {
               Vector<Area> areas = getAreas(store);
               Vector<Integer> orderTypes = getOrderTypes();
               // The rule is looked up on the order by this rule's name, so it may be a different
               // instance from this one; when the order has no such rule, no existing selection
               // can match and a new one may be added.
               CustomerOrderDefaultItem rule = (CustomerOrderDefaultItem) order.getRule(getName());
               MainSelection selection = null;
               if (rule != null)
               {
                  for (MainSelection s : order.getActiveSelections())
                  {
                     if (rule.containsRemoteId(s.getRemoteId()))
                     {
                        selection = s;
                        break;
                     }
                  }
               }
               // An empty area list accepts any order, while a non-empty one needs the order to
               // have an area that is in the list; order types work the same way, with an empty
               // list accepting every type.
               if (selection == null && (areas.isEmpty() || order.getArea() != null && areas.contains(order.getArea())) && (orderTypes.isEmpty() || orderTypes.contains(order.getType())))
               {
                  selection = order.newSelection(defaultItem, store, (Menu) store.getMenu(defaultItem), Manager.getUser(), 1, 1, 1);
                  // The per-selection rules, here the tax-exempt taxes, are applied to the new
                  // selection before it is put on the order.
                  RuleManager.apply(store, selection);
                  Manager.fireAddItemActivity(selection, 1, store, Manager.getTerminal(), Manager.getUser(), false);
                  // The selection is first paired with this rule, then added to the order's
                  // selections.
                  order.add(this, selection);
                  order.add(selection);
               }
            }
         } finally
         {
            Manager.getOrderManager().getOrderLock().unlock();
         }
      }
   }

   public void remove(com.valvaza.Store store)
   {
      Manager.getOrderManager().getOrderLock().lock();
      try
      {
         com.valvaza.CustomerOrder order = Manager.getOrderManager().getOrder();
         if (order != null)
         {
            CustomerOrderDefaultItem rule = (CustomerOrderDefaultItem) order.getRule(getName());
            if (rule != null)
            {
               MainSelection selection = null;
               for (MainSelection s : order.getActiveSelections())
               {
                  if (rule.containsRemoteId(s.getRemoteId()))
                  {
                     selection = s;
                     break;
                  }
               }
               if (selection != null)
               {
                  // Only the first matching selection is removed; it is taken off the order before
                  // it is released.
                  order.remove(selection);
                  selection.release();
               }
            }
         }
      } finally
      {
         Manager.getOrderManager().getOrderLock().unlock();
      }
   }
}
