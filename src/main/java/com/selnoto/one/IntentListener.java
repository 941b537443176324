/*
 * Holds the outcome of one activity request: onIntentResult stores the result code and data, sets
 * done and wakes one thread waiting on this object. SelnotoActivity passes a null code when a
 * newer listener replaces this one.
 */
package com.selnoto.one;

import android.content.Intent;

public class IntentListener {
    private Integer resultCode;
    private Intent data;
    private boolean done;

    public IntentListener() {
    }
    
    public synchronized void onIntentResult(Integer resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
        this.done = true;
        notify();
    }
    
    public Integer getResultCode() {
        return resultCode;
    }
    
    public Intent getData() {
        return data;
    }
    
    public boolean isDone() {
        return done;
    }
}
