/*
 * Callback contract that is handed each ActivityEvent through fireActivity.
 */
package com.selnoto.touchscreen;

public interface ActivityListener {
    
    void fireActivity(ActivityEvent e);

}
