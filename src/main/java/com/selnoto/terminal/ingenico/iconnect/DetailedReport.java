/*
 * Defines the detailed report request with transaction code 30 and no fields. With no static
 * block, all three vectors stay empty. As a result, getFieldCount returns 0, getFields yields
 * nothing, and isRequired and isSeparated return false for every name. The message therefore
 * carries only the code that this package's Message writes.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class DetailedReport implements MetaData {
    private static final String name = "Detailed Report";
    private static final String transactionCode = "30";
    /**
     * Empty for the life of the class, because nothing adds to it.
     */
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();
    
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
