/*
 * Shows the store's payment terminals as buttons in a modal, checks each terminal's health in the
 * background, and hands a terminal that passes a fresh check to a caller-supplied Listener. The
 * constructor fetches the list and sizes a progress slider to its length. On first initialisation,
 * one thread per button runs runTest, which recolours the button, records the outcome in the
 * finished map and advances the slider on the UI thread. Pressing a button repeats the test on the
 * calling thread and calls the listener only if it succeeds.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.Slider;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PaymentTerminals extends Container {

    public interface Listener {
        void clicked(com.selnoto.PaymentTerminal t);
    }

    private final int margin = Utilities.getMargin();
    private final Slider slider = new Slider();
    /**
     * Holds the latest test outcome per button. Health threads write to it and the UI thread reads
     * it; its size is the number of buttons tested so far.
     */
    private final HashMap<SelnotoButton, Boolean> finished = new HashMap<>();
    private final ArrayList<Component> buttons = new ArrayList<>();
    private boolean initialized = false;
    private final String titleText;
    private final Listener listener;
    public PaymentTerminals(String title, Listener l) {
        super(new BorderLayout());
        SelnotoButton okButton = SelnotoButton.Builder.ok().addActionListener((ActionEvent e) -> {
            Utilities.close(this);
        }).build();
        Label appTitle = new Label(Manager.getTerminal().getName() + " " +"IP: " + Manager.getTerminal().getIp());
        Font font = Utilities.font(Configuration.getFontSize());
        appTitle.getAllStyles().setAlignment(Component.CENTER);
        appTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        appTitle.getAllStyles().setFont(font);
        appTitle.getAllStyles().setMarginBottom(margin);
        slider.setRenderValueOnTop(true);
        slider.setMinValue(0);
        // Provisional maximum, replaced by the terminal count once the list has been fetched.
        slider.setMaxValue(1);
        slider.getAllStyles().setFont(font);
        try {
            ResponseEventMessage eventMessage = FormManager.WSSERVICE.getRequest("/ui/paymentTerminal");
            List<com.selnoto.db.Mappable> mappables = eventMessage.getMappables();
            // Set from all mappables before the type check, so the maximum equals the count even
            // if no buttons are built.
            slider.setMaxValue(mappables.size());
            Mappable mappable = eventMessage.getMappable();
            if(mappable instanceof com.selnoto.PaymentTerminal) {
                for (com.selnoto.db.Mappable mappable1 : mappables) {
                    com.selnoto.PaymentTerminal pt = (com.selnoto.PaymentTerminal)mappable1;
                    SelnotoButton ob = new SelnotoButton();
                    if(!Manager.getTerminal().isHandheld()) {
                        ob.setTextPosition(Component.BOTTOM);
                    }
                    ob.setText(pt.hasSharedBatch() ? pt.getSharedBatchName() : pt.getName());
                    ob.setIcon("payment-terminal");
                    ob.setBgColor(0xd5305a);
                    ob.setSource(pt);
                    ob.addActionListener(e -> processButton(ob));
                    buttons.add(ob);
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        add(BorderLayout.NORTH, appTitle);
        add(BorderLayout.SOUTH, BoxLayout.encloseY(slider, BoxLayout.encloseXCenter(okButton)));
        // getPreferredH at this point already counts the title and the south panel, so the bar
        // gets the 95% content height minus those parts.
        add(BorderLayout.CENTER, new VerticalBar(Modal.getContentHeightFromPercentage(0.95f) - getPreferredH(), Modal.getContentWidthFromPercentage(0.95f), null, null, false, true, false, buttons));
        titleText = title;
        listener = l;
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        // initComponent can run more than once for the same container; the flag keeps it to one
        // test thread per button.
        if(!initialized) {
            initialized = true;
            for (Component button : buttons) {
                runTestLater((SelnotoButton)button);
            }
        }
    }
    
    private void runTest(SelnotoButton button) {
        // Stays false when the request throws, so an exception counts as a failure, though the
        // button colour is then left unchanged.
        boolean test = false;
        try {
            ResponseEventMessage eventMessage = FormManager.WSSERVICE.getRequest("/ui/tools/status/paymentTerminal/"+((com.selnoto.PaymentTerminal)button.getSource()).getId(), 5000, false);
            // A response counts as healthy unless it is a failed Status
            if(eventMessage != null && (!(eventMessage.getMappable() instanceof Status) || ((Status)eventMessage.getMappable()).isSuccess())) {
                test = true;
                Display.getInstance().callSerially(() -> {
                    button.setBgColor(0x48c0b9);
                });
            } else {
                Display.getInstance().callSerially(() -> {
                    button.setBgColor(0xd5305a);
                });
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        // Keyed by button, so a repeated test overwrites its entry rather than adding one; with
        // three terminals and two tested, the slider shows 2.
        finished.put(button, test);
        // UI updates are posted through callSerially because runTest usually runs on a health
        // thread.
        Display.getInstance().callSerially(() -> {
            button.setLoading(false);
            slider.setProgress(finished.size());
        });
    }
    
    private void runTestLater(SelnotoButton button) {
        Thread t = new Thread(() -> {
            runTest(button);
        }, "Health");
        // Loading is switched on before the thread starts, so it always comes before runTest's
        // posted call that clears it.
        button.setLoading(true);
        t.start();
    }

    private void processButton(SelnotoButton button) {
        com.selnoto.PaymentTerminal paymentTerminal = (com.selnoto.PaymentTerminal)button.getSource();
        AsyncModal.showProcessing();
        try {
            // Runs on the calling thread, so the overlay stays up until the status request
            // returns.
            runTest(button);
            // A null entry means no outcome was recorded and is treated as a failure.
            if( finished.get(button) == null || !finished.get(button)) {
                new Notification(titleText + " - " + paymentTerminal.getName(), Selnoto.getResourceBundle().getString("TERMINAL_COMM_ERROR", new String[] {button.getText()})).show();
            } else {
                listener.clicked(paymentTerminal);
            }
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    public static void show(String title, Listener listener) {
        // The modal takes the same title that later prefixes error notifications.
        new Modal(title, new PaymentTerminals(title, listener)).showSerially();
    }    
}
