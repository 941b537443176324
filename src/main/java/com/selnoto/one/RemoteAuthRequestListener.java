/*
 * Wires the manager dialog's auth request button to WSService.requestRemoteAuth, which closes the
 * AuthKeypad and shows a RemoteAuth screen for the denied request. The three values are fixed when
 * the dialog is built, so the button always acts on the request that was denied.
 */
package com.selnoto.one;

import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.PermissionDenied;

/**
 * ActionListener that keeps an AuthKeypad, a UIRequestEventMessage and a PermissionDenied, and
 * passes them with the incoming event to WSService.requestRemoteAuth.
 */
final class RemoteAuthRequestListener implements ActionListener {
    private final AuthKeypad authKeypad;
    private final UIRequestEventMessage request;
    /**
     * Kept for its prompt auth request, the value handed to RemoteAuth.show together with the
     * request.
     */
    private final PermissionDenied permissionDenied;

    private RemoteAuthRequestListener(AuthKeypad authKeypad, UIRequestEventMessage request, PermissionDenied permissionDenied) {
        this.authKeypad = authKeypad;
        this.request = request;
        this.permissionDenied = permissionDenied;
    }

    /**
     * Each call builds a new listener; no instance is cached or shared.
     */
    public static ActionListener create(AuthKeypad authKeypad, UIRequestEventMessage request, PermissionDenied permissionDenied) {
        return new RemoteAuthRequestListener(authKeypad, request, permissionDenied);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        WSService.requestRemoteAuth(this.authKeypad, this.request, this.permissionDenied, actionEvent);
    }
}
