/*
 * Builds the coloured top bar of the terminal screens from a TerminalStatus snapshot. A west strip
 * holds the logo, clock, network status, terminal name and unreachable terminals. A centred strip
 * holds store, user, job and store-state text, and a caller ID bar may sit above both. Apart from
 * the clock, no method here changes the content after construction. initComponent starts a timer
 * that updates the clock every two seconds on the EDT, and deinitialize cancels it, so the two
 * must stay paired.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.one.ui.desktop.CallerIdBar;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.TerminalStatus;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class StatusBar extends Container {
    /**
     * Pixel gap applied as the left margin between items; each label's margin unit is set to
     * pixels so this value is read as pixels.
     */
    private final int margin = Utilities.getMargin();
    private Container container = new Container(new BorderLayout());
    /**
     * The placeholder text is replaced with the current time in the constructor and afterwards by
     * clock().
     */
    private SelnotoLabel timeLabel = new SelnotoLabel("00:00 AM", "StatusBarLabel");
    private Container westContainer;
    private Container centerContainer;
    private CallerIdBar callerIdBar;
    private Timer timer;
    
    public StatusBar(TerminalStatus terminalStatus) {
        Label system = new Label();
        // The icon size is the status bar font size scaled by 1.4 and converted from points to
        // pixels.
        int size = Utilities.ptToPixel(Configuration.getStatusBarFontSize() * 1.4f);
        
        boolean hasValidIP = Selnoto.getManager().isHasValidIP();
        
        system.setIcon(Utilities.getIcon("selnoto-x", 0xffffff, size));
        
        Label status = new Label();
        // The status icon reflects whether the manager reported a valid IP when the bar was built.
        status.setIcon(Utilities.getIcon(hasValidIP ? "system-status" : "disable", 0xffffff, size));
        SelnotoLabel terminalName = new SelnotoLabel(terminalStatus.getTerminalName(), "StatusBarLabel");
        // Created unconditionally but added only for the master terminal.
        SelnotoLabel terminalId = new SelnotoLabel("(MASTER)", "StatusBarLabel");
        
        
        timeLabel.setText(new SimpleDateFormat("hh:mm a").format(new Date()));
        
        westContainer = new Container(new BoxLayout(BoxLayout.X_AXIS));
        westContainer.add(system);
        system.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        system.getAllStyles().setMarginLeft(margin);
        // In MOBILE mode the clock is not shown, though the timer still updates the detached label.
        if(FormManager.getMode() != FormManager.MOBILE) {
            westContainer.add(timeLabel);
        }
        timeLabel.getAllStyles().setMarginLeft(margin);
        timeLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        
        westContainer.add(status);
        status.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        status.getAllStyles().setMarginLeft(margin);
        
        westContainer.add(terminalName);
        terminalName.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        terminalName.getAllStyles().setMarginLeft(margin);
        
        
        if(terminalStatus.isMaster()) {
            westContainer.add(terminalId);
            terminalId.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            terminalId.getAllStyles().setMarginLeft(margin);
        }
        
        // Each unreachable terminal adds a disabled icon followed by its name.
        for(String s : terminalStatus.getTerminalsNotReachable()) {
            Label status1 = new Label();
            status1.setIcon(Utilities.getIcon("disable", 0xffffff, size));
            westContainer.add(status1);
            status1.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            status1.getAllStyles().setMarginLeft(margin);
 
            terminalId.getAllStyles().setMarginRight(margin);
            SelnotoLabel notAvail = new SelnotoLabel(s, "StatusBarLabel");
            westContainer.add(notAvail);
        }
        
        BoxLayout box = new BoxLayout(BoxLayout.X_AXIS);
        SelnotoLabel storeName = new SelnotoLabel(terminalStatus.getStoreName(), "StatusBarLabel");
        box.setAlign(Component.CENTER);
        centerContainer = new Container(box);
        storeName.getAllStyles().setMarginLeft(margin);
        centerContainer.add(storeName);
        
        if(terminalStatus.getUserName() != null) {
            Label userName = new SelnotoLabel(" | " + terminalStatus.getUserName(), "StatusBarLabel");
            centerContainer.add(userName);
        }
        
        if(terminalStatus.getJobTitle() != null) {
            Label userName = new SelnotoLabel(" | " + terminalStatus.getJobTitle(), "StatusBarLabel");
            centerContainer.add(userName);
        }

        // A closed store shows the localized closed marker. Otherwise, when MODULE_CASH_IN_OUT
        // parses as true, the bar shows the count of cashed-in drawers and of users not cashed
        // out. parseBoolean treats a missing parameter as false.
        if(!terminalStatus.isOpen()) {
            Label storeStatus = new SelnotoLabel(" (" + Selnoto.getResourceBundle().getString("STORE_CLOSED").toUpperCase() + ")", "StatusBarLabel");
            centerContainer.add(storeStatus);
        } else if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CASH_IN_OUT"))) {
            //TODO: Need resource
            Label storeCashInOut = new SelnotoLabel(" (CASH OUT: CDs: " + terminalStatus.getCashedInCashDrawers().size(), "StatusBarLabel");
            centerContainer.add(storeCashInOut);
            
            Label usersCashOut = new SelnotoLabel(", USERS: " + terminalStatus.getUsersNotCashedOut().size() + ")", "StatusBarLabel");
            centerContainer.add(usersCashOut);
        }
        
        setLayout(new BorderLayout());
        Style cs = container.getStyle();
        // Full opacity is needed for the background colour to be painted.
        cs.setBgTransparency(255);
        cs.setBgColor(0x0890c7);
        container.setSafeArea(true);
        container.add(BorderLayout.WEST, westContainer);
        container.add(BorderLayout.CENTER, centerContainer);
        add(BorderLayout.CENTER, container);
        
        // The caller ID bar is added only when the store is loaded with both caller ID parameters
        // non-empty, the terminal monitor flag is on, and the screen is neither a KVD nor mobile.
        if(Manager.getStore() != null &&
            Manager.getStore().isLoaded() &&
            Manager.getStore().getParam("CALLER_ID_TERMINAL_ID") != null &&
            !Manager.getStore().getParam("CALLER_ID_TERMINAL_ID").isEmpty() &&
            Manager.getStore().getParam("CALLER_ID_CONNECTION_TYPE") != null &&
            !Manager.getStore().getParam("CALLER_ID_CONNECTION_TYPE").isEmpty() &&
            Configuration.getBooleanParam("TS_CALLER_ID_MONITOR") &&
            !FormManager.isKVD() &&
            FormManager.getMode() != FormManager.MOBILE) {
            // The line count defaults to 4 when CALLER_ID_LINES is not configured.
            callerIdBar = new CallerIdBar(Configuration.getIntegerParam("CALLER_ID_LINES", 4));
            callerIdBar.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            callerIdBar.getAllStyles().setMargin(0, margin, margin, margin);
            add(BorderLayout.NORTH, callerIdBar);
        }
    }
    
    public StatusBar() {
        this(FormManager.getTerminalStatus());
    }
    
    final void clock() {
        // The text changes only once a minute, so the label is updated and repainted only when the
        // formatted time differs.
        String t = new SimpleDateFormat("hh:mm a").format(new Date());
        if(!timeLabel.getText().equals(t)) {
            timeLabel.setText(t);
            timeLabel.repaint();
        }
    }
    
    /**
     * No-op when the caller ID bar was never created.
     */
    public void hideCallerID(boolean value) {
        if(callerIdBar != null) {
            callerIdBar.setHidden(value);
        }
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        
        try {
            // A fresh timer is made on each initialization, because a cancelled java.util.Timer
            // cannot schedule again.
            timer = new java.util.Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The timer thread is not the EDT, so clock() is handed to callSerially before
                    // it touches the label.
                    Display.getInstance().callSerially(() -> {
                        clock();
                    });
                }    
            };
            // The first tick comes after two seconds and then every two seconds, so the clock lags
            // a minute change by at most about two seconds.
            timer.schedule(timerTask, 2 * 1000, 2 * 1000);
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    
    @Override
    protected void deinitialize() {
        // Stops the timer thread when the bar leaves the screen.
        timer.cancel();
        timer = null;
        super.deinitialize();
    }
    
    /**
     * Measures the bar by building a throwaway instance from the current terminal status. When
     * hasCallerID is false, the caller ID bar is hidden so it does not count toward the height.
     */
    public static int getStatusBarHeight(boolean hasCallerID) {
        StatusBar sb = new StatusBar();
        if(!hasCallerID) {
            sb.hideCallerID(true);
        }
        return sb.getPreferredH();
    }
}
