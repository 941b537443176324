/*
 * Touchscreen schedule created with a fixed id that displays its name.
 */
package com.selnoto.touchscreen;

public class Schedule extends com.selnoto.Schedule {

    protected Schedule(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return getName();
    }
}
