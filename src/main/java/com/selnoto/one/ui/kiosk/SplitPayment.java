/*
 * A BorderLayout panel whose constructor builds a split-payment button and a cancel-split button
 * on an inner BorderLayout container.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Selnoto;

public class SplitPayment extends Container {

    public SplitPayment() {
        super(new BorderLayout());

        Container center = new Container(new BorderLayout());

        // Both labels come from resource bundle keys and are upper-cased, and the buttons differ
        // only in text and background colour.
        SelnotoButton cancelSplit = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("CANCEL_SPLIT").toUpperCase())
                .setBgColor(Utilities.KIOSK_GREY_BLUE)
                .build();
        SelnotoButton splitPayment = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("SPLIT_PAYMENT").toUpperCase())
                .setBgColor(Utilities.KIOSK_DARK_BLUE)
                .build();
    }

}
