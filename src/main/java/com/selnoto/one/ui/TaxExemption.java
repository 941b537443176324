/*
 * Builds a panel of buttons obtained by sending the given request to the web service and waiting
 * for the reply. Each button, when pressed, closes the enclosing dialog and passes the listener a
 * new request that reuses the button's method and URL but carries the mappable of the request that
 * opened this panel. Buttons appear only when the response's mappable is a Button. If the call
 * fails, the exception is logged and the panel is still built with whatever buttons were added
 * before the failure.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.List;

public class TaxExemption extends Container {
    private Mappable mappable;
    private Listener listener;

    public TaxExemption(UIRequestEventMessage request, Listener listener) {
        super(new BorderLayout());
        List<Component> fields = new ArrayList();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(request, true);
            List mappables = response.getMappables();
            // Only the response's single mappable is type-checked. The whole mappables list is
            // then copied as Buttons.
            if (response.getMappable() instanceof  Button) {
                List<Button> buttons = new ArrayList(mappables);
                int size = Configuration.getSystemButtonFontSize();
                for (Button button : buttons) {
                    SelnotoButton child = new SelnotoButton(button, size);
                    // Each lambda captures its own loop button, so every child submits its own
                    // request.
                    child.addActionListener(e -> submit(button));
                    fields.add(child);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        // The bar takes 95% of the content height and width. The list may be empty if the request
        // failed or no buttons came back.
        this.add(BorderLayout.CENTER, new VerticalBar(Modal.getContentHeightFromPercentage(.95f), Modal.getContentWidthFromPercentage(.95f), null, null, false, true, false, fields));
        mappable = request.getMappable();
        this.listener = listener;
    }

    public void submit(Button button) {
        close();
        UIRequestEventMessage buttonRequest = button.getRequestEventMessage();
        // Only the method and URL are taken from the button's request. The mappable is replaced
        // with the one saved from the constructor's request.
        UIRequestEventMessage request = new UIRequestEventMessage(buttonRequest.getMethod(), buttonRequest.getUrl());
        request.setMappable(mappable);
        listener.onSubmit(request);
    }

    /**
     * Does nothing unless this container currently sits inside a Dialog.
     */
    public void close() {
        if (getComponentForm() instanceof Dialog) {
            ((Dialog) getComponentForm()).dispose();
        }
    }

    public static interface Listener {
        void onSubmit(UIRequestEventMessage request);
    }

}
