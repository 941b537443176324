/*
 * Queues an email and an SMS alert when a selection is changed or removed on an order. The call
 * carries the old and new quantity and price, the reason, the acting user and an optional user who
 * forced it. send checks only that the alert is enabled and that an email manager exists, and
 * applies no threshold. It passes every argument through getSubject and getBody to getString.
 * getString fills the superclass texts with the configured parameters plus store, terminal, user,
 * order and selection details. Unlike the other alerts, the locale comes from the user argument
 * rather than this.user.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.Selection;
import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Hashtable;

public class AlertSelectionRemoved extends com.selnoto.alert.AlertSelectionRemoved implements SettableId {

    /**
     * A fresh AlertSystemParams gives this instance its own parameters.
     */
    public AlertSelectionRemoved() {
        super(new AlertSystemParams());
    }

    /**
     * An id of -1 leaves the current id; anything else replaces it.
     */
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    /**
     * The texts are localized for the user who made the change, passed in directly, so no cast of
     * this.user is needed.
     */
    public String getSubject(Store store, Terminal terminal, User user, User forcedByUser, 
            Selection selection, int oldQuantity, int newQuantity,
            long oldPrice, long newPrice, String reason, boolean sms) {
        return getString(super.getSubject(Selnoto.getResourceBundleLocale(user), sms), 
                store, terminal, user, forcedByUser, selection, oldQuantity, newQuantity, 
                oldPrice, newPrice, reason);
    }

    /**
     * The body uses the same argument list and locale as the subject; the sms flag picks the text.
     */
    public String getBody(Store store, Terminal terminal, User user, User forcedByUser, 
            Selection selection, int oldQuantity, int newQuantity,
            long oldPrice, long newPrice, String reason, boolean sms) {
        return getString(super.getBody(Selnoto.getResourceBundleLocale(user), sms), 
                store, terminal, user, forcedByUser, selection, oldQuantity, newQuantity, 
                oldPrice, newPrice, reason);
    }


    /**
     * Store, terminal, user and selection must all be non-null, since getString reads a name from
     * each.
     */
    public String getString(String text, Store store, Terminal terminal, 
            User user, User forcedByUser, Selection selection, int oldQuantity, int newQuantity,
            long oldPrice, long newPrice, String reason) {
        Hashtable<String, String> parameters = new Hashtable<>();
        // The configured parameters are copied first, so any of the fixed keys below replaces a
        // configured entry of the same name.
        for (String key : params.getParamKeySet()) {
            parameters.put(key, params.getParam(key));
        }

        parameters.put("STORE_NAME", store.getName());
        parameters.put("TERMINAL_NAME", terminal.getName());
        parameters.put("USER_NAME", user.getName());
        // When no user forced the change, a dash is shown instead of a name.
        parameters.put("FORCED_BY_NAME", forcedByUser == null ? "-" : forcedByUser.getName());
        // The order name is reached through the selection, so the selection must still belong to
        // an order.
        parameters.put("ORDER_NAME", selection.getOrder().getName());
        parameters.put("OLD_QUANTITY", Integer.toString(oldQuantity));
        parameters.put("NEW_QUANTITY", Integer.toString(newQuantity));
        // Prices are formatted as amounts, while quantities are plain integers; for example 2 and
        // 0 become "2" and "0".
        parameters.put("OLD_PRICE", Formatter.formatAmount(oldPrice));
        parameters.put("NEW_PRICE", Formatter.formatAmount(newPrice));
        // reason must not be null, because Hashtable.put throws NullPointerException on a null
        // value.
        parameters.put("REASON", reason);
        // The selection name includes its multiplier and prefix, as built by the selection itself.
        parameters.put("SELECTION_NAME", selection.getNameIncludingMultiplierAndPrefix());
        
        return getString(text, parameters);
    }

    /**
     * Every argument is passed unchanged to getSubject and getBody for each channel.
     */
    public void send(Store store, Terminal terminal, User user, User forcedByUser, 
            Selection selection, int oldQuantity, int newQuantity,
            long oldPrice, long newPrice, String reason) {
        // Sending depends only on the disabled flag and an available email manager.
        if (!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            if (emailManager != null) {
                ResourceBundle bundle = ResourceBundle.getInstance();
                // Email and SMS are tested separately, so zero, one or two messages may be queued.
                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(),
                            getSubject(store, terminal, user, forcedByUser, selection, oldQuantity, newQuantity, oldPrice, newPrice, reason, false),
                            getBody(store, terminal, user, forcedByUser, selection, oldQuantity, newQuantity, oldPrice, newPrice, reason, false),
                            bundle.getString("ALERT_EMAIL"));
                }
                // The SMS message has getSms() as its only recipient and uses the SMS text
                // variant.
                if (isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null,
                            getSubject(store, terminal, user, forcedByUser, selection, oldQuantity, newQuantity, oldPrice, newPrice, reason, true),
                            getBody(store, terminal, user, forcedByUser, selection, oldQuantity, newQuantity, oldPrice, newPrice, reason, true),
                            bundle.getString("ALERT_EMAIL"));
                }                
            }
        }
    }
}
