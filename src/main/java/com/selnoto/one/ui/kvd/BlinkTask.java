/*
 * Makes orders blink once their elapsed time passes the terminal's rush timeout. A timer thread
 * runs the task, which only queues the work onto the UI thread. On the UI thread the work walks
 * the grid's order map and flips the grid's shared blink flag.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.Display;
import com.selnoto.touchscreen.Manager;

import java.util.ArrayList;
import java.util.TimerTask;

class BlinkTask extends TimerTask {
    final OrderGrid grid;

    BlinkTask(OrderGrid grid) {
        this.grid = grid;
    }

    @Override public void run() {
        // This runs on the timer thread, so the component changes are posted to the event dispatch
        // thread instead of being made here.
        Display.getInstance().callSerially(BlinkTaskRunnable.create(this));
    }
    
    // Alternates the colour of orders that have waited longer than the rush timeout
    static void blinkOrders(BlinkTask task) {
        for (ArrayList<OrderComponent> orderComps :  task.grid.orderCompMap.values()) {
            for (OrderComponent orderComp : orderComps) {
                Long elapsed = orderComp.updateElapsed();
                if (elapsed != null) {
                    String timeoutStr = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");
                    if (timeoutStr != null && !timeoutStr.isEmpty()) {
                        long timeout = Long.parseLong(timeoutStr);
                        // The test is strictly greater: with a timeout of 300, an elapsed value of
                        // 300 keeps its colour and 301 is recoloured.
                        if (elapsed > timeout) {

                            if (!orderComp.isSelected()) {
                                if (task.grid.blink) {
                                    orderComp.setColor(0xf7f8fa);
                                } else {
                                    orderComp.setColor(0xffff);
                                }
                            } else {
                                if (task.grid.blink) {
                                    orderComp.setColor(0x53657f);
                                } else {
                                    orderComp.setColor(0x7f80);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The flag is flipped once per pass, after all orders, so every overdue order shows the
        // same phase.
        task.grid.blink = !task.grid.blink;
    }
}
