/*
 * Shows a modal at 95% of the content width and height, holding a desktop Menu above an OK button
 * that closes it. show() is the only way in, because the constructor is private.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.touchscreen.Selnoto;

public class Sacoa extends Container {
    private Sacoa(int width, int height) {
        super(new BorderLayout());
        SelnotoButton button = SelnotoButton.Builder.
                        ok().addActionListener(event -> Utilities.close(this)).build();
        // The menu gets the height left after the button and its vertical margins. For example, a
        // height of 600 with a 60-pixel button and 10 pixels of margin leaves 530.
        int menuHeight = height - button.getPreferredH() - button.getStyle().getVerticalMargins();
        Menu menu = new Menu(null, true, false, true, width, menuHeight);
        add(BorderLayout.CENTER, menu);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(button));
    }

    public static void show() {
        Sacoa sacoa = new Sacoa(Modal.getContentWidthFromPercentage(0.95f), Modal.getContentHeightFromPercentage(0.95f));
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("SACOA"), sacoa);
        modal.show(95, 95);
    }
}
