/*
 * Queues an email and an SMS alert for a voided payment. It checks no amount, so every call with
 * the alert enabled and an email manager present queues the messages. Subject and body come from
 * the superclass texts for the user's locale. getString fills them with the configured parameters
 * plus details of the payment and its order: names, who created and voided it, amounts, and the
 * reference, card number and approval fields. Unlike the order alerts, no printed order is
 * appended, so email and SMS bodies differ only in the template text.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Hashtable;

public class AlertPaymentVoided extends com.selnoto.alert.AlertPaymentVoided implements SettableId {

    /**
     * A fresh AlertSystemParams is handed to the superclass for this instance.
     */
    public AlertPaymentVoided() {
        super(new AlertSystemParams());
    }

    /**
     * -1 keeps the current id; other values replace it.
     */
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    /**
     * this.user must be a User, since it is cast to find the locale.
     */
    public String getSubject(Store store, Payment payment, boolean sms) {
        return getString(super.getSubject(Selnoto.getResourceBundleLocale((User) this.user), sms), store, payment);
    }

    public String getBody(Store store, Payment payment, boolean sms) {
        return getString(super.getBody(Selnoto.getResourceBundleLocale((User) this.user), sms), store, payment);
    }

    /**
     * Configured parameters are copied first and then overridden by any of the fixed payment keys
     * below.
     */
    public String getString(String text, Store store, Payment payment) {
        Hashtable<String, String> parameters = new Hashtable<>();
        for (String key : params.getParamKeySet()) {
            parameters.put(key, params.getParam(key));
        }

        parameters.put("STORE_NAME", store.getName());
        // The order name and id are both read through the payment's order, so the payment must be
        // linked to an order.
        parameters.put("ORDER_NAME", payment.getOrder().getName());
        parameters.put("ORDER_ID", Long.toString(payment.getOrder().getId()));
        // The payment name is resolved in the same user locale as the template text.
        parameters.put("NAME", payment.getPaymentName(Selnoto.getResourceBundleLocale((User) this.user)));
        // CREATED_BY and VOIDED_BY use toString on the returned objects, so both must be set when
        // the alert is sent.
        parameters.put("CREATED_BY", payment.getCreatedBy().toString());
        parameters.put("VOIDED_BY", payment.getVoidBy().toString());
        // Each amount goes through Formatter.formatAmount, so sub total, surcharge, gratuity, tip
        // and total share one format.
        parameters.put("SUB_TOTAL", Formatter.formatAmount(payment.getSubTotal()));
        parameters.put("SURCHARGE", Formatter.formatAmount(payment.getSurcharge()));
        parameters.put("GRATUITY", Formatter.formatAmount(payment.getGratuity()));
        parameters.put("TIP", Formatter.formatAmount(payment.getTip()));
        parameters.put("TOTAL", Formatter.formatAmount(payment.getTotal()));
        // Null text fields become empty strings, because Hashtable rejects null values.
        parameters.put("REF_NUM", payment.getReferenceNumber() == null ? "" : payment.getReferenceNumber());
        parameters.put("NUMBER", payment.getNumber() == null ? "" : payment.getNumber());
        parameters.put("APPROVAL", payment.getApproval() == null ? "" : payment.getApproval());

        return getString(text, parameters);
    }

    /**
     * No condition on the payment: only the disabled flag and the email manager's presence can
     * stop sending.
     */
    public void send(Store store, Payment payment) {
        if (!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            if (emailManager != null) {
                ResourceBundle bundle = ResourceBundle.getInstance();
                // Email and SMS are checked separately; each message is built with its own sms
                // flag.
                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(),
                            getSubject(store, payment, false),
                            getBody(store, payment, false),
                            bundle.getString("ALERT_EMAIL"));
                }
                // The SMS is sent to getSms() only, with no cc or bcc.
                if (isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null,
                            getSubject(store, payment, true),
                            getBody(store, payment, true),
                            bundle.getString("ALERT_EMAIL"));
                }
            }
        }
    }
}
