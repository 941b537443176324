/*
 * Describes the batch close request layout as an ordered list of field keys. Each key is the
 * decimal string of a Fields constant, and the 31 keys run from 201 to 231 in wire order. When a
 * Message is built on this metadata, its write method walks getFields() in that order. Because
 * every field counts as required and separated, the message must hold a value for all 31 keys, and
 * 30 separators are written between them.
 */
package com.selnoto.host.spaysys;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

import static com.selnoto.host.spaysys.Fields.*;

public class BatchCloseRequest implements MetaData {
    /**
     * Shared by all instances and filled once by the static block; nothing in this class changes
     * it afterwards, so getFieldCount and getFields always agree. Keys are decimal strings (208
     * becomes "208") because Message looks its table up with the string form of each element.
     */
    private static Vector order = new Vector();
    
    static {
        // Insertion order is the wire order: moving one of these lines moves where that value is
        // written, and the constants keep the rule that the nth entry is 200 + n.
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_HEADER));  
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_MESSAGE_ID));  
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_MESSAGE_MODIFIER_CODE));  
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_LOCAL_TRANS_TIME));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_TERMINAL_ID));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_SVL_NUMBER));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_MMDDYY_OR_BATCH_ID));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_COUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_AMOUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_CREDIT_COUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_CREDIT_AMOUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_VOID_COUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_VOID_AMOUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_MAX_ITEMS));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_SYNC_COUNTER));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_ACTIVATION_COUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_ACTIVATION_AMOUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_BALANCE_INC_COUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_BALANCE_INC_AMOUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_ACTIVATION_IN_STORE_CREDIT_COUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_ACTIVATION_IN_STORE_CREDIT_AMOUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_BALANCE_INC_IN_STORE_CREDIT_COUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_BALANCE_INC_IN_STORE_CREDIT_AMOUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_BALANCE_INC_ADJUST_COUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_BALANCE_INC_ADJUST_AMOUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_ADJUST_COUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_ADJUST_AMOUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_ACTIVATION_BY_RANGE_COUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_ACTIVATION_BY_RANGE_AMOUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_CASH_BACK_COUNT));
        order.addElement(Integer.toString(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_CASH_BACK_AMOUNT));
    }

    public BatchCloseRequest() {
    }

    @Override
    public String getTransactionCode() {
        // Nothing in this class sets a transaction code or name, so both stay empty.
        return "";
    }

    @Override
    public int getFieldCount() {
        // 31 for the list built above.
        return order.size();
    }

    @Override
    public String getName() {
        return "";
    }
    
    @Override
    public boolean isSeparated(String name) {
        // True for any name, so each value is followed by a 0x1c byte except the last, since
        // Message.write also checks for a further element.
        return true;
    }

    @Override
    public boolean isRequired(String name) {
        // Message.write throws ProtocolException naming the key when any of these fields has no
        // value.
        return true;
    }
    
    @Override
    public int getPrecision(String name) {
        // Returns 0 for any name, including names not in the list.
        return 0;
    }
    
    @Override
    public Enumeration getFields() {
        // Each call returns a fresh Enumeration over the shared Vector, so callers iterate
        // independently.
        return order.elements();
    }
}
