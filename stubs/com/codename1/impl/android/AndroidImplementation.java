// Stand-in for Codename One's Android port (com.codename1.impl.android.AndroidImplementation): the static start/stop of Codename One in an Android context.
package com.codename1.impl.android;

import android.content.Context;

import com.codename1.push.PushActionsProvider;
import com.codename1.push.PushCallback;
import com.codename1.ui.Display;

import java.io.IOException;

public class AndroidImplementation {
    /**
     * Starts Codename One in the context the first time.
     */
    public static void startContext(Context ctx) {
        if (!Display.isInitialized()) {
            Display.init(ctx);
        }
    }

    public static void stopContext(Context ctx) {
        Display.deinitialize();
    }

    /**
     * No push receiver in this stand-in, so no pushes are ever pending.
     */
    public static void firePendingPushes(PushCallback c, Context a) {
    }

    /**
     * No background service in this stand-in reads the service properties.
     */
    public static void writeServiceProperties(Context a) {
    }

    /**
     * No push notifications in this stand-in, so no action categories to install.
     */
    public static void installNotificationActionCategories(PushActionsProvider provider) throws IOException {
    }
}
