/*
 * Declares native operations to connect on an integer port and to disconnect.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface CallerIDDotComUDP extends NativeInterface {

    void disconnect();

    void connect(int port);

}
