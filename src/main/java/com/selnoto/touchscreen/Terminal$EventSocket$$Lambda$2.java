/*
 * Runnable that holds an event socket and a byte array; when run, it passes both to
 * Terminal.EventSocket._lambda$onMessage$1. The array is kept by reference, so changes the caller
 * makes before the run are seen.
 */
package com.selnoto.touchscreen;

final class Terminal$EventSocket$$Lambda$2 implements Runnable {
    private final Terminal.EventSocket arg$1;
    private final byte[] arg$2;

    private Terminal$EventSocket$$Lambda$2(Terminal.EventSocket eventSocket, byte[] bytes) {
        this.arg$1 = eventSocket;
        this.arg$2 = bytes;
    }

    public static Runnable lambdaFactory$(Terminal.EventSocket eventSocket, byte[] bytes) {
        return new Terminal$EventSocket$$Lambda$2(eventSocket, bytes);
    }

    public void run() {
        Terminal.EventSocket._lambda$onMessage$1(this.arg$1, this.arg$2);
    }
}
