/*
 * A modal kiosk panel that shows a barcode icon and a cancel button while it waits for a customer
 * to be scanned. While attached, it listens for event messages from FormManager.WSSERVICE, sets
 * the barcode reader to customer mode and turns off the form timeout. deinitialize undoes the
 * listener and the timeout change. A message carrying a Customer stores that customer and closes
 * the panel. show() reads getCustomer() after the modal's show() returns, so it yields null unless
 * a Customer was stored by then.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;

public class ScanBarcode extends Container implements EventMessageListener {
    
    private Customer customer;

    private final int margin = Utilities.getMargin();

    private final SelnotoButton cancel = new SelnotoButton.Builder()
            .setFontColor(Utilities.KIOSK_DARK_BLUE)
            .setBgColor(Utilities.KIOSK_LIGHT_GREY)
            .setText(Selnoto.getResourceBundle().getString("CANCEL").toUpperCase())
            .addActionListener(evt -> Utilities.close(ScanBarcode.this))
            .build();


    private ScanBarcode() {
        super(new BorderLayout());
        // The icon is 20% of the display height: a height of 1000 px gives a 200 px icon.
        int size = Math.round(Math.min(Utilities.getDisplayHeight(false), Utilities.getDisplayHeight(false)) * .20f);

        Label cards = new Label(Utilities.getIcon("bar-code", Utilities.KIOSK_DARK_BLUE, size));
        cards.getAllStyles().setAlignment(Component.CENTER);
        cards.getAllStyles().setMargin(margin * 2, margin * 2, 0, 0);

        // The cancel button is at least 15% of the display height wide, for example 150 px on a
        // 1000 px display.
        cancel.setMinWidth(Math.round(Math.min(Utilities.getDisplayHeight(false), Utilities.getDisplayHeight(false)) * .15f));

        add(BorderLayout.CENTER, cards);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel));
    }

    public void setCancelListener(ActionListener listener) {
        // Removal runs before adding, so the new listener is not cleared along with the old ones.
        cancel.removeActionListener();
        cancel.addActionListener(listener);
    }

    private void submit(Customer customer) {
        this.customer = customer;
        Utilities.close(ScanBarcode.this);
    }
    
    public Customer getCustomer() {
        return customer;
    }
    
    @Override
    protected void initComponent() {
        // This registration is paired with the removal in deinitialize, so the panel stops
        // reacting to messages once it is detached.
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_CUSTOMER);
        FormManager.getForm().setTimeoutEnabled(false);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        // Turns the timeout back on, because initComponent turned it off only while the scan panel
        // was showing.
        FormManager.getForm().setTimeoutEnabled(true);
    }

    //********************************************************************************
    // EventMessageListener implementation
    //--------------------------------------------------------------------------------
    @Override
    public void fireEvent(EventMessage message) {
        // Messages whose mappable is not a Customer are ignored, and the panel stays open.
        if (message.getMappable() instanceof Customer) {
            Customer mappable = (Customer) message.getMappable();
            // Closing the panel changes the UI, so submit is queued on the EDT instead of running
            // in the listener's thread.
            Display.getInstance().callSerially(() -> submit(mappable));
        }
    }    
    //********************************************************************************

    public static Customer show() {
        ScanBarcode scanBarcode = new ScanBarcode();
        Modal scan = new Modal(Selnoto.getResourceBundle().getString("SCAN_BAR_CODE"), scanBarcode);
        scan.hideX(true);
        scan.show();
        return scanBarcode.getCustomer();
    }
    
}
