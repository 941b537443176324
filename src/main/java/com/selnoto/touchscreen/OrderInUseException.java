/*
 * A checked exception with an optional message and no other data.
 */
package com.selnoto.touchscreen;

public class OrderInUseException extends Exception {
    public OrderInUseException() {
        super();
    }
    
    public OrderInUseException(String message) {
        super(message);
    }
}
