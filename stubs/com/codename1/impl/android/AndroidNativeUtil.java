// Stand-in for Codename One's Android port (com.codename1.impl.android.AndroidNativeUtil): the current activity and context, settable by a host or test.
package com.codename1.impl.android;

import android.app.Activity;
import android.content.Context;

public class AndroidNativeUtil {
    private static Activity activity;
    private static Context context;

    public static Activity getActivity() {
        return activity;
    }

    /**
     * The activity, or without one the context that was set.
     */
    public static Context getContext() {
        return activity != null ? activity : context;
    }

    public static void setActivity(Activity activity) {
        AndroidNativeUtil.activity = activity;
    }

    public static void setContext(Context context) {
        AndroidNativeUtil.context = context;
    }
}
