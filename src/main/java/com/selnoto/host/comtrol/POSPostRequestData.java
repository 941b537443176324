/*
 * Describes the transaction code "59" message, which carries ten body fields in a fixed order
 * starting with the category. Only the category and charge amount are required, so Message.write
 * throws ProtocolException if either is unset and silently skips any other unset field. Every
 * lookup reads static tables built once when the class loads.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class POSPostRequestData implements MetaData {
    private static final String name = "POS Post Request Data";
    private static final String transactionCode = "59";

    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    static {
        // Also in ascending field number, from "007" to "295", and write emits the fields in
        // exactly this sequence.
        order.addElement(Fields.CATEGORY);
        order.addElement(Fields.CHARGE_AMOUNT);
        order.addElement(Fields.TERMINAL_NUMBER);
        order.addElement(Fields.TAX);
        order.addElement(Fields.DISCOUNT);
        order.addElement(Fields.SERVICE_CHARGE);
        order.addElement(Fields.SELECTED_ITEM_DESC);
        order.addElement(Fields.SELECTED_ITEM_NUM);
        order.addElement(Fields.TENDER_KEY_NUMBER);
        order.addElement(Fields.TIP_AMOUNT);

        //Separated fields
        separated.addElement(Fields.CATEGORY);
        separated.addElement(Fields.CHARGE_AMOUNT);
        separated.addElement(Fields.TERMINAL_NUMBER);
        separated.addElement(Fields.TAX);
        separated.addElement(Fields.DISCOUNT);
        separated.addElement(Fields.SERVICE_CHARGE);
        separated.addElement(Fields.SELECTED_ITEM_DESC);
        separated.addElement(Fields.SELECTED_ITEM_NUM);
        separated.addElement(Fields.TENDER_KEY_NUMBER);
        separated.addElement(Fields.TIP_AMOUNT);

        //Required fields
        required.addElement(Fields.CATEGORY);
        required.addElement(Fields.CHARGE_AMOUNT);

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
