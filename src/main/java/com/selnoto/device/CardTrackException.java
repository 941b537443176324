package com.selnoto.device;

/**
 * Checked exception for card track failures. It carries only a message.
 */
public class CardTrackException extends Exception {
    /**
     * Constructs an instance of <code>CardTrackException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public CardTrackException(String msg) {
        super(msg);
    }
    
    public CardTrackException() {
        super();
    }
}
