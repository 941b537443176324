/*
 * Records a cash-in to a cash drawer: the drawer id, an optional safe id and a breakdown mapping
 * each key to a count, kept in key order by a TreeMap. In map form the breakdown is a nested map
 * whose keys and values are both strings, so write turns each entry into text and read parses it
 * back into numbers.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CashInCashDrawer extends MappableAdapter {
    protected long cashDrawer;
    protected Long safe;
    /**
     * Null until read finds a breakdown or the setter supplies one.
     */
    protected TreeMap<Long, Integer> cashInBreakDown;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setCashDrawer(factory.getLong(map, "cashDrawer"));
        setSafe(factory.getLong(map, "safe"));
        if (map.get("cashInBreakDown") != null) {
            // A fresh map is built and replaces any earlier breakdown; an absent key leaves the
            // earlier one untouched.
            TreeMap<Long, Integer> cidb = new TreeMap<Long, Integer>();
            // Each key and value must be the text of a whole number, or parseLong or parseInt
            // throws out of read.
            for (Map.Entry<String, String> entry : ((Map<String, String>) map.get("cashInBreakDown")).entrySet()) {
                cidb.put(Long.parseLong(entry.getKey()), Integer.parseInt(entry.getValue()));
            }
            setCashInBreakDown(cidb);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean details) {
        Map map = super.write(factory, details);
        factory.put(map, "cashDrawer", getCashDrawer());
        factory.put(map, "safe", getSafe());
        // A null or empty breakdown is left out of the map entirely.
        if (cashInBreakDown != null && !cashInBreakDown.isEmpty()) {
            // A plain HashMap is enough for the text form, because read restores key order by
            // refilling a TreeMap keyed by the parsed longs.
            Map cidb = new HashMap();
            map.put("cashInBreakDown", cidb);
            for (Map.Entry<Long, Integer> entry : cashInBreakDown.entrySet()) {
                cidb.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        return map;
    }

    /**
     * @return the cashDrawer
     */
    public long getCashDrawer() {
        return cashDrawer;
    }

    /**
     * @param cashDrawer the cashDrawer to set
     */
    public void setCashDrawer(long cashDrawer) {
        this.cashDrawer = cashDrawer;
    }

    /**
     * @return the safe
     */
    public Long getSafe() {
        return safe;
    }

    /**
     * @param safe the safe to set
     */
    public void setSafe(Long safe) {
        this.safe = safe;
    }

    public TreeMap<Long, Integer> getCashInBreakDown() {
        return cashInBreakDown;
    }

    public void setCashInBreakDown(TreeMap<Long, Integer> cashInBreakDown) {
        this.cashInBreakDown = cashInBreakDown;
    }
}
