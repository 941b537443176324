/*
 * Defines the field layout of the close tab request, with transaction code 25 written ahead of the
 * fields by this package's Message. Fields 001 and 006 are listed in that order and both are
 * flagged separated. The static vectors are filled once when the class loads and shared by all
 * instances.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class CloseTab implements MetaData {
    private static final String name = "Close Tab";
    private static final String transactionCode = "25";
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    static {
        order.addElement("001");
        order.addElement("006");
        
        separated.addElement("001");
        separated.addElement("006");
        
        // Only 006 is required here, so 001 may be left unset.
        required.addElement("006");
    }

    @Override
    public int getFieldCount() {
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
