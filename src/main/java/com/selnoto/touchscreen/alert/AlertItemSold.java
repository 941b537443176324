/*
 * Builds and queues alerts when a watched menu item is sold. send fires only if the alert is
 * enabled and its params contain the key "ITEM_ID_" followed by the id that getItemId resolves for
 * the selection. It then queues an email, an SMS, or both, through the email manager. The subject
 * and body come from the superclass template for the given user's locale. getString fills their
 * placeholders with the store, terminal, user, order, quantity, price and selection name.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.Item;
import com.selnoto.Selection;
import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Hashtable;

public class AlertItemSold extends com.selnoto.alert.AlertItemSold implements SettableId {         
    public AlertItemSold() {
        super(new AlertSystemParams());
    }
    /**
     * An id of -1 leaves the current id unchanged; any other value replaces it.
     */
    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    public String getSubject(Store store, Terminal terminal, User user, Selection selection, int quantity, long price, boolean sms) {
        String locale = Selnoto.getResourceBundleLocale(user);
        String subject = super.getSubject(locale, sms);    
        
        subject = getString(subject, store, terminal, user, selection, quantity, price);
        
        return subject;
    }        
        
    public String getBody(Store store, Terminal terminal, User user, Selection selection, int quantity, long price, boolean sms) {
        String locale = Selnoto.getResourceBundleLocale(user);
        String body = super.getBody(locale, sms);    
        
        body = getString(body, store, terminal, user, selection, quantity, price);
               
        return body;
    }        
    
    public String getString(String msg, Store store, Terminal terminal, User user, Selection selection, int quantity, long price) {
        Hashtable<String,String> replace = new Hashtable<String,String>();
        // Params are copied first, so the fixed keys below win over params with the same name. A
        // null value from any getter throws NullPointerException, because Hashtable rejects nulls.
        for (String key : params.getParamKeySet()) {
            replace.put(key, params.getParam(key));
        }
        replace.put("STORE_NAME", store.getName());
        replace.put("TERMINAL_NAME", terminal.getName());
        replace.put("USER_NAME", user.getName());
        // The order name is reached through the selection, so the selection must belong to an
        // order.
        replace.put("ORDER_NAME", selection.getOrder().getName());
        replace.put("QUANTITY", Integer.toString(quantity));
        // price is a long amount rendered by Formatter.formatAmount; quantity is written as a
        // plain integer.
        replace.put("PRICE", Formatter.formatAmount(price));
        replace.put("SELECTION_NAME", selection.getNameIncludingMultiplierAndPrefix());
                
        msg = getString(msg, replace);
        return msg;
    }        
    
    public void send(Store store, Terminal terminal, User user, Selection selection, int quantity, long price) {
        if (!isDisabled() &&             
            params.containsKey("ITEM_ID_" + getItemId(selection, store))) {                        
            EmailManager emailManager = Manager.getEmailManager();
            if (emailManager != null) {           
                ResourceBundle resources = ResourceBundle.getInstance();                
                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, terminal, user, selection, quantity, price, false), 
                            getBody(store, terminal, user, selection, quantity, price, false), resources.getString("ALERT_EMAIL"));
                }
                // The SMS copy uses the sms templates and is addressed to getSms() with no cc or
                // bcc.
                if (isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null, getSubject(store, terminal, user, selection, quantity, price, true), 
                            getBody(store, terminal, user, selection, quantity, price, true), resources.getString("ALERT_EMAIL"));
                }
            }
        }
    } 
    
    /**
     * Returns "-1" when the selection is null, its menu is not in the store, or its recipe has no
     * item in that menu. A selection with no recipe is cast to ComboSelection and its reference id
     * is used; any other selection type there throws ClassCastException.
     */
    public String getItemId(Selection selection, Store store) {
        long itemId = -1;
        if (selection != null) {
            Menu menu = (Menu)store.getMenu(selection.getMenuId());

            if (menu != null) {
                if (selection.getRecipe() == null) {
                    itemId = ((ComboSelection)selection).getRefId();
                } else {
                    Item item = menu.getItem(selection.getRecipe());
                    if (item != null) {
                        itemId = item.getId();
                    }
                }
            }
        }
        return String.valueOf(itemId);
    }     
}
