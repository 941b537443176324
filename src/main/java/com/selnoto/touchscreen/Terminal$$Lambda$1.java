/*
 * Runnable that holds a terminal, a flag and a store, all fixed at creation; when run, it passes
 * all three to Terminal._lambda$handlePendingSetups$0.
 */
package com.selnoto.touchscreen;

final class Terminal$$Lambda$1 implements Runnable {
    private final Terminal arg$1;
    private final boolean arg$2;
    private final Store arg$3;

    private Terminal$$Lambda$1(Terminal terminal, boolean z, Store store) {
        this.arg$1 = terminal;
        this.arg$2 = z;
        this.arg$3 = store;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    public static Runnable lambdaFactory$(Terminal terminal, boolean z, Store store) {
        return new Terminal$$Lambda$1(terminal, z, store);
    }

    public void run() {
        Terminal._lambda$handlePendingSetups$0(this.arg$1, this.arg$2, this.arg$3);
    }
}
