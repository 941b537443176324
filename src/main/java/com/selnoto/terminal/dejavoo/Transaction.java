/*
 * Describes the general transaction request as eighteen possible fields in a fixed order. Six of
 * them are required: AuthKey, PaymentType, TransType, Amount, RefId and RegisterId. The rest are
 * optional and are omitted from the XML when unset. The static vectors are built once when the
 * class loads and are only read afterwards.
 */
package com.selnoto.terminal.dejavoo;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Transaction implements MetaData {
    private static final String name = "Transaction";
    
    /**
     * Unlike Settlement and TipAdjust, AuthKey comes first here and RegisterId tenth, so the
     * output follows this vector alone; getFieldCount returns 18.
     */
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    /**
     * Left empty, so isSeparated is false for every field.
     */
    private static final Vector separated = new Vector();

    static {
        order.addElement(Tags.AUTH_KEY);
        order.addElement(Tags.PAYMENT_TYPE);
        order.addElement(Tags.TRANS_TYPE);
        order.addElement(Tags.AMOUNT);
        order.addElement(Tags.TIP);
        order.addElement(Tags.POINTS);
        order.addElement(Tags.INV_NUM);
        order.addElement(Tags.REF_ID);
        order.addElement(Tags.AUTH_CODE);
        order.addElement(Tags.REGISTER_ID);
        order.addElement(Tags.CLERK_ID);
        order.addElement(Tags.TABLE_NUM);
        order.addElement(Tags.TICKET_NUM);
        order.addElement(Tags.CARD_DATA);
        order.addElement(Tags.PRINT_RECEIPT);
        order.addElement(Tags.FREQUENCY);
        order.addElement(Tags.TOKEN);
        order.addElement(Tags.SIG_CAPTURE);
        
        required.addElement(Tags.AUTH_KEY);
        required.addElement(Tags.PAYMENT_TYPE);
        required.addElement(Tags.TRANS_TYPE);
        required.addElement(Tags.AMOUNT);
        required.addElement(Tags.REF_ID);
        required.addElement(Tags.REGISTER_ID);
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
        // Every field reports precision 0 regardless of name.
        return 0;
    }
}
