/*
 * Stores a rule's settings as string params and turns them back into store objects: one default
 * item id, an ordered list of area ids and an ordered list of order type numbers. Each getter
 * reads numbered keys from 1 upward and, for areas, matches them against the store. Each list
 * setter first deletes every key of its prefix, then writes the new list as 1..n.
 */
package com.selnoto.rule;

import com.selnoto.Area;
import com.selnoto.MainItem;
import com.selnoto.Store;

import java.util.Enumeration;
import java.util.Vector;

public class CustomerOrderDefaultItem extends Rule {
    public MainItem getDefaultItem(Store store) {
        // An absent param gives null. A present id must parse as a long or Long.parseLong throws,
        // and the cast requires the store's item to be a MainItem.
        String id = getParam("DEFAULT_ITEM_ID");
        return id == null ? null : (MainItem) store.getItem(Long.parseLong(id));
    }

    public void setDefaultItem(MainItem item) {
        addParam("DEFAULT_ITEM_ID", Long.toString(item.getId()));
    }

    public Vector<Area> getAreas(Store store) {
        Vector<Area> areas = new Vector<Area>();
        Vector<String> areaIds = new Vector<String>();
        int i = 1;
        String id = getParam("AREA_ID_" + i);
        // Reading stops at the first missing index, so with AREA_ID_1 and AREA_ID_3 set only
        // AREA_ID_1 is read.
        while (id != null) {
            areaIds.addElement(id);
            i++;
            id = getParam("AREA_ID_" + i);
        }
        if (!areaIds.isEmpty()) {
            Enumeration e = store.getAreas();
            // The result follows the store's area order, not the stored order, and ids with no
            // matching area are dropped.
            while (e.hasMoreElements()) {
                Area area = (Area) e.nextElement();
                if (areaIds.contains(Long.toString(area.getId()))) {
                    areas.addElement(area);
                }
            }
        }
        return areas;
    }

    public void setAreas(Vector<Area> areas) {
        synchronized (params) {
            for (String key : getParamKeys("AREA_ID_")) {
                removeParam(key);
            }
            Enumeration<Area> e = areas.elements();
            int index = 1;
            while (e.hasMoreElements()) {
                Area area = e.nextElement();
                addParam("AREA_ID_" + index, Long.toString(area.getId()));
                index++;
            }
        }
    }

    public Vector<Integer> getOrderTypes() {
        Vector<Integer> orderTypes = new Vector<Integer>();
        int i = 1;
        String orderType = getParam("ORDER_TYPE_" + i);
        while (orderType != null) {
            orderTypes.addElement(Integer.valueOf(orderType));
            i++;
            orderType = getParam("ORDER_TYPE_" + i);
        }
        return orderTypes;
    }

    public void setOrderTypes(Vector<Integer> orderTypes) {
        synchronized (params) {
            for (String key : getParamKeys("ORDER_TYPE_")) {
                removeParam(key);
            }
            Enumeration<Integer> e = orderTypes.elements();
            int index = 1;
            while (e.hasMoreElements()) {
                Integer orderType = e.nextElement();
                addParam("ORDER_TYPE_" + index, orderType.toString());
                index++;
            }
        }
    }

}
