/*
 * Wraps one UIEventMessage and hands it to Manager._lambda$read$4 when run; each create call
 * returns a new wrapper for that message.
 */
package com.selnoto.touchscreen;

import com.selnoto.event.UIEventMessage;

final class ReadEventRunnable implements Runnable {
    private final UIEventMessage message;

    private ReadEventRunnable(UIEventMessage message) {
        this.message = message;
    }

    public static Runnable create(UIEventMessage message) {
        return new ReadEventRunnable(message);
    }

    @Override
    public void run() {
        Manager._lambda$read$4(message);
    }
}
