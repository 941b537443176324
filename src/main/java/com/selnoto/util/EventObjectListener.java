package com.selnoto.util;

/**
 * Callback that receives an EventObject through fireEvent.
 */
public interface EventObjectListener {
    public abstract void fireEvent(EventObject event);

}
