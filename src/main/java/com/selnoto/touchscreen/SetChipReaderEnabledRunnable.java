/*
 * Stateless shared task: create always returns one static instance, and its run calls
 * Manager._lambda$setChipReaderEnabled$2.
 */
package com.selnoto.touchscreen;

final class SetChipReaderEnabledRunnable implements Runnable {
    private static final SetChipReaderEnabledRunnable instance = new SetChipReaderEnabledRunnable();

    private SetChipReaderEnabledRunnable() {
    }

    public static Runnable create() {
        return instance;
    }

    @Override
    public void run() {
        Manager._lambda$setChipReaderEnabled$2();
    }
}
