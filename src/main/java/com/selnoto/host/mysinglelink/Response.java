/*
 * Parses a host reply made of '|'-separated text into a table of named values. read drains the
 * stream, stores the part before the first '|' as the response code, the part up to the second '|'
 * as the message and the rest as the receipt, and then looks for digits after "Authorization:" to
 * fill AUTH_NUMBER. The getters look names up in that table and set a shared flag that wasNull
 * reports. An absent value comes back as "" or 0. getMetaData returns null.
 */
package com.selnoto.host.mysinglelink;

import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class Response implements com.selnoto.host.Response {

    /**
     * Overwritten by every getter, so it describes only the most recent lookup; check it before
     * making another call.
     */
    private boolean wasNull = false;
    /**
     * Cleared at the start of each read, so keys from an earlier reply never survive into the
     * next.
     */
    private Hashtable fields = new Hashtable(20);
    
	@Override
    public Enumeration getFields() {
        return fields.keys();
    }

	@Override
    public String getString(String name) {
        Object value = fields.get(name);
		wasNull = value == null;
		return value == null ? "" : value.toString();
    }

	@Override
    public byte getByte(String name) {
        Object value = fields.get(name);
        wasNull = value == null;
        // A stored value that is not a number, such as a message text, makes parseByte throw
        // NumberFormatException; the same holds for the getLong and getInt variants.
        return value == null ? 0 : Byte.parseByte(value.toString());
    }

	@Override
    public long getLong(String name) {
        Object value = fields.get(name);
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

	@Override
    public int getInt(String name) {
        Object value = fields.get(name);
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

	@Override
    public String getString(int index) {
        // Looks up the decimal text of the index, such as "3". read only stores the Fields names,
        // so after a read these index getters return "" or 0 and set wasNull to true.
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }

	@Override
    public byte getByte(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Byte.parseByte(value.toString());
    }

	@Override
    public long getLong(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

	@Override
    public int getInt(int index){
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }
    
    @Override
    public boolean wasNull() {
        return wasNull;
    }

    @Override
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
		// Reads characters in the platform default charset until end of stream, so the call blocks
		// until the other side closes or ends the stream.
		InputStreamReader reader = new InputStreamReader(in);
        StringBuilder sb = new StringBuilder();
        fields.clear();
		for(int ascii = reader.read(); ascii != -1; ascii = reader.read()) {
            sb.append((char) ascii);
        }
        String response = sb.toString();
        // An empty reply yields response code "0" with the message "Unable to read response", and
        // no receipt or authorization key.
        if(response.length() > 0) {
            StringBuffer buffer = new StringBuffer();
            int index = 0;
            boolean finished = false;
            char value = ' ';
            // Collects characters up to the first '|' or the end; for "00|APPROVED|Thank you" the
            // code becomes "00".
            while(value != '|') {
                if(index >= response.length()) {
                    break;
                }
                value = response.charAt(index);
                if(value != '|') {
                    buffer.append(value);
                    index++;
                } else {
                    break;
                }
            }
            fields.put(Fields.RESPONSE_CODE, buffer.toString());
            finished = false;
            // Steps past the '|'. With no '|' at all, index ends up past the end, so only the code
            // is stored, the message is set to "", and no receipt is stored.
            index++;
            if(index < response.length()) {
                value = ' ';
                buffer = new StringBuffer();
                // Also steps past the second '|', so afterwards index points at the receipt;
                // "00|APPROVED|Thank you" gives the message "APPROVED" and the receipt "Thank
                // you".
                while(!finished) {
                    if(index >= response.length()) {
                        break;
                    }
                    value = response.charAt(index);
                    if(value != '|') {
                        buffer.append(value);
                    } else {
                        finished = true;
                    }
                    index++;
                }
                fields.put(Fields.RESPONSE_MESSAGE, buffer.toString());
                if(index < response.length()) {
                    // The receipt keeps everything after the second '|', any further '|'
                    // characters included; with no second '|' it is "".
                    fields.put(Fields.RECEIPT_MESSAGE, response.substring(index));
                } else {
                    fields.put(Fields.RECEIPT_MESSAGE, "");
                }
                // Searches the whole reply, not just the receipt; 14 is the length of
                // "Authorization:". Spaces are skipped and digits collected until the first other
                // character, so "Authorization: 12 34 OK" gives "1234". With no digits the value
                // is "". If the label is missing the key is not set, and getString returns "" with
                // wasNull true.
                if(response.indexOf("Authorization:") != -1) {
                    index = response.indexOf("Authorization:") + 14;
                    finished = false;
                    buffer = new StringBuffer();
                    Character c;
                    while(index < response.length()) {
                        if(index < response.length() && !finished) {
                            c = new Character(response.charAt(index));
                            if(c.equals(' ')) {
                                index++;
                                continue;
                            }
                            if(c >= '0' && c <= '9') {
                                buffer.append(c);
                            } else {
                                finished = true;
                            }
                            index++;
                        } else {
                            break;
                        }
                    }
                    fields.put(Fields.AUTH_NUMBER, buffer.toString());
                }
            } else {
                fields.put(Fields.RESPONSE_MESSAGE, "");
            }
        } else {
            fields.put(Fields.RESPONSE_CODE, "0");
            fields.put(Fields.RESPONSE_MESSAGE, "Unable to read response");
        }
    }

    @Override
    public MetaData getMetaData() {
        // No layout is attached to a parsed reply; callers get null.
        return null;
    }
}
