/*
 * Carries the inputs for cashing out a tip pool and converts them to and from a map through
 * MappingFactory. These inputs are three flags, a cash tip total, a cash drawer id and a breakdown
 * of Long keys to counts. read loads the superclass fields first and then this class's keys. write
 * calls the superclass and then adds its own keys. The breakdown is encoded as a map of decimal
 * strings in both directions, so the parse calls in read and the toString calls in write must stay
 * in step.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CashOutTipPool extends MappableAdapter {
    protected boolean confirmedTipsReportedSoFar;
    protected boolean confirmedOpenOrders;
    protected boolean ignoreUnadjustedTips;
    protected Long cashTipTotal;
    protected Long cashDrawer;
    protected Long safe;
    /**
     * Keyed by Long, so ordering is numeric: keys 20 and 100 iterate as 20 then 100, where string
     * order would put "100" first.
     */
    protected TreeMap<Long, Integer> cashTipTotalBreakDown;

    @Override
    public void read(MappingFactory f, Map map) throws Exception {
        super.read(f, map);
        setConfirmedTipsReportedSoFar(f.getBoolean(map, "confirmedTipsReportedSoFar"));
        setConfirmedOpenOrders(f.getBoolean(map, "confirmedOpenOrders"));
        setIgnoreUnadjustedTips(f.getBoolean(map, "ignoreUnadjustedTips"));
        setCashTipTotal(f.getLong(map, "cashTipTotal"));
        setCashDrawer(f.getLong(map, "cashDrawer"));
        // A missing key leaves the field unchanged. For example, {"100":"4","20":"1"} becomes
        // {20=1, 100=4}. A non-numeric key or value throws NumberFormatException out of read.
        if(map.get("cashTipTotalBreakDown") != null) {
            TreeMap<Long, Integer> cashTipTotalBreakDown = new TreeMap<Long, Integer>();
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("cashTipTotalBreakDown")).entrySet()) {
                cashTipTotalBreakDown.put(Long.parseLong(entry.getKey()), Integer.parseInt(entry.getValue()));
            }
            setCashTipTotalBreakDown(cashTipTotalBreakDown);
        }
    }

    @Override
    public Map write(MappingFactory f, boolean includeCollections) {
        // Superclass entries go into the map first; the keys below are added to the same map.
        Map map = super.write(f, includeCollections);
        f.put(map, "confirmedTipsReportedSoFar", isConfirmedTipsReportedSoFar());
        f.put(map, "confirmedOpenOrders", isConfirmedOpenOrders());
        f.put(map, "ignoreUnadjustedTips", isIgnoreUnadjustedTips());
        f.put(map, "cashTipTotal", getCashTipTotal());
        f.put(map, "cashDrawer", getCashDrawer());

        // A null or empty breakdown writes no key at all rather than an empty map.
        if(cashTipTotalBreakDown != null && !cashTipTotalBreakDown.isEmpty()) {
            Map cashTipTotalBreakDownMap = new HashMap<String, String>();
            map.put("cashTipTotalBreakDown", cashTipTotalBreakDownMap);
            for(Map.Entry<Long, Integer> entry : cashTipTotalBreakDown.entrySet()) {
                // Keys and values go out as decimal strings that Long.parseLong and
                // Integer.parseInt accept in read.
                cashTipTotalBreakDownMap.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }

        return map;
    }

    public boolean isConfirmedTipsReportedSoFar() {
        return confirmedTipsReportedSoFar;
    }

    public void setConfirmedTipsReportedSoFar(boolean confirmedTipsReportedSoFar) {
        this.confirmedTipsReportedSoFar = confirmedTipsReportedSoFar;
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

    public Long getCashTipTotal() {
        return cashTipTotal;
    }

    public void setCashTipTotal(Long cashTipTotal) {
        this.cashTipTotal = cashTipTotal;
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

    public TreeMap<Long, Integer> getCashTipTotalBreakDown() {
        return cashTipTotalBreakDown;
    }

    public void setCashTipTotalBreakDown(TreeMap<Long, Integer> cashTipTotalBreakDown) {
        this.cashTipTotalBreakDown = cashTipTotalBreakDown;
    }
}
