/*
 * Parses a terminal reply into a table of string fields and serves them through typed getters.
 * read splits the stream into fields at FS, ESC or DC1 bytes and continues until end of stream. A
 * 3-character field becomes a transaction status plus a multi-transaction flag, and a longer field
 * is keyed by its first three characters. Getters return "" or 0 for a missing key and record
 * whether the key was missing in wasNull, which reflects only the most recent getter call.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Response implements com.selnoto.host.Response {
    protected static final int MAX_RESPONSE_DELAY = 30000;
    protected static final int RESPONSE_DELAY = 2000;

    /**
     * Overwritten by every getter, so wasNull must be checked immediately after the getter it
     * refers to.
     */
    private boolean wasNull = false;


    /**
     * read never clears this table, so a second read merges into it, and a repeated key keeps the
     * value read last.
     */
    private final Hashtable<String, Object> fields = new Hashtable<String,Object>(20);

    public Enumeration getFields() {
        return fields.keys();
    }

    public String getString(String key) {
        Object v = fields.get(key);
        wasNull = v == null;
        // A missing key gives "", which cannot be told apart from a field holding an empty value
        // without checking wasNull.
        return v == null ? "" : v.toString();
    }

    public byte getByte(String key) {
        Object v = fields.get(key);
        wasNull = v == null;
        // Byte.parseByte throws NumberFormatException for text that is not numeric or lies outside
        // -128..127; "200" is one example.
        return v == null ? 0 : Byte.parseByte(v.toString());
    }

    public long getLong(String key) {
        Object v = fields.get(key);
        wasNull = v == null;
        // Values are parsed without trimming, so " 5" throws NumberFormatException.
        return v == null ? 0 : Long.parseLong(v.toString());
    }

    public int getInt(String key) {
        Object v = fields.get(key);
        wasNull = v == null;
        return v == null ? 0 : Integer.parseInt(v.toString());
    }
    
    public String getString(int key) {
        // The int key is not zero-padded: key 1 looks up "1" and never matches the field stored as
        // "001", while key 100 matches "100".
        Object v = fields.get(Integer.toString(key));
        wasNull = v == null;
        return v == null ? "" : v.toString();
    }

    public byte getByte(int key) {
        Object v = fields.get(Integer.toString(key));
        wasNull = v == null;
        return v == null ? 0 : Byte.parseByte(v.toString());
    }

    public long getLong(int key) {
        Object v = fields.get(Integer.toString(key));
        wasNull = v == null;
        return v == null ? 0 : Long.parseLong(v.toString());
    }

    public int getInt(int key) {
        Object v = fields.get(Integer.toString(key));
        wasNull = v == null;
        return v == null ? 0 : Integer.parseInt(v.toString());
    }
    
    public boolean wasNull() {
        return wasNull;
    }

    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        int ch = 0;
        // ch starts at 0 so the loop runs at least once; it stops after the field in which end of
        // stream was reached, and that final field is still stored.
        while (ch != -1) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Fields end at FS (28), ESC (27), DC1 (17) or end of stream
            while ((ch = in.read()) != 28 &&  ch != 27 &&  ch != 17 && ch != -1) {
                baos.write(ch);
            }
            // The bytes are decoded with the platform default charset.
            String data = new String(baos.toByteArray());
            // For example, "000" gives status "00" and flag "0", and "00112.50" stores "12.50"
            // under "001". Fields of one or two characters, including the empty field between two
            // adjacent separators, are dropped.
            if(data.length() == 3) {
                fields.put("TRANSACTION_STATUS", data.substring(0, 2));
                fields.put("MULTI_TRAN_FLAG", data.substring(2));
            } else if(data.length() > 3) {
                fields.put(data.substring(0, 3), data.substring(3));
            }
        }
    }
    
    /**
     * Always returns null, so callers cannot get a layout from a parsed reply.
     */
    public MetaData getMetaData() {
        return null;
    }
}
