package com.selnoto.device;

import com.selnoto.util.EventObject;

/**
 * Implemented by code that handles card read events passed as an EventObject.
 */
public interface CardReadListener {
    public void read(EventObject event);
}
