/*
 * Queues an alert by email and by SMS when the combined comp and discount amount on an order is
 * larger than a configured limit. send first checks that the alert is enabled and that an email
 * manager exists, then compares that amount with the COMP_AMOUNT parameter. For each available
 * channel it builds a subject and a body from the superclass texts for the user's locale.
 * getString fills those texts from the alert's configured parameters plus the store name, order
 * name and comped amount. Email bodies also get a printed copy of the order.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

public class AlertOrderCompedMoreThan extends com.selnoto.alert.AlertOrderCompedMoreThan implements SettableId {

    /**
     * Each instance gets its own fresh AlertSystemParams as its parameter holder.
     */
    public AlertOrderCompedMoreThan() {
        super(new AlertSystemParams());
    }

    /**
     * An id of -1 is ignored and the current id is kept; any other value replaces it.
     */
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    /**
     * this.user is cast to User to pick the locale, so the alert must belong to a touchscreen User
     * or the cast throws ClassCastException.
     */
    public String getSubject(Store store, CustomerOrder order, boolean sms) {
        return getString(super.getSubject(Selnoto.getResourceBundleLocale((User) this.user), sms), store, order);
    }

    public String getBody(Store store, CustomerOrder order, boolean sms) {
        String locale = Selnoto.getResourceBundleLocale((User) this.user);
        String text = getString(super.getBody(locale, sms), store, order);

        // Only the email body gets the printed order; SMS keeps just the filled template.
        if (!sms) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The order is printed into an in-memory buffer, and its text is then appended after a
            // blank line.
            order.print(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), new PrintStream(output), locale, true, false);
            text += "\n\n" + output.toString();
        }

        return text;
    }

    public String getString(String text, Store store, CustomerOrder order) {
        // Configured parameters are copied first, so the fixed keys put below replace any
        // configured entries with the same names.
        Hashtable<String, String> parameters = new Hashtable<>();
        for (String key : params.getParamKeySet()) {
            parameters.put(key, params.getParam(key));
        }

        parameters.put("STORE_NAME", store.getName());
        parameters.put("ORDER_NAME", order.getName());
        // Comp and discount totals are summed and made positive whatever their sign; for example,
        // -500 and -250 give 750.
        parameters.put("COMPED", Formatter.formatAmount(
                Math.abs(order.getCompTotal() + order.getDiscountTotal())));

        return getString(text, parameters);
    }

    /**
     * Nothing is queued when the alert is disabled or no email manager is available.
     */
    public void send(Store store, CustomerOrder order) {
        if (!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            if (emailManager != null) {
                // The comparison is strict: if COMP_AMOUNT parses to 1000, a comped amount of 1000
                // sends nothing and 1001 sends.
                if (Math.abs(order.getCompTotal() + order.getDiscountTotal()) > Formatter.parseAmount(getParam("COMP_AMOUNT"))) {
                    ResourceBundle bundle = ResourceBundle.getInstance();
                    // Email and SMS are checked separately, so zero, one or two messages are
                    // queued, each built again with its own sms flag.
                    if (isEmailAddressAvailable()) {
                        emailManager.addEmail(getTo(), getCc(), getBcc(),
                                getSubject(store, order, false),
                                getBody(store, order, false),
                                bundle.getString("ALERT_EMAIL"));
                    }

                    // The SMS address is the only recipient, with no cc or bcc.
                    if (isSmsAvailable()) {
                        emailManager.addEmail(getSms(), null, null,
                                getSubject(store, order, true),
                                getBody(store, order, true),
                                bundle.getString("ALERT_EMAIL"));
                    }
                }
            }
        }
    }
}
