/*
 * Builds and queues email and SMS notices when an item's price changes. send checks that the alert
 * is enabled and that the email manager exists. Then, for each available channel, it renders
 * subject and body through getString in the acting user's language. getString merges the
 * configured params with store, item and user names and the formatted old and new prices before
 * handing the table to the inherited getString overload.
 */
package com.valvaza.touchscreen.alert;

import com.torberix.util.Formatter;
import com.torberix.util.ResourceBundle;
import com.valvaza.alert.AlertSystemParams;
import com.valvaza.touchscreen.EmailManager;
import com.valvaza.touchscreen.MainItem;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.SettableId;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.User;

import java.util.Hashtable;

public class AlertMainItemPriceChange extends com.valvaza.alert.AlertMainItemPriceChange implements SettableId {
    public AlertMainItemPriceChange() {
        super(new AlertSystemParams());
    }

    @Override
    public void setId(long id) {
        // An id of -1 is ignored so the current id is kept.
        if (id != -1) {
            this.id = id;
        }
    }

    public String getSubject(Store store, MainItem item, User user, long oldPrice, boolean forSms) {
        String languageCode = ValvaZa.getResourceBundleLocale(user);
        String subject = super.getSubject(languageCode, forSms);

        return getString(subject, store, item, user, oldPrice);
    }

    public String getBody(Store store, MainItem item, User user, long oldPrice, boolean forSms) {
        String languageCode = ValvaZa.getResourceBundleLocale(user);
        String body = super.getBody(languageCode, forSms);
        String result = getString(body, store, item, user, oldPrice);

        return result;
    }

    public String getString(String initialString, Store store, MainItem item, User user, long oldPrice) {
        // create parameters table
        Hashtable<String, String> finalParams = new Hashtable<>();
        // Configured params go in first; the event values below replace same-named keys.
        for (String key : params.getParamKeySet()) {
            finalParams.put(key, params.getParam(key));
        }

        // Hashtable rejects null values, so a null store, item or user name throws
        // NullPointerException.
        finalParams.put("STORE_NAME", store.getName());
        finalParams.put("ITEM_NAME", item.getName());
        finalParams.put("USER_NAME", user.getName());
        // OLD_PRICE comes from the argument and NEW_PRICE from the item's current price, so the
        // item must already hold the new price when this runs.
        finalParams.put("OLD_PRICE", Formatter.formatAmount(oldPrice));
        finalParams.put("NEW_PRICE", Formatter.formatAmount(item.getPrice()));

        return getString(initialString, finalParams);
    }

    /**
     * Sends an email/sms (if set up for it) to the selected email address
     * when the price of an item changes.
     *
     * @param store
     * @param user
     */
    public void send(Store store, MainItem item, User user, long oldPrice) {
        // make sure the alert has not been disabled
        if (isDisabled()) {
            return;
        }

        // check that the email manager is set up
        EmailManager emailManager = Manager.getEmailManager();
        if (emailManager == null) {
            return;
        }

        ResourceBundle messageManager = ResourceBundle.getInstance();

        // Email and SMS are independent, so both may be queued for one change.
        if (isEmailAddressAvailable()) {
            emailManager.addEmail(getTo(),
                    getCc(), getBcc(),
                    getSubject(store, item, user, oldPrice, false),
                    getBody(store, item, user, oldPrice, false),
                    messageManager.getString("ALERT_EMAIL"));
        }

        if (isSmsAvailable()) {
            // The SMS goes to the SMS address with no cc or bcc.
            emailManager.addEmail(getSms(),
                    null, null,
                    getSubject(store, item, user, oldPrice, true),
                    getBody(store, item, user, oldPrice, true),
                    messageManager.getString("ALERT_EMAIL"));
        }
    }
}
