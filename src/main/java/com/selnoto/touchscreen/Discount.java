/*
 * Discount that displays its name followed by the formatted amount in parentheses after a minus
 * sign.
 */
package com.selnoto.touchscreen;

import com.selnoto.util.Formatter;

public class Discount extends com.selnoto.Discount {
    protected Discount(long id) {
        this.id = id;
    }
    
    @Override
    public String toString() {
        return name + " (-" + Formatter.formatAmount(amount) + ")";
    }

}
