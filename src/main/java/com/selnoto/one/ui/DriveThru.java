/*
 * Shows a two-button drive-thru modal. NEW closes the menu and starts a drive-thru order. PAY asks
 * the server for the next order, loads it into FormManager, may first ask for a charity donation,
 * and then opens one of four payment screens chosen by existing payments and display mode. The
 * constructor is private, so instances come only from show.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.desktop.OrderPayment;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.ui.mobile.PaymentScreen;
import com.selnoto.one.ui.mobile.PaymentsScreen;
import com.selnoto.touchscreen.Selnoto;

public class DriveThru extends Container {
    private DriveThru() {
         super(BoxLayout.y());
        
        SelnotoButton.Builder builder = new SelnotoButton.Builder().setTextPosition(Component.BOTTOM);

        SelnotoButton newButton = new SelnotoButton.Builder(builder).
                setBgColor(0x48c0b9).
                setText(Selnoto.getResourceBundle().getString("NEW").toUpperCase()).
                setIcon("add").
                addActionListener(evt -> newOrder()).build();

        SelnotoButton payButton = new SelnotoButton.Builder(builder).
                setText(Selnoto.getResourceBundle().getString("PAY").toUpperCase()).
                setIcon("pay").
                addActionListener(evt -> pay()).build();

        // Gives both buttons the larger of their two preferred sizes, so the menu looks even.
        setSameSize(newButton, payButton);
        
        addAll(newButton, payButton);
    }
    
    private void newOrder() {
        Utilities.close(this);
        // Uses the same drive-thru type as the -10 in the checkOutNextQS path in pay(); keep the two
        // in step.
        FormManager.newOrder(CustomerOrder.TYPE_DRIVE_THRU);
    }
    
    private void pay() {
        Utilities.close(this);
        AsyncModal.showProcessing();
        try {
            // Only an Order response continues. Any other response, or an exception, just removes
            // the processing indicator.
            Mappable result = FormManager.WSSERVICE.getRequest("/ui/order/checkOutNextQS/-10").getMappable();
            if (result instanceof com.selnoto.touchscreen.ui.Order) {
                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)result);
                Utilities.close(this);
                
                // Charity.show runs only when the order asks for a donation. If it returns false,
                // the payment is cancelled and no payment screen opens.
                boolean cancel = FormManager.getCheckedOutOrder().isPromptForDonation() && !Charity.show();
                if (!cancel) {
                    // Orders that already have payments open the payments list; otherwise the
                    // single payment entry opens. MOBILE mode picks the mobile screens.
                    if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                        if (FormManager.getMode() == FormManager.MOBILE) {
                            FormManager.show(new PaymentsScreen());
                        } else {
                            FormManager.show(new OrderPayments());
                        }
                    } else {
                        if (FormManager.getMode() == FormManager.MOBILE) {
                            FormManager.show(new PaymentScreen());
                        } else {
                            FormManager.show(new OrderPayment());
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
    
    /**
     * Each call wraps a new menu in a Modal titled from the resource bundle.
     */
    public static void show() {
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("DRIVE_THRU"), new DriveThru());
        modal.show();
    }    
}
