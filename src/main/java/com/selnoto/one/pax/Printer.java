/*
 * Declares the native printer calls for text, bitmaps, paper cuts and the monospace switch.
 */
package com.selnoto.one.pax;

import com.codename1.system.NativeInterface;

public interface Printer extends NativeInterface {
    String printBitmap(byte[] bitmap)  ;
    void cutPaper(int mode);
    void setMonospace(boolean monospace);
    String print(String text);
    
}
