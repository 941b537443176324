/*
 * Describes the tip adjust request, transaction code "23", which TerminalClient.adjust sends for
 * payments that are not authorize-only. Its fields are enumerated as 006, the original reference
 * number, then 105, the tip plus gratuity amount. Both are separated, only 006 is required, and
 * every tag reports precision 0. The lists are static, filled once by the static initializer, and
 * shared by all instances.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class TipAdjust implements MetaData {
    private static final String name = "Tip Adjust";
    private static final String transactionCode = "23";
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();
    
    static {
        order.addElement("006");
        order.addElement("105");

        separated.addElement("006");
        separated.addElement("105");

        required.addElement("006");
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
