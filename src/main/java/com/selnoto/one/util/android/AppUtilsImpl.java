/*
 * Brings the app's current Android activity to the front by posting, on the UI thread, an intent
 * for that activity's own class with the reorder-to-front flag.
 */
package com.selnoto.one.util.android;

import android.content.Intent;

import com.codename1.impl.android.AndroidNativeUtil;

public class AppUtilsImpl {

    public boolean reorderToFront() {
        AndroidNativeUtil.getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(AndroidNativeUtil.getContext(), AndroidNativeUtil.getActivity().getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            AndroidNativeUtil.getActivity().startActivityIfNeeded(intent, 0);
        });
        // The intent is only queued on the UI thread, so this true comes back before the reorder
        // runs and does not confirm it.
        return true;
    }

    public boolean isSupported() {
        return true;
    }

}
