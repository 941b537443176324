/*
 * Fixed layout of the room inquiry request. Message.write walks getFields in order and pads each
 * value to getPrecision bytes. A field with no value is written as blanks when isRequired is true.
 * Every field here is required, so the body between STX and ETX is 2 + 1 + 6 + 139 = 148
 * characters when no value is longer than its width.
 */
package com.selnoto.host.epi;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Request inquiry message definition for a room number.
 */
public class Inquiry implements MetaData {
    private static final String name = "Request Inquiry";
    private static final String transactionCode = " 1";

    /**
     * The order of this vector is the byte order on the wire, so reordering it changes the
     * message.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    /**
     * Nothing is ever added to this vector, so isSeparated returns false for every key.
     */
    private static Vector separated = new Vector();
    private static Hashtable precision = new Hashtable();
    
    static {
        order.addElement(Fields.MESSAGE_TYPE);
        order.addElement(Fields.BLANK);
        order.addElement(Fields.ROOM_NUMBER);
        order.addElement(Fields.TRAILING_BLANKS);

        required.addElement(Fields.MESSAGE_TYPE);
        required.addElement(Fields.BLANK);
        required.addElement(Fields.ROOM_NUMBER);
        required.addElement(Fields.TRAILING_BLANKS);
        
        precision.put(Fields.MESSAGE_TYPE, new Integer(2));
        precision.put(Fields.BLANK, new Integer(1));
        precision.put(Fields.ROOM_NUMBER, new Integer(6));
        precision.put(Fields.TRAILING_BLANKS, new Integer(139));
    }

    public int getPrecision(String key) {
        Integer retVal = ((Integer)precision.get(key));
        
        // A key with no width, such as one from another layout, gives 0 instead of throwing.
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
