/*
 * Shows a Modal that counts down whole seconds from a duration given in milliseconds, then swaps
 * the number for a spinner with a please-wait message and runs endEvent. A java.util.Timer ticks
 * once a second off the UI thread and passes each label update to Display.callSerially, where
 * reaching zero also cancels the timer. stop cancels the timer from outside, so no further ticks
 * run.
 */
package com.selnoto.one.ui;

import com.codename1.components.InfiniteProgress;
import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;

import java.util.Timer;
import java.util.TimerTask;

public class Countdown extends Modal {

    private final int margin = Utilities.getMargin();
    /**
     * Shared by the task, which cancels the timer itself at zero, and by stop.
     */
    final Timer timer;

    public Countdown(String title, String message, final int duration, final Runnable endEvent, boolean showClose) {
        super(title);

        double durationInSeconds = duration / 1000.0;
        // Rounds up, so 2500 ms shows 3.
        final int durationInWholeSeconds = (int) Math.ceil(durationInSeconds);

        final Container container = new Container(new BorderLayout());
        final Container box = new Container(BoxLayout.y());
        final Label countdownLabel = new Label(Integer.toString(durationInWholeSeconds));
        final SpanLabel messageLabel = new SpanLabel(message);
        final SelnotoButton close = SelnotoButton.Builder.ok()
                .addActionListener(e->dispose())
                .build();

        // For a whole-second duration such as 3000 this is one second less than duration, so the
        // first tick comes after one second.
        final int runnableDuration = (durationInWholeSeconds - 1) * 1000;

        countdownLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        countdownLabel.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize(), "MainBold"));
        countdownLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        countdownLabel.getAllStyles().setAlignment(Component.CENTER);

        messageLabel.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        messageLabel.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        messageLabel.getAllStyles().setMarginBottom(margin);
        messageLabel.getAllStyles().setMarginTop(margin);

        close.getAllStyles().setMarginTop(margin);

        box.addAll(messageLabel, countdownLabel);

        container.add(BorderLayout.CENTER, box);

        if (showClose) {
            container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(close));
        }

        timer = new Timer();
        try{

            // The initial delay, duration - runnableDuration, always falls between 1 and 1000 ms.
            // For 2500 it is 2500 - 2000 = 500, and the ticks then show 2, 1 and 0 a second apart,
            // so the whole run lasts the requested 2500 ms.
            timer.scheduleAtFixedRate(new TimerTask(){
                private int countdown = durationInWholeSeconds;
                @Override
                public void run(){
                    // Decremented on the timer thread, while the label text and the end handling
                    // run later on the UI thread.
                    countdown --;
                    Display.getInstance().callSerially(()->{
                        countdownLabel.setText(Integer.toString(countdown));
                        // Zero arrives on the last tick, and endEvent runs on the UI thread after
                        // the spinner has replaced the number.
                        if(countdown <= 0){
                            timer.cancel();
                            InfiniteProgress i = new InfiniteProgress();
                            i.setAnimation(Utilities.getIcon("refresh", Utilities.FONT_COLOR, (float) Configuration.getLargeFontSize()));
                            countdownLabel.remove();
                            messageLabel.setText(Selnoto.getResourceBundle().getString("EXIT_PLEASE_WAIT"));
                            box.add(FlowLayout.encloseCenter(i));
                            revalidate();
                            endEvent.run();
                        }
                    });
                }
            }, duration - runnableDuration, 1000L);

        } catch (Exception e){
            // A scheduling failure is only logged, which leaves the countdown showing its starting
            // number.
            Log.e(e);
        }

        setContent(container);
    }

    public void stop() {
        this.timer.cancel();
    }
}
