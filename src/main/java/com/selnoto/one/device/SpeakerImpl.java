/*
 * Plays the device's default notification sound through Android's RingtoneManager as the beep. Any
 * exception during lookup or playback is logged rather than thrown, and isSupported always reports
 * true.
 */
package com.selnoto.one.device;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.codename1.impl.android.AndroidNativeUtil;
import com.codename1.io.Log;

public class SpeakerImpl implements Speaker {

    @Override
    public void beep() {
        try {

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(AndroidNativeUtil.getContext(), notification);
            r.play();
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    @Override
    public boolean isSupported() {
        return true;
    }
    
}
