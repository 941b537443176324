/*
 * Lets the user edit the payments of the checked-out order. Each payment has labels, keyed by its
 * remote id, that hold the edited subtotal, surcharge, gratuity, tip and total, while the
 * PaymentInfo list keeps the values last received. The amount, gratuity and tip actions read a
 * numpad value into a label and cap auth-only amounts. They then post the edited values to the
 * verify endpoint and recompute the totals, which sets the modified flag and hands the sums to the
 * subclass's update. The close, logout, new-payment and send actions first push pending edits
 * through adjustPayments, which posts one adjust request per changed payment.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.Layout;
import com.selnoto.Payment;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.Home;
import com.selnoto.one.ui.desktop.OrderPayment;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.ui.mobile.PaymentScreen;
import com.selnoto.one.ui.mobile.PaymentsScreen;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class PaymentsAdapter extends Container implements RequiresOrder {

    /**
     * Payments iterated by adjustPayments and refreshTotals; it must be non-null, and each entry's
     * remote id must have labels in the amounts, gratuities and tips maps, or those loops throw.
     */
    protected ArrayList<PaymentInfo> payments;
    protected String terminal;
    /**
     * Remote ids the user confirmed to finalize at their current amount; such a payment counts as
     * changed even when its labels match, and adjustPayments removes the id only after its adjust
     * succeeds.
     */
    protected final HashSet<String> updated = new HashSet<String>();
    /**
     * Label maps keyed by payment remote id; verifyChange reads all five, while adjustPayments and
     * refreshTotals read only the amount, gratuity and tip labels.
     */
    protected final HashMap<String, Label> amounts = new HashMap<String, Label>();
    protected final HashMap<String, Label> surcharges = new HashMap<String, Label>();
    protected final HashMap<String, Label> gratuities = new HashMap<String, Label>();
    protected final HashMap<String, Label> tips = new HashMap<String, Label>();
    protected final HashMap<String, Label> totals = new HashMap<String, Label>();
    /**
     * Payment info keyed by remote id; verifyChange reads only the remote id from it to build its
     * request.
     */
    protected final HashMap<String, PaymentInfo> info = new HashMap<String, PaymentInfo>();        
    protected final ResourceBundle resource = ResourceBundle.getInstance();
    protected final int m = Utilities.getMargin();
    /**
     * True when any non-voided payment's labels differ from its PaymentInfo or its id is in
     * updated; refreshTotals recomputes it, and adjustPayments clears it only when every request
     * was sent.
     */
    protected boolean modified = false;

    public PaymentsAdapter(Layout layout) {
        super(layout);
    }    
    
    /**
     * Prompts with the order's balance due as default; a null result means the numpad was
     * dismissed, so no label or flag changes.
     */
    protected void amount(Label amountLabel, Label gratuityLabel, PaymentInfo info) {
        Long amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("AMOUNT"), FormManager.getCheckedOutOrder().getBalanceDue());
        
        if (amount != null) {
            amountLabel.setText(Formatter.formatCurrency(amount));
            // An amount equal to the current subtotal leaves the labels unchanged, so confirming
            // adds the id to updated so that adjustPayments still sends it and refreshTotals keeps
            // modified true.
            if (amount == info.getSubTotal()) {
                 if (Options.yesNo(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("FINALIZE_AMOUNT_CONFIRM", new String[]{amountLabel.getText()}))) {
                     modified = true;
                     updated.add(info.getRemoteId());
                 } 
            }
            // The cap runs before verifyChange so that the verify request carries the capped
            // amount and gratuity.
            verifyAuthOnlyAmountAndGratuity(amountLabel, gratuityLabel, info); 
            verifyChange(info.getRemoteId());
        }
    }
    
    protected void gratuity(Label amountLabel, Label gratuityLabel, PaymentInfo info) {
        // Defaults to the gratuity label's current value; a null result leaves everything
        // unchanged.
        Long amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("GRATUITY"), Formatter.parseAmount(gratuityLabel.getText()));

        if (amount != null) {
            gratuityLabel.setText(Formatter.formatCurrency(amount));
            verifyAuthOnlyAmountAndGratuity(amountLabel, gratuityLabel, info);  
            verifyChange(info.getRemoteId());
        }
    }    
    
    protected void tip(Label amountLabel, Label gratuityLabel, Label tipLabel, PaymentInfo info) {
        // The tip label is not passed to the auth-only check, which adjusts only the amount and
        // gratuity labels.
        Long amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("TIP"), Formatter.parseAmount(tipLabel.getText()));

        if (amount != null) {
            tipLabel.setText(Formatter.formatCurrency(amount));
            verifyAuthOnlyAmountAndGratuity(amountLabel, gratuityLabel, info);
            verifyChange(info.getRemoteId());
        }
    }    

    // Auth-only payments may not exceed the balance due; any excess is moved into the gratuity still owed
    private void verifyAuthOnlyAmountAndGratuity(Label amountLabel, Label gratuityLabel, PaymentInfo info) {
        if (info.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            long amount = Formatter.parseAmount(amountLabel.getText());
            // Example: with a balance due of 100, gratuity 15 and 5 already paid, gratuityDue is
            // 10 and the cap is 90. Entering 95 sets the amount to 90 and the gratuity to 5.
            // Entering 120 gives a diff of 30, so the gratuity is capped at 10.
            if (amount > (FormManager.getCheckedOutOrder().getBalanceDue() - (FormManager.getCheckedOutOrder().getGratuity() - FormManager.getCheckedOutOrder().getGratuityPaid())) ) {
                long gratuityDue = FormManager.getCheckedOutOrder().getGratuity() - FormManager.getCheckedOutOrder().getGratuityPaid();
                long balanceWithoutGratuity = FormManager.getCheckedOutOrder().getBalanceDue() - gratuityDue;
                long diff = amount - balanceWithoutGratuity;
                amountLabel.setText(Formatter.formatCurrency(balanceWithoutGratuity));
                gratuityLabel.setText(Formatter.formatCurrency(diff < gratuityDue ? diff : gratuityDue));
            }
        }
    }
    
    /**
     * Pending edits are adjusted with showOrder true, so the order screen is shown if any adjust
     * succeeds. closeOrder runs whether or not the adjust succeeded, and the processing modal is
     * disposed in the finally block even if it throws.
     */
    protected void close() {
        if (modified) {            
            adjustPayments(true);
        }

        AsyncModal.showProcessing();
        try {
            FormManager.closeOrder();
        } finally {
            AsyncModal.disposeProcessing();
        }        
    }
 
    /**
     * Pending edits are sent without showing the order screen before logging out.
     */
    protected void logout() {
        if (modified) {            
            adjustPayments(false);
        }
        
        FormManager.logout();        
    }    
    
    /**
     * Saves pending edits, then opens the single-payment screen: the mobile one in MOBILE mode,
     * the desktop one in any other mode.
     */
    protected void newPayment() {
        if (modified) {            
            adjustPayments(false);
        }
        
        if (FormManager.getMode() == FormManager.MOBILE) {
            FormManager.show(new PaymentScreen());
        } else {
            FormManager.show(new OrderPayment());
        }
    }    
    
    /**
     * Unlike the other navigation actions, this one does not send edits; with modified set, it
     * leaves only after the user agrees to discard them.
     */
    protected void orderDetails() {        
        if (!modified || Options.yesNo(Selnoto.getResourceBundle().getString("PAYMENT"), Selnoto.getResourceBundle().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS"))) {
            FormManager.orderScreen();
        }
    }
    
    protected void send() {
        if (modified) {            
            adjustPayments(false);
        }
        
        FormManager.checkInOrder();        
    }
    
    /**
     * Passing confirm as false skips the discard prompt. Returns true only when cancelOrder
     * succeeded, and by then cancelled() has already run.
     */
    protected boolean cancel(boolean confirm) {
        boolean result = false;
        
        if (!confirm || !modified || Options.yesNo(Selnoto.getResourceBundle().getString("PAYMENT"), Selnoto.getResourceBundle().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS"))) {
            AsyncModal.showProcessing();
            try {
                if (FormManager.cancelOrder()) { 
                    cancelled();
                    result = true;
                }
            } finally {
                AsyncModal.disposeProcessing();
            }        
        }
        
        return result;
    }
 
    /**
     * Default post-cancel navigation; subclasses may override it.
     */
    protected void cancelled() {
        FormManager.show(new Home());
    }    
    
    /**
     * Runs only when isGranted returns non-null. The entered amount is added to the subtotal (50
     * plus 20 sends 70), with tip and gratuity zeroed and the incremental flag set. If the adjust
     * fails, the subtotal and flag are put back.
     */
    protected void incrementPayment(PaymentInfo info) {
         if (FormManager.isGranted("INCREMENT_AUTH_ONLY") != null) {         
            Long amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("AMOUNT"), 0L);
            long original = info.getSubTotal();
            // A null or non-positive amount sends nothing.
            if (amount != null && amount > 0) {
                info.setSubTotal(original + amount);
                info.setTip(0L);
                info.setGratuity(0L);
                info.setIncrementalAuth(true);
                AsyncModal.showProcessing();
                try {
                    if (!adjustPayment(info)) {
                        info.setSubTotal(original);                   
                        info.setIncrementalAuth(false);
                    }
                } finally {
                    AsyncModal.disposeProcessing();
                }                 
            }
        }
    }
    
    protected void printPayment(PaymentInfo info) {
        switch (info.getType()) {
            // PAYMENT_EXT_DEBIT and PAYMENT_EXT_CREDIT only show a reprint notice; every other type
            // goes to the receipt printer.
            case Payment.PAYMENT_EXT_DEBIT:
                new Notification(resource.getString("PRINT"), resource.getString("EXT_DEBIT_REPRINT")).show();
                break;
            case Payment.PAYMENT_EXT_CREDIT:
                new Notification(resource.getString("PRINT"), resource.getString("EXT_CREDIT_REPRINT")).show();
                break;
            default:
                // Every other type prints a receipt for this payment, identified by the
                // checked-out order's remote id and the payment's remote id.
                PrintReceipt.show(FormManager.getCheckedOutOrder().getRemoteId(), info.getRemoteId());                
        }
    }

    protected void voidPayment(PaymentInfo info) {
        
        // Nothing happens unless the user confirms the void.
        if (Options.yesNo(Selnoto.getResourceBundle().getString("VOID_PAYMENT"), Selnoto.getResourceBundle().getString("VOID_PAYMENT_CONFIRM"))) {
            
            Log.p("SHOWING VOID PAYMENT PROCESSING MODAL");
            AsyncModal.showProcessing();
            try {
                // Order-change handling is switched off for the duration of the request and
                // restored in the inner finally, even if the request throws.
                FormManager.setHandleOrderChange(false);
                try {
                    ResponseEventMessage message = FormManager.WSSERVICE.postRequest("/ui/payment/cancel", 
                            Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), new Mappable[] { info });
                    // A null response, a non-Status payload or an unsuccessful status leaves the
                    // screen as it is; only the modal is disposed.
                    if (message != null && message.getMappable() instanceof Status) {
                        Status status = (Status) message.getMappable();
                        if (status.isSuccess()) {
                            Log.p("****** VOID SUCCESS ******");
                            Log.p("****** MINIMIZED = " + Display.getInstance().isMinimized() + " ******");
                            Utilities.handlePrint(message, FormManager.getCheckedOutOrder().getRemoteId(), false); // Print voided payment request
                            
                            // When the status carries an updated order, it replaces the current
                            // one and the payments list is reopened; otherwise the app returns
                            // home.
                            if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                                Log.p("SETTING ORDER AND REFRESHING SCREEN");
                                com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order) status.getStatus();
                                FormManager.setOrder(order);
                                // MOBILE mode uses the mobile screens, any other mode the desktop ones.
                                if (FormManager.getMode() == FormManager.MOBILE) {
                                    FormManager.show(new PaymentsScreen());
                                } else {
                                    FormManager.show(new OrderPayments());
                                }
                            } else {
                                Log.p("****** GOING HOME ******");
                                FormManager.home();
                            }
                        }
                    }
                } finally {
                    FormManager.setHandleOrderChange(true);
                }         
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                Log.p("DISPOSING VOID PAYMENT PROCESSING MODAL");
                AsyncModal.disposeProcessing();
            }
        }        

    }
    
    /**
     * Works in two passes: first it collects a request for each payment whose labels differ or
     * whose id is in updated, then it sends them in order. Returns true if at least one adjust
     * succeeded.
     */
    protected boolean adjustPayments(boolean showOrder) {
        boolean result = false;
        boolean tipChanged = false;
        boolean allSent = true;
        AsyncModal.showProcessing();
        try {
            FormManager.setHandleOrderChange(false);
            try {            
                ArrayList<PaymentInfo> requests = new ArrayList<PaymentInfo>();
                
                for (PaymentInfo info : payments) {
                    Label amountLabel = amounts.get(info.getRemoteId());
                    Label gratuityLabel = gratuities.get(info.getRemoteId());
                    Label tipLabel = tips.get(info.getRemoteId());
                    long subTotal = Formatter.parseAmount(amountLabel.getText());
                    long gratuity = Formatter.parseAmount(gratuityLabel.getText());
                    long tip = Formatter.parseAmount(tipLabel.getText());
                    
                    // Once set, tipChanged stays true; it covers every payment in the list, not
                    // just those that end up being sent.
                    if (tipChanged || tip != info.getTip()) {
                        tipChanged = true;
                    }

                    if (subTotal != info.getSubTotal() || gratuity != info.getGratuity() || tip != info.getTip() || updated.contains(info.getRemoteId())) {
                        PaymentInfo pinfo = new PaymentInfo();
                        pinfo.setRemoteId(info.getRemoteId());
                        pinfo.setSubTotal(subTotal);
                        pinfo.setGratuity(gratuity);
                        pinfo.setTip(tip);
                        requests.add(pinfo);
                    }
                }

                // Sending stops at the first failure, so later requests are not tried and modified
                // stays true. Successful ids leave updated, while the failed one stays there for a
                // later retry.
                for (PaymentInfo pinfo : requests) {
                    if (adjustPayment(pinfo)) {
                        updated.remove(pinfo.getRemoteId());
                        result = true;
                    } else {
                        allSent = false;
                        break;
                    }
                }                
            } finally {
                FormManager.setHandleOrderChange(true);
            }         
        } finally {
            AsyncModal.disposeProcessing();
        }    
        
        // The order screen is shown only if something was actually adjusted.
        if (result && showOrder) {
            FormManager.orderScreen();
        }
        
        // Did modified payment change tip
        if (result) {
            if (allSent) {
                modified = false;
            }
            // The order-close receipt is reprinted only when a tip changed and the store parameter
            // parses as true; parseBoolean gives false for null or any other text.
            if (tipChanged && Boolean.parseBoolean(Manager.getStore().getParam("PRINT_ORDER_CLOSE_RECEIPT_FOR_TIP"))) {
                FormManager.printOrder(FormManager.getCheckedOutOrder(), true);
            }
        }
        
        return result;
    }
    
    /**
     * Returns true only for a successful Status response. If that status carries an order, it
     * replaces the current order. Any exception is logged and yields false.
     */
    protected boolean adjustPayment(PaymentInfo request) {
        boolean result = false;
        try {
            ResponseEventMessage message = FormManager.WSSERVICE.postRequest("/ui/payment/adjust", 
                    Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), new Mappable[] { request });
            if (message != null && message.getMappable() instanceof Status) {
                Status status = (Status) message.getMappable();
                if (status.isSuccess()) {
                    Utilities.handlePrint(message, FormManager.getCheckedOutOrder().getRemoteId(), false); // Print adjusted payment request
                    if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                        com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order) status.getStatus();
                        FormManager.setOrder(order);
                    }
                    result = true;
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }    
        
        return result;
    }
    
    /**
     * A null or empty list gives false; so does a list where every surcharge is zero or less.
     */
    protected boolean hasSurcharge(ArrayList<PaymentInfo> payments) {
        if (payments != null) {
            for (PaymentInfo payment : payments) {
                if (payment.getSurcharge() > 0) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * A null or empty list gives false.
     */
    protected boolean hasIncrementalAuth(ArrayList<PaymentInfo> payments) {
        if (payments != null) {
            for (PaymentInfo payment : payments) {
                if (payment.isShowIncrementalAuth()) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Receives the sums from refreshTotals, the remaining balance, the modified flag, whether
     * voiding is allowed (the balance due is non-zero) and whether closing is allowed (from the
     * order).
     */
    protected abstract void update(long subTotal, long gratuity, long tip, long balance, boolean modified, boolean allowVoid, boolean allowClose);
    
    /**
     * Builds a request from the current labels. The server's verify response may return corrected
     * values, and only labels that differ from those values are rewritten. Expects all five labels
     * and the info entry to exist for remoteId.
     */
    protected void verifyChange(String remoteId) {
        PaymentInfo oldInfo = info.get(remoteId);
        Label amountLabel = amounts.get(remoteId);
        Label surchargeLabel = surcharges.get(remoteId);
        Label gratuityLabel = gratuities.get(remoteId);
        Label tipLabel = tips.get(remoteId);
        Label totalLabel = totals.get(remoteId);
        long subTotal = Formatter.parseAmount(amountLabel.getText());
        long surcharge = Formatter.parseAmount(surchargeLabel.getText());
        long gratuity = Formatter.parseAmount(gratuityLabel.getText());
        long tip = Formatter.parseAmount(tipLabel.getText());    
        
        PaymentInfo request = new PaymentInfo();
        request.setRemoteId(oldInfo.getRemoteId());
        request.setSubTotal(subTotal);
        request.setGratuity(gratuity);
        request.setTip(tip);
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/verify", new Mappable[] { request });
            if (response != null && response.getMappable() instanceof Status) {
                Status status = (Status) response.getMappable();

                if (status.getStatus() instanceof PaymentInfo) {
                    PaymentInfo info = (PaymentInfo) status.getStatus();
                    // This local variable shadows the info field; the total is computed from the
                    // server's values.
                    long total = info.getSubTotal() + info.getSurcharge() + info.getGratuity() + info.getTip();
                    
                    if (info.getSubTotal() != subTotal) {
                        amountLabel.setText(Formatter.formatCurrency(info.getSubTotal()));
                    }
                    if (info.getSurcharge() != surcharge) {
                        surchargeLabel.setText(Formatter.formatCurrency(info.getSurcharge()));
                    }                    
                    if (info.getGratuity() != gratuity) {
                        gratuityLabel.setText(Formatter.formatCurrency(info.getGratuity()));
                    }                    
                    if (info.getTip() != tip) {
                        tipLabel.setText(Formatter.formatCurrency(info.getTip()));
                    }
                    if (total != Formatter.parseAmount(totalLabel.getText())) {
                        totalLabel.setText(Formatter.formatCurrency(total));
                    }
                }
            }
            
        } catch (Exception ex) {
            Log.e(ex);
        }
        // Runs even when the request failed or returned nothing, so the total always equals the
        // four labels summed, e.g. 40 + 5 + 3 + 2 = 50.
        totalLabel.setText(Formatter.formatCurrency(Formatter.parseAmount(amountLabel.getText()) + Formatter.parseAmount(gratuityLabel.getText()) + Formatter.parseAmount(tipLabel.getText()) + Formatter.parseAmount(surchargeLabel.getText())));

        // Recomputing the totals also refreshes the modified flag, so the subclass sees whether
        // this edit left anything unsaved.
        refreshTotals();
    }
    
    /**
     * modified is reset first and then OR'd across every non-voided payment. Voided payments count
     * neither toward the sums nor toward modified.
     */
    protected void refreshTotals() {
        modified = false;
        long subTotal = 0;
        long gratuity = 0;
        long tip = 0;
        for (PaymentInfo pinfo : payments) {
            if (!pinfo.isVoided()) {
                Label amountLabel = amounts.get(pinfo.getRemoteId());
                Label gratuityLabel = gratuities.get(pinfo.getRemoteId());
                Label tipLabel = tips.get(pinfo.getRemoteId());
                long amount = Formatter.parseAmount(amountLabel.getText());
                long amountGratuity = Formatter.parseAmount(gratuityLabel.getText());
                long amountTip = Formatter.parseAmount(tipLabel.getText());
                // PAYMENT_CREDIT_AUTH_ONLY payments are left out of the sums but can still set modified.
                if (pinfo.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    subTotal += amount;
                    gratuity += amountGratuity;
                    tip += amountTip;
                }
                modified = modified || amount != pinfo.getSubTotal() || amountGratuity != pinfo.getGratuity() || amountTip != pinfo.getTip() || updated.contains(pinfo.getRemoteId()); 
            }
        }
        update(subTotal, gratuity, tip, 
               FormManager.getCheckedOutOrder().getBalanceDue() + FormManager.getCheckedOutOrder().getPaid() - subTotal - gratuity, 
               modified, 
               FormManager.getCheckedOutOrder().getBalanceDue() != 0, 
               FormManager.getCheckedOutOrder().isAllowClose());     
    }
    
}
