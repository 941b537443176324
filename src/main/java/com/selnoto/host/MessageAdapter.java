/*
 * A generic message that keeps field values in a hashtable and serializes them in the order given
 * by its MetaData. Int field ids are stored under their decimal string, so the int and String
 * overloads address the same entries. write emits each present field as its id bytes followed by
 * the bytes of its value's string form, putting byte 28 before any field the metadata marks as
 * separated. Every emitted byte is folded into an XOR checksum, which write returns. getLength
 * serializes into memory to measure the message, and a separate vector holds child messages
 * without duplicates.
 */
package com.selnoto.host;

import com.codename1.io.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MessageAdapter implements Message {
    /**
     * Keys are field names. setInt(5, x) and getValue("5") reach the same entry, and the initial
     * capacity is 20.
     */
    protected Hashtable<String, Object> fields;

    /**
     * This is null after the no-argument constructor, and write, getName and getLength all
     * dereference it, so it must be set before any of them is used.
     */
    protected MetaData metaData;

    protected Vector<Message> messages;

    protected MessageAdapter() {
        metaData = null;
        fields = new Hashtable<String, Object>(20);
        messages = new Vector<Message>();
    }

    public MessageAdapter(MetaData meta) throws ProtocolException {
        this();
        metaData = meta;
    }

	@Override
    public Object clone() {
        // The field table is copied into a new hashtable, but metaData and the value objects are
        // shared. The child message list is not copied, and the result is always a plain
        // MessageAdapter.
        MessageAdapter msg = new MessageAdapter();
        msg.metaData = this.metaData;
        msg.fields = new Hashtable(this.fields);
        return msg;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData meta) {
        metaData = meta;
    }

    public void clear() {
        fields.clear();
    }

    public void clear(String name) {
        fields.remove(name);
    }

    public void clear(int index) {
        fields.remove(Integer.toString(index));
    }

    public boolean contains(int index) {
        return contains(Integer.toString(index));
    }

    public boolean contains(String name) {
        return fields.containsKey(name);
    }

    public Enumeration getFields() {
        return fields.keys();
    }

    public Object getValue(String name) {
        return fields.get(name);
    }
    
    public Object getValue(int index) {
        return fields.get(Integer.toString(index));
    }
    
    public String getName() {
        return metaData.getName();
    }
    /**
     * A null value throws NullPointerException here, because Hashtable rejects null values.
     */
    public void setString(String name, String value) throws ProtocolException {
        fields.put(name, value);
    }

    public void setLong(String name, long value) throws ProtocolException {
        fields.put(name, value);
    }

    public void setShort(String name, short value) throws ProtocolException {
        fields.put(name, value);
    }

    public void setInt(String name, int value) throws ProtocolException {
        fields.put(name, value);
    }

    public void setBoolean(String name, boolean value) throws ProtocolException {
        fields.put(name, value);
    }

    public void setByte(String name, byte value) throws ProtocolException {
        fields.put(name, value);
    }

    public void setBytes(String name, byte[] value) throws ProtocolException {
        // The bytes become a String through the platform default charset, so getValue returns that
        // String rather than the array, and write encodes it again with getBytes.
        fields.put(name, new String(value));
    }

    public void setString(int name, String value) throws ProtocolException {
        fields.put(String.valueOf(name), value);
    }

    public void setInt(int name, int value) throws ProtocolException {
        fields.put(String.valueOf(name), value);
    }

    public void setLong(int name, long value) throws ProtocolException {
        fields.put(String.valueOf(name), value);
    }

    public void setShort(int name, short value) throws ProtocolException {
        fields.put(String.valueOf(name), value);
    }

    public void setBoolean(int name, boolean value) throws ProtocolException {
        fields.put(String.valueOf(name), value);
    }

    public void setByte(int name, byte value) throws ProtocolException {
        fields.put(String.valueOf(name), value);
    }

    public void setBytes(int name, byte[] value) throws ProtocolException {
        fields.put(String.valueOf(name), new String(value));
    }

    public int write(OutputStream out) throws IOException,
            ProtocolException,
            ValidationException {
        // Starts the XOR checksum at 0.
        return write(out, 0);
    }

    public int write(OutputStream out, int checksum)
            throws IOException,
            ProtocolException,
            ValidationException {

        // Fields are emitted in metadata order, not insertion order. A value for a listed field
        // is written as its string form. Fields absent from the
        // metadata are never written.
        for (Enumeration e = metaData.getFields(); e.hasMoreElements();) {
            String id = e.nextElement().toString();
            // Because a Hashtable holds no nulls, fv is null only for a field that was never set
            // or was cleared.
            Object fo = fields.get(id);
            String fv  = fo != null ? fo.toString() : null;
            if (fv != null) {
                if (metaData.isSeparated(id)) {
                    // The separator byte comes before the id and is XORed into the checksum like
                    // any data byte.
                    out.write(28);
                    checksum ^= 28;
                }
                byte[] idb = id.getBytes();
                for (int i = 0; i < idb.length; i++) {
                    // Id and value bytes are XORed in turn. For example, field "1" holding "A"
                    // gives 0x31 ^ 0x41 = 0x70 from a start of 0, or 0x6C if the field is
                    // separated.
                    checksum ^= idb[i];
                }
                out.write(idb);

                byte[] data = fv.getBytes();
                
                for (int i = 0; i < data.length; i++) {
                    checksum ^= data[i];
                }
                out.write(data);
            } else if (metaData.isRequired(id)) {
                // Fields earlier in the metadata order have already been written to out when this
                // throws, so the stream holds only part of the message.
                throw new ProtocolException("Missing required field " + id);
            }
        }

        out.flush();
        return checksum;
    }
    
    /**
     * The same XOR-then-write step that write performs inline, returning the updated checksum so
     * that calls can be chained.
     */
    protected int writeBytes(OutputStream out, byte[] data, int checksum) throws IOException {
        for (int i = 0; i < data.length; i++) {
            checksum ^= data[i];
        }
        out.write(data);
        return checksum;
    }

    @Override
    public int getLength() {
        // The count includes separators, ids and values, and nothing else. If serialization fails,
        // for example because a required field is missing or metaData is null, the error is logged
        // and 0 is returned.
        int length = 0;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            write(os, 0);
            length = os.size();
        } catch(Exception ex) {
            Log.e(ex);
        }
        return length;
    }

    @Override
    public void addMessage(Message message) {
        // Duplicates are detected with equals, so adding the same instance twice keeps only one
        // entry.
        if(!messages.contains(message)) {
            messages.addElement(message);
        }
    }

    @Override
    public boolean removeMessage(Message message) {
        return messages.remove(message);
    }

    @Override
    public void clearMessages() {
        messages.clear();
    }

    @Override
    public Iterable<Message> getMessages() {
        // Returns the internal Vector itself, not a copy.
        return messages;
    }

}
