/*
 * Declares native operations to connect using an IP string and to disconnect.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface CallerIDDotCom extends NativeInterface {

    void disconnect();

    void connect(String ip);

}
