/*
 * Describes the tip adjustment request as nine fields written in a fixed order. Seven are
 * required, and AcntLast4 and ClerkId are optional, so they are left out of the XML when unset.
 * The static vectors are filled once when the class loads and shared by every instance.
 */
package com.selnoto.terminal.dejavoo;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class TipAdjust implements MetaData {
    private static final String name = "TipAdjust";
    
    /**
     * getFieldCount returns this vector's size, 9, and Message.getRequestXml emits elements in
     * this order.
     */
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    /**
     * Left empty, so isSeparated is false for every field.
     */
    private static final Vector separated = new Vector();

    static {
        order.addElement(Tags.REGISTER_ID);
        order.addElement(Tags.AUTH_KEY);
        order.addElement(Tags.TRANS_TYPE);
        order.addElement(Tags.INV_NUM);
        order.addElement(Tags.AMOUNT);
        order.addElement(Tags.TIP);
        order.addElement(Tags.REF_ID);
        order.addElement(Tags.ACCT_LAST_4);
        order.addElement(Tags.CLERK_ID);
        
        required.addElement(Tags.REGISTER_ID);
        required.addElement(Tags.AUTH_KEY);
        required.addElement(Tags.TRANS_TYPE);
        required.addElement(Tags.INV_NUM);
        required.addElement(Tags.AMOUNT);
        required.addElement(Tags.TIP);
        required.addElement(Tags.REF_ID);                
    }

    @Override
    public String getTransactionCode() {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public int getFieldCount() {
        return order.size();
    }

    @Override
    public Enumeration getFields() {
        return order.elements();
    }

    @Override
    public boolean isRequired(String propertyName) {
        return required.contains(propertyName);
    }

    @Override
    public boolean isSeparated(String propertyName) {
        return separated.contains(propertyName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPrecision(String propertyName) {
        return 0;
    }
}
