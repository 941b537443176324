/*
 * Describes transaction code 01, named "Pre Auth", through MetaData: fields 001 then 003, both
 * separated, with only 001 required. The static tables are filled once at class load and are
 * shared by all instances.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class PreAuth implements MetaData {
    private static final String name = "Pre Auth";
    private static final String transactionCode = "01";
    private static final Vector<String> order = new Vector<String>();
    private static final Vector<String> required = new Vector<String>();
    private static final Vector<String> separated = new Vector<String>();

    static {
        // getFields returns the codes in this insertion order; field 002 is not included.
        order.addElement("001");
        order.addElement("003");
        separated.addElement("001");
        separated.addElement("003");
        required.addElement("001");
    }

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    /**
     * Returns true only for "001".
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
     * Precision is 0 for every code.
     */
    public int getPrecision(String field) {
        return 0;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }
}
