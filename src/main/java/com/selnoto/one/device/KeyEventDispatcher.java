/*
 * Declares native operations to connect and disconnect key event dispatching.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface KeyEventDispatcher extends NativeInterface {

    void disconnect();

    void connect();

}
