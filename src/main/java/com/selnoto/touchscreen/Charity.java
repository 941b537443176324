/*
 * Touchscreen charity whose displayed text is simply its name.
 */
package com.selnoto.touchscreen;

public class Charity extends com.selnoto.Charity {
    protected Charity(long id) {
        this.id = id;
    }
    
    @Override
    public String toString() {
        return getName();
    }
}
