/*
 * Describes the Settlement request: name "Settlement" and transaction code "21", with no fields at
 * all. No static block fills the lists, so getFieldCount returns 0, getFields yields an empty
 * enumeration, and isRequired and isSeparated return false for any field.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Settlement implements MetaData {

    private static final String name = "Settlement";
    private static final String transactionCode = "21";
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    public Settlement() {
    }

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
     * Returns 0 for any field name.
     */
    public int getPrecision(String field) {
        return 0;
    }

    public String getTransactionCode() {
        return transactionCode;
    }
}
