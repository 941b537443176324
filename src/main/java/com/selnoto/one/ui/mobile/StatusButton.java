/*
 * Shows the terminal name on a tapped button that opens StatusWindow, with an icon and an optional
 * count label that reflect a TerminalStatus. The status is applied from FormManager in
 * initComponent, and again for each web-service event carrying a TerminalStatus. The listener is
 * added in initComponent and removed in deinitialize, so updates arrive only while the component
 * is initialized.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.TerminalStatus;

public class StatusButton extends Container implements EventMessageListener {

    private final PlainButton button = new PlainButton();
    private final Label label = new Label();
    /**
     * Used as a pixel value, since both padding units are set to pixels.
     */
    private final int margin = Utilities.getMargin();
    
    public StatusButton() {
        super(new BorderLayout());
        button.setTextPosition(BOTTOM);
        button.getAllStyles().setFont(Utilities.font(Configuration.getStatusBarFontSize(), "MainBold"));
        button.getAllStyles().setFgColor(0xffffff);
        button.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        button.getAllStyles().setPadding(margin, margin, margin, margin);
        label.getAllStyles().setFont(Utilities.font(Configuration.getStatusBarFontSize(), "MainBold"));
        label.getAllStyles().setFgColor(0xffffff);
        label.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        label.getAllStyles().setPaddingLeft(margin);
        button.addActionListener(e -> StatusWindow.show());
        add(BorderLayout.WEST, label);
        add(BorderLayout.EAST, button);
    }

    /**
     * A closed terminal shows close-door, orange when any terminal is unreachable and white
     * otherwise. An open terminal with no valid IP or any unreachable terminal shows disable, and
     * the label shows the unreachable count. Otherwise it shows system-status. E.g. open with 2
     * unreachable gives disable and "2".
     */
    private void setIcon(TerminalStatus terminalStatus) {
        button.setText(terminalStatus.getTerminalName());
        // Cleared first so a count from an earlier status disappears once no terminal is
        // unreachable.
        label.setText("");
        if(!terminalStatus.isOpen()) {
            button.setIcon(Utilities.getIcon("close-door",
                    terminalStatus.getTerminalsNotReachable().size() > 0 ? 0xffa500 : 0xffffff,
                    Configuration.getStatusBarFontSize() * 4f));
        } else {
            if(!terminalStatus.isHasValidIP() || !terminalStatus.getTerminalsNotReachable().isEmpty()) {
                button.setIcon(Utilities.getIcon("disable", 0xffffff, Configuration.getStatusBarFontSize() * 4f));
                // Show how many terminals cannot be reached
                if(terminalStatus.getTerminalsNotReachable().size() > 0) {
                    label.setText(Integer.toString(terminalStatus.getTerminalsNotReachable().size()));
                }
            } else {
                button.setIcon(Utilities.getIcon("system-status", 0xffffff, Configuration.getStatusBarFontSize() * 4f));
            }
        }
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        setIcon(FormManager.getTerminalStatus());
        // Registered after the first icon is set, so later events overwrite the initial state.
        FormManager.WSSERVICE.addEventMessageListener(this);
    }
    
    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage event) {
        // Events without a TerminalStatus payload are ignored.
        if(event.getMappable() instanceof TerminalStatus) {
            TerminalStatus at = (TerminalStatus) event.getMappable();
            // callSerially moves the UI update onto the Codename One event dispatch thread, since
            // the event may arrive on another thread.
            Display.getInstance().callSerially(() -> setIcon(at));
        }
    }
    
}
