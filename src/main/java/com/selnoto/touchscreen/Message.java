/*
 * Touchscreen message type that only adds a constructor setting its id.
 */
package com.selnoto.touchscreen;

public class Message extends com.selnoto.Message{
    protected Message(long id) {
        this.id = id;
    }
}
