/*
 * Describes the transaction code "41" message, whose body is the single required text string field
 * "001". Message.write throws ProtocolException after writing the header when no text is set.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Unknown implements MetaData {
    private static final String name = "Unknown";
    private static final String transactionCode = "41";
    /**
     * Static and built once at class load, and shared by every instance.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    static {
        order.addElement(Fields.TEXT_STRING);

        separated.addElement(Fields.TEXT_STRING);

        required.addElement(Fields.TEXT_STRING);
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
