/*
 * A checked exception with no state beyond its optional message.
 */
package com.selnoto;

public class StoreUnavailableException extends Exception {

    public StoreUnavailableException() {
        super();
    }

    public StoreUnavailableException(String message) {
        super(message);
    }
}
