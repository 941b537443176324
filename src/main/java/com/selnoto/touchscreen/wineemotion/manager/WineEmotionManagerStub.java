/*
 * Implements the native interface by forwarding each call, with its arguments unchanged, to a
 * single WineEmotionManagerImpl held in a field. Every result is whatever that instance returns,
 * and each stub keeps its own instance.
 */
package com.selnoto.touchscreen.wineemotion.manager;

public class WineEmotionManagerStub implements WineEmotionManager {
    /**
     * Created with the stub and never replaced, so every command and query on this stub reaches
     * the same object.
     */
    private WineEmotionManagerImpl impl= new WineEmotionManagerImpl();

    public long getSleepInterval() {
        return impl.getSleepInterval();
    }

    public boolean isSuspended() {
        return impl.isSuspended();
    }

    public boolean isSleeping() {
        return impl.isSleeping();
    }

    public void setSleepInterval(long time) {
        impl.setSleepInterval(time);
    }

    public boolean isRunning() {
        return impl.isRunning();
    }

    public void shutdown() {
        impl.shutdown();
    }

    public void start(String merchantId) {
        impl.start(merchantId);
    }

    public void suspend() {
        impl.suspend();
    }

    public void resume() {
        impl.resume();
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }
}
