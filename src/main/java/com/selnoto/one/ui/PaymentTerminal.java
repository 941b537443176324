/*
 * Builds a payment-terminal menu from button definitions fetched from the server, and runs the
 * matching terminal action when a button is pressed. The constructor requests the menu once and
 * wraps each returned Button in a SelnotoButton whose listener passes it to processButton, which
 * dispatches on the button's action string. Register, unregister, reset and close send the request
 * message the button carries and wait for the reply, with the processing overlay shown meanwhile.
 * Close and close-all ask for confirmation first. Viewing a batch opens the PaymentTerminals
 * picker and fetches the chosen terminal's batch report.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;

public class PaymentTerminal extends Container {
    
    public PaymentTerminal() {
        super(new BorderLayout());
        // Buttons collect here; if the request throws or does not return Buttons, the list stays
        // empty and an empty bar is still shown.
        List<Component> c = new ArrayList<>();
        try {
            ResponseEventMessage eventMessage = FormManager.WSSERVICE.getRequest("/ui/store/paymentTerminalMenu");
            Mappable mappable = eventMessage.getMappable();
            int fontSize = Configuration.getSystemButtonFontSize();
            // Only the first mappable's type is checked; the loop then casts every mappable to
            // Button.
            if(mappable instanceof Button) {
                for (Mappable button : eventMessage.getMappables()) {
                    Button b = (com.selnoto.touchscreen.ui.Button)button;
                    SelnotoButton ob = new SelnotoButton(b, fontSize);
                    ob.setTextPosition(Component.BOTTOM);
                    ob.addActionListener((ActionEvent e) -> {
                        // b is a fresh variable on each iteration, so each listener dispatches its
                        // own button definition.
                        processButton(b);
                    });
                    c.add(ob);
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        // Added outside the try, so the layout exists even when loading the menu failed.
        add(BorderLayout.CENTER, new VerticalBar(Modal.getContentHeightFromPercentage(0.95f), Modal.getContentWidthFromPercentage(0.95f), null, null, false, true, false, c));
    }
    
    private void processButton(Button button) {
        // Action strings not listed here fall through and do nothing.
        switch(button.getAction()) {
            case "CLOSE_ALL"              : {
                closeAll(button);
                break;
            }            
            // Normal and forced close share one path; they differ only in the request message the
            // button carries.
            case "CLOSE_PAYMENT_TERMINAL" :
            case "FORCE_CLOSE_PAYMENT_TERMINAL": {
                close(button);
                break;
            }            
            case "VIEW_BATCH"             : {
                view(button);
                break;
            }
            case "REGISTER_PAYMENT_TERMINAL" : {
                register(button);
                break;
            }
            case "UNREGISTER_PAYMENT_TERMINAL" : {
                unregister(button);
                break;
            }
            case "RESET_PAYMENT_TERMINAL" : {
                reset(button);
                break;
            }
        }
    }
    
    private void register(Button button) {
        AsyncModal.showProcessing();
        // The overlay is disposed in finally so it goes away even when the send throws; errors are
        // only logged, so the user sees no failure message.
        try {
            FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    private void unregister(Button button) {
        AsyncModal.showProcessing();
        try {
           // Same steps as register; only the request message carried by the button differs.
           FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void reset(Button button) {
        AsyncModal.showProcessing();
        try {
           // Same steps as register; only the request message carried by the button differs.
           FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void close(Button button) {
        // Nothing is sent if the user declines the confirmation.
        if(Options.yesNo(button.getLabel(), Selnoto.getResourceBundle().getString("CLOSE_PAYMENT_TERMINAL_CONFIRM"))) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage eventMessage = FormManager.WSSERVICE.sendMessageAndWait(button.getRequestEventMessage(), true);
                Mappable mappable = eventMessage.getMappable();
                // A reply that is not a Status, or a failed Status, shows no notification and
                // leaves the terminal enabled.
                if(mappable instanceof Status) {
                    Status status = (Status)mappable;
                    if(status.isSuccess()) {
                        if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                            // The title is the resource string keyed by the action, e.g.
                            // FORCE_CLOSE_PAYMENT_TERMINAL for a forced close.
                            new Notification(Selnoto.getResourceBundle().getString(button.getAction()), status.getMessage()).show();
                        } else {
                            // With no server message, the localized CLOSED text is shown instead.
                            new Notification(Selnoto.getResourceBundle().getString(button.getAction()), Selnoto.getResourceBundle().getString("CLOSED")).show();
                        }
                        // In MOBILE mode, the terminal is disabled when the swipe button's client
                        // points at a payment terminal on a 127.0.0.x address.
                        if(FormManager.getMode() == FormManager.MOBILE) {
                            TerminalClient tc = Utilities.getSwipeButtonTerminalClient();
                            if(tc != null && tc.getPaymentTerminal().getIp().startsWith("127.0.0.")) {
                                FormManager.disableTerminal();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    private void closeAll(Button button) {
        if(Options.yesNo(button.getLabel(), Selnoto.getResourceBundle().getString("CLOSE_ALL_PAYMENT_TERMINALS_CONFIRM"))) {
            // Closing every terminal is handled by a separate dialog once the user confirms.
            PaymentTerminalsCloseAll.show();
        }
    }

    private void view(Button button) {
        // The callback runs for the terminal the user picks, and only after PaymentTerminals has
        // seen it pass a fresh health check.
        PaymentTerminals.show(Selnoto.getResourceBundle().getString("VIEW_BATCH"), terminal -> {
            AsyncModal.showProcessing();
            try {
                // The path is built from the terminal id, e.g. id 7 gives
                // /ui/paymentTerminal/7/viewBatch.
                ResponseEventMessage eventMessage = FormManager.WSSERVICE.getRequest("/ui/paymentTerminal/"+terminal.getId()+"/viewBatch");
                Mappable mappable = eventMessage.getMappable();
                if(mappable instanceof com.selnoto.touchscreen.ui.Report) {
                    com.selnoto.touchscreen.ui.Report report = (com.selnoto.touchscreen.ui.Report)mappable;
                    // The title uses the shared batch name when the terminal shares a batch,
                    // matching the label shown on its picker button.
                    Report.showReportAuto(Selnoto.getResourceBundle().getString("VIEW_BATCH") + ": " + (terminal.hasSharedBatch() ? terminal.getSharedBatchName() : terminal.getName()), report.getLines());
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }
        });
    }
    
}
