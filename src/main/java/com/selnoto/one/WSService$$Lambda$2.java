package com.selnoto.one;

import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.PermissionDenied;

/**
 * ActionListener that keeps an AuthKeypad, a UIRequestEventMessage and a PermissionDenied, and
 * passes them with the incoming event to WSService._lambda$null$0.
 */
final class WSService$$Lambda$2 implements ActionListener {
    private final AuthKeypad arg$1;
    private final UIRequestEventMessage arg$2;
    private final PermissionDenied arg$3;

    private WSService$$Lambda$2(AuthKeypad authKeypad, UIRequestEventMessage uIRequestEventMessage, PermissionDenied permissionDenied) {
        this.arg$1 = authKeypad;
        this.arg$2 = uIRequestEventMessage;
        this.arg$3 = permissionDenied;
    }

    /**
     * Each call builds a new listener; no instance is cached or shared.
     */
    public static ActionListener lambdaFactory$(AuthKeypad authKeypad, UIRequestEventMessage uIRequestEventMessage, PermissionDenied permissionDenied) {
        return new WSService$$Lambda$2(authKeypad, uIRequestEventMessage, permissionDenied);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        WSService._lambda$null$0(this.arg$1, this.arg$2, this.arg$3, actionEvent);
    }
}
