/*
 * Describes the settlement request as four fields, RegisterId, AuthKey, TransType and Param, all
 * required and written in that order. The static vectors are filled once when the class loads and
 * shared by every instance, and the query methods only read them.
 */
package com.selnoto.terminal.dejavoo;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Settlement implements MetaData {
    private static final String name = "Settlement";
    
    /**
     * The position in this vector sets the element order Message.getRequestXml writes, and
     * getFieldCount returns its size, 4.
     */
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    /**
     * Nothing is added, so isSeparated returns false for every name.
     */
    private static final Vector separated = new Vector();

    static {
        order.addElement(Tags.REGISTER_ID);
        order.addElement(Tags.AUTH_KEY);
        order.addElement(Tags.TRANS_TYPE);
        order.addElement(Tags.PARAM);
        
        required.addElement(Tags.REGISTER_ID);
        required.addElement(Tags.AUTH_KEY);
        required.addElement(Tags.TRANS_TYPE);
        required.addElement(Tags.PARAM);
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
        // Vector.contains compares with equals, so names must match the Tags values exactly, case
        // included.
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
