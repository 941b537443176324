/*
 * Stateless shared task: create always returns one static instance, and its run calls
 * Manager._lambda$setChipReaderEnabled$3.
 */
package com.selnoto.touchscreen;

final class SetChipReaderEnabledRunnable2 implements Runnable {
    private static final SetChipReaderEnabledRunnable2 instance = new SetChipReaderEnabledRunnable2();

    private SetChipReaderEnabledRunnable2() {
    }

    public static Runnable create() {
        return instance;
    }

    @Override
    public void run() {
        Manager._lambda$setChipReaderEnabled$3();
    }
}
