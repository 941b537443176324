package com.selnoto.one;

import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.util.Status;

/**
 * Runnable that keeps the seven values given to lambdaFactory$ and passes them, in the same order,
 * to WSService._lambda$handleRequest$2 when run.
 */
final class WSService$$Lambda$1 implements Runnable {
    private final WSService arg$1;
    private final Status arg$2;
    private final UIRequestEventMessage arg$3;
    private final Store arg$4;
    private final Terminal arg$5;
    private final boolean arg$6;
    private final UIResponseEventMessage arg$7;

    private WSService$$Lambda$1(WSService wSService, Status status, UIRequestEventMessage uIRequestEventMessage, Store store, Terminal terminal, boolean z, UIResponseEventMessage uIResponseEventMessage) {
        this.arg$1 = wSService;
        this.arg$2 = status;
        this.arg$3 = uIRequestEventMessage;
        this.arg$4 = store;
        this.arg$5 = terminal;
        this.arg$6 = z;
        this.arg$7 = uIResponseEventMessage;
    }

    public static Runnable lambdaFactory$(WSService wSService, Status status, UIRequestEventMessage uIRequestEventMessage, Store store, Terminal terminal, boolean z, UIResponseEventMessage uIResponseEventMessage) {
        return new WSService$$Lambda$1(wSService, status, uIRequestEventMessage, store, terminal, z, uIResponseEventMessage);
    }

    /**
     * The held values are fixed at construction, so every call to run passes the same references.
     */
    public void run() {
        WSService._lambda$handleRequest$2(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, this.arg$7);
    }
}
