/*
 * Builds the desktop clock-in or clock-out screen, with a logo above an AuthKeypad whose action
 * depends on the mode passed to the constructor. When the keypad authenticates a user, clockIn or
 * clockOut checks the store parameter that can require biometrics. It then either shows an error
 * notification or passes the user to the inherited overloads. The cancel button returns to the
 * login form, and the force button, added only in clock-in mode, calls the inherited force method.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.util.Resources;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.ClockInOutAdapter;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.util.ResourceBundle;

public  class ClockInOut extends ClockInOutAdapter {
    private ResourceBundle resource = ResourceBundle.getInstance();
    private Resources res = Resources.getGlobalResources();
    /**
     * Mode values accepted by the constructor; only these two select a keypad action.
     */
    public static final int CLOCK_IN = 0;
    public static final int CLOCK_OUT = 1;

    public ClockInOut(int mode) {
        super(new BorderLayout());
        new SelnotoButton.Builder();
        SelnotoButton cancelBtn = SelnotoButton.Builder.cancel().setFont(Numpad.getFont()).build();                
        SelnotoButton forceBtn = new SelnotoButton.Builder().setText(resource.getString("FORCE").toUpperCase()).setBgColor(Utilities.FONT_COLOR).setFont(Numpad.getFont()).setIcon("force").build();
        Label brandLbl = new Label(res.getImage("tonic_primarylogo_login.png"));
        brandLbl.getAllStyles().setMarginBottom(Utilities.getMargin());

        // The keypad is assigned only for CLOCK_IN or CLOCK_OUT, so callers must pass one of these
        // constants before the keypad is used below.
        if (mode == CLOCK_IN) {
            keypad = new AuthKeypad(resource.getString("CLOCK_IN").toUpperCase(), 
                event -> clockIn(event));
        } else if (mode == CLOCK_OUT) {
            keypad = new AuthKeypad(resource.getString("CLOCK_OUT").toUpperCase(), 
            event -> clockOut(event));
        }

        cancelBtn.addActionListener(event -> {
            FormManager.showLogin();
        });
        forceBtn.addActionListener(event -> force());

        // Both inserts use index 2, so the cancel button pushes the force button one slot later
        // and ends up before it; in clock-out mode only cancel is inserted.
        if (mode == CLOCK_IN) {
            keypad.add(2, forceBtn);
            keypad.add(2, cancelBtn);
        } else {
            keypad.add(2, cancelBtn);
        }

        keypad.removeBorders();
        
        add(BorderLayout.CENTER, FlowLayout.encloseCenterMiddle(BoxLayout.encloseY(
            FlowLayout.encloseCenter(brandLbl),
            keypad
        )));
    }

    
    
    public void clockIn(AuthUser event) {
        // Boolean.parseBoolean gives false for a missing parameter or any value other than true,
        // so biometrics are enforced only when the store sets it explicitly; otherwise any
        // authentication method is accepted.
        if (Boolean.parseBoolean(Manager.getStore().getParam("CLOCK_IN_OUT_BIOMETRICS_ONLY")) && event.getMethod() != AuthUser.METHOD_BIOMETRIC) {
            new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("USE_BIOTMETRICS")).show();
        } else {
            clockIn(event.getUser(), null, null);
        }
    }

    public void clockOut(AuthUser event) {
        // Same biometrics rule as clockIn, but the inherited clockOut overload takes one trailing
        // null instead of two.
        if (Boolean.parseBoolean(Manager.getStore().getParam("CLOCK_IN_OUT_BIOMETRICS_ONLY")) && event.getMethod() != AuthUser.METHOD_BIOMETRIC) {
            new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("USE_BIOTMETRICS")).show();
        } else {
            clockOut(event.getUser(), null);
        }
    }
    
}
