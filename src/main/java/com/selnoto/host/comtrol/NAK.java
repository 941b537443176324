/*
 * Describes the transaction code "46" message, laid out like ACK with a body of just the optional
 * DMM field. Message.write writes that field when it is present and otherwise sends the header
 * alone.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class NAK implements MetaData {
    private static final String name = "NAK";
    private static final String transactionCode = "46";
    /**
     * Static and filled once at class load, and getFields enumerates it in insertion order.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    static {
        order.addElement(Fields.DMM);
    }    

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public boolean isRequired(String fieldId) {
        return required.contains(fieldId);
    }
    
    public boolean isSeparated(String fieldId) {
        return separated.contains(fieldId);
    }  
    
    public String getName() { 
        return name; 
    }

    public int getPrecision(String fieldId) {
        return 0;
    }

    public String getTransactionCode() {
        return transactionCode;
    }
   
}
