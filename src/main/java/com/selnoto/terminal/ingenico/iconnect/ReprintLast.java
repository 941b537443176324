/*
 * Describes the Reprint Last request: name "Reprint Last", transaction code "22", and a single
 * field "050" that is separated but not required. The static lists give every instance the same
 * layout, and precision is 0 for any field.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ReprintLast implements MetaData {

    private static final String name = "Reprint Last";
    private static final String transactionCode = "22";
    private static final Vector order = new Vector();
    /**
     * Left empty, so isRequired returns false for every field, "050" included.
     */
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    static {
        order.addElement("050");
        separated.addElement("050");
    }

    public ReprintLast() {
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

    public int getPrecision(String field) {
        return 0;
    }

    public String getTransactionCode() {
        return transactionCode;
    }
}
