/*
 * Offers send or pay for an order as three stacked buttons in a Modal, and reports the choice
 * through show() as a Boolean.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Selnoto;

public class PromptSendPay extends Container {

    /**
     * True for send, false for pay, and null when the prompt is cancelled or closed without a
     * choice.
     */
    Boolean isSend;

    private PromptSendPay() {
        super(BoxLayout.y());

        SelnotoButton.Builder builder = new SelnotoButton.Builder().
                setTextPosition(Component.BOTTOM);

        // Starts from the Builder's send() preset rather than the shared builder, so the text
        // position has to be set again here.
        SelnotoButton send = SelnotoButton.Builder.send().
                setTextPosition(Component.BOTTOM).
                addActionListener(event -> submit(true)).
                build();

        SelnotoButton pay = new SelnotoButton.Builder(builder).
                setIcon("pay").
                setText(Selnoto.getResourceBundle().getString("PAY").toUpperCase()).
                addActionListener(event -> submit(false)).
                build();

        SelnotoButton cancel = SelnotoButton.Builder.cancel().
                setTextPosition(Component.BOTTOM).
                addActionListener(event -> Utilities.close(PromptSendPay.this)).
                build();

        // Stacked top to bottom in the order cancel, pay, send.
        addAll(cancel, pay, send);
    }

    private void submit(boolean send) {
        isSend = send;
        Utilities.close(PromptSendPay.this);
    }

    private Boolean isSend() {
        return isSend;
    }

    /**
     * Returns the stored flag once the Modal's show() call returns.
     */
    public static Boolean show() {
        PromptSendPay send = new PromptSendPay();
        new Modal(Selnoto.getResourceBundle().getString("ORDER_MENU_DONE") + "/" +
                Selnoto.getResourceBundle().getString("ORDER_MENU_PAY"), send).show();
        return send.isSend();
    }
}
