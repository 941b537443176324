/*
 * Holds the values a cash-out of a cash drawer carries and converts them to and from a flat map
 * through MappingFactory. read lets the superclass load its fields first, then copies the scalar
 * values with the factory's typed getters and rebuilds three per-currency maps whose numbers
 * arrive as strings. write mirrors this: it calls the superclass, puts the scalars, and turns
 * every number in the maps back into a decimal string. Both methods must use the same keys for a
 * round trip to work. An empty map is not written, so reading that output leaves the field at
 * whatever it held before, which is null on a new object.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CashOutCashDrawer extends MappableAdapter {
    protected Long cashDrawer;
    protected Long postponedCashInOutUser;
    protected Date postponedCashInOutCashInDate;
    protected Date postponedCashInOutCashOutDate;
    protected Long safe;
    protected boolean ignoreCashOutLastCashDrawer;
    /**
     * Count per currency code. read always fills it with a TreeMap, so keys come back sorted, but
     * the setter accepts any Map.
     */
    protected Map<String, Integer> cashOutCountByCurrencyCode;
    protected Map<String, Long> cashOutAmountByCurrencyCode;
    /**
     * Maps each currency code to a sorted map from a Long key to an Integer value. Both levels are
     * TreeMaps, so iteration is by code and then by numeric key.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDownByCurrencyCode;

    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory f, Map map) throws Exception {
        // Superclass fields are read from the same map before this class reads its own keys.
        super.read(f, map);
        setCashDrawer(f.getLong(map, "cashDrawer"));
        setPostponedCashInOutUser(f.getLong(map, "postponedCashInOutUser"));
        setPostponedCashInOutCashInDate(f.getDate(map, "postponedCashInOutCashInDate"));
        setPostponedCashInOutCashOutDate(f.getDate(map, "postponedCashInOutCashOutDate"));
        setSafe(f.getLong(map, "safe"));
        setIgnoreCashOutLastCashDrawer(f.getBoolean(map, "ignoreCashOutLastCashDrawer"));

        // A missing key leaves the field unchanged rather than clearing it. Values arrive as
        // strings, e.g. {"USD":"3"} becomes {USD=3}. A non-numeric value makes Integer.parseInt
        // throw out of read, after the scalar setters above have already run.
        if(map.get("cashOutCountByCurrencyCode") != null) {
            TreeMap<String, Integer> cashOutCountByCurrencyCode = new TreeMap<String, Integer>();
            // The cast is unchecked, so values that are not Strings fail with ClassCastException
            // while iterating.
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("cashOutCountByCurrencyCode")).entrySet()) {
                cashOutCountByCurrencyCode.put(entry.getKey(), Integer.parseInt(entry.getValue()));
            }
            setCashOutCountByCurrencyCode(cashOutCountByCurrencyCode);
        }

        if(map.get("cashOutAmountByCurrencyCode") != null) {
            TreeMap<String, Long> cashOutAmountByCurrencyCode = new TreeMap<String, Long>();
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("cashOutAmountByCurrencyCode")).entrySet()) {
                // Amounts are parsed as long, so values beyond the int range are accepted here,
                // unlike the counts above.
                cashOutAmountByCurrencyCode.put(entry.getKey(), Long.parseLong(entry.getValue()));
            }
            setCashOutAmountByCurrencyCode(cashOutAmountByCurrencyCode);
        }

        // Both levels hold strings, e.g. {"EUR":{"500":"2"}} becomes {EUR={500=2}}, with inner
        // keys ordered numerically.
        if(map.get("cashOutBreakDownByCurrencyCode") != null) {
            TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDownByCurrencyCode = new TreeMap<String, TreeMap<Long, Integer>>();
            for(Map.Entry<String, Map<String, String>> entry : ((Map<String, Map<String, String>>)map.get("cashOutBreakDownByCurrencyCode")).entrySet()) {
                TreeMap<Long, Integer> breakDown = new TreeMap<Long, Integer>();
                // The inner map is added to the outer one before it is filled. The outer map holds
                // the same reference, so the entries added below still appear.
                cashOutBreakDownByCurrencyCode.put(entry.getKey(), breakDown);
                for(Map.Entry<String, String> billAmt : entry.getValue().entrySet()) {
                    breakDown.put(Long.parseLong(billAmt.getKey()), Integer.parseInt(billAmt.getValue()));
                }
            }
            setCashOutBreakDownByCurrencyCode(cashOutBreakDownByCurrencyCode);
        }
    }

    @Override
    public Map write(MappingFactory f, boolean subset) {
        // The subset flag is only passed on to the superclass; this class writes all of its own
        // keys either way.
        Map map = super.write(f, subset);
        f.put(map, "cashDrawer", getCashDrawer());
        f.put(map, "postponedCashInOutUser", getPostponedCashInOutUser());
        f.put(map, "postponedCashInOutCashInDate", getPostponedCashInOutCashInDate());
        f.put(map, "postponedCashInOutCashOutDate", getPostponedCashInOutCashOutDate());
        f.put(map, "safe", getSafe());
        f.put(map, "ignoreCashOutLastCashDrawer", isIgnoreCashOutLastCashDrawer());

        // A null or empty map is skipped, so no key is written. read then treats the missing key
        // as "leave unchanged".
        if(cashOutCountByCurrencyCode != null && !cashOutCountByCurrencyCode.isEmpty()) {
            // The output is a HashMap, so the sorted order of the source TreeMap is not kept in
            // the written map.
            Map cashOutCountByCurrencyCodeMap = new HashMap<String, String>();
            map.put("cashOutCountByCurrencyCode", cashOutCountByCurrencyCodeMap);
            for(Map.Entry<String, Integer> entry : cashOutCountByCurrencyCode.entrySet()) {
                // Counts are stored as decimal strings, the form Integer.parseInt expects in read.
                cashOutCountByCurrencyCodeMap.put(entry.getKey(), entry.getValue().toString());
            }
        }

        if(cashOutAmountByCurrencyCode != null && !cashOutAmountByCurrencyCode.isEmpty()) {
            Map cashOutAmountByCurrencyCodeMap = new HashMap<String, String>();
            map.put("cashOutAmountByCurrencyCode", cashOutAmountByCurrencyCodeMap);
            for(Map.Entry<String, Long> entry : cashOutAmountByCurrencyCode.entrySet()) {
                cashOutAmountByCurrencyCodeMap.put(entry.getKey(), entry.getValue().toString());
            }
        }

        if(cashOutBreakDownByCurrencyCode != null && !cashOutBreakDownByCurrencyCode.isEmpty()) {
            // Inner maps also become HashMaps of strings, e.g. {EUR={500=2}} is written as
            // {"EUR":{"500":"2"}}.
            Map cashOutBreakDownByCurrencyCodeMap = new HashMap<String, HashMap<String, String>>();
            map.put("cashOutBreakDownByCurrencyCode", cashOutBreakDownByCurrencyCodeMap);
            for(Map.Entry<String, TreeMap<Long, Integer>> entry : cashOutBreakDownByCurrencyCode.entrySet()) {
                Map breakDown = new HashMap<String, String>();
                cashOutBreakDownByCurrencyCodeMap.put(entry.getKey(), breakDown);
                for(Map.Entry<Long, Integer> billAmt : entry.getValue().entrySet()) {
                    // Each Long key is written as a decimal string, which Long.parseLong turns
                    // back into a key in read.
                    breakDown.put(billAmt.getKey().toString(), billAmt.getValue().toString());
                }
            }
        }

        return map;
    }

    public Long getCashDrawer() {
        return cashDrawer;
    }

    public void setCashDrawer(Long cashDrawer) {
        this.cashDrawer = cashDrawer;
    }

    public Long getPostponedCashInOutUser() {
        return postponedCashInOutUser;
    }

    public void setPostponedCashInOutUser(Long postponedCashInOutUser) {
        this.postponedCashInOutUser = postponedCashInOutUser;
    }

    public Date getPostponedCashInOutCashInDate() {
        return postponedCashInOutCashInDate;
    }

    public void setPostponedCashInOutCashInDate(Date postponedCashInOutCashInDate) {
        this.postponedCashInOutCashInDate = postponedCashInOutCashInDate;
    }

    public Date getPostponedCashInOutCashOutDate() {
        return postponedCashInOutCashOutDate;
    }

    public void setPostponedCashInOutCashOutDate(Date postponedCashInOutCashOutDate) {
        this.postponedCashInOutCashOutDate = postponedCashInOutCashOutDate;
    }

    public Long getSafe() {
        return safe;
    }

    public void setSafe(Long safe) {
        this.safe = safe;
    }

    public boolean isIgnoreCashOutLastCashDrawer() {
        return ignoreCashOutLastCashDrawer;
    }

    public void setIgnoreCashOutLastCashDrawer(boolean ignoreCashOutLastCashDrawer) {
        this.ignoreCashOutLastCashDrawer = ignoreCashOutLastCashDrawer;
    }

    public Map<String, Integer> getCashOutCountByCurrencyCode() {
        return cashOutCountByCurrencyCode;
    }

    public void setCashOutCountByCurrencyCode(Map<String, Integer> cashOutCountByCurrencyCode) {
        this.cashOutCountByCurrencyCode = cashOutCountByCurrencyCode;
    }

    public Map<String, Long> getCashOutAmountByCurrencyCode() {
        return cashOutAmountByCurrencyCode;
    }

    public void setCashOutAmountByCurrencyCode(Map<String, Long> cashOutAmountByCurrencyCode) {
        this.cashOutAmountByCurrencyCode = cashOutAmountByCurrencyCode;
    }

    /**
     * Returns the stored TreeMap itself, so a caller that changes it changes this object's state.
     */
    public TreeMap<String, TreeMap<Long, Integer>> getCashOutBreakDownByCurrencyCode() {
        return cashOutBreakDownByCurrencyCode;
    }

    public void setCashOutBreakDownByCurrencyCode(TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDownByCurrencyCode) {
        this.cashOutBreakDownByCurrencyCode = cashOutBreakDownByCurrencyCode;
    }
}
