/*
 * Follows the same flow as PAXPrinter but targets the native Bluetooth PAX printer. Buffered text
 * from PAXPrinterAdapter is printed and cleared before each paper cut or bitmap. Every call is
 * skipped when the native side reports no support. The target printer is chosen with
 * setMacAddress, which is likewise ignored without support.
 */
package com.selnoto.device;

import com.codename1.system.NativeLookup;
import com.selnoto.one.pax.PrinterBluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PAXPrinterBluetooth extends PAXPrinterAdapter {
    
    private final PrinterBluetooth printer = NativeLookup.create(PrinterBluetooth.class);
    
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
            if (out instanceof ByteArrayOutputStream) {
                ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
                // Text is sent only when something was buffered, and the buffer is reset so the
                // next flush does not print it again.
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
    
    public void setMacAddress(String address) {
        if (isSupported()) {
            printer.setMacAddress(address);
        }
    }
}
