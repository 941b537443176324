/*
 * Fixed layout of the positive posting message, read the same way as Inquiry. Message.write takes
 * the fields in the order of the order vector and pads each to its precision. Because the required
 * vector lists the same 18 fields, any field left unset still takes its full width as spaces, so
 * the column positions never shift.
 */
package com.selnoto.host.epi;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Positive posting inquiry message definition.
 */
public class Post implements MetaData {
    private static final String name = "Positive Posting Inquiry";
    private static final String transactionCode = " 2";

    /**
     * The sequence below sets the field positions in the written record. The room number, for
     * example, starts at character 3, after the 2-character type and the 1-character retransmit
     * flag.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    /**
     * This vector is left empty, so isSeparated is false for every key.
     */
    private static Vector separated = new Vector();
    private static Hashtable precision = new Hashtable();
    
    static {
        order.addElement(Fields.MESSAGE_TYPE);
        order.addElement(Fields.RETRANSMIT_FLAG);
        order.addElement(Fields.ROOM_NUMBER);
        order.addElement(Fields.POSTING_SUB_FOLIO);
        order.addElement(Fields.POSTING_ENTRY);
        order.addElement(Fields.REVENUE_CENTER);
        order.addElement(Fields.CHECK_NUMBER);
        order.addElement(Fields.TRANS_NUMBER);
        order.addElement(Fields.TOTAL_AMOUNT);
        order.addElement(Fields.SALES_FOOD);
        order.addElement(Fields.SALES_LIQUOR);
        order.addElement(Fields.SALES_3);
        order.addElement(Fields.SALES_4);
        order.addElement(Fields.TIP);
        order.addElement(Fields.TAX_1);
        order.addElement(Fields.TAX_2);
        order.addElement(Fields.TAX_3);
        order.addElement(Fields.TAX_4);

        // The required list matches the order list one for one. Message.write therefore emits
        // blanks for every missing value instead of skipping it.
        required.addElement(Fields.MESSAGE_TYPE);
        required.addElement(Fields.RETRANSMIT_FLAG);
        required.addElement(Fields.ROOM_NUMBER);
        required.addElement(Fields.POSTING_SUB_FOLIO);
        required.addElement(Fields.POSTING_ENTRY);
        required.addElement(Fields.REVENUE_CENTER);
        required.addElement(Fields.CHECK_NUMBER);
        required.addElement(Fields.TRANS_NUMBER);
        required.addElement(Fields.TOTAL_AMOUNT);
        required.addElement(Fields.SALES_FOOD);
        required.addElement(Fields.SALES_LIQUOR);
        required.addElement(Fields.SALES_3);
        required.addElement(Fields.SALES_4);
        required.addElement(Fields.TIP);
        required.addElement(Fields.TAX_1);
        required.addElement(Fields.TAX_2);
        required.addElement(Fields.TAX_3);
        required.addElement(Fields.TAX_4);
        
        // The widths add up to 199 characters between STX and ETX:
        // 2+1+20+16+9+6+4+11+10×4+20+20+10×3+20. This holds when no value is longer than its
        // width. Changing any number here moves every later field.
        precision.put(Fields.MESSAGE_TYPE, new Integer(2));
        precision.put(Fields.RETRANSMIT_FLAG, new Integer(1));
        precision.put(Fields.ROOM_NUMBER, new Integer(20));
        precision.put(Fields.POSTING_SUB_FOLIO, new Integer(16));
        precision.put(Fields.POSTING_ENTRY, new Integer(9));
        precision.put(Fields.REVENUE_CENTER, new Integer(6));
        precision.put(Fields.CHECK_NUMBER, new Integer(4));
        precision.put(Fields.TRANS_NUMBER, new Integer(11));
        precision.put(Fields.TOTAL_AMOUNT, new Integer(10));
        precision.put(Fields.SALES_FOOD, new Integer(10));
        precision.put(Fields.SALES_LIQUOR, new Integer(10));
        precision.put(Fields.SALES_3, new Integer(10));
        precision.put(Fields.SALES_4, new Integer(20));
        precision.put(Fields.TIP, new Integer(20));
        precision.put(Fields.TAX_1, new Integer(10));
        precision.put(Fields.TAX_2, new Integer(10));
        precision.put(Fields.TAX_3, new Integer(10));
        precision.put(Fields.TAX_4, new Integer(20));
        
    }

    /**
     * Looks up the width for a key and gives 0 for a key that is not in the table.
     */
    public int getPrecision(String key) {

        Integer retVal = ((Integer)precision.get(key));
        
        if(retVal == null) {
            return 0;
        }
        return retVal.intValue();
        
    }

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public boolean isRequired(String key) {
        return required.contains(key);
    }

    public boolean isSeparated(String key) {
        return separated.contains(key);
    }
    
    public String getName() {
        return name;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }

}
