/*
 * Callback that ChipReader invokes with an EventObject wrapping each Card it reads.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.util.EventObject;

public interface ChipReadListener {
    public void read(EventObject evt);
}
