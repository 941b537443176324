/*
 * Touchscreen permission whose protected constructor presets the id.
 */
package com.selnoto.touchscreen;

public class Permission extends com.selnoto.security.Permission {

    public Permission() {
    }

    protected Permission(final long id) {
        this.id = id;
    }
}
