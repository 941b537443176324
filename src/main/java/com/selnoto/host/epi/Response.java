/*
 * Parses one framed reply from the interface server and then gives its fields to callers. read
 * consumes, in turn, a 4-byte station, a 14-byte establishment, STX, a 2-byte message type, and a
 * 16-byte answer (or a '/' or '?' flag followed by 15 bytes). It then reads up to eight 16-byte
 * folios, ETX and four hex digits, storing each value in the shared fields table. A running sum of
 * the bytes from the station through ETX, cut to 16 bits, must equal those hex digits, or read
 * throws ProtocolException. The getters read that table and set wasNull for the most recent
 * lookup.
 */
package com.selnoto.host.epi;

import com.codename1.io.Log;
import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;
import com.selnoto.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Handles the response from the interface server.
 */
public class Response implements com.selnoto.host.Response {
    /**
     * Reflects only the most recent getter call, in the same way as a JDBC-style wasNull.
     */
    private boolean wasNull = false;
    /**
     * Filled only by read, with Fields names and "FOLIO_n" as keys. Values keep their padding
     * spaces.
     */
    private Hashtable fields = new Hashtable(20);
    private Hashtable header = new Hashtable(5);

    /**
     * @see com.selnoto.host.Response#getFields()
     */
    public Enumeration getFields() {
        return fields.keys();
    }


    /**
     * @see com.selnoto.host.Response#getString(java.lang.String)
     */
    public String getString(String fieldName) {
        Object value = fields.get(fieldName);
        wasNull = (value == null);
        return (value == null ? "" : value.toString());
    }

    /**
     * @see com.selnoto.host.Response#getByte(java.lang.String)
     */
    public byte getByte(String fieldName) {
        Object value = fields.get(fieldName);
        wasNull = (value == null);
        // A stored value such as "12  " still has its blanks, so Byte.parseByte throws
        // NumberFormatException on it. The same applies to the other numeric getters.
        return (value != null ? Byte.parseByte(value.toString()) : 0);
    }

    /**
     * @see com.selnoto.host.Response#getLong(java.lang.String)
     */
    public long getLong(String fieldName) {
        Object value = fields.get(fieldName);
        wasNull = (value == null);
        return (value == null ? 0 : Long.parseLong(value.toString()));
    }

    /**
     * @see com.selnoto.host.Response#getInt(java.lang.String)
     */
    public int getInt(String fieldName) {
        Object value = fields.get(fieldName);
        wasNull = (value == null);
        return (value != null ? Integer.parseInt(value.toString()) : 0);
    }

    /**
     * @see com.selnoto.host.Response#getString(int)
     */
    public String getString(int fieldIndex) {
        // The index is turned into a decimal string, so 3 looks up "3". read stores only named
        // keys, so after read these lookups return the default and set wasNull to true.
        Object value = fields.get(Integer.toString(fieldIndex));
        wasNull = (value == null);
        return (value == null ? "" : value.toString());
    }

    /**
     * @see com.selnoto.host.Response#getByte(int)
     */
    public byte getByte(int fieldIndex) {
        Object value = fields.get(Integer.toString(fieldIndex));
        wasNull = (value == null);
        return (value != null ? Byte.parseByte(value.toString()) : 0);
    }

    /**
     * @see com.selnoto.host.Response#getLong(int)
     */
    public long getLong(int fieldIndex) {
        Object value = fields.get(Integer.toString(fieldIndex));
        wasNull = (value == null);
        return (value == null ? 0 : Long.parseLong(value.toString()));
    }

    /**
     * @see com.selnoto.host.Response#getInt(int)
     */
    public int getInt(int fieldIndex) {
        Object value = fields.get(Integer.toString(fieldIndex));
        wasNull = (value == null);
        return (value != null ? Integer.parseInt(value.toString()) : 0);
    }
    
    /**
     * @see com.selnoto.host.Response#wasNull()
     */
    public boolean wasNull() {
        return wasNull;
    }

