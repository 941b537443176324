/*
 * Carries the inputs for cashing out one user and moves them to and from a map through
 * MappingFactory. These inputs are a user id, an optional cash drawer and safe id, two flags and a
 * cash breakdown. read loads the superclass fields first and then this class's keys. write calls
 * the superclass and then adds its own. The breakdown travels as a map of decimal strings and is
 * rebuilt as a TreeMap sorted by its numeric Long key.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CashOutUser extends MappableAdapter {
    /**
     * Primitive, so unlike the Long fields it cannot hold null and stays 0 until set.
     */
    protected long user;
    protected Long cashDrawer;
    protected Long safe;
    protected boolean confirmedOpenOrders;
    protected boolean ignoreUnadjustedTips;
    protected TreeMap<Long, Integer> cashBreakDown;

    @Override
    public void read(MappingFactory f, Map map) throws Exception {
        super.read(f, map);
        setUser(f.getLong(map, "user"));
        setCashDrawer(f.getLong(map, "cashDrawer"));
        setSafe(f.getLong(map, "safe"));
        setConfirmedOpenOrders(f.getBoolean(map, "confirmedOpenOrders"));
        setIgnoreUnadjustedTips(f.getBoolean(map, "ignoreUnadjustedTips"));
        // A missing key leaves the breakdown unchanged. For example, {"5":"3"} becomes {5=3}.
        // Malformed numbers throw NumberFormatException after the setters above have run.
        if(map.get("cashBreakDown") != null) {
            TreeMap<Long, Integer> cashBreakDown = new TreeMap<Long, Integer>();
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("cashBreakDown")).entrySet()) {
                cashBreakDown.put(Long.parseLong(entry.getKey()), Integer.parseInt(entry.getValue()));
            }
            setCashBreakDown(cashBreakDown);
        }
    }

    @Override
    public Map write(MappingFactory f, boolean includeCollections) {
        Map map = super.write(f, includeCollections);
        f.put(map, "user", getUser());
        f.put(map, "cashDrawer", getCashDrawer());
        f.put(map, "safe", getSafe());
        f.put(map, "confirmedOpenOrders", isConfirmedOpenOrders());
        f.put(map, "ignoreUnadjustedTips", isIgnoreUnadjustedTips());

        // A null or empty breakdown is skipped, so the written map has no cashBreakDown key.
        if(cashBreakDown != null && !cashBreakDown.isEmpty()) {
            Map cashBreakDownMap = new HashMap<String, String>();
            map.put("cashBreakDown", cashBreakDownMap);
            for(Map.Entry<Long, Integer> entry : cashBreakDown.entrySet()) {
                // Both sides are written with toString to match the parse calls in read.
                cashBreakDownMap.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        return map;
    }

    public long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
    }

    public Long getCashDrawer() {
        return cashDrawer;
    }

    public void setCashDrawer(Long cashDrawer) {
        this.cashDrawer = cashDrawer;
    }

    public Long getSafe() {
        return safe;
    }

    public void setSafe(Long safe) {
        this.safe = safe;
    }

    public boolean isConfirmedOpenOrders() {
        return confirmedOpenOrders;
    }

    public void setConfirmedOpenOrders(boolean confirmedOpenOrders) {
        this.confirmedOpenOrders = confirmedOpenOrders;
    }

    public boolean isIgnoreUnadjustedTips() {
        return ignoreUnadjustedTips;
    }

    public void setIgnoreUnadjustedTips(boolean ignoreUnadjustedTips) {
        this.ignoreUnadjustedTips = ignoreUnadjustedTips;
    }

    public TreeMap<Long, Integer> getCashBreakDown() {
        return cashBreakDown;
    }

    public void setCashBreakDown(TreeMap<Long, Integer> cashBreakDown) {
        this.cashBreakDown = cashBreakDown;
    }
}
