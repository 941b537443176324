package com.selnoto.one;

import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.selnoto.one.ui.AuthKeypad;

/**
 * ActionListener that passes its AuthKeypad and the received event to WSService._lambda$null$1.
 */
final class WSService$$Lambda$3 implements ActionListener {
    private final AuthKeypad arg$1;

    private WSService$$Lambda$3(AuthKeypad authKeypad) {
        this.arg$1 = authKeypad;
    }

    public static ActionListener lambdaFactory$(AuthKeypad authKeypad) {
        return new WSService$$Lambda$3(authKeypad);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        WSService._lambda$null$1(this.arg$1, actionEvent);
    }
}
