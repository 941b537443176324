// Stand-in for the PAX POSLink SDK's BroadPOSCommunicator (com.pax.poslink.broadpos.BroadPOSCommunicator); there is no BroadPOS service here.
package com.pax.poslink.broadpos;

import android.content.Context;

public class BroadPOSCommunicator {
    private static final BroadPOSCommunicator instance = new BroadPOSCommunicator();

    public static BroadPOSCommunicator getInstance(Context context) {
        return instance;
    }

    public void startListeningService(StartListenerCallBack callBack) {
        // onSuccess is never called here, so the listening service never starts.
        callBack.onFail("BroadPOS service not available");
    }

    public interface StartListenerCallBack {
        void onSuccess();

        void onFail(String message);
    }
}
