/*
 * Implementation whose methods all do nothing. isSupported and every state query return false,
 * getSleepInterval returns 0, and every command is ignored, so callers should check isSupported
 * first.
 */
package com.selnoto.touchscreen.wineemotion.manager;

public class WineEmotionManagerImpl {
    /**
     * Returning false tells Codename One's native lookup that no native code backs this interface
     * on the current platform.
     */
    public boolean isSupported() {
        return false;
    }

    public void setSleepInterval(long time) {
    }

    public long getSleepInterval() {
        return 0;
    }

    public void shutdown() {
    }

    public boolean isRunning() {
        return false;
    }

    public boolean isSleeping() {
        return false;
    }

    public boolean isSuspended() {
        return false;
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void start(String merchantId) {
    }
}
