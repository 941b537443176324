/*
 * Shows a vertical list of report-category buttons, fetched once from the server when the screen
 * is built, in a modal. Tapping one opens the screen matching its action. Unlike the main cash
 * management menu, CASH_DRAWERS and USERS open their report variants and there is no STATUS
 * action.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.List;

public class CashManagementReports extends Container {
    /**
     * Fixed at construction; the button list is never reloaded afterwards.
     */
    private final UIRequestEventMessage request;
    
    private CashManagementReports(Button button) {
        super(BoxLayout.y());
        request = button.getRequestEventMessage();
        
        getButtons();
    }
    
    private void getButtons() {
        try {
            // Blocks until the reply arrives. Each item is cast to Button, and any exception is
            // logged, leaving the buttons added so far.
            List<Mappable> buttons = FormManager.WSSERVICE.sendMessageAndWait(request, true).getMappables();
            List<SelnotoButton> touchButtons = new ArrayList<>();
            // Read once and applied to every button.
            int buttonsFontSize = Configuration.getSystemButtonFontSize();
            for (Object buttonMappable : buttons) {
                Mappable m = (Mappable)buttonMappable;
                SelnotoButton simpleTouchButton = new SelnotoButton((Button)m, buttonsFontSize);
                simpleTouchButton.setTextPosition(Label.BOTTOM);
                simpleTouchButton.addActionListener(e -> {
                    processButton(simpleTouchButton);
                });
                simpleTouchButton.setBgColor(561351);
                // Lets processButton get the Button mappable back from the tapped component.
                simpleTouchButton.setSource(m);
                add(simpleTouchButton);
            }
            revalidate();
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    private void processButton(SelnotoButton button) {
        Button mappable = (Button)button.getSource();
                
        // Actions are matched exactly and unmatched ones are ignored. REPORTS opens another
        // instance of this screen.
        if(mappable.getAction().equals("SAFES")) {
            CashManagementSafes.show(mappable);
        } else if(mappable.getAction().equals("CASH_DRAWERS")) {
            CashManagementCashDrawersReports.show(mappable);
        } else if(mappable.getAction().equals("USERS")) {
            CashManagementUsersReports.show(mappable);
        } else if(mappable.getAction().equals("TIP_POOLING")) {
            CashManagementTipPooling.show(mappable);
        } else if(mappable.getAction().equals("REPORTS")) {
            CashManagementReports.show(mappable);
        }
    }
    
    public static void show(Button button) {
        // The indicator appears at once, and the constructor's blocking fetch runs inside the
        // queued callback before the indicator is removed.
        AsyncModal.showProcessing();
        Display.getInstance().callSerially(() -> {
            new Modal(button.getLabel(), new CashManagementReports(button)).show();
            AsyncModal.disposeProcessing();
        });
    }

}
