package com.selnoto.touchscreen;

public class BroadcastMessage extends com.selnoto.BroadcastMessage {

    protected BroadcastMessage() {
    }

    /**
     * There is no SettableId here, so unlike Area there is no -1 guard. Any value is taken as
     * given.
     */
    protected BroadcastMessage(long id) {
        this.id = id;
    }

}
