/*
 * Shows the localized terminal-upgrade-required text with a single exit button, and lets a bump
 * bar press that button. show() wraps the container in a modal and hide() closes it. Both are
 * guarded by the shared onScreen flag, so repeated calls do nothing. While the component is
 * initialized it receives key codes from the dispatcher, and the configured bump bar type decides
 * which code presses exit. Exit sends a GET request to the server's terminal exit path.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.KeyEventDispatcher;

public class TerminalUpgradeRequired extends Container implements KeyEventListener {    
    private final int margin = Utilities.getMargin();
    
    protected boolean onScreen = false;
    
    protected SelnotoButton exit;
    
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1; 
    private static int BUMP_BAR_TYPE_QSR = 2; 
    
    /**
     * Starts as the Logic Controls code; the constructor replaces it with the TS_KVD_BUMP_BAR_TYPE
     * configuration value.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    
    public TerminalUpgradeRequired() {
        super((new BorderLayout()));

        exit = new SelnotoButton.Builder().setIcon("logout")
                .setText(Selnoto.getResourceBundle().getString("EXIT").toUpperCase())
                .setBgColor(0xd5305a)
                .addActionListener(e->{
                    exit();
                }).build();
        
        SpanLabel text = new SpanLabel(Selnoto.getResourceBundle().getString("TERMINAL_UPGRADE_REQUIRED"));
        text.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        text.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        text.getAllStyles().setAlignment(Component.CENTER);
        text.getAllStyles().setMarginTop(margin);
        text.getAllStyles().setMarginBottom(margin);

        exit.setSelected(true);

        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
        
        add(BorderLayout.CENTER, text);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(exit));
    }

    private void exit() {
        // The processing overlay stays up for the whole request and is removed in finally, so a
        // failed request, which is only logged, still clears it; the response is ignored.
        AsyncModal.showProcessing();
        try {
            FormManager.WSSERVICE.getRequest("/ui/terminal/exit");
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    public synchronized void show() {
        if (!onScreen) {
            Modal modal = new Modal(Selnoto.getResourceBundle().getString("ERROR"), this);
            modal.hideX(true);
            modal.setDisposeWhenPointerOutOfBounds(false);
            // The flag is set before show(), so a second show() call made while the modal is up is
            // ignored.
            onScreen = true;
            modal.show();
        }
    }
    
    public synchronized void hide() {
        if (onScreen) {
            // Cleared before closing so a later show() can open the modal again.
            onScreen = false;
            Utilities.close(this);
        } 
    }
    
    private void enter() {
        exit.press(true);
    }

    public boolean isOnScreen() {
        return onScreen;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Registering here and removing in deinitialize() ties key handling to the time the
        // container is part of a shown form, so a closed dialog no longer reacts to the bump bar.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyCharPressed(char c) {
        
    }

    @Override
    public void keyCodePressed(int keyCode) {
        // Each bump bar model sends a different key code for its confirm key
        Display.getInstance().callSerially(()->{
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                if (keyCode == '\n') {
                    enter();
                }
            } else
            if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                if (keyCode == '5') {
                    enter();
                }
            } else 
            if (bumpBarType == BUMP_BAR_TYPE_QSR) {
                if (keyCode == 'H') {
                    enter();
                } 
            }            
        });
    }
}
