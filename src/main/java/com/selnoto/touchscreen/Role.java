/*
 * Touchscreen role whose protected constructor fixes the id at creation.
 */
package com.selnoto.touchscreen;

public class Role extends com.selnoto.security.Role {
    
    protected Role(long id) {
        this.id = id;
    }

    public Role() {
    }
}
