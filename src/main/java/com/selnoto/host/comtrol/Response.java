/*
 * Parses one incoming framed message into a table of strings and offers typed getters over it.
 * read consumes a fixed fifteen-byte header, then field records made of a three-byte id, a
 * three-digit length and the value bytes, until it reaches ETX (byte 3). It XORs these bytes into
 * a check value that must match the byte after ETX. Header values share the table with body
 * fields, so getFields enumerates both. Each getter sets wasNull so callers can tell a missing
 * field from an empty or zero one.
 */
package com.selnoto.host.comtrol;

import com.codename1.io.Log;
import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;
import com.selnoto.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Response implements com.selnoto.host.Response {
    private boolean wasNull = false;
    /**
     * read adds entries to this table and never clears it, so a second read keeps earlier entries
     * unless they are overwritten.
     */
    private Hashtable fields = new Hashtable(20);
    private Hashtable header = new Hashtable(5);
    
    public Enumeration getFields() {
        return fields.keys();
    }
    
    /**
     * A missing field returns "" and sets wasNull. A present but empty field also returns "", with
     * wasNull false.
     */
    public String getString(String fieldId) {
        Object field = fields.get(fieldId);
        wasNull = field == null;
        return field == null ? "" : field.toString();
    }

    public byte getByte(String fieldId) {
        Object field = fields.get(fieldId);
        wasNull = field == null;
        // Byte.parseByte throws NumberFormatException for non-numeric text or values outside -128
        // to 127, e.g. "200".
        return field != null ? Byte.parseByte(field.toString()) : 0;        
    }
    
    public long getLong(String fieldId) {
        Object field = fields.get(fieldId);
        wasNull = field == null;
        return field == null ? 0 : Long.parseLong(field.toString());
    }

    public int getInt(String fieldId) {
        Object field = fields.get(fieldId);
        wasNull = field == null;
        return field != null ? Integer.parseInt(field.toString()) : 0;
     }
    
    /**
     * Looks the index up as its plain decimal string, so getString(1) finds the key "1" and not
     * "001".
     */
    public String getString(int index) { 
        Object field = fields.get(Integer.toString(index));
        wasNull = field == null;
        return field == null ? "" : field.toString();
    }
    public byte getByte(int index) { 
        Object field = fields.get(Integer.toString(index));
        wasNull = field == null;
        return field != null ? Byte.parseByte(field.toString()) : 0;
    }
    public long getLong(int index) {
        Object field = fields.get(Integer.toString(index));
        wasNull = field == null;
        return field == null ? 0 : Long.parseLong(field.toString());
    }
    
    public int getInt(int index) {
        Object field = fields.get(Integer.toString(index));
        wasNull = field == null;
        return field != null ? Integer.parseInt(field.toString()) : 0;
    }   

    public boolean wasNull() {
        return wasNull;
    }

    /**
     * Comtrol read
     * @param in
     * @throws com.selnoto.host.ProtocolException
     * @throws java.io.IOException
     * @throws com.selnoto.host.NAKException
     * @throws com.selnoto.host.EOTException
     */
    public void read(InputStream in) throws ProtocolException, 
            IOException, NAKException, EOTException {
        byte[] msgType = new byte[2];
        byte[] dmmId    = new byte[3];
        byte[] transId  = new byte[4];
        byte[] seqNo    = new byte[4];
        byte[] fieldId   = new byte[3];
        byte[] length   = new byte[3];

        int lrc = 0;
        int ch;
        
        // Read Header
        if(ByteUtils.readFully(in, msgType, 0, 2) != 2) throw new ProtocolException("Unable to read message type");
        fields.put(Fields.HEADER_MESSAGE_TYPE, new String(msgType));
        lrc = getLRC(lrc, msgType);
        
        Log.p("Type:" + new String(msgType));
        

        // Read DMM ID
        if(ByteUtils.readFully(in, dmmId, 0, 3) != 3) throw new ProtocolException("Unable to read DMM");
        fields.put(Fields.HEADER_DMM, new String(dmmId));
        lrc = getLRC(lrc, dmmId);
        
        Log.p("DMM:" + new String(dmmId));


        //Skip 00, still part of the LRC
        lrc = lrc ^ in.read() ^ in.read();

        // Read Transaction ID
        if(ByteUtils.readFully(in, transId, 0, 4) != 4) throw new ProtocolException("Unable to read transaction ID");
        fields.put(Fields.HEADER_TRANSACTION_ID, new String(transId));
        lrc = getLRC(lrc, transId);
        
        Log.p("Transaction:" + new String(transId));


        // Read Sequence Number
        if(ByteUtils.readFully(in, seqNo, 0, 4) != 4) throw new ProtocolException("Unable to read sequence number");
        fields.put(Fields.HEADER_SEQUENCE_NUMBER, new String(seqNo));
        lrc = getLRC(lrc, seqNo);
        
        Log.p("Sequence:" + new String(seqNo));

        // 3 is ETX
        while((ch = in.read()) != -1 && ch != 3) {
            fieldId[0] = (byte)ch;
            ByteUtils.readFully(in, fieldId, 1, 2);
            
            Log.p("Field:" + new String(fieldId));


            int code = in.read();
            // An ETX where a length should begin drops that record without storing it or adding
            // its id to the check value. The loop then reads the next byte as a new record.
            if(code == 3) {
                continue; 
            }
            length[0] = (byte)code;
            ByteUtils.readFully(in, length, 1, 2);
            int len = Integer.parseInt(new String(length));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            lrc = getLRC(lrc, fieldId);
            lrc = getLRC(lrc, length);
            for(int i=0; i < len; i++) {
                // An early ETX truncates the value to the bytes read so far and leaves that ETX
                // out of the check value.
                if((code = in.read()) == 3) {
                    break;
                }
                bos.write(code);
                lrc = lrc ^ code;
            }

    
            Log.p("Value:" + new String(bos.toString()));

            
            // Stored under the raw three-character id, e.g. "146", so lookups must use the
            // zero-padded form.
            fields.put(new String(fieldId), new String(bos.toByteArray()));
        }
        
        int lrcRead = in.read();
        // The loop never XORs the closing ETX, so it is folded in here before the comparison.
        if((lrc ^ 3) != lrcRead) {
            throw new ProtocolException("LRC mismatch");
        }
        
        Log.p("DONE");
        
    }
    
    /**
     * XORs each byte of the array into lrc and returns the result. Because XOR is
     * order-independent, chunk boundaries do not matter.
     */
    private int getLRC(int lrc, byte[] bytes) {
        for(int i=0; i < bytes.length; i++) {
            lrc = lrc ^ (int)bytes[i];
        }
        return lrc;
    }

    
    public MetaData getMetaData() {
        return null;
    }

}
