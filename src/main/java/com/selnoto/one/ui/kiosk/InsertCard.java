/*
 * Shows an insert-card prompt in a modal and waits for the card reader to deliver a result through
 * the web service event stream. While the prompt is on screen, initComponent registers it as an
 * event listener and sets the reader mode to match, and deinitialize undoes both. Each step also
 * disables and then restores the form timeout. fireEvent accepts only the object type that matches
 * the mode, stores it through submit() and closes the modal, and it shows error Status messages as
 * notifications in any mode. getPaymentCardData and getCustomer read the stored result, while
 * showAsync opens a prompt without a mode or a cancel button and hands the modal back to the
 * caller.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.Status;

public class InsertCard extends Container implements EventMessageListener {
    
    /**
     * These values double as the card reader mode passed in initComponent: PAYMENT_CARD_DATA sets
     * reader mode CREDIT and CUSTOMER sets CUSTOMER.
     */
    public static final int CUSTOMER = 2;
    public static final int PAYMENT_CARD_DATA = 1;
    
    /**
     * Holds the accepted PaymentCardData or Customer; it stays null when the prompt is closed with
     * cancel.
     */
    private Mappable mappable;
    private final int margin = Utilities.getMargin();
    private final SelnotoButton cancel = new SelnotoButton.Builder()
            .setFontColor(Utilities.KIOSK_DARK_BLUE) 
            .setBgColor(Utilities.KIOSK_LIGHT_GREY) 
            .setText(Selnoto.getResourceBundle().getString("CANCEL").toUpperCase())
            .addActionListener(l -> Utilities.close(this))
            .build();
    
    /**
     * A null mode means no event listener and no reader mode change, which is the showAsync case.
     */
    private final Integer mode;
    
    private InsertCard(Integer mode) {
        super(new BorderLayout());
        float w = (float)Utilities.getDisplayHeight(false);
        float h = (float)Utilities.getDisplayHeight(false);
        // The icon is sized at a fifth of the smaller display dimension, so 1000 pixels gives a
        // 200-pixel icon and a cancel button at least 150 wide.
        int size = Math.round(Math.min(w, h) * 0.2F);
        
        Label insertCard = new Label(Utilities.getIcon("insert-card", Utilities.KIOSK_DARK_BLUE, size));
        insertCard.getAllStyles().setAlignment(Component.CENTER);
        insertCard.getAllStyles().setMargin(margin * 2, margin * 2, 0, 0);
        
        cancel.setMinWidth(Math.round(Math.min(w, h) * 0.15F));
        
        add(BorderLayout.CENTER, insertCard);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel));
        
        this.mode = mode;
    }
    
    public void setCancelListener(ActionListener<ActionEvent> l) {
        cancel.removeActionListener();
        cancel.addActionListener(l);
    }
    
    public void removeCancel() {
        cancel.remove();
    }
    
    /**
     * Keeps the object before closing, so the static getters can read it after show() returns.
     */
    private void submit(Mappable mappable) {
        this.mappable = mappable;
        Utilities.close(this);
    }
    
    public Mappable getMappable() {
        return mappable;
    }
    
    @Override
    protected void initComponent() {
        // Listening and the reader mode are tied to the mode, so a prompt without a mode never
        // receives events.
        if (mode != null) {
            FormManager.WSSERVICE.addEventMessageListener(this);
            switch (mode) {
                case PAYMENT_CARD_DATA:
                    Manager.setCardReaderMode(Manager.CARD_READER_MODE_CREDIT);
                    break;
                    
                case CUSTOMER:
                    Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
                    break;
            }
        }
        
        // Turns the form timeout off while the customer deals with the reader; deinitialize turns
        // it back on however the prompt closes.
        FormManager.getForm().setTimeoutEnabled(false);
    }

    @Override
    protected void deinitialize() {
        if (mode != null) {
            // Mirrors initComponent, removing the listener only when it was added; the timeout is
            // restored for both kinds of prompt.
            FormManager.WSSERVICE.removeEventMessageListener(this);
        }
        FormManager.getForm().setTimeoutEnabled(true);
    }
    
    @Override
    public void fireEvent(EventMessage eventMessage) {
        // The listener is registered only when mode is non-null, so mode is set whenever this
        // runs.
        switch (mode) {
            case PAYMENT_CARD_DATA:
                if (eventMessage.getMappable() instanceof PaymentCardData) {
                    // submit() closes the modal, so it is passed to callSerially to run on the EDT
                    // rather than on the thread that delivered the event.
                    Display.getInstance().callSerially(() -> {
                        submit(eventMessage.getMappable());
                    });
                }
                break;
                
            case CUSTOMER:
                if (eventMessage.getMappable() instanceof Customer) {
                    Display.getInstance().callSerially(() -> {
                        submit(eventMessage.getMappable());
                    });
                }
                break;
        }
        
        // Checked separately from the mode switch, so error statuses surface for either mode;
        // errors with a null or empty message are ignored.
        if (eventMessage.getMappable() instanceof Status) {
            Status status = (Status)eventMessage.getMappable();
            if (status.isError() && status.getMessage() != null && !status.getMessage().isEmpty()) {
                Display.getInstance().callSerially(() -> {
                    new Notification(Selnoto.getResourceBundle().getString("ERROR"), status.getMessage()).show();
                });
            }
        }
    }
    
    public static PaymentCardData getPaymentCardData() {
        InsertCard button = new InsertCard(PAYMENT_CARD_DATA);
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("SWIPE_CARD"), button);
        modal.hideX(true);
        modal.show();
        // The cast holds because this mode only ever stores PaymentCardData; the result is null
        // after cancel.
        return (PaymentCardData)button.getMappable();
    }

    public static Customer getCustomer() {
        InsertCard button = new InsertCard(CUSTOMER);
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("SWIPE_CARD"), button);
        modal.hideX(true);
        modal.show();
        return (Customer)button.getMappable();
    }
    
    public static AsyncModal showAsync() {
        InsertCard button = new InsertCard(null);
        AsyncModal modal = new AsyncModal(Selnoto.getResourceBundle().getString("INSERT_CARD"), button);
        // The cancel button is removed, so closing depends on the caller, who keeps the returned
        // modal for that purpose.
        button.removeCancel();
        modal.hideX(true);
        modal.show();
        return modal;
    }
}
