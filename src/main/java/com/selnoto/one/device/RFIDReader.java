/*
 * Native interface to connect and disconnect an RFID reader.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface RFIDReader extends NativeInterface {
    boolean connect(String connectString);
    void disconnect();
}
