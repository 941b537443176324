/*
 * Describes the "Zero Gift Card Balance" transaction to the MetaData interface: transaction code
 * "61", fields "001" then "003", both separated, only "001" required, and precision 0 for any id.
 * The lists are static Vectors filled once in the static block, so every instance shares them.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ZeroGiftCardBalance implements MetaData {

    private static final String name = "Zero Gift Card Balance";
    private static final String transactionCode = "61";
    /**
     * getFields enumerates this Vector, so insertion order here is the reported field order.
     */
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    static  {

        order.addElement("001");
        order.addElement("003");

        separated.addElement("001");
        separated.addElement("003");

        required.addElement("001");

    }

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public boolean isRequired(String aMetaDataId) {
        return required.contains(aMetaDataId);
    }

    public boolean isSeparated(String aMetaDataId) {
        return separated.contains(aMetaDataId);
    }

    public String getName() {
        return name;
    }

    public int getPrecision(String aMetaDataId) {
        return 0;
    }

    public String getTransactionCode(){
        return transactionCode;
    }

}
