/*
 * Shows a countdown dialog asking whether the kiosk user is still there. When the session timeout
 * is positive, attaching the dialog starts a Timer with two tasks. A per-second tick decrements
 * secondsLeft and redraws both labels. A one-shot task, after the configured seconds, closes the
 * dialog, cancels any checked-out order and shows the start screen. A pointer or key press closes
 * the dialog and re-enables the form's timeout, and detaching cancels the Timer and removes the
 * listeners.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.KeyEventDispatcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Initiates a timeout timer sequence in Kiosk Mode.
 *
 */

public class Timeout extends Modal implements ActionListener, KeyEventListener {
    private final Container container = new Container(new BorderLayout());
    final Label countdown = new Label();
    /**
     * Configured countdown length in seconds; startTimer resets secondsLeft to it on every call.
     */
    private final int timeout = Configuration.getKioskAdditionalTimeout();
    int secondsLeft = timeout;
    private final Label label = new Label();
    private Timer timer;
    /**
     * Prevents the pointer and key listeners from being registered twice across repeated
     * startTimer calls.
     */
    private boolean timerListenersActive;

    public Timeout() {
        super(Selnoto.getResourceBundle().getString("ARE_YOU_STILL_THERE"));
        updateLabel();
        countdown.setText(Integer.toString(secondsLeft));
        label.getAllStyles().setFont(Utilities.font(Configuration.getKioskTimeoutLabelFontSize(), "MainBold"));
        label.getAllStyles().setFgColor(0xC0D34);
        label.getAllStyles().setAlignment(Component.CENTER);
        countdown.getAllStyles().setFont(Utilities.font(Configuration.getKioskTimeoutCountdownFontSize(), "MainBold"));
        countdown.getAllStyles().setFgColor(0xC0D34);
        countdown.getAllStyles().setAlignment(Component.CENTER);
        setContent(container);
        container.add(BorderLayout.SOUTH, label);
        container.add(BorderLayout.CENTER, countdown);
        hideX(true);
    }

    /**
     * Uses the singular text only at exactly 1 second. Every other value, including 0, uses the
     * parameterised string, e.g. 5 fills the X-seconds text with 5.
     */
    final void updateLabel() {
        if(secondsLeft == 1) {
            label.setText(Selnoto.getResourceBundle().getString("LOGGING_OUT_IN_1_SECOND"));
        } else {
            String[] params = new String[1];
            params[0] = Integer.toString(secondsLeft);
            label.setText(Selnoto.getResourceBundle().getString("LOGGING_OUT_IN_X_SECONDS", params));
        }
    }

    public void startTimer() {
        //Cancel any previous timer before scheduling new ones
        try {
            if(timer != null) {
                timer.cancel();
            }
            // Both tasks share this Timer, so one cancel stops the tick and the dismissal
            // together.
            timer = new Timer();
            secondsLeft = timeout;
            updateLabel();
            countdown.setText(Integer.toString(secondsLeft));
            timer.schedule(new TimerTask() {
                public void run() {
                    Display.getInstance().callSerially(() -> {
                        Utilities.close(Timeout.this);
                        if(FormManager.getCheckedOutOrder() != null) {
                            FormManager.cancelOrder();
                        }
                        FormManager.show(new StartScreen());
                    });
                }            
            }, timeout * 1000);
            // The first tick comes after 1 second and then one every second, e.g. a 30-second
            // timeout shows 29 after 1 s.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    Display.getInstance().callSerially(() -> {
                        secondsLeft--;
                        updateLabel();
                        countdown.setText(Integer.toString(secondsLeft));
                        revalidate();
                    });
                }            
            }, 1000, 1000);
        } catch(Exception err) {
            Log.e(err);
        }
        //Add listeners only once
        if(!timerListenersActive) {
            //Any pointer press or key press dismisses this dialog
            addPointerPressedListener(this);
            KeyEventDispatcher.getInstance().addKeyEventListener(this);
            timerListenersActive = true;
        }
    }

    /**
     * Can be called repeatedly; each part is undone only if it is currently active.
     */
    public void cancelTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        if(timerListenersActive) {
            removePointerPressedListener(this);
            KeyEventDispatcher.getInstance().removeKeyEventListener(this);
            timerListenersActive = false;
        }
    }

    /**
     * Closes this dialog and turns the form's own timeout back on.
     */
    private void restartTimer() {
        Utilities.close(this);

        //Re-enable the form's timeout
        FormManager.getForm().setTimeoutEnabled(true);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        restartTimer();
    }

    @Override
    public void keyCharPressed(char c) {
        // Key events are moved onto the EDT before the dialog is closed.
        Display.getInstance().callSerially(() -> {
            restartTimer();
        });
    }

    @Override
    public void keyCodePressed(int i) {
        Display.getInstance().callSerially(() -> {
            restartTimer();
        });
    }

    @Override
    public void deinitialize() {
        // Stops the countdown and removes the listeners before the base class detaches.
        cancelTimer();
        super.deinitialize();
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // No countdown runs when the session timeout is 0 or negative.
        if(Configuration.getSessionTimeout() > 0) {
            startTimer();
        }
    }
}
