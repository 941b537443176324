/*
 * Builds the tablet home screen as a split layout, with a message box and main menu on top and the
 * open order list below, and logs the user out after a configured idle period. The constructor
 * routes the order table's cell events to this object, and initComponent adds it as a pointer and
 * key listener, so each tap, key or cell action reaches startTimer. startTimer cancels any pending
 * countdown and schedules a fresh one, so only the latest activity counts. deinitialize cancels
 * the timer and detaches the listeners before the parent teardown.
 */
package com.selnoto.one.ui.tablet;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.HomeAdapter;
import com.selnoto.one.ui.OrderList;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.desktop.MainMenu;
import com.selnoto.one.ui.desktop.MessageItemBox;
import com.selnoto.one.ui.mobile.Utilities;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Home extends HomeAdapter implements ActionListener, KeyEventListener {
    /**
     * Holds at most one pending logout countdown; startTimer replaces it and deinitialize cancels
     * it.
     */
    private Timer timer;
    private final int margin = Utilities.getMargin();
    private SelnotoButton assignDriverButton = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("ASSIGN_DRIVER").toUpperCase())
                                                        .setBgColor(0xECEFF4).setFontColor(0)
                                                        .setIcon("driver")
                                                        .build();
    private SelnotoButton payCashButton = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("ORDER_MENU_PAY_CASH").toUpperCase())
                                                        .setBgColor(0x48C0B9)
                                                        .setIcon("cash")
                                                        .build();
    private SelnotoButton.Group bottomButtonGroup = new SelnotoButton.Group(assignDriverButton, payCashButton);
    private Container topContainer, bottomContainer;
    private MessageItemBox messageItemBox;
    private MainMenu mainMenu;
    private OrderList orderList;

    public Home() {
        super(new SplitLayout(Configuration.getMainSplitPanePos(), Utilities.getMargin(), 1));
        getAllStyles().setMargin(margin, margin, margin, margin);
        
        topContainer = new Container(new BorderLayout());
        bottomContainer = new Container(new BorderLayout());
        messageItemBox = new MessageItemBox();
        // Menu width is the display width minus the margin on both sides, for example 1280 - 10 *
        // 2 = 1260.
        mainMenu = new MainMenu(this, Display.getInstance().getDisplayWidth() - margin * 2);
                
        messageItemBox.getAllStyles().setMarginBottom(4);
        mainMenu.getAllStyles().setMarginTop(4);
        
        topContainer.add(BorderLayout.CENTER, messageItemBox);
        topContainer.add(BorderLayout.SOUTH, mainMenu);

        bottomButtonGroup.setDeselectable(true);
        
        ArrayList<SelnotoButton> bottomButtonsList = new ArrayList<>();
        ButtonBar<SelnotoButton> bottomButtons = new ButtonBar<>();
        // Button order is scan (only when scanning is supported), then assign driver (only when
        // the store has delivery drivers), then pay cash, which is always added last.
        if (Manager.supportsScan()) {
            bottomButtonsList.add(new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("BAR_CODE").toUpperCase())
                                                    .setIcon("bar-code").addActionListener(e-> {
                                                        Manager.scan();
                                                    }).build());
        }
        if (Manager.getStore().hasDeliveryDrivers()) {
            bottomButtonsList.add(assignDriverButton);
        }
        bottomButtonsList.add(payCashButton);
        bottomButtons.setButtons(bottomButtonsList);
        orderList = new OrderList("open", Display.getInstance().getDisplayWidth() - margin * 2);
        orderList.setBottomButtons(bottomButtons);
        // Cell events from the order table arrive in actionPerformed, so working the list also
        // resets the idle countdown.
        orderList.getTable().setCellListener(this);
        
        add(topContainer);
        add(bottomContainer);
        com.selnoto.touchscreen.Display.displayGreeting();
        showOrders();
    }
    
    @Override
    public void showOrders() {
        // Clearing first keeps repeated calls from stacking more than one order list in the
        // container.
        bottomContainer.removeAll();
        bottomContainer.add(BorderLayout.CENTER, orderList);
        bottomContainer.revalidate();
    }
    
    public void startTimer() {
        try {
            // A timeout of zero or less disables the logout, and no timer is created.
            if (Configuration.getSessionTimeout() <= 0) {
                return;
            }
            // Cancelling the old timer is needed so an earlier countdown cannot log out after
            // newer activity.
            if (null != timer) {
                timer.cancel();
            }
            timer = new Timer();
            // The timeout is in seconds and is scheduled in milliseconds, so 300 becomes 300000,
            // five minutes.
            timer.schedule(new TimerTask() {
                public void run() {
                    // A TimerTask runs on the timer's own thread, so the logout is queued onto the
                    // UI thread with callSerially.
                    Display.getInstance().callSerially(() -> {
                        FormManager.logout();
                    });
                }
            }, Configuration.getSessionTimeout() * 1000);
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
       startTimer();
    }

    @Override
    public void keyCharPressed(char ch) {
        startTimer();
    }

    @Override
    public void keyCodePressed(int code) {
        startTimer();
    }
    
    @Override
    public void deinitialize() {
        // Stops a pending countdown so a removed home screen cannot still trigger a logout.
        if (null != timer) {
            timer.cancel();
        }
        getComponentForm().removePointerPressedListener(this);
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        // Listeners are registered only when a positive timeout is configured.
        if (Configuration.getSessionTimeout() > 0) {
            startTimer();
            getComponentForm().addPointerPressedListener(this);
            KeyEventDispatcher.getInstance().addKeyEventListener(this);
        }
    }

}
