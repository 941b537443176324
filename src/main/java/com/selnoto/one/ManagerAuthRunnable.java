/*
 * Bundles the state of one denied request so that WSService.handleRequest can run the manager
 * override dialog on the EDT, either directly or through callSeriallyAndWait. The response it
 * carries is the same object handleRequest returns, and showManagerAuth overwrites its mappables
 * when a manager's override succeeds, which is how the caller sees the forced answer.
 */
package com.selnoto.one;

import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.util.Status;

/**
 * Runnable that keeps the seven values given to create and passes them, in the same order,
 * to WSService.showManagerAuth when run.
 */
final class ManagerAuthRunnable implements Runnable {
    private final WSService wsService;
    private final Status status;
    private final UIRequestEventMessage request;
    private final Store store;
    private final Terminal terminal;
    /**
     * Passed on to the resend, so the resent request can show the keypad again if it is denied
     * once more.
     */
    private final boolean handlePermissionDenied;
    private final UIResponseEventMessage response;

    private ManagerAuthRunnable(WSService wsService, Status status, UIRequestEventMessage request, Store store, Terminal terminal, boolean handlePermissionDenied, UIResponseEventMessage response) {
        this.wsService = wsService;
        this.status = status;
        this.request = request;
        this.store = store;
        this.terminal = terminal;
        this.handlePermissionDenied = handlePermissionDenied;
        this.response = response;
    }

    public static Runnable create(WSService wsService, Status status, UIRequestEventMessage request, Store store, Terminal terminal, boolean handlePermissionDenied, UIResponseEventMessage response) {
        return new ManagerAuthRunnable(wsService, status, request, store, terminal, handlePermissionDenied, response);
    }

    /**
     * The held values are fixed at construction, so every call to run passes the same references.
     */
    public void run() {
        WSService.showManagerAuth(this.wsService, this.status, this.request, this.store, this.terminal, this.handlePermissionDenied, this.response);
    }
}
