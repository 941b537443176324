/*
 * Timer task that refreshes the grid's centre label; each tick queues the refresh onto the UI
 * thread through CenterLabelTaskRunnable.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.Display;

import java.util.TimerTask;

class CenterLabelTask extends TimerTask {
    final OrderGrid grid;

    CenterLabelTask(OrderGrid grid) {
        this.grid = grid;
    }
    
    @Override public void run() {
        Display.getInstance().callSerially(CenterLabelTaskRunnable.create(this));
    }

    static void refreshCenterLabel(CenterLabelTask task) {
        task.grid.updateCenterLabel();
    }
}
