/*
 * Area subclass whose id can be set through SettableId, where -1 is ignored, and whose text form
 * is its name.
 */
package com.selnoto.touchscreen;

public class Area extends com.selnoto.Area implements SettableId {

    public Area() {
    }

    protected Area(long id) {
        this.id = id;
    }

    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
