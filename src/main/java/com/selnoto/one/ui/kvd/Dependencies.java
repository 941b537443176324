/*
 * Shows a modal panel that lists every enabled kitchen display other than the one on this device,
 * each as its name above a large filled circle. While the panel is on screen it listens for key
 * events, and it closes itself when a dismiss key for the configured bump bar type is pressed. Key
 * listening starts in initComponent and stops in deinitialize.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.KitchenDisplay;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Utilities;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.KeyEventDispatcher;

public class Dependencies extends Container implements KeyEventListener {
    /**
     * Left uninitialized, so it is 0, giving the three type codes 0, 1 and 2 to compare with the
     * configured value. A configured value outside these matches no branch, and then no key closes
     * the panel.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;

    /**
     * Private, so show() is the only way to build and display the panel.
     */
    private Dependencies() {
        super(new BorderLayout());
        Container displaysContainer = new Container(BoxLayout.xCenter());
        KitchenDisplay kitchenDisplay = Manager.getKVDManager().getKitchenDisplay();
        for (KitchenDisplay display : Manager.getStore().getKitchenDisplays()) {
            // Displays are matched by id, so only the current device's own display is skipped. If
            // no other display is enabled, the centre container stays empty.
            if (!display.isDisabled() && display.getId() != kitchenDisplay.getId()) {
                Container displayContainer = new Container(BoxLayout.y());
                Label nameLabel = new Label(display.getName());
                Label circleLabel = new Label(Selnoto.getResourceBundle().getString("FILLED_CIRCLE"));
                nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                circleLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                nameLabel.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize()));
                // The circle uses three times the large font size, e.g. 20 becomes 60.
                circleLabel.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() * 3));
                displayContainer.addAll(nameLabel, circleLabel);
                displaysContainer.add(displayContainer);
            }
        }
        // Falls back to the logic-controls code 0 when the parameter gives no value.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
        add(BorderLayout.CENTER, displaysContainer);
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Paired with the removal in deinitialize, so the dispatcher stops calling the panel once
        // it is gone.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    /**
     * Character events are ignored; only key codes can close the panel.
     */
    @Override
    public void keyCharPressed(char c) {

    }

    @Override
    public void keyCodePressed(int keyCode) {
        // Close when one of the configured bump bar's dismiss keys is pressed
        Display.getInstance().callSerially(() -> {
            // This runs later on the UI thread through callSerially, because closing changes the
            // UI.
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                if (keyCode == VK_ENTER || keyCode == VK_ESCAPE) {
                    Utilities.close(this);
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                if (keyCode == VK_5 || keyCode == VK_E) {
                    Utilities.close(this);
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_QSR) {
                if (keyCode == VK_C || keyCode == VK_H) {
                    Utilities.close(this);
                }
            }
        });
    }

    @Override
    public void keyReleased(int keyCode) {

    }

    public static void show() {
        new Modal("", new Dependencies()).show();
    }
}
