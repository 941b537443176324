/*
 * Holds a StringBuilder and, when run, passes it to Manager._lambda$runPrinterManager$7; create
 * builds a new instance on every call.
 */
package com.selnoto.touchscreen;

final class PrintRunnable implements Runnable {
    private final StringBuilder builder;

    private PrintRunnable(StringBuilder builder) {
        this.builder = builder;
    }

    public static Runnable create(StringBuilder builder) {
        return new PrintRunnable(builder);
    }

    @Override
    public void run() {
        Manager._lambda$runPrinterManager$7(builder);
    }
}
