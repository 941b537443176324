/*
 * Keeps a percentage rule's settings as params: a required percentage and rounding method code,
 * plus numbered lists of area ids, order types and tax names. List getters read keys from 1 up to
 * the first missing index. Areas and taxes are then matched against the store's collections, and
 * the scan is skipped when nothing is stored. List setters remove every key of their prefix and
 * rewrite 1..n while holding the params lock.
 */
package com.selnoto.rule;

import com.selnoto.Area;
import com.selnoto.Store;
import com.selnoto.Tax;

import java.util.Enumeration;
import java.util.Vector;

public class PercentageDefaultItem extends Rule {
    public int getPercentage() {
        // Both scalars are required: when one is unset, Integer.parseInt(null) throws
        // NumberFormatException rather than returning a default.
        return Integer.parseInt(getParam("PERCENTAGE"));
    }

    public void setPercentage(int percentage) {
        // The value is stored as a decimal string without a range check, so any int, negative
        // included, is kept as given.
        addParam("PERCENTAGE", Integer.toString(percentage));
    }

    public int getRoundingMethod() {
        return Integer.parseInt(getParam("ROUNDING_METHOD"));
    }

    public void setRoundingMethod(int roundingMethod) {
        addParam("ROUNDING_METHOD", Integer.toString(roundingMethod));
    }

    public Vector<Area> getAreas(Store store) {
        Vector<Area> areas = new Vector<Area>();
        Vector<String> areaIds = new Vector<String>();
        int i = 1;
        String id = getParam("AREA_ID_" + i);
        while (id != null) {
            areaIds.addElement(id);
            i++;
            id = getParam("AREA_ID_" + i);
        }
        // With no ids stored, the store is not scanned and the result is empty.
        if (!areaIds.isEmpty()) {
            Enumeration e = store.getAreas();
            while (e.hasMoreElements()) {
                Area area = (Area) e.nextElement();
                // Ids are compared as decimal strings, so AREA_ID_1 = "7" matches an area whose id
                // is 7L, while "07" would match none.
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
                // Removing every AREA_ID_ key first means that replacing three areas with one
                // leaves only AREA_ID_1, with no stale AREA_ID_2 or AREA_ID_3.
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
            // A non-numeric stored value throws NumberFormatException from Integer.valueOf.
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

    public Vector<Tax> getTaxes(Store store) {
        Vector<Tax> taxes = new Vector<Tax>();
        Vector<String> names = new Vector<String>();
        int i = 1;
        String name = getParam("TAX_NAME_" + i);
        while (name != null) {
            names.addElement(name);
            i++;
            name = getParam("TAX_NAME_" + i);
        }
        if (!names.isEmpty()) {
            Enumeration e = store.getTaxes();
            while (e.hasMoreElements()) {
                Tax tax = (Tax) e.nextElement();
                // Taxes match by exact name and come back in the store's order; stored names with
                // no store tax are dropped.
                if (names.contains(tax.getName())) {
                    taxes.addElement(tax);
                }
            }
        }
        return taxes;
    }

    public void setTaxes(Vector<Tax> taxes) {
        synchronized (params) {
            for (String key : getParamKeys("TAX_NAME_")) {
                removeParam(key);
            }
            Enumeration<Tax> e = taxes.elements();
            int index = 1;
            while (e.hasMoreElements()) {
                Tax tax = e.nextElement();
                addParam("TAX_NAME_" + index, tax.getName());
                index++;
            }
        }
    }

}
