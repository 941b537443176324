/*
 * Shows a modal after an approved payment that asks for an email address to receive the receipt.
 * The send button is enabled only while the input passes the email check on each edit. sendEmail
 * checks the address again and makes sure the order's customer record has an email, either by
 * filling a blank address or by creating a customer and attaching it to the order. It then queues
 * the receipt with the email manager and closes. Skip just disposes the modal.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

public class CustomerPaymentEmail extends Modal {
    private final int margin = Utilities.getMargin();
    
    public CustomerPaymentEmail() {
        super(Selnoto.getResourceBundle().getString("PAYMENT_APPROVED"));
        
        Container cont1 = new Container(new BorderLayout());
        Container cont2 = new Container(BoxLayout.y());
 
        SpanLabel label = new SpanLabel(Selnoto.getResourceBundle().getString("ENTER_EMAIL_FOR_RECEIPT"));
        SelnotoInput email = new SelnotoInput(SelnotoInput.STRING);
        
        SelnotoButton cancel = SelnotoButton.Builder.cancel()
            .addActionListener(e -> dispose())
            .setText(Selnoto.getResourceBundle().getString("SKIP").toUpperCase())
            .build();
 
        SelnotoButton send = SelnotoButton.Builder.send()
            .setBgColor(0x0890C7)
            .build();
        
        Style s = label.getTextAllStyles();
        s.setFont(Utilities.font(Configuration.getLargeFontSize()));
        s.setFgColor(Utilities.FONT_COLOR);
        // The field's text is read at click time, not when the listener is attached.
        send.addActionListener(e -> sendEmail(email.getText(), email, send));
        email.addDataChangedListener((t, i) -> validateEmail(email.getText(), send, email));
        
        // The button starts disabled because the field starts empty; validateEmail enables it
        // later.
        send.setEnabled(false);
        
        cont2.addAll(label, email);
        cont1.add(BorderLayout.CENTER, cont2);
        cont1.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel, send));
        
        setContent(cont1);
    }
    
    private void sendEmail(String email, SelnotoInput input, SelnotoButton send) {
        // If any of these checks fails, including when no email manager exists, the user sees the
        // invalid-email notification even when the address itself is well formed.
        if (email != null && !email.isEmpty() && Utilities.isEmail(email) && Manager.getEmailManager() != null) {
            // Each showProcessing here is paired with a disposeProcessing in a finally block; this
            // outer one is closed at the end of the try.
            AsyncModal.showProcessing();
            try {
                Customer customer = FormManager.getCheckedOutOrder().getCustomer();
                if (customer != null) {
                    // An existing customer address is never overwritten. In that case the receipt
                    // goes to the typed address while the record keeps its own.
                    if (customer.getEmailAddress() == null || customer.getEmailAddress().isEmpty()) {
                        customer.setEmailAddress(email);
                        AsyncModal.showProcessing();
                        try {
                            // A failed save is only logged; the receipt is still queued below.
                            FormManager.WSSERVICE.putRequest("/ui/customer", customer);
                        } catch (Exception e) {
                            Log.e(e);
                        } finally {
                            AsyncModal.disposeProcessing();
                        }
                    }
                } else {
                    // The new customer uses the email as its display name, with blank first and
                    // last names.
                    customer = new Customer();
                    customer.setFirstName("");
                    customer.setLastName("");
                    customer.setName(email);
                    customer.setEmailAddress(email);
                    AsyncModal.showProcessing();
                    try {
                        // The reply may be the Customer itself or a Status wrapping it. In either
                        // case the returned customer is attached to the order through UpdateOrder,
                        // and any other reply leaves the order unchanged.
                        Mappable res = FormManager.WSSERVICE.putRequest("/ui/customer", customer).getMappable();
                        if (res instanceof Customer) {
                            Customer c = (Customer)res;
                            final UpdateOrder updateOrder = new UpdateOrder();
                            updateOrder.setCustomer(c);
                            FormManager.updateOrder(updateOrder);
                        } else if (res instanceof Status) {
                            Status s = (Status)res;
                            res = s.getStatus();
                            if (res instanceof Customer) {
                                Customer c = (Customer)res;
                                final UpdateOrder updateOrder = new UpdateOrder();
                                updateOrder.setCustomer(c);
                                FormManager.updateOrder(updateOrder);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    } finally {
                        AsyncModal.disposeProcessing();
                    }
                }                    
                // This runs whether or not the customer save succeeded. An exception here skips
                // the button change and close, but the finally still removes the processing
                // indicator.
                Manager.getEmailManager().addOrderReceipt(email, FormManager.getCheckedOutOrder().getRemoteId());
                send.setText("SENT");
                send.setIcon("ok");
                Utilities.close(this);                    
            } finally { 
                AsyncModal.disposeProcessing();
            }
        } else {
            Notification n = new Notification(
                Selnoto.getResourceBundle().getString("ERROR"), 
                Selnoto.getResourceBundle().getString("INVALID_EMAIL")
            );
            n.show();
        }        
    }
    
    private void validateEmail(String email, SelnotoButton send, SelnotoInput field) {
        // Only the button state follows the field. sendEmail repeats the check together with its
        // other conditions.
        send.setEnabled(Utilities.isEmail(email));
    }
}
