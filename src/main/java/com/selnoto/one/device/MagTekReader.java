/*
 * Declares a native disconnect and a connect that takes start and end sentinel characters plus a
 * data string.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface MagTekReader extends NativeInterface {

    void disconnect();

    boolean connect(char startSentinel, char endSentinel, String data);

}
