/*
 * Adds one named percentage selection to the current order when the order's area and type match,
 * and removes it again. The rule's name is also the selection's name, so at most one such
 * selection per rule name is added, and remove finds it by that name. The one-argument methods
 * take the order manager's lock and delegate to the two-argument ones, which take no lock of their
 * own. An empty area or order-type list matches every order.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.Area;
import com.selnoto.Tax;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;

import java.util.Enumeration;
import java.util.Vector;

public class PercentageDefaultItem extends com.selnoto.rule.PercentageDefaultItem implements SettableId {
    /**
     * An id of -1 is ignored.
     */
    @Override
    public void setId(long id) {
        if(id != -1) {
            this.id = id;
        }
    }

    /**
     * @inheritDoc
     */
    public void apply(Store store, CustomerOrder order) {
        // A percentage selection already present under this name means the rule was applied, so
        // nothing is added again; a null order is skipped.
        if(order != null && !order.containsPercentageSelection(getName())) {
            Vector<Area> areas = getAreas(store);
            Vector<Integer> orderTypes = getOrderTypes();
            // With a non-empty area list, an order without an area gets no selection.
            if ((areas.isEmpty() || 
                    (order.getArea() != null && areas.contains(order.getArea()))) &&
                    (orderTypes.isEmpty() || orderTypes.contains(order.getType()))) {
                PercentageSelection selection = new PercentageSelection(order);
                // initSelection runs before the fields are set; the selection then takes the
                // ordering user, seat 0, this rule's percentage and rounding method, and each
                // configured tax by name from the order.
                Manager.getOrderManager().initSelection(selection, true);
                selection.setName(getName());
                selection.setOrderedBy(Manager.getUser());
                selection.setSeat(0);
                selection.setPercentage(getPercentage());
                selection.setRoundingMethod(getRoundingMethod());
                for(Enumeration<Tax> e = getTaxes(store).elements() ; e.hasMoreElements() ;) {
                    selection.addDefault(order.getTax(e.nextElement().getName()));
                }
                order.add(selection);
            }
        }
    }

    /**
     * @inheritDoc
     */
    public void apply(Store store) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            apply(store, Manager.getOrderManager().getOrder());
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    public void remove(com.selnoto.Store store, com.selnoto.CustomerOrder order) {
        // Does nothing unless a selection with this rule's name exists; the selection is removed
        // from the order before it is released.
        if(order != null && order.containsPercentageSelection(getName())) {
            com.selnoto.PercentageSelection selection = order.getPercentageSelection(getName());
            order.remove(selection);
            selection.release();
        }
    }

    public void remove(com.selnoto.Store store) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            remove(store, Manager.getOrderManager().getOrder());
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

}
