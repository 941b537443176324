/*
 * Shows a gift card customer's balance in a modal and, when the balance is positive, lets them
 * request a bill payment against the checked-out order. The constructor builds the whole layout,
 * and show() opens it in a Modal and reads newPaymentInfo once show() returns. Pressing pay runs
 * submit(), which asks the server through createNewPaymentInfo(), stamps the result with the
 * customer and stores it before closing. Cancelling closes without setting the field, so show()
 * returns null in that case.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.Payment;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.NewPaymentInfo;

public class GiftSummary extends Container  {
    
    /**
     * Stays null unless submit() runs; set to null there too when the server request fails.
     */
    private NewPaymentInfo newPaymentInfo;
    private final int margin = Utilities.getMargin();
    private final Customer customer;
    
    public GiftSummary(Customer customer) {
        super(new BorderLayout());
        
        Container content = new Container(BoxLayout.y());
        Container from = new Container(new BorderLayout());
        Container box = new Container(BoxLayout.xCenter());
        Divider divider = new Divider();
        
        // Uses the full name only when it is non-null and non-empty; otherwise it falls back to
        // getName().
        Label name = new Label(customer.getFullName() != null && !customer.getFullName().isEmpty() ? customer.getFullName() : customer.getName());
        Label balance = new Label(Selnoto.getResourceBundle().getString("BALANCE"));
        // Starts at zero and is overwritten with the loaded balance once it has been read.
        Label balanceValue = new Label(Utilities.formatCurrency(Long.valueOf(0L)));
        
        Font font1 = Utilities.font(Configuration.getKioskGiftSummaryFontSize() * 1.2F);
        Font font2 = Utilities.font(Configuration.getKioskGiftSummaryFontSize());

        SelnotoButton cancel = new SelnotoButton.Builder()
            .setBgColor(Utilities.KIOSK_GREY_BLUE)
            .setFontColor(Utilities.WHITE)
            .setIcon("cancel")
            .setText(Selnoto.getResourceBundle().getString("CANCEL").toUpperCase())
            .addActionListener(l -> {
                // Closes without touching newPaymentInfo, so show() returns null for a cancelled
                // summary.
                Utilities.close(this);
            })
            .setMargin(0, 0, 0, margin)
            .build();
        
        divider.getAllStyles().setMargin(margin, margin, 0, 0);
        divider.getAllStyles().setBgColor(Utilities.KIOSK_GREY_BLUE);
        
        name.getAllStyles().setFont(font1);
        name.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
        name.getAllStyles().setAlignment(Component.CENTER);
        name.getAllStyles().setMargin(margin, margin * 2, 0, 0);
       
        balance.getAllStyles().setFont(font2);
        balance.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
        
        balanceValue.getAllStyles().setFont(font2);
        balanceValue.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
        
        from.getAllStyles().setMargin(margin, margin, 0, 0);
        
        long balanceAmount;
        // A failed balance lookup is logged and treated as zero, which shows a zero balance and
        // also leaves out the pay section below.
        try {
            balanceAmount = customer.getBalance(Manager.getStore());
        } catch (Exception ex) {
            Log.e(ex);
            balanceAmount = 0;
        }
        
        balanceValue.setText(Utilities.formatCurrency(balanceAmount));
        from.add(BorderLayout.WEST, balance);
        from.add(BorderLayout.EAST, balanceValue);
        
        content.addAll(name, from);
        box.add(cancel);
        // The amount due, remaining balance and pay button are added only for a strictly positive
        // balance; a zero or negative balance leaves just the name, the balance and cancel.
        if (balanceAmount > 0) {
            Container table = new Container(new BorderLayout());
            Container remaining = new Container(new BorderLayout());

            Label amountDue = new Label(Selnoto.getResourceBundle().getString("AMOUNT_DUE"));
            Label remainingBalance = new Label(Selnoto.getResourceBundle().getString("REMAINING_BALANCE"));

            Label chargeValue = new Label(Utilities.formatCurrency(Long.valueOf(FormManager.getCheckedOutOrder().getBalanceDue())));
            Label remainingValue = new Label(Utilities.formatCurrency(Long.valueOf(0L)));

            SelnotoButton submit = new SelnotoButton.Builder()
                .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                .setFontColor(Utilities.WHITE)
                .setIcon("pay")
                .setText(Selnoto.getResourceBundle().getString("PAY").toUpperCase())
                .addActionListener(l -> {
                    submit();
                })
                .setMargin(0, 0, margin, 0)
                .build();

            amountDue.getAllStyles().setFont(font2);
            amountDue.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);

            remainingBalance.getAllStyles().setFont(font2);
            remainingBalance.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
            
            chargeValue.getAllStyles().setFont(font2);
            chargeValue.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
            
            remainingValue.getAllStyles().setFont(font2);
            remainingValue.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);

            table.getAllStyles().setMargin(margin, margin, 0, 0);
            remaining.getAllStyles().setMargin(margin, margin, 0, 0);

            // The remaining balance is clamped at zero: a balance of 5000 with 2400 due shows
            // 2600, while a balance of 1000 with 2400 due shows 0 rather than a negative amount.
            remainingValue.setText(Utilities.formatCurrency(Math.max(0L, balanceAmount - FormManager.getCheckedOutOrder().getBalanceDue())));

            table.add(BorderLayout.WEST, amountDue);
            table.add(BorderLayout.EAST, chargeValue);
            remaining.add(BorderLayout.WEST, remainingBalance);
            remaining.add(BorderLayout.EAST, remainingValue);

            content.addAll(table, divider, remaining);
            box.add(submit);
            // Gives cancel and pay matching sizes once both sit in the centred row.
            setSameSize(cancel, submit);
        }
        content.getAllStyles().setMargin(margin * 2, margin * 2, margin * 2, margin * 2);

        add(BorderLayout.CENTER, content);
        add(BorderLayout.SOUTH, box);
        // Assigned last, but it is read only in submit(), which runs from the pay button after
        // construction has finished.
        this.customer = customer;
    }
    
    public NewPaymentInfo getNewPaymentInfo() {
        return newPaymentInfo;
    }
    
    /**
     * Asks the server for a payment of type PAYMENT_BILL on the checked-out order. Tendered is set to
     * subtotal + final surcharge + gratuity + tip, for example 2000 + 100 + 0 + 300 = 2400.
     * Returns null if the request throws or the reply is not a NewPaymentInfo.
     */
    private NewPaymentInfo createNewPaymentInfo() {
        NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
        newPaymentInfo.setType(Payment.PAYMENT_BILL);
        
        NewPaymentInfo result = null;
        try {
            Mappable mappable = 
                    FormManager.WSSERVICE
                        .postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", newPaymentInfo)
                        .getMappable();
            
            if (mappable instanceof NewPaymentInfo) {
                newPaymentInfo = (NewPaymentInfo)mappable;
                newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() +
                                           newPaymentInfo.getFinalSurcharge() +
                                           newPaymentInfo.getGratuity() +
                                           newPaymentInfo.getTip());
                result = newPaymentInfo;
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return result;
    }
    
    private void submit() {
        NewPaymentInfo payment = createNewPaymentInfo();
        
        if (payment != null) {
            // The customer id and the short name are attached only to a successful reply; a null
            // reply is stored as is.
            payment.setCustomer(customer.getId());
            payment.setName(customer.getName());
        }
        
        newPaymentInfo = payment;
        
        // The close happens whether or not the request succeeded, so the caller must handle a null
        // result.
        Utilities.close(this);
    }

    /**
     * Returns the value submit() stored before show() returned, or null when the modal was
     * cancelled or the payment request failed.
     */
    public static NewPaymentInfo show(Customer customer) {
        GiftSummary summary = new GiftSummary(customer);
        new Modal(Selnoto.getResourceBundle().getString("GIFT_CARD"), summary).show();
        return summary.getNewPaymentInfo();
    }
}
