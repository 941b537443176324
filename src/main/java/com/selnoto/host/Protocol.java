package com.selnoto.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends messages to a host and reads replies through a Response. Batching is optional, so callers
 * check getBatchSize first. Messages are queued with addBatch, which may throw BatchFullException,
 * then sent with sendBatch; clearBatch discards the queue.
 */
public interface Protocol {
    /**
     * Send data
     *
     * @param in
     * @param out
     * @param msg
     * @throws ProtocolException
     * @throws IOException
     * @throws ValidationException
     */
    public void send(InputStream in, OutputStream out, Message msg, Response res) throws ProtocolException, IOException, ValidationException;

    /**
     * Batching is optional so the caller MUST use this method to check if an object supports batching or not
     *
     * @return the batch size
     */
    public int getBatchSize();

    /**
     * Adds a message to the batch
     *
     * @param m
     * @throws com.selnoto.host.ProtocolException
     * @throws com.selnoto.host.BatchFullException
     * @throws IOException
     * @throws com.selnoto.host.ValidationException
     * @return the current size of the batch
     */
    public int addBatch(Message m) throws ProtocolException, BatchFullException, IOException, ValidationException ;

    /**
     * Sends a batch of messages at once
     *
     * @param in
     * @param out
     * @throws ProtocolException
     * @throws IOException
     * @throws ValidationException
     */
    public void sendBatch(InputStream in, OutputStream out, Response res) throws ProtocolException, IOException, ValidationException;

    /**
     * Clears the batch
     */
    public void clearBatch() ;

    /**
     * Retrieves the name of the protocol
     *
     * @return the name
     */
    public String getName();

    /**
     * Set timeout
     *
     * @param timeout
     */
    public void setTimeout(int timeout);

}
