/*
 * Declares a single read callback that receives an EventObject.
 */
package com.selnoto.device;

import com.selnoto.util.EventObject;

public interface CallerIDReadListener {
    public void read(EventObject event);
}
