/*
 * Builds a modal menu whose buttons come from the web service. The constructor sends the launching
 * button's request, waits for the reply, and turns each returned mappable into a tappable button
 * in a vertical box. A tap is routed by the button's action string: either another cash-management
 * screen's show method runs, or, for STATUS, a list is fetched and shown as a report. After the
 * first initComponent, each later one reloads the menu behind a processing indicator.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.List;

public class CashManagement extends Container {

    /**
     * Holds the menu buttons; loadMenu clears and refills it.
     */
    private Container box;
    /**
     * Stays true until the first initComponent, so the first attach does not repeat the load the
     * constructor already did.
     */
    private boolean init;
    protected Button button;
    private CashManagement(Button button) {
        super(new BorderLayout());
        
        box = new Container(BoxLayout.y());
        init = true;
        add(BorderLayout.CENTER, box);
        // Must be assigned before loadMenu, which reads this button's request message.
        this.button = button;
        loadMenu();
    }
    
    private void loadMenu() {
        try {
            // Blocks until the reply arrives; each item is cast to Button, and any exception is
            // logged, leaving the box as far as it got.
            List<Mappable> buttons = FormManager.WSSERVICE
                    .sendMessageAndWait(button.getRequestEventMessage(), true).getMappables();
        
            // Clearing first keeps a reload from duplicating the buttons.
            box.removeAll();
            for (Mappable buttonMappable : buttons) {
                SelnotoButton simpleTouchButton = new SelnotoButton();
                simpleTouchButton.setTextPosition(Label.BOTTOM);
                simpleTouchButton.setButton((Button)buttonMappable);
                simpleTouchButton.addActionListener(e -> {
                    processButton(simpleTouchButton);
                });
                // Stored so processButton can get the Button mappable back from the tapped
                // component.
                simpleTouchButton.setSource(buttonMappable);
                box.add(simpleTouchButton);
            }
            revalidate();
        } catch (Exception e) {
            Log.e(e);
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        if (init) {
            init = false;
        } else {
            // Deferred to the EDT queue; the finally removes the indicator however loadMenu ends.
            Display.getInstance().callSerially(() -> {
                AsyncModal.showProcessing();
                try {
                    loadMenu();
                } finally {
                    AsyncModal.disposeProcessing();
                }
            });
        }
    }
    
    private void processButton(SelnotoButton button) {
        Button mappable = (Button)button.getSource();
                
        // Actions are matched exactly, and an unmatched action does nothing.
        if(mappable.getAction().equals("SAFES")) {
            CashManagementSafes.show(mappable);
        } else if(mappable.getAction().equals("CASH_DRAWERS")) {
            CashManagementCashDrawers.show(mappable);
        } else if(mappable.getAction().equals("USERS")) {
            CashManagementUsers.show(mappable);
        } else if(mappable.getAction().equals("TIP_POOLING")) {
            CashManagementTipPooling.show(mappable);
        } else if(mappable.getAction().equals("REPORTS")) {
            CashManagementReports.show(mappable);
        } else if(mappable.getAction().equals("STATUS")) {
            AsyncModal.showProcessing();
            try {
                // Only a MappableList reply is shown; a null or other reply shows nothing. The
                // whole list becomes the single row of the report.
                ResponseEventMessage msg = FormManager.WSSERVICE
                        .getRequest(mappable.getRequestEventMessage().getUrl(), 60000, true);
                if(msg != null && msg.getMappable() instanceof MappableList) {
                    MappableList list = (MappableList)msg.getMappable();
                    ArrayList<ArrayList<String>> rows = new ArrayList<>();
                    rows.add((ArrayList<String>)list.getList());    
                    Report.showReport(mappable.getLabel(), rows);                
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    public static void show(Button button) {
        // The indicator appears at once, while the constructor's blocking load runs inside the
        // queued callback. The indicator is removed only after the modal is shown.
        AsyncModal.showProcessing();
        Display.getInstance().callSerially(() -> {
            new Modal(button.getLabel(), new CashManagement(button)).show();
            AsyncModal.disposeProcessing();
        });
    }
}
