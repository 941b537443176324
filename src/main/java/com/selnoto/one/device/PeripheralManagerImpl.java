/*
 * Reads the attached USB devices from Android's UsbManager system service and serializes them with
 * the shared default object mapper. One query writes out the raw name-to-device map. The other
 * reduces that map to sorted, unique, non-empty product names wrapped in a MappableList, logs the
 * resulting string and returns it.
 */
package com.selnoto.one.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.codename1.impl.android.AndroidNativeUtil;
import com.codename1.io.Log;
import com.selnoto.db.MappableList;
import com.selnoto.touchscreen.ObjectMapperProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class PeripheralManagerImpl {

    public String getUsbDeviceList() {
        // Looks up the USB system service from the Android context; getDeviceList returns the
        // attached devices keyed by device name.
        UsbManager manager = (UsbManager)AndroidNativeUtil.getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        // The whole map, keys and device objects alike, is written as a single string.
        return ObjectMapperProvider.getDefaultMapper().writeValueAsString(deviceList);
    }

    public String getPrintServices() {
        UsbManager manager = (UsbManager)AndroidNativeUtil.getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        // sorted, de-duplicated product names of the attached USB devices
        TreeSet<String> services = new TreeSet<>();
        for (UsbDevice device : deviceList.values()) {
            // Devices whose product name is null or empty are skipped, so they never reach the
            // set.
            if(device.getProductName() != null && !device.getProductName().isEmpty()) {
                services.add(device.getProductName());
            }
        }

        // The set is copied into a list in its sorted order; for example, product names B, A and A
        // become the list A, B.
        String response = ObjectMapperProvider.getDefaultMapper().writeValueAsString(new MappableList(new ArrayList<>(services)));
        Log.p(response);
        return response;
    }

    /**
     * Reports true without any check.
     */
    public boolean isSupported() {
        return true;
    }

}
