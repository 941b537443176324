// Stand-in for the PAX POSLink SDK's POSLinkBluetoothPrinter (com.pax.poslink.peripheries.POSLinkBluetoothPrinter); no Bluetooth printer is attached here.
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

public class POSLinkBluetoothPrinter {
    private static final POSLinkBluetoothPrinter instance = new POSLinkBluetoothPrinter();

    private String macAddress;
    private Typeface typeface;

    public static POSLinkBluetoothPrinter getInstance(Context context) {
        return instance;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setTypeFace(Typeface typeface) {
        this.typeface = typeface;
    }

    public void print(String data, int cutMode, POSLinkPrinter.PrintListener listener) {
        // Every print here ends in onError with code -1, and nothing is sent to a printer.
        listener.onError(new ProcessResult("-1", "No Bluetooth printer at " + macAddress));
    }

    public void print(Bitmap bitmap, int cutMode, POSLinkPrinter.PrintListener listener, int requestCode) {
        listener.onError(new ProcessResult("-1", "No Bluetooth printer at " + macAddress));
    }
}
