package com.selnoto;

/**
 * <p>StoreAlreadyOpenException class.</p>
 *
 *
 */
public class StoreAlreadyOpenException extends Exception {

    /**
     * <p>Constructor for StoreAlreadyOpenException.</p>
     */
    public StoreAlreadyOpenException() {
        // Checked exception, so callers must catch or declare it.
        super();
    }

    /**
     * <p>Constructor for StoreAlreadyOpenException.</p>
     *
     * @param message a {@link java.lang.String} object.
     */
    public StoreAlreadyOpenException(String message) {
        super(message);
    }

}
