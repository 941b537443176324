/*
 * Sends receipt text, bitmaps and paper cuts to a POSLink Bluetooth printer, using PrinterAdapter
 * to format the text. The printer's address comes either from setMacAddress or from isSupported,
 * which picks it from the paired devices once Bluetooth is on. Text and bitmap prints each build a
 * new listener and return its status as JSON.
 */
package com.selnoto.one.pax;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.codename1.impl.android.AndroidNativeUtil;
import com.codename1.io.Log;
import com.pax.poslink.peripheries.POSLinkBluetoothPrinter;

import java.util.Set;

public class PrinterBluetoothImpl extends PrinterAdapter {
    
    private final static int REQUEST_BT_ENABLE = 1;

    private final POSLinkBluetoothPrinter posLinkPrinter = POSLinkBluetoothPrinter.getInstance(AndroidNativeUtil.getContext());
    
    private boolean initialized = false;
    
    @Override
    public String print(StringBuilder printData, String separator) {
        String data = printData.toString();
        // A chunk whose first token was a newline code begins with the separator. The separator is
        // removed so the printout does not open with it.
        if (data.startsWith(separator)) {
            data = data.substring(separator.length());
        }
        // The typeface is set again for every chunk, so a setMonospace change applies from the
        // next chunk on.
        if(monospace) {
            Log.p("posLinkPrinter.setTypeFace(Typeface.MONOSPACE)");
            posLinkPrinter.setTypeFace(Typeface.MONOSPACE);
        } else {
            Log.p("posLinkPrinter.setTypeFace(Typeface.DEFAULT)");
            posLinkPrinter.setTypeFace(Typeface.DEFAULT);            
        }
        PrintListener listener = new PrintListener();
        posLinkPrinter.print(data, -1, listener);
        return mapper.writeValueAsString(listener.getStatus());
    }
    
    public String printBitmap(byte[] img) {
        PrintListener listener = new PrintListener();
        Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
        posLinkPrinter.print(bitmap, -1, listener, REQUEST_BT_ENABLE);
        return mapper.writeValueAsString(listener.getStatus());

    }

    public void cutPaper(int mode) {
        PrintListener listener = new PrintListener();
        // Prints a single space with the mode as the second argument. Unlike print, it returns no
        // status.
        posLinkPrinter.print(" ", mode, listener);
    }    
    
    public void setMonospace(boolean m) {
        Log.p("Monospace: " + m);
        monospace = m;
    }
    
    public void setMacAddress(String macAddress)  {        
        Log.p("PrinterBluetoothImpl.setMaxAddress: " + macAddress);
        posLinkPrinter.setMacAddress(macAddress);
    }    

    
    @Override
    public boolean isSupported() {
        // The scan succeeds only once. With no adapter or with Bluetooth off, the method returns
        // false and tries again on the next call. When Bluetooth is on, the first paired device
        // whose name contains "BP60A" supplies the address. initialized becomes true even if no
        // device matched, and is never reset.
        if(!initialized) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter != null) {
                if(mBluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    for(BluetoothDevice device : pairedDevices) {
                        if(device.getName().contains("BP60A")) {
                            setMacAddress(device.getAddress());
                            break;
                        }
                    }
                    Log.p("Bluetooth Initialized.");
                    initialized = true;
                }
            }
        }           
        return initialized;
    }
    
}
