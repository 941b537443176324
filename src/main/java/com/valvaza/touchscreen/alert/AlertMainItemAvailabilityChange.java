/*
 * Builds and queues email and SMS notices when an item's availability changes. send checks that
 * the alert is enabled and that the email manager exists. Then, for each available channel, it
 * renders subject and body through getString in the acting user's language. getString merges the
 * configured params with store, item and user names and the old and new availability. The new
 * value is read from the item itself, so send must run after the item has been updated.
 */
package com.valvaza.touchscreen.alert;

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

public class AlertMainItemAvailabilityChange extends com.valvaza.alert.AlertMainItemAvailabilityChange implements SettableId {
    public AlertMainItemAvailabilityChange() {
        super(new AlertSystemParams());
    }

    @Override
    public void setId(long id) {
        // An id of -1 is ignored so the current id is kept.
        if (id != -1) {
            this.id = id;
        }
    }

    public String getSubject(Store store, MainItem item, User user, int oldAvailability, boolean forSms) {
        String languageCode = ValvaZa.getResourceBundleLocale(user);
        String subject = super.getSubject(languageCode, forSms);

        return getString(subject, store, item, user, oldAvailability);
    }

    public String getBody(Store store, MainItem item, User user, int oldAvailability, boolean forSms) {
        String languageCode = ValvaZa.getResourceBundleLocale(user);
        String body = super.getBody(languageCode, forSms);
        String result = getString(body, store, item, user, oldAvailability);

        return result;
    }

    public String getString(String initialString, Store store, MainItem item, User user, int oldAvailability) {
        // create parameters table
        Hashtable<String, String> finalParams = new Hashtable<>();
        // Read from the item on every call, so subject and body each reflect the item's state at
        // the moment they are rendered.
        Integer newAvailability = item.getAvailable();
        // Configured params go in first; the event values below replace same-named keys.
        for (String key : params.getParamKeySet()) {
            finalParams.put(key, params.getParam(key));
        }

        finalParams.put("STORE_NAME", store.getName());
        finalParams.put("ITEM_NAME", item.getName());
        finalParams.put("USER_NAME", user.getName());
        // Values are shown divided by 100 with integer division, so 250 shows as "2" and 99 as
        // "0"; an old value of -1 shows "N/A".
        finalParams.put("OLD_AVAILABILITY", oldAvailability == -1 ? "N/A" : Integer.toString(oldAvailability / 100));
        // A null current availability shows "N/A".
        finalParams.put("NEW_AVAILABILITY", newAvailability != null ? Integer.toString(newAvailability / 100) : "N/A");

        return getString(initialString, finalParams);
    }

    /**
     * Sends an email/sms (if set up for it) to the selected email address
     * when the availability of an item changes.
     *
     * @param store
     * @param user
     */
    public void send(Store store, MainItem item, User user, int oldAvailability) {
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

        // Email and SMS are independent; the SMS copy goes out without cc or bcc.
        if (isEmailAddressAvailable()) {
            emailManager.addEmail(getTo(),
                    getCc(), getBcc(),
                    getSubject(store, item, user, oldAvailability, false),
                    getBody(store, item, user, oldAvailability, false),
                    messageManager.getString("ALERT_EMAIL"));
        }

        if (isSmsAvailable()) {
            emailManager.addEmail(getSms(),
                    null, null,
                    getSubject(store, item, user, oldAvailability, true),
                    getBody(store, item, user, oldAvailability, true),
                    messageManager.getString("ALERT_EMAIL"));
        }
    }
}
