/*
 * A checked exception that only carries an optional message.
 */
package com.selnoto;

public class StoreNotOpenException extends Exception {

    public StoreNotOpenException() {
        super();
    }

    public StoreNotOpenException(String message) {
        super(message);
    }
}
