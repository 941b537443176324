/*
 * Defines the field layout of the pre-authorization request, with transaction code 01 written
 * ahead of the fields by this package's Message. Fields 001 and 003 are listed in that order, both
 * flagged separated, and only 001 is required. The static vectors are filled once when the class
 * loads and shared by every instance.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class PreAuth implements MetaData {
    private static final String name = "Pre Auth";
    private static final String transactionCode = "01";
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();
    
    static {
        order.addElement("001");
        order.addElement("003");
        
        separated.addElement("001");
        separated.addElement("003");
        
        // Field 003 is optional, and getFieldCount returns 2.
        required.addElement("001");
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
