package com.selnoto.host;

/**
 * Thrown when a batch can take no more transactions. It carries the count the batch held when
 * thrown.
 */
public class BatchFullException extends ProtocolException {
    int currentSize = 0;

    protected BatchFullException() {

    }

    public BatchFullException(String msg, int currentSize) {
        super(msg);
        this.currentSize = currentSize;
    }

    /**
     * Return the current number of transactions in the batch
     *
     * @return the current number of transactions in the batch
     */
    public int getCurrentSize() {
        return currentSize;
    }

}
