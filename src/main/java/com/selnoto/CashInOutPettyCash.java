/*
 * Records one cash movement: who made it, where, the amount, a note, a timestamp, a batch, a type
 * label, an interim-deposit flag and a currency, plus an optional cash drawer. read fills the
 * fields from a MappingFactory map, looking up user, terminal and drawer by id together with the
 * map's "@url" entry, and write emits the same keys with those objects reduced to their ids. Most
 * setters raise the inherited updated flag only when the value really changes, while the
 * serialized flag, set from outside, decides isNew. equals and hashCode draw on the same fields,
 * and compareTo orders entries chronologically before falling back to the other fields.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.Objects;
import com.selnoto.util.DateUtils;

import java.util.Date;
import java.util.Map;

public class CashInOutPettyCash extends SerializableAdapter {
    
    /**
     * False until setSerialized(true) is called, and isNew returns its negation, so a freshly
     * built entry counts as new.
     */
    protected boolean serialized = false;
    protected User user = null;
    protected Terminal terminal = null;
    protected CashDrawer cashDrawer = null;
    protected long amount = 0;
    protected String note = null;
    protected Date date = null;
    protected long batchId = 0;
    protected String type = null; 
    protected boolean interimDeposit = false;
    protected String currencyCode = null;
    
    /**
     * Leaves every field at its default, so an entry made this way has no user, terminal or date
     * until read fills them.
     */
    protected CashInOutPettyCash() {
    }
    
    /**
     * Sets updated at the end, so the new entry is flagged as changed from the start.
     */
    public CashInOutPettyCash(User user, Terminal terminal, long amount, String note, Date date, long batchId, String type, boolean interimDeposit, String currencyCode) {
        this.user = user;
        this.terminal = terminal;
        this.amount = amount;
        // A null note becomes the empty string, so for entries built here getNote, equals and
        // compareTo can call methods on the note.
        this.note = note != null ? note : "";
        // The date goes through DateUtils.stripMillis before it is stored, and equals and
        // compareTo then work on the stored value.
        this.date = DateUtils.stripMillis(date);
        this.batchId = batchId;
        this.type = type;
        this.interimDeposit = interimDeposit;
        this.currencyCode = currencyCode; 
        updated = true;
    }
    
    /**
     * super.read runs first so inherited state is restored before this class's fields; each
     * reference is resolved only when its key is present, so an absent key leaves that reference
     * as it was.
     */
    public void read(MappingFactory factory, Map data) throws Exception{
        super.read(factory, data);
        if(data.get("user") != null) {
            this.user = factory.get(User.class, factory.getLong(data, "user").longValue(), factory.getString(data, "@url"));
        }
        if(data.get("terminal") != null) {
            this.terminal = factory.get(Terminal.class, factory.getLong(data, "terminal").longValue(), factory.getString(data, "@url"));
        }
        if(data.get("cashDrawer") != null) {
            // The drawer goes through setCashDrawer, which skips the assignment when the looked-up
            // drawer equals the current one.
            setCashDrawer (factory.get(CashDrawer.class, factory.getLong(data, "cashDrawer").longValue(), factory.getString(data, "@url")));
        }
        // amount, note and date are assigned directly, so they never touch updated here.
        amount = factory.getLong(data, "amount");
        note = (String)data.get("note");
        date = factory.getDate(data, "date");
        
        // batchId, type, interimDeposit and currencyCode use change-detecting setters that can
        // raise updated, which is why the stored flag is applied after them.
        setBatchId(factory.getLong(data, "batchId"));
        setType((String)data.get("type"));
        setInterimDeposit(factory.getBoolean(data, "interimDeposit"));
        setCurrencyCode((String)data.get("currencyCode"));
        // Applied last so the persisted updated value overrides whatever the setters above set.
        setUpdated(factory.getBoolean(data, "updated"));
        
    }
    
    /**
     * Starts from the superclass map; user, terminal and drawer are written only when non-null,
     * which matches read's presence checks, while the scalar fields are always written, null
     * values included.
     */
    public Map write(MappingFactory factory, boolean deep) {
        Map data = super.write(factory, deep);
        factory.put(data, "updated", isUpdated());
        if(getUser() != null) {
            factory.put(data, "user", getUser().getId());
        }
        if(getTerminal() != null) {
            factory.put(data, "terminal", getTerminal().getId());
        }
        if(getCashDrawer() != null) {
            factory.put(data, "cashDrawer", getCashDrawer().getId());
        }   
        factory.put(data, "amount", getAmount());
        factory.put(data, "note", getNote());
        factory.put(data, "date", getDate());
        factory.put(data, "batchId", getBatchId());
        factory.put(data, "type", getType());
        factory.put(data, "interimDeposit", isInterimDeposit());
        factory.put(data, "currencyCode", getCurrencyCode());
        return data;
    }

    public long getBatchId() {
        return batchId;
    }
    
    /**
     * Stores and flags updated only for a differing id; writing the same batch id leaves the flag
     * as it was.
     */
    public void setBatchId(long batchId) {
        if (this.batchId != batchId) {
            this.batchId = batchId;            
            updated = true;
        }
    }

    public String getType() {
        return type;
    }

    protected void setType(String type) {
        // Null-safe change test: true when exactly one side is null or both are non-null and
        // differ, e.g. null to "X" marks updated but "X" to "X" does not.
        if((this.type == null && type != null) || (this.type != null && type == null) || (this.type != null && type != null && !this.type.equals(type))) {        
            this.type = type;            
            updated = true;
        }
    }   
    
    public boolean isInterimDeposit() {
        return interimDeposit;
    }

    protected void setInterimDeposit(boolean interimDeposit) {
        if (this.interimDeposit != interimDeposit) {
            this.interimDeposit = interimDeposit;
            updated = true;
        }
    }    
    
    public String getCurrencyCode () {
        return currencyCode;
    }
    
    protected void setCurrencyCode (String _currencyCode)
    {
        // Same null-safe change test as setType, applied to the currency code.
        if ((this.currencyCode == null && _currencyCode != null) || 
            (this.currencyCode != null && _currencyCode == null) || 
            (this.currencyCode != null && _currencyCode != null && !this.currencyCode.equals(_currencyCode)))
        {        
            this.currencyCode = _currencyCode;            
            updated = true;
        }        
    }
    
    public boolean isNew() {
        return !this.serialized;
    }

    public User getUser() {
        return user;
    }
    
    public Terminal getTerminal() {
        return terminal;
    }

    public CashDrawer getCashDrawer() {
        return cashDrawer;
    }

    public void setCashDrawer(CashDrawer cashDrawer) {
        // Returns early when the drawer is unchanged under the same null-safe test as setType.
        if(!((this.cashDrawer == null && cashDrawer != null) || (this.cashDrawer != null && cashDrawer == null) || (this.cashDrawer != null && cashDrawer != null && !this.cashDrawer.equals(cashDrawer)))) {
            return;
        }
        this.cashDrawer = cashDrawer;
    }

    public long getAmount() {
        return amount;
    }

    public String getNote() {
        return note;
    }

    public Date getDate() {
        return date;
    }

    public void setSerialized(boolean serialized) {
        this.serialized = serialized;
    }

    /**
     * Matches on user id, terminal id, amount, note, date, batch, type, currency and the interim
     * flag; the cash drawer plays no part.
     */
    public boolean equals(Object o) {
        if(o != null && o.getClass().isInstance(this)) {
            CashInOutPettyCash i = (CashInOutPettyCash)o;
            // Reads o through getters but this through fields, and compares user and terminal by
            // id rather than by their own equals.
            return i.getUser().getId() == user.getId() &&
            i.getTerminal().getId() == terminal.getId() &&
            i.getAmount() == amount &&
            i.getNote().equals(note) &&
            i.getDate().equals(date) &&
            i.getBatchId() == batchId &&
            i.getType().equals(type) &&
            i.getCurrencyCode().equals(currencyCode) &&
            i.isInterimDeposit() == interimDeposit;
        }
        return false;
    }

    /**
     * Built from the fields equals compares, so equal entries hash alike.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Ids are cast to int, and a null user or terminal contributes 0.
        result = prime * result + (user != null ? (int)user.getId() : 0);
        result = prime * result + (terminal != null ? (int)terminal.getId() : 0);
        // Folds the long's high 32 bits into its low ones: amount 4294967301 (2^32 + 5) gives 5 ^
        // 1 = 4 after the cast.
        result = prime * result + (int)(amount ^ (amount >>> 32));
        result = prime * result + Objects.hashCode(note);
        result = prime * result + Objects.hashCode(date);
        result = prime * result + (int)(batchId ^ (batchId >>> 32));
        result = prime * result + Objects.hashCode(type);
        result = prime * result + Objects.hashCode(currencyCode);
        // The boolean adds 1 or 0.
        result = prime * result + (interimDeposit ? 1 : 0);
        return result;
    }

    /**
     * Returns 0 for equal entries, otherwise orders by date, then user, amount, type, note,
     * terminal, interim flag and currency; anything that is not a CashInOutPettyCash throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        if(equals(o)) {
            return 0;
        }
        if(o instanceof CashInOutPettyCash) {
            int diff = 0;
            // Dates are compared as epoch milliseconds, e.g. 1000 against 2000 gives -1.
            long thisTime = date.getTime();
            CashInOutPettyCash d = (CashInOutPettyCash)o;
            long thatTime = d.getDate().getTime();
            if (thisTime < thatTime) {
                diff = -1;
            } else if (date.getTime() == d.getDate().getTime()) {
                diff = 0;
            } else {
                diff = 1;
            }
            if(diff == 0) {
                diff = user.compareTo(((CashInOutPettyCash)o).getUser());
                if(diff == 0) {
                    if(amount < d.getAmount()) {
                        diff = -1;
                    } else if (amount == d.getAmount()) {
                        diff = 0;
                    } else {
                        diff = 1;
                    }
                    if(diff == 0) {
                        diff = type.compareTo(d.getType());
                        if (diff == 0) {
                            diff = note.compareTo(d.getNote());
                            if (diff == 0) {
                                diff = terminal.compareTo(d.getTerminal());
                                if (diff == 0) {
                                    // Boolean.compareTo puts false before true.
                                    diff = (Boolean.valueOf(interimDeposit)).compareTo(Boolean.valueOf(d.isInterimDeposit()));
                                    if (diff == 0) {
                                        diff = currencyCode.compareTo(d.getCurrencyCode());
                                        if (diff == 0) { 
                                            // Reached when every key above matches but equals
                                            // failed, e.g. entries that differ only in batchId;
                                            // hash order then separates them, and only a hash
                                            // collision yields 0.
                                            if (hashCode() < o.hashCode()) {
                                                diff = -1;
                                            } else if(hashCode() == o.hashCode()) {
                                                diff = 0;
                                            } else {
                                                diff = 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return diff;
        }
        throw new ClassCastException();
    }
}
