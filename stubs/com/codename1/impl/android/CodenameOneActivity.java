// Stand-in for Codename One's Android port (com.codename1.impl.android.CodenameOneActivity): the activity that hosts the app, without billing.
package com.codename1.impl.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.codename1.ui.Display;

public class CodenameOneActivity extends Activity {
    private boolean waitingForResult, waitingForPermissionResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidNativeUtil.setActivity(this);
    }

    /**
     * While another activity is asked for a result, the app is not stopped with this one.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        waitingForResult = true;
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Results reach the listeners of the activity's own onActivityResult; none wait here.
     */
    protected void fireIntentResult() {
    }

    public boolean isWaitingForResult() {
        return waitingForResult;
    }

    protected void setWaitingForResult(boolean waitingForResult) {
        this.waitingForResult = waitingForResult;
    }

    public boolean isWaitingForPermissionResult() {
        return waitingForPermissionResult;
    }

    public void setWaitingForPermissionResult(boolean waitingForPermissionResult) {
        this.waitingForPermissionResult = waitingForPermissionResult;
    }

    public String getBase64EncodedPublicKey() {
        return Display.getInstance().getProperty("android.licenseKey", "");
    }

    /**
     * No billing here, so nothing is a consumable purchase.
     */
    public boolean isConsumable(String item) {
        return false;
    }
}
