package com.selnoto.one.device;

import com.codename1.impl.android.AndroidNativeUtil;
import com.selnoto.one.SelnotoActivity;

public class KeyEventDispatcherImpl {

    public void disconnect() {
        // The cast requires the running activity to be an SelnotoActivity; any other activity throws
        // ClassCastException.
        SelnotoActivity activity = (SelnotoActivity)AndroidNativeUtil.getActivity();
        activity.setKeyEventDispatcherConnected(false);
    }

    public void connect() {
        SelnotoActivity activity = (SelnotoActivity)AndroidNativeUtil.getActivity();
        activity.setKeyEventDispatcherConnected(true);
    }

    public boolean isSupported() {
        return true;
    }

}
