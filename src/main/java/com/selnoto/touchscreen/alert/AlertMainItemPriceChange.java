/*
 * Builds and queues alerts when a main item's price changes. send checks that the alert is enabled
 * and that an email manager exists. It then queues an email, an SMS, or both, whose subject and
 * body come from the superclass template in the user's locale. getString fills in the store, item
 * and user names and the old and new prices.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.MainItem;
import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Hashtable;

public class AlertMainItemPriceChange extends com.selnoto.alert.AlertMainItemPriceChange implements SettableId {         
    public AlertMainItemPriceChange() {
        super(new AlertSystemParams());
    }
    @Override
    public void setId(long id) {
        // An id of -1 is ignored; any other id replaces the current one.
        if (id != -1) {
            this.id = id;
        }
    }
    public String getSubject(Store store, MainItem item, User user, long previousPrice, boolean sms) {
        String locale = Selnoto.getResourceBundleLocale(user);
        String subject = super.getSubject(locale, sms);    
        
        subject = getString(subject, store, item, user, previousPrice);
        
        return subject;
    }        
        
    public String getBody(Store store, MainItem item, User user, long previousPrice, boolean sms) {
        String locale = Selnoto.getResourceBundleLocale(user);
        String body = super.getBody(locale, sms);    
        
        body = getString(body, store, item, user, previousPrice);
                
        return body;
    }        
    
    public String getString(String msg, Store store, MainItem item, User user, long previousPrice) {
        Hashtable<String,String> replace = new Hashtable<String,String>();        
        // Params go in first, so the fixed keys below override params of the same name; null
        // values make Hashtable throw.
        for (String key : params.getParamKeySet()) {
            replace.put(key, params.getParam(key));
        }
        replace.put("STORE_NAME", store.getName());
        replace.put("ITEM_NAME", item.getName());
        replace.put("USER_NAME", user.getName());
        // Both prices are long amounts formatted by Formatter.formatAmount. The new price is read
        // from the item, so call this after the price is updated.
        replace.put("OLD_PRICE", Formatter.formatAmount(previousPrice));
        replace.put("NEW_PRICE", Formatter.formatAmount(item.getPrice()));
        msg = getString(msg, replace);
        return msg;
    }        
    
    public void send(Store store, MainItem item, User user, long previousPrice) {
        if (!isDisabled()) {                        
            EmailManager emailManager = Manager.getEmailManager();
            if (emailManager != null) {           
                ResourceBundle resources = ResourceBundle.getInstance();                
                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, item, user, previousPrice, false), 
                            getBody(store, item, user, previousPrice, false), resources.getString("ALERT_EMAIL"));
                }
                if (isSmsAvailable()) {
                    // The SMS copy goes to getSms() with no cc or bcc, using the sms templates.
                    emailManager.addEmail(getSms(), null, null, getSubject(store, item, user, previousPrice, true), 
                            getBody(store, item, user, previousPrice, true), resources.getString("ALERT_EMAIL"));
                }            
            }
        }
    }         
}
