/*
 * Declares two native queries, each returning its result as a String.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface PeripheralManager extends NativeInterface {

    String getUsbDeviceList();

    String getPrintServices();

}
