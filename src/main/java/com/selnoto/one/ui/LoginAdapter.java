/*
 * Base login screen that pairs an authentication keypad with four corner containers. Tapping the
 * corners in the order top-right, bottom-right, bottom-left, top-left walks a small state machine
 * by changing which corner grabs pointer events. Finishing the sequence calls the subclass's
 * showReset(true). Each step in between restarts a five-second timer, and when it expires the
 * corners are disarmed again. The class also runs a break clock-in flow (lock the user on the
 * server, toggle attendance after confirmation, unlock) and logs in users the keypad reports.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.Layout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.MappableBoolean;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.util.Status;

import java.util.Timer;
import java.util.TimerTask;

public abstract class LoginAdapter extends Container implements AuthKeypad.AuthListener {
    protected final Container topLButton = new Container();
    protected final Container topRButton = new Container();
    protected final Container bottomRButton = new Container();
    protected final Container bottomLButton = new Container();
    
    /**
     * Created lazily by startTask, then cancelled and cleared in deinitialize, so a later tap
     * builds a fresh timer instead of scheduling on a cancelled one.
     */
    private Timer timer;
    protected boolean showReset;
    /**
     * Pending timeout, or null once it has fired; stopTask cancels it but leaves the reference
     * set.
     */
    private ResetTimeoutTask resetTask;

    protected AuthKeypad keypad;
    
    protected LoginAdapter(Layout layout) {
        super(layout);
        
        keypad = new AuthKeypad(Selnoto.getResourceBundle().getString("LOGIN").toUpperCase(), this);
        
        // Top and bottom padding of 10% of the shorter screen side, in pixels, e.g. 80 px on an
        // 800 px side, gives each corner a sizable touch target.
        int margin = Math.round(0.1f * Utilities.getMinSide());
        topRButton.getAllStyles().setPadding(margin, 0, margin, 0);
        topRButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        bottomLButton.getAllStyles().setPadding(margin, 0, margin, 0);
        bottomLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        bottomRButton.getAllStyles().setPadding(margin, 0, margin, 0);
        bottomRButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        topLButton.getAllStyles().setPadding(margin, 0, margin, 0);
        topLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        // Only top-right grabs events from the start, which makes it the entry point of the
        // sequence; resetTimeout never clears it.
        topRButton.setGrabsPointerEvents(true);
        
        topLButton.addPointerReleasedListener(e -> topLeft());
        topRButton.addPointerReleasedListener(e -> topRight());
        bottomLButton.addPointerReleasedListener(e -> bottomLeft());
        bottomRButton.addPointerReleasedListener(e -> bottomRight());
        keypad.removeBorders();
    }   

    protected abstract void showReset(boolean visible);
    
    protected void reset() {
        FormManager.promptForReset(false);
        // Goes through setShowReset so the showReset field matches what the subclass displays.
        setShowReset(false);
    }
    
    private void setShowReset(boolean showReset) {
        showReset(showReset);
        this.showReset = showReset;
    }
    
    /**
     * Step 1: arms bottom-right, hides any reset control left from an earlier run and starts the
     * five-second window.
     */
    private void topRight() {
        bottomRButton.setGrabsPointerEvents(true);
        setShowReset(false);
        startTask();
    }
    
    /**
     * Step 2: hands the grab to bottom-left and restarts the window, so each step must follow the
     * previous one within five seconds.
     */
    private void bottomRight() {
        bottomLButton.setGrabsPointerEvents(true);
        bottomRButton.setGrabsPointerEvents(false);
        startTask();
    }
    
    private void bottomLeft() {
        topLButton.setGrabsPointerEvents(true);
        bottomLButton.setGrabsPointerEvents(false);
        startTask();
    }
    
    /**
     * Final step: disarms top-left, shows the reset control and cancels the timeout so the control
     * stays until top-right is tapped again or reset() runs.
     */
    private void topLeft() {
        topLButton.setGrabsPointerEvents(false);
        setShowReset(true);
        stopTask();
    }
    
    private class ResetTimeoutTask extends TimerTask {
        public void run() {
            // TimerTask runs on the Timer's background thread; callSerially moves the field change
            // and the grab changes onto the UI thread.
            Display.getInstance().callSerially(() -> {
                resetTask = null;
                resetTimeout();
            });    
        }
    }
     
    /**
     * Returns the sequence to its start, with only top-right still grabbing pointer events.
     */
    private void resetTimeout() {
        topLButton.setGrabsPointerEvents(false);
        bottomLButton.setGrabsPointerEvents(false);
        bottomRButton.setGrabsPointerEvents(false);
    }
    
    private void startTask() {
        if(timer == null) {
            timer =  new Timer();
        }
        // Cancels the previous window before scheduling, so only the newest tap's five seconds
        // count.
        stopTask();
        resetTask = new ResetTimeoutTask();
        timer.schedule(resetTask, 5000);
    }    
    
    private void stopTask() {
        if(resetTask != null) {
            resetTask.cancel();
        }
    } 
    
    @Override
    protected void deinitialize() {
        super.deinitialize();
        // Cancelling the timer discards any pending task, so if one existed the corners are
        // disarmed here because its callback will not run.
        if(timer != null) {
            timer.cancel();
            timer = null;
            if(resetTask != null) {
                resetTask = null;
                resetTimeout();
            }
        }
    }
    
    protected void clockBreak(User user) {
        // The processing overlay is disposed in the outer finally whatever happens, including a
        // null user.
        AsyncModal.showProcessing();
        try {
            if(user != null) {
                try {
                    RequestEventMessage requestEventMessage = FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/lock");
                    // the user is only unlocked once the lock request itself went through
                    try {
                        // Only a successful Status from the lock call leads on; any other reply
                        // goes straight to the unlock.
                        if(requestEventMessage != null && requestEventMessage.getMappable() instanceof Status && ((Status) requestEventMessage.getMappable()).isSuccess()) {
                            requestEventMessage = FormManager.WSSERVICE.getRequest("/ui/attendance/" + user.getId() + "/isOnBreak");
                            if(requestEventMessage != null && requestEventMessage.getMappable() instanceof MappableBoolean) {
                                boolean isOnBreak = ((MappableBoolean) requestEventMessage.getMappable()).getValue();
                                // Only the prompt depends on the current state (end-break when on
                                // break, start-break otherwise); the same break endpoint is called
                                // after either confirmation.
                                if (isOnBreak ? Options.yesNo(Selnoto.getResourceBundle().getString("BREAK"), Selnoto.getResourceBundle().getString("BREAK_END_CONFIRM")) : Options.yesNo(Selnoto.getResourceBundle().getString("BREAK"), Selnoto.getResourceBundle().getString("BREAK_START_CONFIRM"))) {
                                    FormManager.WSSERVICE.getRequest("/ui/attendance/" + user.getId() + "/break");
                                }
                            }
                        }
                    } finally {
                        FormManager.WSSERVICE.getRequest("/ui/user/" + user.getId() + "/unlock");
                    }
                } catch(Exception e) {
                    // Failures of any request are only logged, and the user sees no error.
                    Log.e(e);
                }
            }
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    protected void clockBreak() {
        // A null result means no user was authenticated, and nothing happens.
        AuthUser authUser = AuthKeypad.authenticate(Selnoto.getResourceBundle().getString("BREAK"));
        if(authUser != null) {
            clockBreak(authUser.getUser());
        }
    }
    
    @Override
    public void userFound(AuthUser authUser) {
        // A refused login clears the keypad so the code can be entered again; a successful one
        // leaves the input as it is.
        if (!FormManager.login(authUser.getUser(), false)) {
            keypad.clearInput();
        }
    }
}
