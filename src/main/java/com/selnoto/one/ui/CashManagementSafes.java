/*
 * Builds a modal panel of action buttons fetched from the web service at the URL carried by the
 * button that opened it. Each fetched button, when pressed, opens the cash management screen that
 * matches its action string. show puts up a processing indicator, then builds the panel on the UI
 * thread, where the constructor loads the buttons, opens the modal and removes the indicator. A
 * failure while loading is logged and the modal still opens.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.List;

public class CashManagementSafes extends Container {
    private final ButtonBar<SelnotoButton> buttonBar = new ButtonBar<>();
    private final String url;

    /**
     * The URL is read from the opening button first because getButtons, called last, fetches from
     * it.
     */
    private CashManagementSafes(Button button) {
        url = button.getRequestEventMessage().getUrl();
        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, buttonBar);
        getButtons();
    }

    @SuppressWarnings("unchecked")
    private void getButtons() {
        try {
            // Each returned Mappable is cast to Button; any other type throws, is caught below and
            // logged, and setButtons is then never reached.
            List<Mappable> buttons = FormManager.WSSERVICE.getRequest(url).getMappables();
            List<SelnotoButton> selnotoButtons = new ArrayList<>();
            // The font size is read once and shared by every button built in the loop.
            int fontSize = Configuration.getSystemButtonFontSize();
            for (Mappable mappable : buttons) {
                Button button = (Button) mappable;
                SelnotoButton selnotoButton = new SelnotoButton(button, fontSize);
                // The lambda captures this loop's selnotoButton, so each listener dispatches on
                // its own source.
                selnotoButton.addActionListener(e -> {
                    processButton(selnotoButton);
                });
                selnotoButton.setBgColor(561351);
                // processButton reads the action back from this source, so it must be the Button
                // this SelnotoButton was built from.
                selnotoButton.setSource(button);
                selnotoButtons.add(selnotoButton);
            }

            buttonBar.setButtons(selnotoButtons);
            // revalidate lays out the buttons, which are added after the container was built.
            revalidate();
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Dispatches on the action string; an action other than the five listed does nothing. "SAFES"
     * opens a further instance of this screen in its own modal.
     */
    private void processButton(SelnotoButton selnotoButton) {
        Button button = (Button)selnotoButton.getSource();
        if (button.getAction().equals("SAFES")) {
            CashManagementSafes.show(button);
        } else if (button.getAction().equals("CASH_DRAWERS")) {
            CashManagementCashDrawers.show(button);
        } else if (button.getAction().equals("USERS")) {
            CashManagementUsers.show(button);
        } else if (button.getAction().equals("TIP_POOLING")) {
            CashManagementTipPooling.show(button);
        } else if (button.getAction().equals("REPORTS")) {
            CashManagementReports.show(button);
        }
    }

    public static void show(Button button) {
        AsyncModal.showProcessing();
        // Building inside callSerially lets the processing indicator appear first while the
        // constructor fetches the buttons.
        Display.getInstance().callSerially(() -> {
            Modal modal = new Modal(button.getLabel(), new CashManagementSafes(button));
            modal.show(95, 95);
            AsyncModal.disposeProcessing();
        });
    }
}
