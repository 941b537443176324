/*
 * Parses a host reply into a table of string values keyed by field number and serves typed getters
 * over it. read splits the stream at 0x1c bytes and numbers the pieces consecutively from a start
 * index. Each getter looks up its key, records for wasNull whether the key was absent, and
 * converts the text. All getters share one wasNull flag, so check it right after the getter it
 * refers to.
 */
package com.selnoto.host.spaysys;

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
    /**
     * Reflects only the most recent getter call.
     */
    private boolean wasNull = false;
    /**
     * Keys are decimal strings such as "105"; the int overloads convert with Integer.toString, so
     * both overloads see the same entries.
     */
    private Hashtable fields = new Hashtable(20);

    @Override
    public Enumeration getFields() {
        return fields.keys();
    }

    public boolean contains(int field) {
        return contains(Integer.toString(field));
    }
    
    public boolean contains(String field) {
        return fields.containsKey(field);
    }   
    
    @Override
    public String getString(String field) {
        Object value = fields.get(field);
        wasNull = value == null;
        // An absent key gives "" with wasNull true; an empty field read from the stream is also
        // stored as "", and only wasNull tells the two apart.
        return value == null ? "" : value.toString();
    }

    @Override
    public byte getByte(String field) {
        Object value = fields.get(field);
        wasNull = value == null;
        // An absent key yields 0, but a present empty or non-numeric value makes Byte.parseByte
        // throw NumberFormatException; getInt and getLong behave the same way.
        return value != null ? Byte.parseByte(value.toString()) : 0;
    }

    @Override
    public long getLong(String field) {
        Object value = fields.get(field);
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    @Override
    public int getInt(String field) {
        Object value = fields.get(field);
        wasNull = value == null;
        return value != null ? Integer.parseInt(value.toString()) : 0;
    }
    
    @Override
    public String getString(int field) {
        Object value = fields.get(Integer.toString(field));
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }

    @Override
    public byte getByte(int field) {
        Object value = fields.get(Integer.toString(field));
        wasNull = value == null;
        return value != null ? Byte.parseByte(value.toString()) : 0;
    }

    @Override
    public long getLong(int field) {
        Object value = fields.get(Integer.toString(field));
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    @Override
    public int getInt(int field) {
        Object value = fields.get(Integer.toString(field));
        wasNull = value == null;
        return value != null ? Integer.parseInt(value.toString()) : 0;
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }
    
    @Override
    public void read(InputStream is) throws ProtocolException, IOException, NAKException, EOTException {
        // Starting at 101 aligns the first field with RESPONSE_RESPONSE_HEADER.
        read(is, 101);
    }
    
    // Reads 0x1c-separated fields until end of stream, numbering them from fieldIndex
    public void read(InputStream is, int fieldIndex) throws ProtocolException, IOException, NAKException, EOTException {
        // Starting at 0 just lets the loop run once; afterwards b holds the byte that ended the
        // previous field.
        int b = 0;
        
        while(b > -1) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The 0x1c byte ends a field and is not stored. For "A", 0x1c, "B" then end of stream,
            // 101 gets "A" and 102 gets "B". A trailing 0x1c adds one more "" field, and an empty
            // stream stores a single "" at the start index.
            while((b = is.read()) != 28 && b > -1) {
                os.write(b);
            }
            // The bytes are decoded with the default charset. An existing key is overwritten, so a
            // second read into the same object merges into the earlier fields.
            fields.put(Integer.toString(fieldIndex), new String(os.toByteArray()));
            fieldIndex++;
       }
    }        

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Response:\n");
        // Hashtable key order is unrelated to field order, so lines can appear in any order.
        Enumeration keys = fields.keys();
        while(keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            sb.append(key + "=" + fields.get(key));
            if(keys.hasMoreElements())
                sb.append("\n");
        }
        return sb.toString();
    }    

    @Override
    public MetaData getMetaData() {
        // No layout is attached to a parsed response.
        return null;
    }
}
