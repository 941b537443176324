/*
 * Describes the transaction code "61" message, which has twenty-four body fields. Message.write
 * emits them in the insertion order of order, which runs in ascending field number from "091" to
 * "296". Five fields are required, and if any is missing, write throws ProtocolException after the
 * fields before it have already been written. The class holds no instance state, so every instance
 * answers from the same static tables.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class POSPostRequest implements MetaData {
    private static final String name = "POS Post Request";
    private static final String transactionCode = "61";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    static {
        // This body transaction ID, "091", is distinct from the header transaction ID, which write
        // takes from H_TRANS_ID.
        order.addElement(Fields.TRANSACTION_ID);
        order.addElement(Fields.PREPAYMENT_AMOUNT);
        order.addElement(Fields.AGENT_ID);
        order.addElement(Fields.ACCOUNT_NUMBER);
        order.addElement(Fields.GENERIC_STATUS);
        order.addElement(Fields.FOLIO_POST_TRANS_CODE);
        order.addElement(Fields.REVENUE_CODE);
        order.addElement(Fields.CHARGE_DESCRIPTION);
        order.addElement(Fields.CHARGE_AMOUNT);
        order.addElement(Fields.GUEST_ID);
        order.addElement(Fields.ROOM_NUMBER);
        order.addElement(Fields.TERMINAL_NUMBER);
        order.addElement(Fields.EXPIRATION_DATE);
        order.addElement(Fields.TIME);
        order.addElement(Fields.DURATION);
        order.addElement(Fields.TABLE_NUMBER);
        order.addElement(Fields.NUMBER_OF_COVERS);
        order.addElement(Fields.MEAL_TIME_PERIOD);
        order.addElement(Fields.SERVER_ID);
        
        // The list continues in ascending field number from "245" to "296". Message.write sends
        // whatever sequence is inserted here.
        order.addElement(Fields.CHECK_NUMBER);
        order.addElement(Fields.CHARGE_NUMBER);
        order.addElement(Fields.TENDER_KEY_NUMBER);
        order.addElement(Fields.TIP_AMOUNT);
        order.addElement(Fields.SPLIT_INDICATOR);
        
        //Separated fields
        separated.addElement(Fields.TRANSACTION_ID);
        separated.addElement(Fields.PREPAYMENT_AMOUNT);
        separated.addElement(Fields.AGENT_ID);
        separated.addElement(Fields.ACCOUNT_NUMBER);
        separated.addElement(Fields.GENERIC_STATUS);
        separated.addElement(Fields.FOLIO_POST_TRANS_CODE);
        separated.addElement(Fields.REVENUE_CODE);
        separated.addElement(Fields.CHARGE_DESCRIPTION);
        separated.addElement(Fields.CHARGE_AMOUNT);
        separated.addElement(Fields.GUEST_ID);
        separated.addElement(Fields.ROOM_NUMBER);
        separated.addElement(Fields.TERMINAL_NUMBER);
        separated.addElement(Fields.EXPIRATION_DATE);
        separated.addElement(Fields.TIME);
        separated.addElement(Fields.DURATION);
        separated.addElement(Fields.TABLE_NUMBER);
        separated.addElement(Fields.NUMBER_OF_COVERS);
        separated.addElement(Fields.MEAL_TIME_PERIOD);
        separated.addElement(Fields.SERVER_ID);
        separated.addElement(Fields.CHECK_NUMBER);
        separated.addElement(Fields.CHARGE_NUMBER);
        separated.addElement(Fields.TENDER_KEY_NUMBER);
        separated.addElement(Fields.TIP_AMOUNT);
        separated.addElement(Fields.SPLIT_INDICATOR); 

        // Only these five are checked by Message.write. The check uses the padded field number, so
        // these three-digit constants match directly, e.g. "149" for the charge amount.
        required.addElement(Fields.GENERIC_STATUS);
        required.addElement(Fields.FOLIO_POST_TRANS_CODE);
        required.addElement(Fields.CHARGE_DESCRIPTION);
        required.addElement(Fields.CHARGE_AMOUNT);
        required.addElement(Fields.ROOM_NUMBER);
        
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

    /**
     * Returns zero for every field, the amount fields included.
     */
    public int getPrecision(String fieldId) {
        return 0;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }

}
