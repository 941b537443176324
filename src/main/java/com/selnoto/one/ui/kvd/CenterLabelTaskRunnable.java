/*
 * Runnable handed to Display.callSerially by CenterLabelTask; when the UI thread runs it, it calls
 * refreshCenterLabel for the captured task.
 */
package com.selnoto.one.ui.kvd;

final class CenterLabelTaskRunnable implements Runnable {
    private final CenterLabelTask task;
    private CenterLabelTaskRunnable(CenterLabelTask task) {
        this.task = task;
    }
    public static Runnable create(CenterLabelTask task) {
        return new CenterLabelTaskRunnable(task);
    }
    @Override public void run() {
        CenterLabelTask.refreshCenterLabel(task);
    }
}
