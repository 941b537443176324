/*
 * A quantity button that works as a countdown: the quantity holds seconds, each plus or minus step
 * adds or removes a minute, and the label shows whole minutes rounded up. setQuantity starts a
 * java.util.Timer when the value becomes positive and stops it at zero. Each tick moves back onto
 * the EDT to subtract five seconds. Toggling clears a running countdown, or at zero notifies the
 * ToggleListener.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Display;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;

import java.util.Timer;
import java.util.TimerTask;

public class TimeButton extends QuantityButton {

    public interface ToggleListener {
        void toggledOn();
    }

    Timer timer;
    ToggleListener toggleListener;
    
    /**
     * Copies the icon and the disabled/selected states from the Button model; the colors are only
     * overridden when the model sets them.
     */
    public TimeButton(Button button) {
        center.setIcon(button.getIconUrl());
        if (button.getBackgroundColor() != null) {
            center.setBgColor(button.getBackgroundColor());
        }
        if (button.getFontColor() != null) {
            center.setFontColor(button.getFontColor());
        }
        setEnabled(!button.isDisabled());
        center.setSelected(button.isSelected());
    }
    
    // quantity is kept in seconds; each step is one minute
    protected void increment() {
        setQuantity(quantity + 60);
        evokeListeners();
    }
    
    /**
     * Does nothing at zero, so listeners are not told about a change that did not happen; Math.max
     * turns e.g. 30 s remaining into 0 rather than -30.
     */
    protected void decrement() {
        if (quantity > 0) {
            setQuantity(Math.max(0, quantity - 60));
            evokeListeners();
        }
    }

    @Override
    protected void toggle() {
        if (quantity > 0) {
            setQuantity(0);
            evokeListeners();
        } else {
            if (toggleListener != null) {
                toggleListener.toggledOn();
            }
        }
    }

    public void setQuantity(int quantity) {
        // The check reads the old this.quantity, so the timer starts only on a change from 0 to a
        // positive value, and later increments keep the running timer; negative input is clamped
        // to 0.
        if (quantity <= 0) {
            stopTimer();
            quantity = 0;
        } else if (this.quantity <= 0) {
            startTimer();
        }
        super.setQuantity(quantity);
    }
    
    protected void updateText() {
        center.setText(getQuantity() + " - " + Selnoto.getResourceBundle().getString("MIN"));
        revalidate();
    }   

    public int getQuantity() {
        // Rounds up so a partial minute still shows: 65 s gives 2, 60 s gives 1, 5 s gives 1, and
        // 0 gives 0.
        return (int)Math.ceil(quantity / (double)60);
    }

    public void setToggleListener(ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void startTimer() {
        // Cancels any existing timer first, so at most one countdown runs at a time.
        stopTimer();
        timer = new Timer();
        // count down 5 seconds every 5 seconds
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer ticks run on a background thread, so the update is queued on the EDT; when
                // the value reaches 0, setQuantity cancels this timer.
                Display.getInstance().callSerially(() -> {
                    setQuantity(quantity - 5);
                });
            }
        }, 5000, 5000);
    }

    @Override
    protected void deinitialize() {
        // Stops the countdown when the button leaves the UI, so no ticks run afterwards.
        stopTimer();
        super.deinitialize();
    }
}
