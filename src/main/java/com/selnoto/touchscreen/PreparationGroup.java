/*
 * Preparation group built with a preset id and shown in lists by its name.
 */
package com.selnoto.touchscreen;

public class PreparationGroup extends com.selnoto.PreparationGroup {

    protected PreparationGroup(final long id) {
        this.id = id;
    }
    
    @Override
    public String toString() {
        return name;
    }    
    
}
