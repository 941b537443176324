package com.selnoto.host;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A record of named fields laid out by its MetaData. Fields can be addressed by name or by integer
 * index. The write methods chain an XOR checksum: pass the result of one write as the starting
 * checksum of the next to cover several messages, e.g. write(out, 0) and then write(out2,
 * firstResult). getLength reports the byte count that write would emit. A message can also hold
 * nested messages, managed separately from its fields.
 */
public interface Message {
    /**
     * Returns a duplicate of this record, the new message points to the same
     * MetaData as the original message
     */
    public Object clone();

    /**
     * Gets the meta data associated with this record
     */
    public MetaData getMetaData();

    /**
     * Sets the meta data associated with this record
     * @param meta the meta data
     */
    public void setMetaData(MetaData meta);

    /**
     * Removes all field values from this message, the values are set to null,
     * this is identical to iterating through <code>getFields</code> and
     * calling <code>clear(name)</code> for each of the field names
     */
    public void clear();

    /**
     * Removes the field value from this message, the values is assigned null
     * @param name the field name
     */
    public void clear(String name);

    /**
     * Removes the field value from this message, the values is assigned null
     * @param index the field index
     */
    public void clear(int index);

    /**
     * Checks if a given field is part of this message
     * @param name the field name
     * @return true is the message contains the field, false otherwise
     */
    public boolean contains(int name);

    /**
     * Checks if a given field is part of this message
     * @param name the field name
     * @return true is the message contains the field, false otherwise
     */
    public boolean contains(String name);

    /**
     * Returns an enumeration of the fields
     */
    public Enumeration getFields();

    /**
     * Returns the value of a field within the Message.
     * An object is returned so that the value can be of any type.
     * @param id the field id
     * @return the object value of the field or null if no value exists
     */
    public Object getValue(String id);

    /**
     * Returns the value of a field within the Message.
     * An object is returned so that the value can be of any type.
     * @param index the field index
     *
     * @return the object value of the field or null if no value exists
     */
    public Object getValue(int index);

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param data the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setString(String name, String data) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setLong(String name, long value) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setShort(String name, short value) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setInt(String name, int value) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setBoolean(String name, boolean value) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setByte(String name, byte value) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setBytes(String name, byte[] value) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setString(int name, String value) throws ProtocolException;
    
    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setInt(int name, int value) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setLong(int name, long value) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setShort(int name, short value) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setBoolean(int name, boolean value) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setByte(int name, byte value) throws ProtocolException;

    /**
     * Sets a field value given the field name
     * @param name the field name
     * @param value the new field value
     * @exception ProtocolException if the value violates any of the mandatory
     *            constraints or parsing errors happen while setting the values
     */
    public void setBytes(int name, byte[] value) throws ProtocolException;

    /**
     * Writes the content of the message to the stream, this method should be
     * called on a buffered stream for performance considerations.
     * Calling this method is equivalent to:<br>
     * <code>
     *  message.write(OutputStream, 0)
     * </code>
     *
     * @param out the output stream
     *
     * @return the messages checksum
     *
     * @exception IOException if an error occurs whereas writing the stream
     * @exception ProtocolException if a protocol error occurs writing the data
     * @exception ValidationException if the validator throws any exception
     */
    public int write(OutputStream out)
              throws IOException, ProtocolException, ValidationException;

    /**
     * Writes the content of the message to the stream, this method should be
     * called on a buffered stream for performance considerations
     *
     * @param out the output stream
     * @param checksum the initial checksum of the XOR operation
     *
     * @return the messages checksum
     *
     * @exception IOException if an error occurs whereas writing the stream
     * @exception ProtocolException if a protocol error occurs writing the data
     * @exception ValidationException if the validator throws any exception
     */
    public int write(OutputStream out, int checksum)
              throws IOException, ProtocolException, ValidationException;

    /**
     * Returns the length of the data including delimiters
     *
     * @return the length of the data including delimiters
     */
    public int getLength();

    /**
     * Attaches a nested message. MessageAdapter ignores a message that is already attached,
     * comparing by equals.
     */
    void addMessage(Message message);

    /**
     * Returns true only if the message was attached.
     */
    boolean removeMessage(Message message);

    /**
     * Detaches every nested message. Field values are untouched; clear() handles those.
     */
    void clearMessages();

    /**
     * Nested messages in attach order. MessageAdapter returns its live list, so later adds and
     * removes show through it.
     */
    Iterable<Message> getMessages();
}
