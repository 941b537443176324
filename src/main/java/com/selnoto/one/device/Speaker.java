/*
 * Native interface offering a single beep call.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface Speaker extends NativeInterface {
    void beep();
}
