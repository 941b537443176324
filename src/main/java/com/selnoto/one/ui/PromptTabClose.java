/*
 * Lets the user pick between the authorize-only button, which records a tab, and the close button.
 * These appear with a cancel button as three stacked buttons in a Modal, and show() reports the
 * choice as a Boolean.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Selnoto;

public class PromptTabClose extends Container {

    /**
     * True for the authorize-only tab, false for close, and null when the prompt is cancelled.
     */
    Boolean isTab;

    private PromptTabClose() {
        super(BoxLayout.y());

        SelnotoButton.Builder builder = new SelnotoButton.Builder().
                setTextPosition(Component.BOTTOM);

        SelnotoButton tab = new SelnotoButton.Builder(builder).
                setText(Selnoto.getResourceBundle().getString("CREDIT_AUTH_ONLY").toUpperCase()).
                setIcon("tab").
                addActionListener(event -> submit(true)).
                build();

        SelnotoButton close = new SelnotoButton.Builder(builder).
                setText(Selnoto.getResourceBundle().getString("CLOSE").toUpperCase()).
                setBgColor(0).
                setIcon("close").
                addActionListener(event -> submit(false)).
                build();

        SelnotoButton cancel = SelnotoButton.Builder.cancel().
                setTextPosition(Component.BOTTOM).
                addActionListener(event -> Utilities.close(PromptTabClose.this)).
                build();

        // Stacked top to bottom as cancel, close, tab.
        addAll(cancel, close, tab);
    }

    /**
     * Receives true from the tab button and false from close, stores it, then closes the prompt.
     */
    private void submit(boolean send) {
        isTab = send;
        Utilities.close(PromptTabClose.this);
    }

    private Boolean isTab() {
        return isTab;
    }

    /**
     * The Modal title joins the authorize-only and close labels, and the stored flag is read after
     * the Modal's show() call returns.
     */
    public static Boolean show() {
        PromptTabClose tab = new PromptTabClose();
        new Modal(Selnoto.getResourceBundle().getString("CREDIT_AUTH_ONLY") + "/" +
                Selnoto.getResourceBundle().getString("CLOSE"), tab).show();
        return tab.isTab();
    }
}
