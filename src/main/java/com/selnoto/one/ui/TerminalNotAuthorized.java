/*
 * Provides a modal error screen for an unauthorized terminal. It offers an exit button that sends
 * an exit request to the web service and, unless the terminal is a KVD, a reset button that
 * prompts for a reset. show and hide are synchronized and guarded by the onScreen flag, so the
 * modal opens or closes at most once per cycle. While attached to a form, the screen listens for
 * bump-bar keys, and the configured enter key always presses exit.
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

public class TerminalNotAuthorized extends Container implements KeyEventListener {

    /**
     * Has no initializer, so it holds 0. It is the default for the bump-bar type parameter.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS;

    private static int BUMP_BAR_TYPE_TG3_20 = 1;

    private static int BUMP_BAR_TYPE_QSR = 2;

    private final int margin = Utilities.getMargin();

    protected boolean onScreen = false;
    
    protected SelnotoButton exit = new SelnotoButton.Builder().setIcon("logout").
            setText(Selnoto.getResourceBundle().getString("EXIT").toUpperCase()).
            setBgColor(0xd5305a).setMargin(0, 0, 0, 0).
            addActionListener(e -> exit()).build();
    
    /**
     * Calls FormManager.promptForReset(true) directly, with no processing indicator around it.
     */
    protected SelnotoButton reset = new SelnotoButton.Builder().
            setText(Selnoto.getResourceBundle().getString("RESET").toUpperCase()).setIcon("logout").
            setBgColor(0xd5305a).setMargin(0, 0, 0, 0).
            addActionListener(e -> FormManager.promptForReset(true)).build();
    
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;

    public TerminalNotAuthorized() {
        super(new BorderLayout());
        SpanLabel text = new SpanLabel(Selnoto.getResourceBundle().getString("TERMINAL_NOT_AUTHORIZED"));
        Container buttons = new Container(BoxLayout.xCenter());

        text.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        text.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        text.getTextAllStyles().setAlignment(Component.CENTER);
        text.getAllStyles().setMarginTop(margin);
        text.getAllStyles().setMarginBottom(margin);
        
        // Exit starts selected. No key moves the selection, so it stays on exit.
        exit.setSelected(true);
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
        buttons.add(exit);
        // The reset button is added only outside KVD mode. Half a margin on each side gives a full
        // gap between the buttons; for example, with a margin of 10, 5 on exit plus 5 on reset
        // makes 10.
        if (!FormManager.isKVD()) {
            buttons.add(reset);
            exit.getAllStyles().setMarginRight(margin / 2);
            reset.getAllStyles().setMarginLeft(margin / 2);
        }
        add(BorderLayout.CENTER, text);
        add(BorderLayout.SOUTH, buttons);
    }
    

    private void exit() {
        AsyncModal.showProcessing();
        try {
            // The response is ignored. Any exception is logged, and the finally block removes the
            // processing indicator.
            FormManager.WSSERVICE.getRequest("/ui/terminal/exit");
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    public synchronized void show() {
        if (!onScreen) {
            Modal dialog = new Modal(Selnoto.getResourceBundle().getString("ERROR"), this);
            dialog.hideX(true);
            dialog.setDisposeWhenPointerOutOfBounds(false);            
            // The flag is set before dialog.show(), so a second show() does nothing until hide()
            // clears it.
            onScreen = true;
            dialog.show();
        }
    }

    public synchronized void hide() {
        if (onScreen) {
            onScreen = false;
            Utilities.close(TerminalNotAuthorized.this);
        }
    }

    private void enter() {
        // Always presses exit, even when the reset button is shown.
        exit.press(true);
    }

    public boolean isOnScreen() {
        return onScreen;
    }        

    @Override
    protected void initComponent() {
        super.initComponent(); 
        // Registered here and removed in deinitialize, so keys are handled only while the screen
        // is attached.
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
    public void keyCodePressed(int code) {
        Display.getInstance().callSerially(() ->{
            // Only the enter key of each bump-bar type is handled: VK_ENTER, '5' for TG3_20, or
            // 'H' for QSR. All other codes are ignored.
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (code) {
                    case VK_ENTER:
                        enter();
                        break;
                }                    

            } else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch (code) {
                    case '5': // ENTER
                        enter();
                        break;
                }                    

            } else if (bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch (code) {
                    case 'H': // ENTER
                        enter();
                        break;
                }                    
            }            
        });
    }
    
}
