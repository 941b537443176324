/*
 * Shows a splash screen with the logo and a spinning progress icon, and hides a reset gesture in
 * the four corners. Tapping the top-right, bottom-right, bottom-left and top-left hot spots in
 * that order reveals a reset button. Each tap switches pointer grabbing on for the next corner and
 * off for the one just used. Each of the first three taps restarts a five-second timer. When the
 * timer fires, every corner except top-right stops grabbing, so the sequence must start over. The
 * reset button asks for a reset code, then deletes the stored terminal and profile data and exits
 * the app.
 */
package com.selnoto.one.ui;

import com.codename1.components.InfiniteProgress;
import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.Terminal;

import java.util.Timer;
import java.util.TimerTask;

public class SplashForm extends Form {

    // Invisible corner hot spots: tapping top-right, bottom-right, bottom-left, then top-left
    // (each within the timeout) reveals the reset button.
    private final Container topLButton = new Container();
    private final Container topRButton = new Container();
    private final Container bottomRButton = new Container();
    private final Container bottomLButton = new Container();
    
    /**
     * Created lazily by the first corner tap and cancelled and dropped in deinitialize, so it can
     * be created again on the next tap.
     */
    private Timer timer;
    private SelnotoButton reset;
    private ResetTimeoutTask resetTask;
    
    public SplashForm(Resources resources) {
        super(new LayeredLayout());
        Container c=new Container(new BorderLayout(BorderLayout.CENTER_BEHAVIOR_CENTER_ABSOLUTE));
        InfiniteProgress ip = new InfiniteProgress();
        Container center = FlowLayout.encloseCenterMiddle(ip);
        // Ten percent of the smaller screen side, e.g. a 1080x1920 display gives 108 px, used as
        // each hot spot's top and bottom padding and, halved to 54 px, as the spinner icon size.
        int buttonSize = Math.round(Math.min(Display.getInstance().getDisplayWidth(), Display.getInstance().getDisplayHeight()) * 0.1f);
        setUIID("Background");

        ip.setAnimation(Utilities.getIcon("refresh", 0xffffff,  buttonSize/2));
        ip.getStyle().setFgColor(0xffffff);
        center.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        center.getAllStyles().setMarginTop(16);
        
        topRButton.getAllStyles().setPadding(buttonSize, 0, buttonSize, 0);
        topRButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        
        bottomLButton.getAllStyles().setPadding(buttonSize, 0, buttonSize, 0);
        bottomLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        bottomRButton.getAllStyles().setPadding(buttonSize, 0, buttonSize, 0);
        bottomRButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        
        topLButton.getAllStyles().setPadding(buttonSize, 0, buttonSize, 0);
        topLButton.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        // Only the top-right corner grabs touches at first, because it is the only valid start of
        // the sequence.
        topRButton.setGrabsPointerEvents(true);

        topLButton.addPointerReleasedListener(e->topLeft());
        topRButton.addPointerReleasedListener(e->topRight());
        bottomLButton.addPointerReleasedListener(e->bottomLeft());
        bottomRButton.addPointerReleasedListener(e->bottomRight());
        
        c.add(BorderLayout.CENTER, BoxLayout.encloseYCenter(
                new Label(resources.getImage("tonic_primarylogo.png")),
                center
            )
        );
        
        this.add(c);
        this.add(FlowLayout.encloseIn(topLButton));
        this.add(FlowLayout.encloseRight(topRButton));
        this.add(FlowLayout.encloseBottom(bottomLButton));
        this.add(FlowLayout.encloseRightBottom(bottomRButton));

    }

    /**
     * Does nothing unless the reset code is verified; any failure while deleting is logged and the
     * app stays open.
     */
    private void reset() {
        if (FormManager.verifyResetCode()) {
            try {
                Terminal.deleteStore(null, false);
                Profile.delete();
                Display.getInstance().exitApplication();
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Builds the button on the first request to show it, then only toggles its visibility; hiding
     * before any build just revalidates.
     */
    private void showReset(boolean show) {
        if (show && reset == null) {
            // Three percent of the smaller screen side, e.g. 1080 gives 32 px for the font and 16
            // px for the top and bottom margins.
            int buttonSize = Math.round(Math.min(Display.getInstance().getDisplayWidth(), Display.getInstance().getDisplayHeight()) * 0.03f);
            Utilities.fontPixels(buttonSize);
            SelnotoButton.Builder builder = new SelnotoButton.Builder().
                setText(Selnoto.getResourceBundle().getString("RESET").toUpperCase()).
                setIcon("logout").
                setBgColor(0xd5305a);
            reset = builder.
                setMargin(buttonSize/2, 0, buttonSize/2, 0).
                setFont(Utilities.fontPixels(buttonSize)).
                addActionListener((e) -> {
                    reset();
                }).build();
            add(FlowLayout.encloseIn(reset));
        } 
        if (reset != null) {
            reset.setVisible(show);
        }
        revalidate();
    }
    
    private void topRight() {
        bottomRButton.setGrabsPointerEvents(true);
        // Starting the gesture again hides a reset button left from an earlier full sequence.
        showReset(false);
        startTask();
    }
    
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
    
    private void topLeft() {
        topLButton.setGrabsPointerEvents(false);
        showReset(true);
        // The sequence is complete, so the pending timeout must not later disable the corners.
        stopTask();
    }
    
    /**
     * Returns the gesture to its start state, leaving only top-right active.
     */
    private void resetTimeout() {
        topLButton.setGrabsPointerEvents(false);
        bottomLButton.setGrabsPointerEvents(false);
        bottomRButton.setGrabsPointerEvents(false);
    }
    
    private void startTask() {
        if (timer == null) {
            timer = new Timer();
        }
        // Cancels any running countdown so that each tap gets a full five seconds from that tap.
        stopTask();
        resetTask = new ResetTimeoutTask();
        timer.schedule(resetTask, 5000);
    }
    
    private void stopTask() {
        if (resetTask != null) {
            resetTask.cancel();
        }
    }

    /**
     * Stops the timer thread when the form leaves the screen and puts the corners back into the
     * start state if a countdown was set.
     */
    @Override
    protected void deinitialize() {
        super.deinitialize(); 
        if (timer != null) {
            timer.cancel();
            timer = null;
            if (resetTask != null) {
                resetTask = null;
                resetTimeout();
            }
        }
    }

    class ResetTimeoutTask extends TimerTask {
        private ResetTimeoutTask() {
        }

        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so the UI change is handed to the event
            // dispatch thread.
            Display.getInstance().callSerially(()->{
                resetTask = null;
                resetTimeout();
            });
        }
    }
}
