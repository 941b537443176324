package com.selnoto.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Reply read from a host stream. Fields can be fetched by name or by numeric ID. Numeric getters
 * return primitives, so wasNull after a getter is how a missing field is told apart from zero.
 * read can also end with NAKException or EOTException.
 */
public interface Response {
    /**
     * Read data
     *
     * @param in The input stream
     * @throws ProtocolException
     * @throws IOException
     */
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException ;

    /**
     * Gets a byte by name
     *
     * @param name
     * @return
     */
    public byte getByte(String name);

    /**
     * Gets a byte by ID
     *
     * @param id
     * @return
     */
    public byte getByte(int id);


    /**
     * Gets a int by name
     *
     * @param name
     * @return
     */
    public int getInt(String name);

    /**
     * Gets a int by ID
     *
     * @param id
     * @return
     */
    public int getInt(int id);

    /**
     * Gets a long by name
     *
     * @param name
     * @return
     */
    public long getLong(String name);

    /**
     * Gets a long by ID
     *
     * @param id
     * @return
     */
    public long getLong(int id);

    /**
     * Gets a string by name
     *
     * @param name
     * @return
     */
    public String getString(String name);

    /**
     * Gets a string by ID
     *
     * @param id
     * @return
     */
    public String getString(int id);


    /**
     * Retrieve response parameters
     *
     * @return
     */
    public Enumeration getFields();

    /**
     * Was the field null?
     *
     * @return
     */
    public boolean wasNull();

    /**
     * Retrieves the response metadata
     * @return the metadata instance
     */
    MetaData getMetaData();
}
