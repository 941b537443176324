/*
 * Touchscreen preparation that can be built with a preset id and shows as its name.
 */
package com.selnoto.touchscreen;

public class Preparation extends com.selnoto.Preparation {

    public Preparation() {
    }

    protected Preparation(final long id) {
        this.id = id;
    }
    
    @Override
    public String toString() {
        return name;
    }    
}
