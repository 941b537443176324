/*
 * Touchscreen custom payment type whose text is its name wherever it is shown as a string.
 */
package com.selnoto.touchscreen;

public class CustomPaymentType extends com.selnoto.CustomPaymentType {
    protected CustomPaymentType(long id) {
        this.id = id;
    }
    
    @Override
    public String toString() {
        return getName();
    }
}
