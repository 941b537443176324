/*
 * Captures a Date and passes it to Manager._lambda$sendTerminalStatus$0 when run; create returns a
 * new instance holding that date on every call.
 */
package com.selnoto.touchscreen;

import java.util.Date;

final class SendTerminalStatusRunnable implements Runnable {
    private final Date date;

    private SendTerminalStatusRunnable(Date date) {
        this.date = date;
    }

    public static Runnable create(Date date) {
        return new SendTerminalStatusRunnable(date);
    }

    @Override
    public void run() {
        Manager._lambda$sendTerminalStatus$0(date);
    }
}
