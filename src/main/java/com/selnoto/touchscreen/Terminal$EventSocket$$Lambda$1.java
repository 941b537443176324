/*
 * Runnable that holds an event socket and a string, both fixed at creation; when run, it passes
 * both to Terminal.EventSocket._lambda$onMessage$0.
 */
package com.selnoto.touchscreen;

final class Terminal$EventSocket$$Lambda$1 implements Runnable {
    private final Terminal.EventSocket arg$1;
    private final String arg$2;

    private Terminal$EventSocket$$Lambda$1(Terminal.EventSocket eventSocket, String str) {
        this.arg$1 = eventSocket;
        this.arg$2 = str;
    }

    public static Runnable lambdaFactory$(Terminal.EventSocket eventSocket, String str) {
        return new Terminal$EventSocket$$Lambda$1(eventSocket, str);
    }

    public void run() {
        Terminal.EventSocket._lambda$onMessage$0(this.arg$1, this.arg$2);
    }
}
