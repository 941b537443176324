/*
 * Defines the delete tab request as a single field, 006, which is required and flagged separated
 * and follows transaction code 27 written by this package's Message. The static vectors are filled
 * once when the class loads and only read afterwards.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class DeleteTab implements MetaData {
    private static final String name = "Delete Tab";
    private static final String transactionCode = "27";
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    static {
        order.addElement("006");
        
        separated.addElement("006");
        
        required.addElement("006");
    }

    @Override
    public int getFieldCount() {
        // The result is always 1, because the static block adds exactly one element.
        return order.size();
    }

    @Override
    public Enumeration getFields() {
        return order.elements();
    }

    @Override
    public boolean isRequired(String propertyName) {
        return required.contains(propertyName);
    }

    @Override
    public boolean isSeparated(String propertyName) {
        return separated.contains(propertyName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPrecision(String propertyName) {
        return 0;
    }

    @Override
    public String getTransactionCode() {
        return transactionCode;
    }
}
