/*
 * Describes the transaction code "37" message, whose body holds the account number, station number
 * and room number in that order. Station and room numbers are required, so Message.write throws
 * ProtocolException if either is unset. The account number may be omitted.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class RequestFolioInformation implements MetaData {
    private static final String name = "Request Folio Information";
    private static final String transactionCode = "37";
    /**
     * Static and populated once at class load, and every instance shares these lists.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    static {
        order.addElement(Fields.ACCOUNT_NUMBER);
        order.addElement(Fields.STATION_NUMBER);
        order.addElement(Fields.ROOM_NUMBER);

        //Separated fields
        separated.addElement(Fields.ACCOUNT_NUMBER);
        separated.addElement(Fields.STATION_NUMBER);
        separated.addElement(Fields.ROOM_NUMBER);

        //Required fields
        required.addElement(Fields.STATION_NUMBER);
        required.addElement(Fields.ROOM_NUMBER);

    }    
    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public boolean isRequired(String fieldId) {
        return required.contains(fieldId);
    }
    
    public boolean isSeparated(String fieldId) {
        return separated.contains(fieldId);
    }  
    
    public String getName() { 
        return name; 
    }

    public int getPrecision(String fieldId) {
        return 0;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }

}
