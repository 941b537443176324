/*
 * Holds an amount as a long together with two integer settings, and copies them to and from a Map
 * through a MappingFactory under the keys value, decimal_shift and currency. Resource uses it for
 * each entry of its amount map and for its cashback limit.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Currency extends MappableAdapter {
    
    protected long value;
    /**
     * These defaults of 2 and 840 last only on an instance that is never read, since read calls
     * all three setters with whatever the factory returns.
     */
    protected int decimal_shift = 2;
    protected int currency = 840;

    public void read(MappingFactory mf, Map data) throws Exception {
        setValue(mf.getLong(data, "value"));
        setDecimal_shift(mf.getInteger(data, "decimal_shift"));
        setCurrency(mf.getInteger(data, "currency"));
    }

    public Map write(MappingFactory mf, boolean shallow) {
        Map m = new HashMap();
        mf.put(m, "value", getValue());
        mf.put(m, "decimal_shift", getDecimal_shift());
        mf.put(m, "currency", getCurrency());
        return m;
    }

    /**
     * @return the value
     */
    public long getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(long value) {
        this.value = value;
    }

    /**
     * @return the decimal_shift
     */
    public int getDecimal_shift() {
        return decimal_shift;
    }

    /**
     * @param decimal_shift the decimal_shift to set
     */
    public void setDecimal_shift(int decimal_shift) {
        this.decimal_shift = decimal_shift;
    }

    /**
     * @return the currency
     */
    public int getCurrency() {
        return currency;
    }

    /**
     * @param currency the currency to set
     */
    public void setCurrency(int currency) {
        this.currency = currency;
    }

}
