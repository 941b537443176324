package com.selnoto.touchscreen;

/**
 * Touchscreen side item created with a fixed id that displays its name.
 */
public class SideItem extends com.selnoto.SideItem {

    protected SideItem(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return name;
    }
}
