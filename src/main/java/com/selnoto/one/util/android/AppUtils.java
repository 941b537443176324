package com.selnoto.one.util.android;

import com.codename1.system.NativeInterface;

/**
 * Codename One native interface. The Android side is AppUtilsImpl, and AppUtilsStub forwards to
 * it.
 */
public interface AppUtils extends NativeInterface {
    /**
     * Re-order the app back to the foreground
     */
    boolean reorderToFront();

}
