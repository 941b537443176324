/*
 * Builds the kiosk start screen as a layered container. Its base layer holds a logo band, a
 * message with order-type buttons, and a footer, and four invisible corner tap areas sit on top of
 * it. Tapping an order-type button starts a new order and shows the menu screen. The corner
 * handlers share a step counter and a 5-second timer task, and a top-left tap at a count of 6
 * reveals a reset button. Attaching the screen to a form pauses that form's kiosk task, and
 * detaching it resumes the task.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Form;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.CustomerOrder;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoForm;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Display Start Screen in Kiosk mode. Shows Dine-In & Take-Out buttons.
 */

public class StartScreen extends Container {
    private final int margin = Utilities.getMargin();

    // Invisible corner areas; tapping them in sequence reveals the reset button
    private final Container topLButton = new Container();
    private final Container topRButton = new Container();
    private final Container bottomRButton = new Container();
    private final Container bottomLButton = new Container();

    /**
     * Count of corner taps in the hidden reset sequence. Only topRight, bottomRight and bottomLeft
     * add to it, and resetTimeout or a completed sequence sets it back to 0.
     */
    private int resetStep;
    /**
     * Created on first reveal by setShowReset and reused afterwards; null until then.
     */
    private SelnotoButton reset;
    /**
     * Created lazily by startTask and reused for every later timeout task.
     */
    private Timer timer;
    /**
     * Holds the pending 5-second timeout so that the next counted tap can cancel it before
     * scheduling a new one.
     */
    private ResetTimeoutTask resetTask;

