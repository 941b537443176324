/*
 * Describes the Sale request: name "Sale", transaction code "00", and fields "001", "002" and
 * "003" in that order. All three are separated, and only "001" is required. Precision is 0 for
 * every field, and all instances share the static lists.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Sale implements MetaData {

    private static final String name = "Sale";
    private static final String transactionCode = "00";
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    static {
        order.addElement("001");
        order.addElement("002");
        order.addElement("003");
        separated.addElement("001");
        separated.addElement("002");
        separated.addElement("003");
        // "002" and "003" are left out here, so isRequired is false for them.
        required.addElement("001");
    }

    public Sale() {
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
     * The field name is ignored, so every field, listed or not, reports 0.
     */
    public int getPrecision(String field) {
        return 0;
    }

    public String getTransactionCode() {
        return transactionCode;
    }
}
