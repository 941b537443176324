/*
 * Mobile helpers on top of the shared Utilities: a status-bar icon size and a full-screen blocking
 * dialog.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Dialog;
import com.codename1.ui.animations.CommonTransitions;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.touchscreen.Configuration;

public class Utilities extends com.selnoto.one.ui.Utilities {

    public static int getStatusBarIconSize() {
        // Takes the larger value, so icons are never smaller than the minimum button height.
        return Math.max(ptToPixel(Configuration.getStatusBarFontSize() * 2.5f), Configuration.getMinButtonHeight());
    }

    /**
     * Shows the component in a modal dialog that fills the screen, with zero insets and no
     * transition animation.
     */
    public static void showBlocking(Component component) {
        Dialog dlg = new Dialog(new BorderLayout());
        CommonTransitions empty = CommonTransitions.createEmpty();
        ActionListener listener = evt -> dlg.revalidate();
        dlg.setTransitionInAnimator(empty);
        dlg.setTransitionOutAnimator(empty);
        dlg.setUIID("Background");
        // Removes the dialog border so it looks like plain background.
        dlg.getDialogStyle().setBorder(null);
        dlg.getContentPane().getAllStyles().setMargin(0, 0, 0, 0);
        dlg.add(BorderLayout.CENTER, component);
        dlg.show(0, 0, 0, 0);
    }
}
