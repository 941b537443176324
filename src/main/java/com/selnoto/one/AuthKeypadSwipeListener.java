/*
 * Adapts a swipe action on the manager dialog into a call that makes the given AuthKeypad handle
 * it, through WSService.swipeAuthKeypad, which calls authKeypad.swipe() and does not use the
 * event.
 */
package com.selnoto.one;

import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.selnoto.one.ui.AuthKeypad;

/**
 * ActionListener that passes its AuthKeypad and the received event to WSService.swipeAuthKeypad.
 */
final class AuthKeypadSwipeListener implements ActionListener {
    private final AuthKeypad authKeypad;

    private AuthKeypadSwipeListener(AuthKeypad authKeypad) {
        this.authKeypad = authKeypad;
    }

    /**
     * With the constructor private, create is the only way to build one.
     */
    public static ActionListener create(AuthKeypad authKeypad) {
        return new AuthKeypadSwipeListener(authKeypad);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        WSService.swipeAuthKeypad(this.authKeypad, actionEvent);
    }
}
