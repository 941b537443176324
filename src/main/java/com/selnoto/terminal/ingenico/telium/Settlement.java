/*
 * Describes transaction code 20, named "Settlement", as a layout with no fields. Nothing is ever
 * added to the three tables, so getFieldCount returns 0, getFields yields an empty enumeration,
 * and isRequired and isSeparated return false for any code.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Settlement implements MetaData {
    private static final String name = "Settlement";
    private static final String transactionCode = "20";
    private static final Vector<String> order = new Vector<String>();
    private static final Vector<String> required = new Vector<String>();
    private static final Vector<String> separated = new Vector<String>();

    /**
     * Returns 0, since the order table stays empty.
     */
    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public boolean isRequired(String field) {
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns 0 for any code.
     */
    public int getPrecision(String field) {
        return 0;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }
}
