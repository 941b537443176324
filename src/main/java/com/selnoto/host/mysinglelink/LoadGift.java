/*
 * Describes the gift load request: InquireBalance's fourteen fields with TOTAL put in front,
 * fifteen in all. Every field in order is also in required, so a message missing any of them, the
 * amount included, fails in Message.write before any bytes reach the stream. The lists are static
 * and shared by all instances. getTransactionCode returns "N".
 */
package com.selnoto.host.mysinglelink;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

import static com.selnoto.host.mysinglelink.Fields.*;

public class LoadGift implements MetaData {

    private static Vector order = new Vector();
    protected static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    static {
        // Because TOTAL is first, a complete encoded body begins with MSL_In_Amount= followed by
        // the amount value.
        order.addElement(TOTAL);
        order.addElement(CARD_HOLDER_CARD_NUMBER);
        order.addElement(MERCHANT_APPL);
        order.addElement(TRANSACTION_TYPE);
        order.addElement(TRANSACTION_SEQUENCE);
        order.addElement(BATCH_NUMBER);
        order.addElement(MERCHANT_NUMBER);
        order.addElement(MERCHANT_NAME);
        order.addElement(TERMINAL_ID);
        order.addElement(LOCATION_ID);
        order.addElement(USER_ID);
        order.addElement(TERMINAL_PASSWORD);
        order.addElement(TERMINAL_TYPE);
        order.addElement(TERMINAL_VENDOR);
        order.addElement(TRANSACTION_MODE);

        // Matches order entry for entry; isRequired checks membership with Vector.contains, which
        // compares strings with equals, so a name passed as another string with the same text
        // still matches.
        required.addElement(TOTAL);
        required.addElement(CARD_HOLDER_CARD_NUMBER);
        required.addElement(MERCHANT_APPL);
        required.addElement(TRANSACTION_TYPE);
        required.addElement(TRANSACTION_SEQUENCE);
        required.addElement(BATCH_NUMBER);
        required.addElement(MERCHANT_NUMBER);
        required.addElement(MERCHANT_NAME);
        required.addElement(TERMINAL_ID);
        required.addElement(LOCATION_ID);
        required.addElement(USER_ID);
        required.addElement(TERMINAL_PASSWORD);
        required.addElement(TERMINAL_TYPE);
        required.addElement(TERMINAL_VENDOR);
        required.addElement(TRANSACTION_MODE);
    }

	@Override
    public int getFieldCount() {
        return order.size();
    }

    @Override
    public String getName() {
        return "Load Gift";
    }

	@Override
    public Enumeration getFields() {
        return order.elements();
    }

	@Override
    public boolean isRequired(String name) {
        return required.contains(name);
    }

	@Override
    public boolean isSeparated(String name) {
        // separated is never filled, so this is false for every name.
        return separated.contains(name);
    }

	@Override
    public int getPrecision(String name) {
        // Returns 0 for every name, the amount included.
        return 0;
    }

	@Override
    public String getTransactionCode() {
        return "N";
    }
}
