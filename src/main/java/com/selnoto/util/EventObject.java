package com.selnoto.util;

/**
 * Event handed to EventObjectListener.fireEvent: the object that raised it and an optional data
 * value (a changed field name, a card read, an error...).
 */
public class EventObject {
    protected Object source;
    protected Object data;

    public EventObject(Object source) {
        this.source = source;
    }

    public EventObject(Object source, Object data) {
        this.source = source;
        this.data = data;
    }

    public Object getSource() {
        return source;
    }

    public Object getData() {
        return data;
    }
}
