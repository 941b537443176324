/*
 * Customer that can query a remote account balance and transfer money between two customer
 * accounts. Both static operations look up the bill payment type's URL, send store and customer
 * ids as string parameters through a CustomerClient, and read the result from a temporary Payment
 * that is released afterwards. A missing or empty URL means no request is made.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.HashMap;
import java.util.Map;

public class Customer extends com.selnoto.Customer implements SettableId {
    public Customer() {
    }
    
    public Customer(long id) {
        this.id = id;
    }
    
    /**
     * An id of -1 is ignored, keeping the existing id.
     */
    public void setId(long id) {
        if(id != -1) {
            this.id = id;
        }
    }
    
    public void resetUpdated() {
        updated = false;
    }
    
    public Long getBalance(Store store) throws Exception {
        return getBalance(store, getId());
    }
    
    /**
     * Returns null when no URL is configured or the client reports no success; otherwise the
     * balance the client set on the payment. Exceptions from the URL lookup or client propagate,
     * but the payment is still released in the finally block.
     */
    public static Long getBalance(Store store, long id) throws Exception {
        Long result = null;
        Payment payment = null;
        Map<String, String> parameters = new HashMap();
        String url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_BILL);
        try {
            if(url != null && url.length() > 0) {
                CustomerClient client = new CustomerClient();
                payment = new Payment(null);
                payment.setType(Payment.PAYMENT_BILL);
                parameters.put("STORE_ID", Long.toString(store.getId()));
                parameters.put("CUSTOMER_ID", Long.toString(id));
                if(client.getBalance(url, parameters, store, payment).isSuccess()) {
                    result = payment.getBalance();
                }
            }            
        }finally {
            if(payment != null) {
                payment.release();
            }
        }
        return result;
    }
    
    /**
     * Returns true only when the request succeeds and the payment is approved; otherwise status
     * carries the error. A failed URL lookup stores its exception message and skips the transfer;
     * a client exception is logged and reported as PAYMENT_ERROR with the exception attached.
     */
    public static boolean transfer(Store store, Terminal terminal, User user, long sourceId, long destinationId, long amount, String reference, Status status) {
        ResourceBundle bundle = Selnoto.getResourceBundle();
        Map<String, String> parameters = new HashMap();
        Payment payment = null;
        String url = null;
        boolean success = false;
        try {
            url = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_BILL);
        }catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        if(url != null && url.length() > 0) {
            CustomerClient client = new CustomerClient();
            // The amount travels as the subtotal of a deposit payment with zero surcharge,
            // gratuity and tip.
            payment = new Payment();
            payment.setType(Payment.PAYMENT_DEPOSIT_ON_TS);
            payment.setSubTotal(amount);
            payment.setSurcharge(0);
            payment.setGratuity(0);
            payment.setTip(0);
            payment.setCreatedBy(user);
            payment.setTerminal(terminal);
            parameters.put("STORE_ID", Long.toString(store.getId()));
            parameters.put("SOURCE_CUSTOMER_ID", Long.toString(sourceId));
            parameters.put("DESTINATION_CUSTOMER_ID", Long.toString(destinationId));
            // The creating user's id is sent, so user must not be null.
            parameters.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
            parameters.put("REFERENCE", reference);
            parameters.put("TYPE", Integer.toString(payment.getType()));

            try {
                if(client.transfer(url, parameters, store, payment).isSuccess()) {
                    // A successful request can still be declined; the payment's response message
                    // then explains why.
                    if(!payment.isApproved()) {
                        status.setError(true);
                        status.setMessage(payment.getResponseMsg());
                    }else {
                        success = true;
                    }
                }else {
                    status.setError(true);
                    status.setMessage(payment.getResponseMsg());
                }
            }catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(bundle.getString("PAYMENT_ERROR"));
                status.setException(e);
            }
        }
        // Released on every path that created the payment.
        if(payment != null) {
            payment.release();
        }
        return success;
    }
}
