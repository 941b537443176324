/*
 * Runnable that holds an OrderGrid.PendingChangeTask and, when run, passes that task to the static
 * runPendingChange, so the change can be queued wherever a Runnable is accepted.
 */
package com.selnoto.one.ui.kvd;

final class PendingChangeTaskRunnable implements Runnable {
    private final OrderGrid.PendingChangeTask task;
    private PendingChangeTaskRunnable(OrderGrid.PendingChangeTask task) {
        this.task = task;
    }
    public static Runnable create(OrderGrid.PendingChangeTask task) {
        return new PendingChangeTaskRunnable(task);
    }
    @Override public void run() {
        OrderGrid.PendingChangeTask.runPendingChange(task);
    }
}
