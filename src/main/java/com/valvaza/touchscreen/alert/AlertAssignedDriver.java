/*
 * Builds and queues the email and SMS messages that tell a driver an order was assigned to them.
 * send runs a chain of guard checks, then for each available channel calls getSubject and getBody.
 * Those pick the superclass text for the alert user's language and pass it through getString.
 * getString merges the alert's configured params with store, order, driver and customer values
 * before handing the table to the inherited two-argument getString. Only the email body gets the
 * printed order ticket appended.
 */
package com.valvaza.touchscreen.alert;

import com.torberix.util.ResourceBundle;
import com.valvaza.alert.AlertSystemParams;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.EmailManager;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.SettableId;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

public class AlertAssignedDriver extends com.valvaza.alert.AlertAssignedDriver implements SettableId {
    private static final String dateFormatterPattern = "MMM dd - HH:mm:ss";

    public AlertAssignedDriver() {
        super(new AlertSystemParams());
    }

    @Override
    public void setId(long id) {
        // An id of -1 is ignored so the current id is kept; any other value replaces it.
        if (id != -1) {
            this.id = id;
        }
    }

    public String getSubject(Store store, CustomerOrder order, boolean forSms) {
        // The inherited user field is cast to User, so it must hold a User or this throws
        // ClassCastException; that user's locale chooses the language of the text.
        String languageCode = ValvaZa.getResourceBundleLocale((User) user);
        String subject = super.getSubject(languageCode, forSms);

        return getString(subject, store, order);
    }

    public String getBody(Store store, CustomerOrder order, boolean forSms) {
        String languageCode = ValvaZa.getResourceBundleLocale((User) user);
        String body = super.getBody(languageCode, forSms);
        String result = getString(body, store, order);

        // SMS bodies stay short: only the email body gets the order ticket.
        if (!forSms) {
            // add the order ticket
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream stream = new PrintStream(baos);
            // The ticket is printed into the in-memory buffer in the same language as the text,
            // then appended after a blank line; PrintStream and baos.toString both use the
            // platform default charset.
            order.print(ValvaZa.getResourceBundle(), store, Manager.getOrderManager(), stream, languageCode, false, false);
            result += "\n\n" + baos.toString();
        }

        return result;
    }

    public String getString(String initialString, Store store, CustomerOrder order) {
        // create parameters table
        Hashtable<String, String> finalParams = new Hashtable<>();
        // Configured params go in first, so the event values put below replace any configured key
        // with the same name.
        for (String key : params.getParamKeySet()) {
            finalParams.put(key, params.getParam(key));
        }

        // Hashtable rejects null values, so a null store name, order name or driver name throws
        // NullPointerException here.
        finalParams.put("STORE_NAME", store.getName());
        finalParams.put("ORDER_NAME", order.getName());
        // An order with no driver shows DRIVER_NAME as "-" instead of failing.
        finalParams.put("DRIVER_NAME", order.getDriver() == null ? "-" : order.getDriver().getName());

        // Address keys are set only when the order has a customer; send already stops without one,
        // but direct getSubject or getBody calls can still reach here with none.
        if (order.getCustomer() != null) {
            finalParams.put("ADDRESS", order.getCustomer().getAddress());
            finalParams.put("CITY", order.getCustomer().getCity());
            finalParams.put("STATE", order.getCustomer().getState());
            finalParams.put("ZIP", order.getCustomer().getPostalCode());
        }

        return getString(initialString, finalParams);
    }

    /**
     * Sends an email/sms (if set up for it) to the selected email address
     * when a driver is assigned to an order
     */
    public void send(Store store, CustomerOrder order) {
        // make sure the alert has not been disabled
        if (isDisabled()) {
            return;
        }

        // check that the email manager is set up
        EmailManager emailManager = Manager.getEmailManager();
        if (emailManager == null) {
            return;
        }

        if (order.getCustomer() == null) {
            return;
        }

        if (getUser() == null) {
            return;
        }

        // Without a driver there is nothing to compare; the check below sends only when the
        // assigned driver equals this alert's user, so among a store's driver alerts only the
        // matching one fires.
        if (order.getDriver() == null) {
            return;
        }

        // only alert the driver the order has been assigned to
        if (!order.getDriver().equals(getUser())) {
            return;
        }

        ResourceBundle messageManager = ResourceBundle.getInstance();

        // Email and SMS are independent: when both are set up, two messages are queued, each
        // rendered separately with its own forSms flag.
        if (isEmailAddressAvailable()) {
            emailManager.addEmail(getTo(),
                    getCc(), getBcc(),
                    getSubject(store, order, false),
                    getBody(store, order, false),
                    messageManager.getString("ALERT_EMAIL"));
        }

        if (isSmsAvailable()) {
            // The SMS goes through the same email manager to the SMS address, with no cc or bcc.
            emailManager.addEmail(getSms(),
                    null, null,
                    getSubject(store, order, true),
                    getBody(store, order, true),
                    messageManager.getString("ALERT_EMAIL"));
        }
    }
}
