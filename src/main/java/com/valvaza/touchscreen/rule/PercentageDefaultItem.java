/*
 * Adds a named percentage selection to the current order, and removes it. apply holds the order
 * manager's lock and adds at most one selection per rule name. It does nothing when the order
 * already holds a percentage selection with this name or when the area and order-type filters
 * fail. Otherwise it builds a PercentageSelection with the rule's name, percentage, rounding
 * method and taxes. remove finds the selection by name, takes it off the order and releases it.
 */
package com.valvaza.touchscreen.rule;

import com.valvaza.Area;
import com.valvaza.Tax;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.PercentageSelection;
import com.valvaza.touchscreen.SettableId;
import com.valvaza.touchscreen.Store;

import java.util.Enumeration;
import java.util.Vector;

public class PercentageDefaultItem extends com.valvaza.rule.PercentageDefaultItem implements SettableId
{
   public PercentageDefaultItem()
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
         if (order != null && !order.containsPercentageSelection(getName()))
         {
            Vector<Area> areas = getAreas(store);
            Vector<Integer> orderTypes = getOrderTypes();
            // Empty area or order-type lists accept any order; a non-empty area list needs the
            // order's area to be set and to be in the list.
            if ((areas.isEmpty() || order.getArea() != null && areas.contains(order.getArea())) && (orderTypes.isEmpty() || orderTypes.contains(new Integer(order.getType()))))
            {
               PercentageSelection ps = new PercentageSelection(order);
               // The order manager initialises the selection before the name, user, seat,
               // percentage and rounding method are set below.
               Manager.getOrderManager().initSelection(ps, true);
               ps.setName(getName());
               ps.setOrderedBy(Manager.getUser());
               ps.setSeat(0);
               ps.setPercentage(getPercentage());
               ps.setRoundingMethod(getRoundingMethod());
               for (Enumeration<Tax> e = getTaxes(store).elements(); e.hasMoreElements(); )
               {
                  // Each rule tax is mapped to the order's tax of the same name.
                  ps.addDefault(order.getTax(e.nextElement().getName()));
               }
               order.add(ps);
            }
         }
      } finally
      {
         Manager.getOrderManager().getOrderLock().unlock();
      }
   }

   public void remove(com.valvaza.Store store)
   {
      Manager.getOrderManager().getOrderLock().lock();
      try
      {
         com.valvaza.CustomerOrder order = Manager.getOrderManager().getOrder();
         if (order != null && order.containsPercentageSelection(getName()))
         {
            com.valvaza.PercentageSelection ps = order.getPercentageSelection(getName());
            order.remove(ps);
            ps.release();
         }
      } finally
      {
         Manager.getOrderManager().getOrderLock().unlock();
      }
   }
}
