/*
 * Defines the field layout of the card balance inquiry request, whose transaction code 06 is
 * written ahead of the fields by this package's Message. Fields 002 and 003 are listed in that
 * order, both flagged separated, and only 002 is required. The static vectors are filled once when
 * the class loads and only read afterwards.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class CardBalanceInquiry implements MetaData {
    private static final String name = "Card Balance Inquiry";
    private static final String transactionCode = "06";
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();
    
    static {
        order.addElement("002");
        order.addElement("003");
        
        separated.addElement("002");
        separated.addElement("003");
        
        // Unlike most layouts here, the required field is 002, and 001 is not listed at all.
        required.addElement("002");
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
