/*
 * Builds and queues alerts when a main item's availability changes. send checks that the alert is
 * enabled and that an email manager exists. It then queues an email, an SMS, or both. The subject
 * and body come from the superclass template in the user's locale. getString fills them with the
 * store, item and user names and the old and new availability.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.MainItem;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.ResourceBundle;

import java.util.Hashtable;

public class AlertMainItemAvailabilityChange extends com.selnoto.alert.AlertMainItemAvailabilityChange implements SettableId {         
    public AlertMainItemAvailabilityChange() {
        super(new AlertSystemParams());
    }
    @Override
    public void setId(long id) {
        // -1 is ignored so the existing id stays; other values replace it.
        if (id != -1) {
            this.id = id;
        }
    }
    public String getSubject(Store store, MainItem item, User user, int previousAvailable, boolean sms) {
        String locale = Selnoto.getResourceBundleLocale(user);
        String subject = super.getSubject(locale, sms);    
        
        subject = getString(subject, store, item, user, previousAvailable);
        
        return subject;
    }        
        
    public String getBody(Store store, MainItem item, User user, int previousAvailable, boolean sms) {
        String locale = Selnoto.getResourceBundleLocale(user);
        String body = super.getBody(locale, sms);    
        
        body = getString(body, store, item, user, previousAvailable);
                
        return body;
    }        
    
    public String getString(String msg, Store store, MainItem item, User user, int previousAvailable) {
        Hashtable<String,String> replace = new Hashtable<String,String>();
        // The new value is read from the item itself, so this must run after the change is
        // applied; previousAvailable supplies the old value.
        Integer available = item.getAvailable();
        for (String key : params.getParamKeySet()) {
            // Params are copied first; the fixed keys that follow overwrite entries with the same
            // name.
            replace.put(key, params.getParam(key));
        }
        replace.put("STORE_NAME", store.getName());
        replace.put("ITEM_NAME", item.getName());
        replace.put("USER_NAME", user.getName());
        // Availability is shown divided by 100 with integer truncation, so 250 becomes "2" and 99
        // becomes "0". A previousAvailable of -1 shows "N/A".
        replace.put("OLD_AVAILABILITY", previousAvailable == -1 ? "N/A" : Integer.toString((int)(previousAvailable / 100)));
        // A null current availability shows "N/A"; otherwise the Integer is unboxed and scaled the
        // same way.
        replace.put("NEW_AVAILABILITY", available == null ? "N/A" : Integer.toString((int)(available / 100)));
        msg = getString(msg, replace);
        return msg;
    }        
    
    public void send(Store store, MainItem item, User user, int previousAvailable) {
        if (!isDisabled()) {                        
            EmailManager emailManager = Manager.getEmailManager();
            if (emailManager != null) {                                           
                ResourceBundle resources = ResourceBundle.getInstance();                
                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, item, user, previousAvailable, false), 
                            getBody(store, item, user, previousAvailable, false), resources.getString("ALERT_EMAIL"));
                }
                if (isSmsAvailable()) {
                    // The SMS goes to getSms() with no cc or bcc and uses the sms templates.
                    emailManager.addEmail(getSms(), null, null, getSubject(store, item, user, previousAvailable, true), 
                            getBody(store, item, user, previousAvailable, true), resources.getString("ALERT_EMAIL"));
                }                            
            }
        }
    }         
}
