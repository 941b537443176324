/*
 * Describes the Reload request: display name "Reload", transaction code "62", and fields "001"
 * then "003". Both fields are flagged as separated, and only "001" is required. Every field
 * reports precision 0, and because the lists are static, all instances share one fixed layout.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Reload implements MetaData {

    private static final String name = "Reload";
    private static final String transactionCode = "62";
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    static {
        // Insertion order here is the order getFields() yields, so "001" comes before "003".
        order.addElement("001");
        order.addElement("003");
        separated.addElement("001");
        separated.addElement("003");
        required.addElement("001");
    }

    public Reload() {
    }

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public boolean isRequired(String field) {
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }

    public String getName() {
        return name;
    }

    public int getPrecision(String field) {
        return 0;
    }

    public String getTransactionCode() {
        return transactionCode;
    }
}
