/*
 * Supplies a fixed field layout to MetaData callers; its static tables are filled once at class
 * load and are shared by every instance.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Layout named "Recall" for transaction code 91, with fields 001, 002 and 003 in that order, all
 * separated.
 */
public class RecallLast implements MetaData {
    /**
     * getName returns "Recall", which differs from the class name, so code that matches layouts by
     * name must use this string.
     */
    private static final String name = "Recall";
    private static final String transactionCode = "91";
    private static final Vector<String> order = new Vector<String>();
    private static final Vector<String> required = new Vector<String>();
    private static final Vector<String> separated = new Vector<String>();

    static {
        order.addElement("001");
        order.addElement("002");
        order.addElement("003");
        separated.addElement("001");
        separated.addElement("002");
        separated.addElement("003");
        // Only 001 is required, so a message may omit 002 and 003.
        required.addElement("001");
    }

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    /**
     * Returns false for "002", "003" and any code outside the layout.
     */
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
     * Returns 0 for every code.
     */
    public int getPrecision(String field) {
        return 0;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }
}
