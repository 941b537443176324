/*
 * Native interface for platform code that is started with a merchant id, can be suspended, resumed
 * or shut down, and reports its state.
 */
package com.selnoto.touchscreen.wineemotion.manager;

import com.codename1.system.NativeInterface;

public interface WineEmotionManager extends NativeInterface {
    void setSleepInterval(long time);

    long getSleepInterval();

    void shutdown();

    boolean isRunning();

    boolean isSleeping();

    boolean isSuspended();

    void suspend();

    void resume();

    void start(String merchantId);
}
