/*
 * Stops an order from being sent when the selections in the child recipe groups are too few for
 * those in the parent groups. isSendable reads the rule's parent and child groups, then sums the
 * selection quantities on each side of the current order while holding the order manager's lock.
 * It compares the child total with the parent total times the rule's quantity. On a shortfall it
 * writes a localized error into the caller's Status, with the group names joined by "/" and the
 * quantity, and returns false.
 */
package com.valvaza.touchscreen.rule;

import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.CustomerOrder;
import com.valvaza.RecipeGroup;
import com.valvaza.Store;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.SettableId;

import java.util.Vector;

/**
 * The CustomerOrderRecipeGroups rule.
 *
 */
public class CustomerOrderRecipeGroups extends com.valvaza.rule.CustomerOrderRecipeGroups implements SettableId
{
   public CustomerOrderRecipeGroups()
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

   public boolean isSendable(Store store, Status status)
   {
      boolean result = true;
      Vector<RecipeGroup> parents = getParents(store);
      Vector<RecipeGroup> children = getChildren(store);
      // With no child groups nothing is checked and the result stays true.
      if (parent != null && !children.isEmpty())
      {
         Manager.getOrderManager().getOrderLock().lock();
         try
         {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null)
            {
               // Only order types in the rule's list are checked; here an empty list matches no
               // order, so the order stays sendable.
               if (getOrderTypes().contains(order.getType()))
               {
                  int quantity = getQuantity();
                  int numOfParents = 0;
                  for (RecipeGroup parent : parents)
                  {
                     numOfParents += order.getSelectionQuantity(parent);
                  }
                  int numOfChildren = 0;
                  for (RecipeGroup child : children)
                  {
                     numOfChildren += order.getSelectionQuantity(child);
                  }
                  // For example, 2 parent selections with a quantity of 3 need at least 6 child
                  // selections: 5 fails and 6 passes.
                  if (numOfChildren < numOfParents * quantity)
                  {
                     ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
                     StringBuilder parentsBuff = new StringBuilder();
                     StringBuilder childrenBuff = new StringBuilder();
                     for (RecipeGroup p : parents)
                     {
                        if (parentsBuff.length() > 0)
                        {
                           parentsBuff.append("/");
                        }
                        parentsBuff.append(p.getName());
                     }
                     for (RecipeGroup c : children)
                     {
                        if (childrenBuff.length() > 0)
                        {
                           childrenBuff.append("/");
                        }
                        childrenBuff.append(c.getName());
                     }
                     // The arguments fill the message in this order: the parent names, the
                     // required count per parent, then the child names.
                     String[] args = new String[]{parentsBuff.toString(), Integer.toString(quantity), childrenBuff.toString()};
                     status.setError(true);
                     status.setMessage(resourceBundle.getString("FOR_EACH_PARENT_YOU_NEED_X_OF_CHILD", args));
                     result = false;
                  }
               }
            }
         } finally
         {
            Manager.getOrderManager().getOrderLock().unlock();
         }
      }
      return result;
   }
}
