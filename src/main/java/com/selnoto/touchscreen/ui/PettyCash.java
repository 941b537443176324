/*
 * Holds one petty-cash entry for a cash drawer and converts it to and from a generic map through
 * MappingFactory. read first lets the superclass read, then copies each scalar field by its key.
 * It also rebuilds the optional Long-to-Integer breakdown from string keys and values, and write
 * turns that breakdown back into strings. Only the full constructor changes its input: it turns a
 * null note into an empty string and passes the date through DateUtils.stripMillis, while the
 * setters and read store values as given.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Petty Cash wrapper class.
 *
 */
public class PettyCash extends MappableAdapter {
    protected long cashDrawer;
    protected long amount;
    protected String note;
    protected Date date;
    protected String type;
    protected boolean interimDeposit;
    protected String currencyCode;
    /**
     * Kept sorted by key. It stays null unless setCashBreakDown is called or read finds a
     * cashBreakDown entry.
     */
    protected TreeMap<Long, Integer> cashBreakDown;

    public PettyCash() {}
    
    public PettyCash(long cashDrawer, long amount, String note, Date date, String type, boolean interimDeposit, String currencyCode) {
        this.cashDrawer = cashDrawer;
        this.amount = amount;
        // Only this constructor replaces a null note with ""; setNote and read can still leave the
        // note null.
        this.note = note == null ? "" : note;
        // Only this constructor routes the date through DateUtils.stripMillis; setDate and read
        // store the Date they receive unchanged.
        this.date = DateUtils.stripMillis(date);
        this.type = type;
        this.interimDeposit = interimDeposit;
        this.currencyCode = currencyCode;
    }

    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setCashDrawer(factory.getLong(o, "cashDrawer"));
        setAmount(factory.getLong(o, "amount"));
        setNote(factory.getString(o, "note"));
        setDate(factory.getDate(o, "date"));
        setType(factory.getString(o, "type"));
        setInterimDeposit(factory.getBoolean(o, "interimDeposit"));
        setCurrencyCode(factory.getString(o, "currencyCode"));
        
        // With no cashBreakDown key, the field keeps its previous value, which is null on a new
        // instance. Every key and value must be a String holding a decimal number, e.g.
        // {"500":"3"} becomes 500L mapped to 3. A non-String throws ClassCastException and a
        // non-numeric string throws NumberFormatException, and either leaves read partly applied.
        if (o.get("cashBreakDown") != null) {
            TreeMap<Long, Integer> cashBreakDown = new TreeMap<Long, Integer>();
            for(Object key : ((Map)o.get("cashBreakDown")).entrySet()) {
                Map.Entry entry = (Map.Entry)key;
                cashBreakDown.put(Long.parseLong((String)entry.getKey()), Integer.parseInt((String)entry.getValue()));
            }
            setCashBreakDown(cashBreakDown);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean full) {
        Map o = super.write(factory, full);
        factory.put(o, "cashDrawer", getCashDrawer());
        factory.put(o, "amount", getAmount());
        factory.put(o, "note", getNote());
        factory.put(o, "date", getDate());
        factory.put(o, "type", getType());
        factory.put(o, "interimDeposit", isInterimDeposit());        
        factory.put(o, "currencyCode", getCurrencyCode());
        
        // A null or empty breakdown omits the key, so reading this map back leaves the breakdown
        // null rather than empty. Entries are written as strings to match the parsing in read,
        // e.g. 500L to 3 becomes "500" to "3".
        if(cashBreakDown != null && !cashBreakDown.isEmpty()) {
            Map m = new HashMap();
            o.put("cashBreakDown", m);
            for(Map.Entry<Long, Integer> entry : cashBreakDown.entrySet()) {
                m.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        
        return o;
    }

    public long getCashDrawer() {
        return cashDrawer;
    }

    public void setCashDrawer(long cashDrawer) {
        this.cashDrawer = cashDrawer;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isInterimDeposit() {
        return interimDeposit;
    }

    public void setInterimDeposit(boolean interimDeposit) {
        this.interimDeposit = interimDeposit;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public TreeMap<Long, Integer> getCashBreakDown() {
        return cashBreakDown;
    }

    public void setCashBreakDown(TreeMap<Long, Integer> cashBreakDown) {
        this.cashBreakDown = cashBreakDown;
    }
    
}
