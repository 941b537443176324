/*
 * Describes the transaction code "24" message, which carries five body fields in a fixed order.
 * Message.write walks that order and writes only the fields that are set. It throws
 * ProtocolException if the text string, error code or DMM is absent, while the sequence number and
 * transaction ID body fields may be left out.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Error implements MetaData {
    private static final String name = "Error";
    private static final String transactionCode = "24";

    /**
     * These static tables are shared by every instance and filled once by the static block, so
     * changing them would affect all Error messages.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    static {
        order.addElement(Fields.TEXT_STRING);
        order.addElement(Fields.SEQUENCE_NUMBER);
        order.addElement(Fields.TRANSACTION_ID);
        order.addElement(Fields.ERROR_CODE);
        order.addElement(Fields.DMM);
        
        //Required fields
        required.addElement(Fields.TEXT_STRING);
        required.addElement(Fields.ERROR_CODE);
        required.addElement(Fields.DMM);
        
        //Separated fields
        separated.addElement(Fields.TEXT_STRING);
        // Every ordered field is also listed as separated. Message.write never consults
        // isSeparated.
        separated.addElement(Fields.SEQUENCE_NUMBER);
        separated.addElement(Fields.TRANSACTION_ID);
        separated.addElement(Fields.ERROR_CODE);
        separated.addElement(Fields.DMM);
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
