/*
 * Touchscreen menu item created with a given id that prints itself as its name.
 */
package com.selnoto.touchscreen;

public class MainItem extends com.selnoto.MainItem{
    protected MainItem(long id) {
        this.id = id;
    }
    public String toString() {
        return name;
    }
}
