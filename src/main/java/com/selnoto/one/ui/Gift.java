/*
 * Gift-card menu: a vertical column of buttons to activate a card, add balance, check balance and,
 * for most gift handlers, transfer balance. Each action builds a NewPaymentInfo, either from a
 * numpad amount when the store's terminal handles gift payments or from a GiftForm prompt. It then
 * posts that object to a web-service endpoint while a processing overlay is shown. Activation and
 * add-balance take the returned Order as the current order and then either reopen this menu or go
 * to the order screen. show() is the entry point and wraps a new instance in a Modal.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.Payment;
import com.selnoto.db.Mappable;
import com.selnoto.host.PaymentCardData;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Status;

public class Gift extends Container {
    
    /**
     * Evaluated once per instance when it is constructed; for all four actions it chooses terminal
     * input (numpad amount or bare payment type) over GiftForm card entry.
     */
    private final boolean usePaymentTerminal = Manager.getTerminal().isSupportedByPaymentTerminal(Manager.getStore(), Payment.PAYMENT_GIFT);
    /**
     * Stays null when the gift handler is one of the excluded classes; the constructor's null
     * check then leaves the transfer button out.
     */
    private SelnotoButton transfer = null;
    
    public Gift() {
        super(BoxLayout.y());

        // Template handed to each button's own Builder so all buttons share the bottom text
        // position.
        SelnotoButton.Builder builder = new SelnotoButton.Builder().setTextPosition(BOTTOM);
        SelnotoButton activate = new SelnotoButton.Builder(builder).
                setText(Selnoto.getResourceBundle().getString("ACTIVATE").toUpperCase()).
                setIcon("open").
                addActionListener(evt -> activate()).
                build();
        SelnotoButton addBalance = new SelnotoButton.Builder(builder).
                setText(Selnoto.getResourceBundle().getString("ADD_BALANCE").toUpperCase()).
                setIcon("plus").
                addActionListener(evt -> addBalance()).
                build();
        SelnotoButton getBalance = new SelnotoButton.Builder(builder).
                setText(Selnoto.getResourceBundle().getString("GET_BALANCE").toUpperCase()).
                setIcon("ok").
                addActionListener(evt -> getBalance()).
                build();

        // These gift handlers do not support balance transfers
        if (!Manager.getGiftPaymentHandler().getClass().getName().equals("com.selnoto.host.factor4.PaymentHandler") &&
                ! Manager.getGiftPaymentHandler().getClass().getName().equals("com.selnoto.host.mercury.GiftHandler")) {
            // The match is on the exact class name string, so only those two handler classes lose
            // the transfer button.
            transfer = new SelnotoButton.Builder(builder).
                    setText(Selnoto.getResourceBundle().getString("TRANSFER_BALANCE").toUpperCase()).
                    setIcon("move").
                    addActionListener(evt -> transfer()).
                    build();
        } 
        
        // Buttons stack top to bottom in the order they are passed.
        if (transfer != null) {
            addAll(activate, addBalance, getBalance, transfer);
        } else {
            addAll(activate, addBalance, getBalance);
        }
        
    }
    
    /**
     * Activates a gift card; a null paymentInfo at any step means cancelled or rejected, and no
     * request is sent.
     */
    private void activate() {
        boolean orderKept = false;
        NewPaymentInfo paymentInfo;
        if (usePaymentTerminal) {
            // The numpad starts at 0, and its title joins the localized GIFT and ACTIVATE strings;
            // a null result means the user cancelled.
            Long amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("GIFT") + " (" + Selnoto.getResourceBundle().getString("ACTIVATE") + ")", 0L);
            if (amount != null) {
                // Zero or negative input, e.g. 0, shows a notification and sets paymentInfo to
                // null, so nothing is posted.
                if (amount > 0L) {
                    paymentInfo = new NewPaymentInfo();
                    paymentInfo.setType(Payment.PAYMENT_GIFT);
                    paymentInfo.setSubTotal(amount);
                } else {
                    new Notification(Selnoto.getResourceBundle().getString("GIFT"), Selnoto.getResourceBundle().getString("AMOUNT_GREATER_THAN_ZERO")).show();
                    paymentInfo = null;
                }
            } else {
                paymentInfo = null;
            }
        } else {
            // Without terminal support, GiftForm in ACTIVATE mode supplies the payment details, or
            // null on cancel.
            paymentInfo = GiftForm.show( Selnoto.getResourceBundle().getString("ACTIVATE"), new GiftForm(GiftForm.ACTIVATE));
        }
        if (paymentInfo != null) {
            // The overlay goes up before the blocking request, and the finally block removes it
            // even when the request throws.
            AsyncModal.showProcessing();
            try {
                // The timeout comes from the PAYMENT_TRANSACTION_TIMEOUT parameter, 30000 if
                // unset; the response's runtime type decides what happens next.
                Mappable mappable = FormManager.WSSERVICE.postRequest("/ui/payment/activate", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), paymentInfo).getMappable();
                if (mappable instanceof Order) {
                    Order order = (Order)  mappable;
                    // Read before setOrder so it reflects whether a checked-out order existed
                    // before this response.
                    orderKept = FormManager.getCheckedOutOrder() != null;
                    FormManager.setOrder(order);                    
                    // This menu closes first; when an order was kept, show() opens a fresh gift
                    // menu, otherwise the order screen takes over.
                    Utilities.close(this);
                    if (orderKept) {
                        show();
                    } else {
                        FormManager.orderScreen();
                    }
                    
                } else if (mappable instanceof Status) {
                    Status status = (Status) mappable;
                }
                
            } catch(Exception e) {
                // Failures are only logged; the user sees the overlay disappear with no message.
                Log.e(e);
                
            } finally {
                AsyncModal.disposeProcessing();
            }
        }        
    }
    
    /**
     * Same flow as activate(), but it posts to the addBalance endpoint, and GiftForm is called
     * with a title only, without a mode.
     */
    private void addBalance() {
        NewPaymentInfo paymentInfo;
        if (usePaymentTerminal) {
            Long amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("GIFT") + " (" + Selnoto.getResourceBundle().getString("ADD_BALANCE") + ")", 0L);
            if (amount != null) {
                // An amount of 0 or less aborts with the same notification as activation.
                if (amount > 0L) {
                    paymentInfo = new NewPaymentInfo();
                    paymentInfo.setType(Payment.PAYMENT_GIFT);
                    paymentInfo.setSubTotal(amount);
                } else {
                    new Notification(Selnoto.getResourceBundle().getString("GIFT"), Selnoto.getResourceBundle().getString("AMOUNT_GREATER_THAN_ZERO")).show();
                    paymentInfo = null;
                }
            } else {
                paymentInfo = null;
            }
        } else {
            paymentInfo = GiftForm.show( Selnoto.getResourceBundle().getString("ADD_BALANCE"));
        }
        
        if (paymentInfo != null) {
            AsyncModal.showProcessing();
            try {
                boolean orderKept = false;
                // Only an Order response changes state; any other result is ignored.
                Mappable mappable = FormManager.WSSERVICE.postRequest("/ui/payment/addBalance", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), paymentInfo).getMappable();
                if (mappable instanceof Order) {
                    Order order = (Order)  mappable;
                    orderKept = FormManager.getCheckedOutOrder() != null;
                    FormManager.setOrder(order);                    
                    Utilities.close(this);
                    if (orderKept) {
                        show();
                    } else {
                        FormManager.orderScreen();
                    }
                    
                }
                
            } catch(Exception e) {
                Log.e(e);
                
            } finally {
                AsyncModal.disposeProcessing();
            }
        }        
    }
    
    /**
     * On the terminal path only the payment type is sent, with no amount and no numpad prompt.
     */
    private void getBalance() {
        NewPaymentInfo paymentInfo;
        if (usePaymentTerminal) {
            paymentInfo = new NewPaymentInfo();
            paymentInfo.setType(Payment.PAYMENT_GIFT);
        } else {
            paymentInfo = GiftForm.show( Selnoto.getResourceBundle().getString("GET_BALANCE"), new GiftForm(GiftForm.CHECK_BALANCE));
        }
        if (paymentInfo != null) {
            AsyncModal.showProcessing();
            try {
                Mappable mappable = FormManager.WSSERVICE.postRequest("/ui/payment/balance", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), paymentInfo).getMappable();
                if (mappable instanceof Status) {
                    Status status = (Status) mappable;   
                    // A balance is shown only for a successful status with a non-empty message;
                    // failures and empty messages produce no feedback.
                    if (status.isSuccess()) {
                        if (status.getMessage() != null && !status.getMessage().isEmpty()) {
                            new Notification(Selnoto.getResourceBundle().getString("BALANCE"), status.getMessage()).show();
                        }
                    }
                }
                
            } catch(Exception e) {
                Log.e(e);
                
            } finally {
                AsyncModal.disposeProcessing();
            }
        }        
    }

    /**
     * Transfers balance from one card to another; the request carries the source in the From
     * fields and the destination in the regular fields.
     */
    private void transfer() {
        NewPaymentInfo paymentInfo;
        if (usePaymentTerminal) {
            paymentInfo = new NewPaymentInfo();
            paymentInfo.setType(Payment.PAYMENT_GIFT);
            // The terminal path fills the From fields with the number "1" and a new
            // PaymentCardData object instead of prompting.
            paymentInfo.setNumberFrom("1");
            paymentInfo.setPaymentCardDataFrom(new PaymentCardData());
        } else {
            // Two CHECK_BALANCE prompts run in turn, first the source card, then the destination;
            // cancelling either one sets paymentInfo to null.
            paymentInfo = GiftForm.show( Selnoto.getResourceBundle().getString("TRANSFER_FROM"), new GiftForm(GiftForm.CHECK_BALANCE));
            if (paymentInfo != null) {
                NewPaymentInfo paymentInfoTo = GiftForm.show(Selnoto.getResourceBundle().getString("TRANSFER_TO"), new GiftForm(GiftForm.CHECK_BALANCE));
                if (paymentInfoTo != null) {
                    // The source's number and card data must be copied into the From fields before
                    // they are overwritten with the destination's values.
                    paymentInfo.setNumberFrom(paymentInfo.getNumber());
                    paymentInfo.setPaymentCardDataFrom(paymentInfo.getPaymentCardData());
                    paymentInfo.setNumber(paymentInfoTo.getNumber());
                    paymentInfo.setPaymentCardData(paymentInfoTo.getPaymentCardData());
                } else {
                    paymentInfo = null;
                }
            }
        }
        
        if (paymentInfo != null) {
            AsyncModal.showProcessing();
            try {
                // The response is discarded, so a transfer changes neither the order nor the
                // screen and shows no message.
                FormManager.WSSERVICE.postRequest("/ui/payment/transfer", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), paymentInfo).getMappable();
                
            } catch(Exception e) {
                Log.e(e);
                
            } finally {
                AsyncModal.disposeProcessing();
            }
        }        
        
    }

    
    /**
     * Each call builds a new Gift, so the transfer button and the terminal flag are re-evaluated
     * every time.
     */
    public static void show() {
        new Modal(Selnoto.getResourceBundle().getString("MAIN_MENU_GIFT"), new Gift()).show();
    }
    
}
