/*
 * Wraps a list so that, when run, it is handed to Manager._lambda$discovery$8; each create call
 * builds a new wrapper around the given list.
 */
package com.selnoto.touchscreen;

import java.util.ArrayList;

final class DiscoveryRunnable implements Runnable {
    private final ArrayList list;

    private DiscoveryRunnable(ArrayList list) {
        this.list = list;
    }

    public static Runnable create(ArrayList list) {
        return new DiscoveryRunnable(list);
    }

    @Override
    public void run() {
        Manager._lambda$discovery$8(list);
    }
}
