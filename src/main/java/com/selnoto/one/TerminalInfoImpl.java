/*
 * Supplies the Android answers for terminal information. The operating system string is built from
 * the release version, the "architecture" string from the device manufacturer and model, and RAM
 * from the total memory reported by ActivityManager.
 */
package com.selnoto.one;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.codename1.impl.android.AndroidNativeUtil;

public class TerminalInfoImpl {

    public String getOperatingSystem() {
        // Gives "Android (" followed by Build.VERSION.RELEASE and ")".
        return "Android (" + android.os.Build.VERSION.RELEASE + ")";
    }

    public String getArchitecture() {
        return android.os.Build.MANUFACTURER + ": " + android.os.Build.MODEL;
    }

    public long getRam() {
        // Reads the context through AndroidNativeUtil. MemoryInfo.totalMem is filled by
        // getMemoryInfo and is in bytes.
        ActivityManager activityManager = (ActivityManager)AndroidNativeUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public int getCpus() {
        return 0;
    }

    public boolean isSupported() {
        return true;
    }    
}
