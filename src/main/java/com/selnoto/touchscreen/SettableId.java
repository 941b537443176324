/*
 * Common type for setting an id; each implementation shown here ignores -1.
 */
package com.selnoto.touchscreen;

public interface SettableId {
    void setId(long id);
}
