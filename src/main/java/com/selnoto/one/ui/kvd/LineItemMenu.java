/*
 * Builds the modal order menu opened from a line item, with buttons for health, terminal disable,
 * dependencies, current or all-day summary, close and exit. A keyboard or bump bar can drive it: a
 * nullable selected index moves through the buttons list with wrap-around, and enter presses the
 * highlighted button. The key listener is registered in initComponent and removed in deinitialize.
 * Which keys mean up, down, enter and close depends on the configured bump bar type.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Health;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;

public class LineItemMenu extends Container implements KeyEventListener {
    /**
     * These values are compared against TS_KVD_BUMP_BAR_TYPE. A configured value matching none of
     * them makes keyCodePressed ignore every key.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_QSR = 2;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;

    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    private final int margin = Utilities.getMargin();
    private final LineItem lineItem;
    /**
     * The index stays null until the first up or down key, so nothing is highlighted when the menu
     * opens.
     */
    private Integer selected;
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;

    private LineItemMenu(LineItem lineItem) {
        super(new BorderLayout());

        SelnotoButton health = new SelnotoButton.Builder()
                .addActionListener((ActionEvent evt) -> health())
                .setText(Selnoto.getResourceBundle().getString("HEALTH").toUpperCase())
                .setIcon("system-status")
                .build();

        SelnotoButton disable = new SelnotoButton.Builder()
                .addActionListener((ActionEvent evt) -> disableTerminal())
                .setText(Selnoto.getResourceBundle().getString("TERMINAL_DISABLE").toUpperCase())
                .setIcon("disabled-terminal")
                .build();

        SelnotoButton dependencies = new SelnotoButton.Builder()
                .addActionListener((ActionEvent evt) -> showDependencies())
                .setText(Selnoto.getResourceBundle().getString("FILLED_CIRCLE") + Selnoto.getResourceBundle().getString("CIRCLE"))
                .build();

        SelnotoButton current = new SelnotoButton.Builder()
                .addActionListener((ActionEvent evt) -> summary(false))
                .setText("CURRENT")
                .build();

        SelnotoButton all = new SelnotoButton.Builder()
                .addActionListener((ActionEvent evt) -> summary(true))
                .setText("ALL DAY")
                .build();

        SelnotoButton cancel = SelnotoButton.Builder.cancel()
                .addActionListener((ActionEvent evt) -> Utilities.close(this))
                .setText(Selnoto.getResourceBundle().getString("CLOSE").toUpperCase())
                .build();

        SelnotoButton exit = new SelnotoButton.Builder()
                .addActionListener((ActionEvent evt) -> FormManager.exit())
                .setText(Selnoto.getResourceBundle().getString("EXIT").toUpperCase())
                .setIcon("logout")
                .setBgColor(0xD5305A)
                .build();

        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        // The list order must match the VButtonBar order below, because the up/down index is used
        // both to highlight and to press buttons.
        buttons.add(health);
        buttons.add(disable);
        buttons.add(dependencies);

        buttons.add(current);
        buttons.add(all);
        buttons.add(cancel);
        buttons.add(exit);

        VButtonBar buttonBar = new VButtonBar(health, disable, dependencies, current, all, cancel, exit);

        add(BorderLayout.CENTER, buttonBar);

        this.lineItem = lineItem;
    }

    /**
     * The menu is closed before the health screen opens, so the two are not left stacked.
     */
    private void health() {
        Utilities.close(this);
        Health.show();
    }

    /**
     * The processing modal is removed in finally, whether or not the request fails. A failure is
     * only logged, and the menu stays open either way.
     */
    private void disableTerminal() {
        AsyncModal.showProcessing();
        try {
            FormManager.WSSERVICE.getRequest("/ui/terminal/enable/false");
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void summary(boolean all) {
        // The summary mode is set on the line item before the menu closes, so it is in place when
        // control returns there.
        lineItem.setAllDaySummary(all);
        Utilities.close(this);
    }

    private void showDependencies() {
        Dependencies.show();
    }

    /**
     * The previous highlight is cleared first, so at most one button is shown as selected.
     */
    private void setSelected(int index){
        if (selected != null) {
            buttons.get(selected).setSelected(false);
        }
        buttons.get(index).setSelected(true);
        selected = index;
        repaint();  // force repaint
    }

    private void up() {
        // The index wraps around. With seven buttons, up from no selection or from 0 goes to 6
        // (exit); otherwise it moves one back.
        if (selected == null || selected == 0) {
            setSelected(buttons.size() - 1);
        } else {
            setSelected(selected - 1);
        }
    }

    private void down() {
        // Down from no selection or from the last button (6) goes to 0 (health); otherwise it
        // moves one forward.
        if (selected == null || selected + 1 == buttons.size()) {
            setSelected(0);
        } else {
            setSelected(selected + 1);
        }
    }

    private void enter(){
        // Without a highlighted button, enter closes the menu instead of doing nothing.
        if(selected != null) {
            SelnotoButton button = buttons.get(selected);
            button.press(true);
        } else {
            Utilities.close(this);
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Key events reach this menu only while it is initialized on screen.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        // The listener is removed before deinitializing, so a closed menu stops receiving key
        // presses.
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyCodePressed(int keyCode) {
        // The handling is queued with callSerially so it runs on the EDT, where the selection,
        // repaint and close calls are made.
        Display.getInstance().callSerially(() -> {
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS ) {
                switch (keyCode) {
                    case VK_DOWN:
                    case VK_RIGHT:
                        down();
                        break;
                    case VK_LEFT:
                    case VK_UP:
                        up();
                        break;
                    case VK_ENTER:
                        enter();
                        break;
                    case VK_ESCAPE:
                        Utilities.close(this);
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_TG3_20 ) {
                switch(keyCode) {
                    case VK_5:
                        enter();
                        break;
                    // On this bump bar, both 9 and C move up, and both 7 and A move down.
                    case VK_9:
                        up();
                        break;
                    case VK_C:
                        up();
                        break;
                    case VK_7:
                    case VK_A:
                        down();
                        break;
                    case VK_E:
                        Utilities.close(this);
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_QSR ) {
                // On this bump bar, F or D moves up, E or G moves down, H presses and C closes;
                // any other key is ignored.
                switch(keyCode) {
                    case VK_H:
                        enter();
                        break;
                    case VK_F:
                    case VK_D:
                        up();
                        break;
                    case VK_E:
                    case VK_G:
                        down();
                        break;
                    case VK_C:
                        Utilities.close(this);
                        break;
                }
            }
        });
    }

    @Override
    public void keyReleased(int i) {

    }

    @Override
    public void keyCharPressed(char c) {

    }

    /**
     * The menu is wrapped in a Modal titled from the resource bundle and shown at once.
     */
    public static void show(LineItem lineItem) {
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("ORDER_MENU_CHANGE_MENU"), new LineItemMenu(lineItem));
        modal.show();
    }
}
