/*
 * Provides a modal error screen for a disabled terminal, with an enable button and an exit button.
 * Enable asks the server to re-enable the terminal; on success it closes the screen and, if future
 * orders were deleted, keeps notifying the user until the application exits. show and hide are
 * synchronized and guarded by the onScreen flag, so repeated calls open or close the modal at most
 * once. While attached to a form, the screen listens for bump-bar keys: arrow keys move the
 * selection between the two buttons and enter presses the selected one, with key codes chosen by
 * the configured bump-bar type.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.Status;

public class TerminalDisabled extends Container implements KeyEventListener {

    /**
     * Has no initializer, so it holds 0. It is the default when the bump-bar type parameter is
     * absent.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS;

    private static int BUMP_BAR_TYPE_TG3_20 = 1;

    private static int BUMP_BAR_TYPE_QSR = 2;

    private final int margin = Utilities.getMargin();

    protected boolean onScreen = false;
    
    protected SelnotoButton enableTerminal = new SelnotoButton.Builder().setIcon("terminal").
            setText(Selnoto.getResourceBundle().getString("TERMINAL_ENABLE").toUpperCase()).
            setBgColor(0x48c0b9).
            addActionListener(e -> enableTerminal()).build();

    protected SelnotoButton exit = new SelnotoButton.Builder().setIcon("logout").
            setText(Selnoto.getResourceBundle().getString("EXIT").toUpperCase()).
            setBgColor(0xd5305a).
            addActionListener(e -> exit()).build();

    /**
     * Replaced in the constructor by the configured value. keyCodePressed uses it to pick the key
     * mapping.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;

    private SpanLabel label;
    public TerminalDisabled() {
        super(new BorderLayout());

        label = new SpanLabel();
        label.setText(Selnoto.getResourceBundle().getString("TERMINAL_DISABLED"));
        label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getTextAllStyles().setAlignment(Component.CENTER);
        label.getAllStyles().setMarginTop(margin);
        label.getAllStyles().setMarginBottom(margin);
        // Gives both buttons equal dimensions, so the selection highlight moves between buttons of
        // the same size.
        Component.setSameSize(enableTerminal, exit);

        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
        // One button must start selected, because arrowKey and enter act only when one of the two
        // is selected.
        enableTerminal.setSelected(true);
        add(BorderLayout.CENTER, label);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(enableTerminal, exit));
    }

    private void enableTerminal() {
        AsyncModal.showProcessing();
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/terminal/enable/true").getMappable();
            // Only a Status that reports success counts. Any other reply leaves the screen open,
            // and the finally block still removes the processing indicator.
            if (mappable instanceof Status && ((Status)mappable).isSuccess()) {
                Utilities.close(TerminalDisabled.this);
                boolean deleted = Terminal.deleteFutureOrders();
                if (deleted) {
                    new Notification(Selnoto.getResourceBundle().getString("MESSAGE"), Selnoto.getResourceBundle().getString("NEEDS_RESTART")).show();
                    // FormManager.exit() is retried and the restart notice shown again each time
                    // it returns false. The loop ends only once exit reports true.
                    while (!FormManager.exit()) {
                        new Notification(Selnoto.getResourceBundle().getString("MESSAGE"), Selnoto.getResourceBundle().getString("NEEDS_RESTART")).show();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void exit() {
        AsyncModal.showProcessing();
        try {
            // The response is ignored; only the request matters here.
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

            // The enable button is usable only when the user disabled the terminal. For example,
            // if the terminal was disabled by the user, the button is enabled and the label reads
            // TERMINAL_DISABLED_BY_USER. Otherwise the button is disabled and the generic
            // TERMINAL_DISABLED text is shown.
            enableTerminal.setEnabled(FormManager.getTerminalStatus().isDisabledByUser());
            label.setText(FormManager.getTerminalStatus().isDisabledByUser()? Selnoto.getResourceBundle().getString("TERMINAL_DISABLED_BY_USER") : Selnoto.getResourceBundle().getString("TERMINAL_DISABLED"));
            // The flag is set before dialog.show(), so a later show() call finds it already true
            // and does not open a second modal.
            onScreen = true;
            dialog.show();
        }
    }

    public synchronized void hide() {
        if (onScreen) {
            // The flag is cleared first, so a later show() can open the modal again.
            onScreen = false;
            Utilities.close(TerminalDisabled.this);
        }
    }

    /**
     * Toggles between the two buttons. If neither is selected, nothing changes.
     */
    private void arrowKey() {
        if (enableTerminal.isSelected()) {
            enableTerminal.setSelected(false);
            exit.setSelected(true);
            
        } else if (exit.isSelected()) {
            enableTerminal.setSelected(true);
            exit.setSelected(false);
        }
    }

    private void enter() {
        if (enableTerminal.isSelected()) {
            // Presses whichever button is selected, which runs that button's action listener.
            enableTerminal.press(true);

        } else if (exit.isSelected()) {
            exit.press(true);
        }
    }

    public boolean isOnScreen() {
        return onScreen;
    }        

    @Override
    protected void initComponent() {
        super.initComponent(); 
        // Registered here and removed in deinitialize, so keys are handled only while the screen
        // is attached to a form.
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
        // callSerially runs the handling on the Codename One EDT, where selection and button
        // presses belong.
        Display.getInstance().callSerially(() ->{
            // LOGIC_CONTROLS uses VK arrow codes to toggle and VK_ENTER to press. TG3_20 toggles
            // on '7', '9', 'A' or 'C' and presses on '5'. QSR toggles on 'D' to 'G' and presses on
            // 'H'. Any other code, or an unmatched type, is ignored.
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (code) {
                    case VK_UP:
                    case VK_DOWN:
                    case VK_LEFT:
                    case VK_RIGHT:
                        arrowKey();
                        break;
                    case VK_ENTER:
                        enter();
                        break;
                }                    

            } else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch (code) {
                    case '7':
                    case '9':
                    case 'A':
                    case 'C':
                        arrowKey();
                        break;
                    case '5': // ENTER
                        enter();
                        break;
                }                    

            } else if (bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch (code) {
                    case 'D':
                    case 'E':
                    case 'F':
                    case 'G':
                        arrowKey();
                        break;
                    case 'H': // ENTER
                        enter();
                        break;
                }                    
            }            
        });
    }
    
}
