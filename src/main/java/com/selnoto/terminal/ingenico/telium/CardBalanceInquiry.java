/*
 * Describes transaction code 06, named "Card Balance Inquiry", for callers of MetaData: fields 002
 * then 003, both separated, with only 002 required. Unlike most layouts here, field 001 is absent,
 * so isSeparated("001") and isRequired("001") return false.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class CardBalanceInquiry implements MetaData {
    private static final String name = "Card Balance Inquiry";
    private static final String transactionCode = "06";
    private static final Vector<String> order = new Vector<String>();
    private static final Vector<String> required = new Vector<String>();
    private static final Vector<String> separated = new Vector<String>();

    static {
        // Added in this order, which getFields reproduces and getFieldCount counts as 2.
        order.addElement("002");
        order.addElement("003");
        separated.addElement("002");
        separated.addElement("003");
        required.addElement("002");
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
     * Every field reports precision 0, including unknown codes.
     */
    public int getPrecision(String field) {
        return 0;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }
}
