/*
 * Describes the general request layout: 22 keys, the strings "1" to "22" in ascending order, every
 * one separated and required. A Message built on it must therefore hold a value for all 22,
 * including placeholder slots 6, 16 and 18. Its write method produces 21 separators.
 */
package com.selnoto.host.spaysys;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

import static com.selnoto.host.spaysys.Fields.*;

public class Request implements MetaData {
    /**
     * Built once at class load and shared by all instances; insertion order is wire order.
     */
    private static Vector order = new Vector();
    
    static {
        order.addElement(Integer.toString(REQUEST_HEADER));  
        order.addElement(Integer.toString(REQUEST_MESSAGE_ID));  
        order.addElement(Integer.toString(REQUEST_MESSAGE_MODIFIER_CODE));  
        order.addElement(Integer.toString(REQUEST_LOCAL_TRANS_TIME));  
        order.addElement(Integer.toString(REQUEST_TERMINAL_ID));  
        order.addElement(Integer.toString(REQUEST_NOT_USED_6));  
        order.addElement(Integer.toString(REQUEST_MISC_XML));  
        order.addElement(Integer.toString(REQUEST_SVL_1));  
        order.addElement(Integer.toString(REQUEST_SVL_2));
        order.addElement(Integer.toString(REQUEST_INVOICE_NUMBER));
        order.addElement(Integer.toString(REQUEST_REFERENCE_NUMBER));
        order.addElement(Integer.toString(REQUEST_SV_AMOUNT));
        order.addElement(Integer.toString(REQUEST_LOYALTY_AMOUNT));
        order.addElement(Integer.toString(REQUEST_MISC_AMOUNT));
        order.addElement(Integer.toString(REQUEST_CLERK_ID));
        order.addElement(Integer.toString(REQUEST_NOT_USED_16));
        order.addElement(Integer.toString(REQUEST_ITEM_ID));
        order.addElement(Integer.toString(REQUEST_NOT_USED_18));
        order.addElement(Integer.toString(REQUEST_PIN_1));
        order.addElement(Integer.toString(REQUEST_PIN_2));
        order.addElement(Integer.toString(REQUEST_LOYALTY_REDEMP_OR_ACT));
        order.addElement(Integer.toString(REQUEST_MISC_INFO));
    }

    public Request() {
    }

    @Override
    public String getTransactionCode() {
        // Nothing in this class sets a transaction code or name, so both stay empty.
        return "";
    }

    @Override
    public int getFieldCount() {
        return order.size();
    }

    @Override
    public String getName() {
        return "";
    }
    
    @Override
    public boolean isSeparated(String field) {
        // The parameter is ignored; the result is true for any key, even one not in the list.
        return true;
    }

    @Override
    public boolean isRequired(String field) {
        // A Message missing any key fails write with ProtocolException.
        return true;
    }
    
    @Override
    public int getPrecision(String field) {
        // Returns 0 regardless of the key.
        return 0;
    }
    
    @Override
    public Enumeration getFields() {
        // Each call returns a new Enumeration over the shared Vector; getFieldCount returns its
        // size, 22.
        return order.elements();
    }
}
