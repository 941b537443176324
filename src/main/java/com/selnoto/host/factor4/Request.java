/*
 * Describes the field layout of outgoing request messages: the names a Message may carry and the
 * order getFields yields them in, with every field reported as required and separated and a
 * precision of 0.
 */
package com.selnoto.host.factor4;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Request implements MetaData {
   
    /**
     * Filled once in the static block; the order covers both the capture and inquiry fields and
     * the transactionId used by void requests.
     */
    private static Vector order;
    
    static {
        order = new Vector();
        order.addElement("systemId");
        order.addElement("clientId");
        order.addElement("locationId");
        order.addElement("terminalId");
        
        order.addElement("entryType");
        order.addElement("accountId");
        order.addElement("enteredAmount");
        order.addElement("valueCode");
        order.addElement("activating");
        
        order.addElement("transactionId");
        order.addElement("standardHeader");
        order.addElement("account");
        order.addElement("amount");
        order.addElement("search");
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
    public String getName() {
       return ""; 
    }

    @Override
    public int getPrecision(String string) {
       return 0; 
    }

    @Override
    public String getTransactionCode() {
       return ""; 
    }

    @Override
    public boolean isRequired(String string) {
       return true;  
    }

    @Override
    public boolean isSeparated(String string) {
        return true;
    }

}
