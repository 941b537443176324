/*
 * Carries a BlinkTask into Display.callSerially so that BlinkTask.blinkOrders runs on the UI
 * thread.
 */
package com.selnoto.one.ui.kvd;

final class BlinkTaskRunnable implements Runnable {
    private final BlinkTask task;
    private BlinkTaskRunnable(BlinkTask task) {
        this.task = task;
    }
    public static Runnable create(BlinkTask task) {
        return new BlinkTaskRunnable(task);
    }
    @Override public void run() {
        BlinkTask.blinkOrders(task);
    }
}
