/*
 * Describes the zero gift card balance request, with transaction code "61". Its fields are
 * enumerated in the order 001 then 003; both are separated, only 001 is required, and getPrecision
 * returns 0 for every tag. The name, code and lists are static, filled once in the static
 * initializer and shared by all instances, so isRequired and isSeparated are plain membership
 * checks on them.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ZeroGiftCardBalance implements MetaData {
    private static final String name = "Zero Gift Card Balance";
    private static final String transactionCode = "61";
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();
    
    static {
        order.addElement("001");
        order.addElement("003");

        separated.addElement("001");
        separated.addElement("003");

        required.addElement("001");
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
    public boolean isRequired(String tag) {
        return required.contains(tag);
    }

    @Override
    public boolean isSeparated(String tag) {
        return separated.contains(tag);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPrecision(String tag) {
        return 0;
    }

    @Override
    public String getTransactionCode() {
        return transactionCode;
    }
}
