/*
 * Implemented by components whose session timeout timer can be stopped and restarted.
 */
package com.selnoto.one.ui;

public interface SessionTimeoutComponent {
    void cancelTimer();
    void startTimer();
}
