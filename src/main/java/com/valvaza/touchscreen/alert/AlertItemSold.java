/*
 * Builds and queues email and SMS notices when a sold item is one this alert tracks. send first
 * checks that the alert is enabled. It also checks that its params hold the key "ITEM_ID_" plus
 * the id getItemId resolves for the selection. Then, for each available channel, it renders
 * subject and body through getString. getString merges the configured params with store, terminal,
 * user, order, quantity, price and selection values. Both texts use the locale of the user passed
 * in, not of the alert's own user.
 */
package com.valvaza.touchscreen.alert;

import com.torberix.util.Formatter;
import com.torberix.util.ResourceBundle;
import com.valvaza.Item;
import com.valvaza.Selection;
import com.valvaza.alert.AlertSystemParams;
import com.valvaza.touchscreen.ComboSelection;
import com.valvaza.touchscreen.EmailManager;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.SettableId;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.User;

import java.util.Hashtable;

public class AlertItemSold extends com.valvaza.alert.AlertItemSold implements SettableId {
    public AlertItemSold() {
        super(new AlertSystemParams());
    }

    @Override
    public void setId(long id) {
        // An id of -1 is ignored so the current id is kept.
        if (id != -1) {
            this.id = id;
        }
    }

    public String getSubject(Store store, Terminal terminal, User user, Selection selection, int quantity, long effectivePrice, boolean forSms) {
        String languageCode = ValvaZa.getResourceBundleLocale(user);
        String subject  = super.getSubject(languageCode, forSms);

        return getString(subject, store, terminal, user, selection, quantity, effectivePrice);
    }

    public String getBody(Store store, Terminal terminal, User user, Selection selection, int quantity, long effectivePrice, boolean forSms) {
        String languageCode = ValvaZa.getResourceBundleLocale(user);
        String body  = super.getBody(languageCode, forSms);
        String result = getString(body, store, terminal, user, selection, quantity, effectivePrice);

        return result;
    }

    public String getString(String initialString, Store store, Terminal terminal, User user, Selection selection, int quantity, long effectivePrice) {
        // create parameters table
        Hashtable<String, String> finalParams = new Hashtable<>();
        // Configured params, including the ITEM_ID_ keys, are copied first; the sale values below
        // replace any configured key of the same name.
        for (String key : params.getParamKeySet()) {
            finalParams.put(key, params.getParam(key));
        }

        // Hashtable rejects null values, and the selection must belong to an order, so a null name
        // or order throws NullPointerException here.
        finalParams.put("STORE_NAME", store.getName());
        finalParams.put("TERMINAL_NAME", terminal.getName());
        finalParams.put("USER_NAME", user.getName());
        finalParams.put("ORDER_NAME", selection.getOrder().getName());
        // QUANTITY is the plain decimal count, so 3 becomes "3"; PRICE is passed through
        // Formatter.formatAmount.
        finalParams.put("QUANTITY", Integer.toString(quantity));
        finalParams.put("PRICE", Formatter.formatAmount(effectivePrice));
        finalParams.put("SELECTION_NAME", selection.getNameIncludingMultiplierAndPrefix());

        return getString(initialString, finalParams);
    }

    /**
     * Sends an email/sms (if set up for it) to the selected email address
     * when an item tracked by this alert is sold.
     */
    public void send(Store store, Terminal terminal, User user, Selection selection, int quantity, long effectivePrice) {
        // make sure the alert has not been disabled
        if (isDisabled()) {
            return;
        }

        // The resolved id must match a configured key: item id 42 needs "ITEM_ID_42". A selection
        // that cannot be resolved gives "ITEM_ID_-1", which only matches if that key was
        // configured.
        if (!params.containsKey("ITEM_ID_" + getItemId(selection, store))) {
            return;
        }

        // check that the email manager is set up
        EmailManager emailManager = Manager.getEmailManager();
        if (emailManager == null) {
            return;
        }

        ResourceBundle messageManager = ResourceBundle.getInstance();

        // Email and SMS are independent, so both may be queued for one sale.
        if (isEmailAddressAvailable()) {
            emailManager.addEmail(getTo(),
                    getCc(), getBcc(),
                    getSubject(store, terminal, user, selection, quantity, effectivePrice, false),
                    getBody(store, terminal, user, selection, quantity, effectivePrice, false),
                    messageManager.getString("ALERT_EMAIL"));
        }

        if (isSmsAvailable()) {
            // The SMS goes to the SMS address with no cc or bcc.
            emailManager.addEmail(getSms(),
                    null, null,
                    getSubject(store, terminal, user, selection, quantity, effectivePrice, true),
                    getBody(store, terminal, user, selection, quantity, effectivePrice, true),
                    messageManager.getString("ALERT_EMAIL"));
        }
    }

    public String getItemId(Selection selection, Store store) {
        // Stays -1, returned as "-1", whenever the selection, its menu or its menu item cannot be
        // resolved.
        long itemId = -1;
        if (selection != null) {
            Menu itemMenu = (Menu) store.getMenu(selection.getMenuId());
            if (itemMenu != null){
                // A selection without a recipe is treated as a combo and its reference id is used;
                // any other Selection type without a recipe throws ClassCastException here.
                if (selection.getRecipe() == null) {
                    itemId = ((ComboSelection)selection).getRefId();
                }
                else {
                    // With a recipe, the item is looked up in the selection's menu; a missing item
                    // falls back to -1.
                    Item item = itemMenu.getItem(selection.getRecipe());
                    itemId = item != null ? item.getId() : -1;
                }
            }
        }

        return String.valueOf(itemId);
    }
}
