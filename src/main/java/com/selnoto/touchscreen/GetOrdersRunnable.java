/*
 * Stateless task that calls Manager._lambda$getOrders$1 when run; create always returns the same
 * single static instance.
 */
package com.selnoto.touchscreen;

final class GetOrdersRunnable implements Runnable {
    private static final GetOrdersRunnable instance = new GetOrdersRunnable();

    private GetOrdersRunnable() {
    }

    public static Runnable create() {
        return instance;
    }

    @Override
    public void run() {
        Manager._lambda$getOrders$1();
    }
}