    public StartScreen() {
        // LayeredLayout stacks every added child over the whole area, so children added later are
        // drawn above the main content.
        super(new LayeredLayout());
        Container center = new Container(new BorderLayout(2));
        Container left = new Container(new BorderLayout()) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension d = super.calcPreferredSize();
                // Fixes the logo band at 30% of the display height whatever the logo size, e.g. a
                // 1080 px tall display gives 324 px.
                d.setHeight((int)(Utilities.getDisplayHeight(false) * 0.3f));
                return d;
            }
        };
        Container content = new Container(BoxLayout.yCenter());
        Container footer = new Container(new BorderLayout());
        Image storeLogo = Utilities.getStoreLogo();
        Image poweredBy = Resources.getGlobalResources().getImage("tonic_primarylogo_login.png");
        Label logo = new Label();
        Label startMessage = new Label(Selnoto.getResourceBundle().getString("KIOSK_START_MESSAGE"));
        Font font = Utilities.font(Configuration.getKioskStartScreenFontSize());
        Font boldFont = Utilities.font(Configuration.getKioskStartScreenFontSize(), "MainBold");
        // Padding of 10% of the shorter side gives the empty corner containers a tappable height,
        // e.g. an 800 px side gives 80 px above and below.
        int buttoPadding = Math.round(com.selnoto.one.ui.Utilities.getMinSide() * 0.1f);
        topRButton.getAllStyles().setPadding(buttoPadding, 0, buttoPadding, 0);
        topRButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        bottomLButton.getAllStyles().setPadding(buttoPadding, 0, buttoPadding, 0);
        bottomLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        bottomRButton.getAllStyles().setPadding(buttoPadding, 0, buttoPadding, 0);
        bottomRButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        topLButton.getAllStyles().setPadding(buttoPadding, 0, buttoPadding, 0);
        topLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        // Only the top-right area starts out grabbing pointer events; each later handler arms the
        // next corner in the sequence.
        topRButton.setGrabsPointerEvents(true);
        topLButton.addPointerReleasedListener(e -> {
            topLeft();
        });
        topRButton.addPointerReleasedListener(e -> {
            topRight();
        });
        bottomLButton.addPointerReleasedListener(e -> {
            bottomLeft();
        });
        bottomRButton.addPointerReleasedListener(e -> {
            bottomRight();
        });
        startMessage.getAllStyles().setFont(font);
        startMessage.getAllStyles().setFgColor(0xC0D34);
        startMessage.getAllStyles().setMarginBottom(margin * 4);
        if(storeLogo != null) {
            //If the logo is greater than 10% of the screen then scale it.
            int maxHeight = (int)(Utilities.getDisplayHeight(false) * 0.1f);
            // For a 1080 px display maxHeight is 108, so a 200 px logo is scaled to 108 while a 90
            // px logo is used unchanged.
            logo.setIcon(storeLogo.getHeight() > maxHeight ? storeLogo.scaledHeight(maxHeight) : storeLogo);
        }
        Label address = new Label(poweredBy);

        content.add(startMessage);
        // A button is added only when the store supports the order type and the matching hide
        // parameter is not set.
        if(Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DINE_IN)) {
            if(!Configuration.getBooleanParam("TS_KIOSK_HIDE_DINE_IN")) {
                content.add(new SelnotoButton.Builder()
                        .setBgColor(0x50B9DE)
                        .setText(Selnoto.getResourceBundle().getString("DINE_IN").toUpperCase())
                        .addActionListener(e -> {
                            newOrder(CustomerOrder.TYPE_DINE_IN);
                        })
                        .setMargin(0, margin / 2, 0, 0).setFont(boldFont)
                        .build());
            }
        }
        if(Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_TAKE_OUT)) {
            if(!Configuration.getBooleanParam("TS_KIOSK_HIDE_TAKE_OUT")) {
                content.add(new SelnotoButton.Builder()
                        .setBgColor(0xD6D6DC)
                        .setFontColor(0xC0D34)
                        .setText(Selnoto.getResourceBundle().getString("TAKE_OUT").toUpperCase())
                        .addActionListener(e -> {
                            newOrder(CustomerOrder.TYPE_TAKE_OUT);
                        })
                        .setMargin(margin * 3, 0, 0, 0).setFont(boldFont)
                        .setBorderThickness(1).setBorderColor(0xC0D34)
                        .build());
            }
        }
        if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CUSTOMER_ACCOUNTS"))) {
        SelnotoButton loyaltyButton = new SelnotoButton.Builder()
                .setBgColor(0xFFFFFF)
                .setFontColor(0xC0D34)
                .setText(Selnoto.getResourceBundle().getString("CHECK_LOYALTY_BALANCE").toUpperCase())
                .setIcon("loyalty-points")
                .setBorderThickness(1).setBorderColor(0xC0D34)
                .setMargin(0, margin * 2, margin * 2, 0)
                .build();
        }

        footer.add(BorderLayout.EAST, address);
        left.getAllStyles().setBgColor(0xC0D34);
        left.getAllStyles().setBgTransparency(255);
        footer.getAllStyles().setBgColor(0xC0D34);
        footer.getAllStyles().setBgTransparency(255);
        footer.getAllStyles().setPaddingTop(margin * 2);
        logo.getAllStyles().setAlignment(Component.CENTER);
        address.getAllStyles().setMargin(0, margin * 2, 0, margin * 2);

        left.add(BorderLayout.CENTER, logo);
        center.add(BorderLayout.NORTH, left);
        center.add(BorderLayout.CENTER, content);
        center.add(BorderLayout.SOUTH, footer);
        add(center);
        // The corner areas are added after the main content so they are stacked on top of it and
        // receive taps in the corners.
        add(FlowLayout.encloseIn(topLButton));
        add(FlowLayout.encloseRight(topRButton));
        add(FlowLayout.encloseBottom(bottomLButton));
        add(FlowLayout.encloseRightBottom(bottomRButton));
    }

    /**
     * Prompts through FormManager, then hides the reset button again.
     */
    private void reset() {
        FormManager.promptForReset(false);
        setShowReset(false);
    }

    /**
     * Builds the reset button only on the first request to show it, then only toggles its
     * visibility. The revalidate call lays the screen out again so the change appears.
     */
    private void setShowReset(boolean show) {
        if(show && reset == null) {
            SelnotoButton.Builder builder = new SelnotoButton.Builder()
                    .setText(Selnoto.getResourceBundle().getString("RESET").toUpperCase())
                    .setIcon("logout")
                    .setBgColor(0xD5305A);
            add(FlowLayout.encloseIn(reset = builder.setMargin(margin, 0, margin, 0).addActionListener(e -> {
                reset();
            }).build()));
        }
        if(reset != null) {
            reset.setVisible(show);
        }
        revalidate();
    }

    /**
     * Begins a pass of the sequence by arming bottom-right. It hides any reset button already
     * shown and restarts the 5-second timeout before counting the tap.
     */
    private void topRight() {
        bottomRButton.setGrabsPointerEvents(true);
        setShowReset(false);
        startTask();
        resetStep++;
    }

    /**
     * Hands pointer grabbing from bottom-right to bottom-left and counts the tap.
     */
    private void bottomRight() {
        bottomLButton.setGrabsPointerEvents(true);
        bottomRButton.setGrabsPointerEvents(false);
        startTask();
        resetStep++;
    }

    /**
     * Hands pointer grabbing from bottom-left to top-left and counts the tap.
     */
    private void bottomLeft() {
        topLButton.setGrabsPointerEvents(true);
        bottomLButton.setGrabsPointerEvents(false);
        startTask();
        resetStep++;
    }

    /**
     * Completes the sequence only when the count is exactly 6, e.g. after two passes of top-right,
     * bottom-right, bottom-left. This handler never adds to the count; at any other count it only
     * disarms itself.
     */
    private void topLeft() {
        topLButton.setGrabsPointerEvents(false);
        if(resetStep == 6) {
            setShowReset(true);
            stopTask();
            resetStep = 0;
        }
    }

    /**
     * Runs on the EDT once 5 seconds pass without a counted tap. It disarms three corners and
     * restarts the count, while top-right stays armed.
     */
    private void resetTimeout() {
        topLButton.setGrabsPointerEvents(false);
        bottomLButton.setGrabsPointerEvents(false);
        bottomRButton.setGrabsPointerEvents(false);
        resetStep = 0;
    }

    /**
     * Each counted tap replaces the pending timeout, so the 5 seconds run from the latest tap.
     */
    private void startTask() {
        if(timer == null) {
            timer = new Timer();
        }
        stopTask();
        resetTask = new ResetTimeoutTask();
        timer.schedule(resetTask, 5000);
    }

    /**
     * Cancels the pending task but leaves the field set; startTask overwrites it on the next tap.
     */
    private void stopTask() {
        if(resetTask != null) {
            resetTask.cancel();
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Pauses the form's kiosk task while this screen is shown, but only when the form is a
        // SelnotoForm.
        Form f = getComponentForm();
        if(f instanceof SelnotoForm) {
            ((SelnotoForm)f).cancelKioskTask();
        }
    }

    @Override
    protected void deinitialize() {
        super.deinitialize();
        if(!FormManager.isOnCurrentForm(this)) {
            //Resume the Kiosk task once this screen is no longer on the current form
            FormManager.getForm().startKioskTask();
        }
    }

    class ResetTimeoutTask extends TimerTask {
        private ResetTimeoutTask() {
        }

        @Override
        public void run() {
            // The TimerTask runs on the Timer thread, so the state changes are pushed onto the
            // EDT.
            Display.getInstance().callSerially(() -> {
                resetTask = null;
                resetTimeout();
            });
        }
    }

    /**
     * Starts an order through FormManager. If that returns true, it clears the static menu and
     * scroll state so the new MenuScreen opens fresh. Any exception is logged and this screen
     * stays in place.
     */
    private void newOrder(int orderType) {
        try {
            if(FormManager.newOrder(true, orderType)) {
                MenuScreen.selectedMenu = null;
                MenuScreen.scrollY = null;
                ReviewScreen.scrollY = null;

                FormManager.show(new MenuScreen());
            }
        } catch(Exception err) {
            Log.e(err);
        }
    }
}
