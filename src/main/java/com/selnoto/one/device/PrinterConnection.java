/*
 * Declares a native connection opened from host and port strings, read and written one int at a
 * time.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface PrinterConnection extends NativeInterface {

    boolean connect(String host, String port);

    void close();

    int available();

    int read();

    boolean write(int value);

}
