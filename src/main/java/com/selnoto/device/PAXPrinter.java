/*
 * Drives the built-in PAX printer through a native interface. Text commands from PAXPrinterAdapter
 * collect in a ByteArrayOutputStream. paperFeed and printImage first send and clear that buffer,
 * so text prints before the cut or bitmap. Both do nothing when the native side reports no
 * support, and streams of other types are not flushed.
 */
package com.selnoto.device;

import com.codename1.system.NativeLookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PAXPrinter extends PAXPrinterAdapter {
    
    private final com.selnoto.one.pax.Printer printer = NativeLookup.create(com.selnoto.one.pax.Printer.class);
    
    @Override
    public boolean isSupported() {
        return printer.isSupported();
    }

    @Override
    public void setMonospace(boolean mode) {
        printer.setMonospace(mode);
    }
    
    @Override
    public void paperFeed(OutputStream out) throws IOException {
        if (isSupported()) {
            // Empty buffers are skipped so no blank print call is made, and reset prevents
            // printing the same text twice.
            if (out instanceof ByteArrayOutputStream) {
                ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
                if (bout.size() > 0) {
                    printer.print(bout.toString());
                    bout.reset();
                }
            }
            printer.cutPaper(0);
        }        
    }

    @Override
    public void printImage(OutputStream out, byte[] image, String specialParams) throws IOException {
        if (isSupported()) {
            if (out instanceof ByteArrayOutputStream) {
                ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
                if (bout.size() > 0) {
                    printer.print(bout.toString());
                    bout.reset();
                }
            }
            printer.printBitmap(image);
        }              
    }
}