    /**
     * @see com.selnoto.host.Response#read(java.io.InputStream)
     */
    public void read(InputStream is) throws ProtocolException, IOException, NAKException, EOTException {
        // Receives the checksum sent as four ASCII hex digits, for example "01A3".
        byte[] bccReceived = new byte[4];

        byte[] stationNum = new byte[4];
        
        // Each field is read in full; a stream that ends before a field is complete is reported
        // as a ProtocolException.
        if (ByteUtils.readFully(is, stationNum, 0, 4) != 4) {
            throw new ProtocolException(
                    "Unable to read station number type");
        }

        fields.put(Fields.STATION, new String(stationNum));
        // Starts the running sum from 0. Every later part is added to it in the order it arrives.
        int bcc = getBCC(0, stationNum);
        
        byte[] establishment = new byte[14];
        
        if (ByteUtils.readFully(is, establishment, 0, 14) != 14) {
            throw new ProtocolException(
                    "Unable to read establishment name");
        }
        
        fields.put(Fields.ESTABLISHMENT, new String(establishment));
        bcc = getBCC(bcc, establishment);
        
        // This byte must be STX (2). It is counted in the sum at the next step.
        int messageType = is.read();
        
        if (messageType != 2) {
            throw new ProtocolException(
                    "Unable to read start of text, instead read " + Integer.toString(messageType));
        }
        
        bcc += messageType;
        
        //MESSAGE TYPE
        byte[] type = new byte[2];
        
        if (ByteUtils.readFully(is, type, 0, 2) != 2) {
            throw new ProtocolException(
                    "Unable to read type");
        }
        
        
        fields.put(Fields.MESSAGE_TYPE, new String(type));
        bcc = getBCC(bcc, type);
        
        byte[] answer = null;
        // The first byte after the type chooses the layout. A '?' is stored as RETRANSMIT_FLAG and
        // 15 answer bytes follow. Any other byte, for example 'A', becomes answer[0] of a 16-byte
        // answer and no flag is stored.
        int answerByte = is.read();
        
        
        if (answerByte == -1){
            throw new ProtocolException(
                    "Unable to read ? or / ");
        }
        
        if((answerByte != '/') && (answerByte !='?')){
            answer = new byte[16];
            // This byte enters the sum through getBCC on answer, so it is not added separately
            // here.
            answer[0] = (byte)answerByte;
            
            if (ByteUtils.readFully(is, answer, 1, 15) != 15) {
                throw new ProtocolException(
                        "Unable to read answer");
            }
        }else {
            fields.put(Fields.RETRANSMIT_FLAG, "" + (char)answerByte);
            // The flag byte is not in the answer buffer, so it is added to the sum here.
            bcc+=answerByte;
            
            answer = new byte[15];
            
            if(ByteUtils.readFully(is, answer, 0, 15)!=15) {
                throw new ProtocolException(
                        "Unable to read answer");
            }
        }
        fields.put(Fields.ANSWER, new String(answer));
        bcc = getBCC(bcc, answer);
       
        int value = -1;
        
        // One buffer is reused for every folio. new String copies its bytes before the next read
        // overwrites them.
        byte[] folio = new byte[16];
        
        int counter =0;
        
        // Each pass reads one lead byte. End of stream or ETX stops the loop. After eight folios
        // the loop stops too, but the lead byte it just read is consumed either way.
        do{
           value = is.read();
            
            if(value == -1 || value == 3 || counter >= 8){
                break;
            }
            folio[0]= (byte)value;

            
            if (ByteUtils.readFully(is, folio, 1, 15) != 15) {
                throw new ProtocolException(
                        "Unable to read folio "+ (counter+1) );
            }
            
            counter +=1;
            
            // Keys run FOLIO_1 to FOLIO_8.
            fields.put("FOLIO_"+Integer.toString(counter), new String(folio));
            
            bcc = getBCC(bcc, folio);
            
        }while(true);
        
        // This check is reached after end of stream or after the eighth folio. The next byte must
        // then be ETX. A stream that has ended returns -1 here and so throws.
        if (value != 3) {
            value = is.read();
            if(value != 3){
                throw new ProtocolException(
                        "Missing ETX, instead read " + Integer.toString(value));
            }
        }

        // ETX is added last and the total is cut to 16 bits. For example, 0x1FFFE + 3 = 0x20001
        // becomes 0x0001.
        bcc = (bcc + value) & 0xffff;
        
        if (ByteUtils.readFully(is, bccReceived, 0, 4) != 4) {
            throw new ProtocolException("Unable to read bcc");
        }
        
        Log.p("bccReceive[0]: " + bccReceived[0]);
        Log.p("bccReceive[1]: " + bccReceived[1]);
        Log.p("bccReceive[2]: " + bccReceived[2]);
        Log.p("bccReceive[3]: " + bccReceived[3]);
        Log.p("bccReceive: " + ByteUtils.bytesToHex(bccReceived));
        Log.p("new String(bccReceived): " + new String(bccReceived));
        // This parse runs before the comparison below. Non-hex digits therefore throw
        // NumberFormatException here, not ProtocolException.
        Log.p("Integer.parseInt(new String(bccReceived), 16): " + Integer.parseInt(new String(bccReceived), 16));
        Log.p("bcc: " + bcc);
        
        // Reads the digits as base 16, so "01A3" gives 419, and compares them with the computed
        // sum.
        if (Integer.parseInt(new String(bccReceived),16) != bcc) {
            throw new ProtocolException("BCC mismatch");
        }

    }
    
    /**
     * Adds each element as a signed Java byte, so 0xC3 adds -61. The result is not masked; only
     * read masks the final total.
     */
    private int getBCC(int bcc, byte[] buffer) {
        Log.p("getBCC: " + bcc);
        for (int i = 0; i < buffer.length; i++) {
            Log.p("bytes[" + i + "]: " + buffer[i]);
            bcc = (bcc + buffer[i]);
        }

        return bcc;
    }

    /**
     * Writes key=value pairs joined by ", ". The order follows Hashtable enumeration, not arrival
     * order.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        
        Enumeration enu = fields.keys();
        while (enu.hasMoreElements()) {
            Object key = enu.nextElement();
            sb.append(key + "=" + fields.get(key));
            if (enu.hasMoreElements()) {
                sb.append(", ");
            }
        }
        
        return sb.toString();
    }

    /**
     * @see com.selnoto.host.Response#getMetaData()
     */
    @Override
    public MetaData getMetaData() {
        // This class has no layout definition, so it returns null.
        return null;
    }

}
