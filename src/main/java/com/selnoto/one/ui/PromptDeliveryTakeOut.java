/*
 * Builds a vertical list of order-type buttons, one for each of delivery, take-out and dine-in
 * that the store reports as supported, and hosts it in a Modal whose title joins the delivery and
 * take-out labels. A button press stores its type and closes the prompt. show() then reads that
 * stored value after the Modal's show() call returns.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;

/**
 * Asks for an order type and returns it from show(): TYPE_DELIVERY, TYPE_TAKE_OUT, TYPE_DINE_IN, or
 * null when nothing was chosen.
 */
public class PromptDeliveryTakeOut extends Container {

    /**
     * Null until a button stores a type, so a prompt closed without a choice, or one with no
     * supported types, yields null.
     */
    Integer type;

    private PromptDeliveryTakeOut() {
        super(BoxLayout.y());

        // Shared starting point for every order-type button, so all of them place their text below
        // the icon.
        SelnotoButton.Builder builder = new SelnotoButton.Builder().
                setTextPosition(Component.BOTTOM);

        if (Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DELIVERY)) {
            add(new SelnotoButton.Builder(builder).
                    setText(Selnoto.getResourceBundle().getString("DELIVERY").toUpperCase()).
                    setIcon("delivery").
                    addActionListener(event -> submit(CustomerOrder.TYPE_DELIVERY)).
                    build());
        }

        if (Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_TAKE_OUT)) {
            add(new SelnotoButton.Builder(builder).
                    setText(Selnoto.getResourceBundle().getString("TAKE_OUT").toUpperCase()).
                    setIcon("take-out").
                    addActionListener(event -> submit(CustomerOrder.TYPE_TAKE_OUT)).
                    build());
        }

        if (Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DINE_IN)) {
            add(new SelnotoButton.Builder(builder).
                    setText(Selnoto.getResourceBundle().getString("DINE_IN").toUpperCase()).
                    setIcon("dine-in").
                    addActionListener(event -> submit(CustomerOrder.TYPE_DINE_IN)).
                    build());
        }

        // Every child is an SelnotoButton, so the cast holds. A single supported type is pressed at
        // once without asking; with none, the prompt closes itself and type stays null.
        if (getComponentCount() == 1) {
            ((SelnotoButton)getComponentAt(0)).press(true);
        } else if (getComponentCount() == 0) {
            Utilities.close(PromptDeliveryTakeOut.this);
        }
    }

    /**
     * Records the chosen type before closing, so the value is already in place when show() reads
     * it.
     */
    private void submit(int type) {
        this.type = type;
        Utilities.close(PromptDeliveryTakeOut.this);
    }

    private Integer getType() {
        return type;
    }

    /**
     * Returns the boxed type, for example TYPE_TAKE_OUT when take-out is the only supported type
     * and gets pressed at once, or null when nothing was chosen.
     */
    public static Integer show() {
        PromptDeliveryTakeOut send = new PromptDeliveryTakeOut();
        new Modal(Selnoto.getResourceBundle().getString("DELIVERY") + "/" +
                Selnoto.getResourceBundle().getString("TAKE_OUT"), send).show();
        return send.getType();
    }
}
