/*
 * Sends receipt text, bitmaps and paper cuts to the terminal's built-in POSLink printer, using
 * PrinterAdapter to format the text. Every print path calls setPrintWidthIfNeeded first, then
 * prints with a new listener. Text and bitmap prints return that listener's status as JSON, while
 * cutPaper returns nothing.
 */
package com.selnoto.one.pax;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.codename1.impl.android.AndroidNativeUtil;
import com.codename1.io.Log;
import com.selnoto.touchscreen.Manager;
import com.pax.poslink.peripheries.POSLinkPrinter;

public class PrinterImpl extends PrinterAdapter {
    
    private final POSLinkPrinter posLinkPrinter = POSLinkPrinter.getInstance(AndroidNativeUtil.getContext());
    

    @Override
    public String print(StringBuilder printData, String separator) {
        String data = printData.toString();
        // This is the same leading-separator trim as the Bluetooth printer uses: a chunk opening
        // with a newline code would otherwise start with the separator.
        if (data.startsWith(separator)) {
            data = data.substring(separator.length());
        }
        // The typeface is reset from the monospace flag on each chunk.
        if(monospace) {
            Log.p("posLinkPrinter.setTypeFace(Typeface.MONOSPACE)");
            posLinkPrinter.setTypeFace(Typeface.MONOSPACE);
        } else {
            Log.p("posLinkPrinter.setTypeFace(Typeface.DEFAULT)");
            posLinkPrinter.setTypeFace(Typeface.DEFAULT);            
        }
        PrintListener listener = new PrintListener();
        setPrintWidthIfNeeded();
        posLinkPrinter.print(data, -1, listener, new boolean[]{true});
        return mapper.writeValueAsString(listener.getStatus());
    }
    
    public String printBitmap(byte[] img) {
        PrintListener listener = new PrintListener();
        Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
        setPrintWidthIfNeeded();
        posLinkPrinter.print(bitmap, -1, listener, 1, true);
        return mapper.writeValueAsString(listener.getStatus());

    }

    public void cutPaper(int mode) {
        PrintListener listener = new PrintListener();
        setPrintWidthIfNeeded();
        posLinkPrinter.print(" ", mode, listener, new boolean[]{true});
    }    
    
    public void setMonospace(boolean m) {
        Log.p("Monospace: " + m);
        monospace = m;
    }
    
    private void setPrintWidthIfNeeded() {
        String terminal = Manager.getTerminal().getArchitecture();
        // Only architectures containing "A920Pro" get a print width of 404; others keep the
        // printer's own width. The terminal is read again on every call.
        if (terminal.indexOf("A920Pro") != -1) {
            posLinkPrinter.setPrintWidth(404);
        }    
    }
    

    
    @Override
    public boolean isSupported() {
        // Reports support unconditionally, unlike the Bluetooth printer's check.
        return true;
    }

  
}
