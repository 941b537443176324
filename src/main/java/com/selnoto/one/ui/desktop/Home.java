/*
 * Lays out the desktop home screen as a split, with a message box above the main menu on the left
 * and the order list on the right. The order list gets a bottom button bar built from what the
 * device and store support. A session timeout also applies: while the configured timeout is above
 * zero, a java.util.Timer logs the user out after that many seconds. Each pointer press on the
 * form, order-table cell action or key press restarts it. startTimer and cancelTimer share the
 * timer and a flag that keeps the pointer and key listeners registered at most once.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.HomeAdapter;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SessionTimeoutComponent;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.Utilities;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Home extends HomeAdapter implements ActionListener, KeyEventListener, SessionTimeoutComponent {
    /**
     * Pending logout countdown, replaced on every restart and set to null by cancelTimer.
     */
    private Timer timer;
    /**
     * Whether this component is registered as pointer and key listener, so repeated restarts add
     * no duplicates; it is only read and written inside callSerially blocks.
     */
    private boolean timerListenersActive;    
    private final int margin = Utilities.getMargin();
    private Container leftContainer;
    private Container rightContainer;
    private MessageItemBox messageItemBox;
    private MainMenu mainMenu;
        
    
    public Home() {
        super(new SplitLayout(Configuration.getMainSplitPanePos(), Utilities.getMargin(), 0));
        getAllStyles().setMargin(margin, margin, margin, margin);
        leftContainer = new Container(new BorderLayout());
        rightContainer = new Container(new BorderLayout());
        messageItemBox = new MessageItemBox();
        // Menu width is the left pane's share of the display minus three margins, e.g. display
        // 1000, margin 10, split 40 gives round(970 * 40 / 100) = 388.
        mainMenu = new MainMenu(this, Math.round(((Display.getInstance().getDisplayWidth() - margin * 3) * Configuration.getMainSplitPanePos()) / 100f));
        // Half margins on each side of the gap add up to one margin between message box and menu,
        // given in pixels.
        messageItemBox.getAllStyles().setMarginBottom(margin / 2);
        messageItemBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        mainMenu.getAllStyles().setMarginTop(margin / 2);
        mainMenu.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        leftContainer.add(BorderLayout.CENTER, messageItemBox);
        leftContainer.add(BorderLayout.SOUTH, mainMenu);
        bottomButtonGroup.setDeselectable(true);
        ArrayList<SelnotoButton> buttons = new ArrayList<>();
        ButtonBar buttonBar = new ButtonBar();
        
        // Buttons keep a fixed order: bar code scan when the device supports it, driver assignment
        // when the store has delivery drivers, then pay cash, which is always added.
        if(Manager.supportsScan()) {
            buttons.add(new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("BAR_CODE").toUpperCase()).setIcon("bar-code").addActionListener(event -> {
                Manager.scan();
            }).build());
        }
        if(Manager.getStore().hasDeliveryDrivers()) {
            buttons.add(assignDriverButton);
        }
        buttons.add(payCashButton);
        buttonBar.setButtons(buttons);
        
        orderList.setBottomButtons(buttonBar);
        // Cell actions on the order table arrive at actionPerformed and so also restart the
        // session timer.
        orderList.getTable().setCellListener(this);
        add(leftContainer);
        add(rightContainer);
        com.selnoto.touchscreen.Display.displayGreeting();
        showOrders();
    }
    
    @Override
    public void showOrders() {
        rightContainer.removeAll();
        rightContainer.add(BorderLayout.CENTER, orderList);
        rightContainer.revalidate();
    }
    
    @Override
    public void startTimer() {
        Form form = this.getComponentForm();
        
        // Without a form there is nothing to listen on, so no countdown starts until the component
        // is attached.
        if(form != null) {
            try {
                // Cancelling the old timer first leaves only the newest countdown alive, so each
                // activity pushes the logout back by a full timeout.
                if(timer != null) {
                    timer.cancel();
                }

                timer = new Timer();
                // log out once the session has been idle for the configured timeout
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's own thread, so the logout is posted to
                        // the UI thread.
                        Display.getInstance().callSerially(() -> {
                            FormManager.logout();
                        });
                    }
                }, (Configuration.getSessionTimeout() * 1000));
            } catch (Exception e) {
                Log.e(e);
            }
            
            // Listener registration is queued onto the UI thread and guarded by the flag, so it
            // happens once even though startTimer runs on every user action.
            Display.getInstance().callSerially(() -> {            
                if(!timerListenersActive) {
                    form.addPointerPressedListener(this);
                    KeyEventDispatcher.getInstance().addKeyEventListener(this);
                    timerListenersActive = true;
                }
            });
        }
    }
    
    @Override
    public void cancelTimer() {
        Form form = this.getComponentForm();

        if(timer != null) {
            timer.cancel();
            timer = null;
        }
            
        // Removal is also queued onto the UI thread and done only if registered, keeping additions
        // and removals paired.
        Display.getInstance().callSerially(() -> {
            if(timerListenersActive) {
                form.removePointerPressedListener(this);
                KeyEventDispatcher.getInstance().removeKeyEventListener(this);
                timerListenersActive = false;
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // A timeout of zero or less disables the session timeout, so pointer presses and cell
        // actions do nothing here.
        if(Configuration.getSessionTimeout() > 0) {
            startTimer();
        }
    }

    @Override
    public void keyCharPressed(char cahr) {
        if(Configuration.getSessionTimeout() > 0) {
            startTimer();
        }
    }
    
    @Override
    public void keyCodePressed(int code) {
        if(Configuration.getSessionTimeout() > 0) {
            startTimer();
        }
    }
    
    @Override
    public void deinitialize() {
        // The timer is stopped before the parent cleanup so no logout fires after the home screen
        // leaves its form.
        cancelTimer();
        super.deinitialize();
    }

    @Override
    protected void initComponent() {
        super.initComponent();

        // The countdown starts here because the component now belongs to a form, which startTimer
        // needs to register its listeners.
        if(Configuration.getSessionTimeout() > 0) {
            startTimer();
        }
    }
}
