/*
 * Declares the Bluetooth printer calls: those of the built-in printer plus setting the printer's
 * MAC address.
 */
package com.selnoto.one.pax;

import com.codename1.system.NativeInterface;

public interface PrinterBluetooth extends NativeInterface {
    void setMacAddress(String macAddress);
    String printBitmap(byte[] bitmap)  ;
    void cutPaper(int mode);
    void setMonospace(boolean monospace);
    String print(String text);
}
