/*
 * Queues email and SMS alerts when a store is opened, filling templates with the store name, the
 * user who opened it, the terminal and the time. send checks that the alert is enabled and that an
 * email manager exists, then builds each message through getSubject and getBody. Both take a
 * template in the alert owner's locale from the parent class and fill it via getString, which
 * merges the stored alert parameters with these event values.
 */
package com.selnoto.touchscreen.alert;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.util.ResourceBundle;

import java.util.Date;
import java.util.Hashtable;

public class AlertStoreOpened extends com.selnoto.alert.AlertStoreOpened implements SettableId {
    private static final String dateFormatterPattern = "MMM dd - HH:mm:ss";
    
    public AlertStoreOpened() {
        super(new AlertSystemParams());
    }

    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    /**
     * The closedOn parameter here and in getBody carries the opening time: send passes openedOn,
     * and getString formats it as OPENED_ON.
     */
    public String getSubject(Store store, User openedBy, Terminal openedFrom, Date closedOn, boolean sms) {
        return getString(super.getSubject(Selnoto.getResourceBundleLocale((User)this.user), sms), store, openedBy, openedFrom, closedOn);
    }
    
    public String getBody(Store store, User openedBy, Terminal openedFrom, Date closedOn, boolean sms) {
        return getString(super.getBody(Selnoto.getResourceBundleLocale((User)this.user), sms), store, openedBy, openedFrom, closedOn);
    }
    
    public String getString(String msg, Store store, User openedBy, Terminal openedFrom, Date openedOn) {
        Hashtable params = new Hashtable();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatterPattern); 
        java.util.Set keys = this.params.getParamKeySet();
        
        // Stored parameters are copied first, so the four event keys below take precedence over
        // any stored key of the same name.
        for(java.util.Iterator it = keys.iterator(); it.hasNext(); ){
            String key = (String) it.next();
            params.put(key, this.params.getParam(key));
        }
    
        params.put("STORE_NAME", store.getName());
        params.put("OPENED_BY", openedBy.getName());
        params.put("OPENED_ON", sdf.format(openedOn));
        params.put("OPENED_FROM", openedFrom.getName());
        return getString(msg, params);
    }

    public void send(Store store, User openedBy, Terminal openedFrom, Date openedOn) {
        if(!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            if(emailManager != null) {
                ResourceBundle rs = ResourceBundle.getInstance(); 
                if(isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(), 
                            getSubject(store, openedBy, openedFrom, openedOn, false), 
                            getBody(store, openedBy, openedFrom, openedOn, false), 
                            rs.getString("ALERT_EMAIL"));
                }
                
                // The SMS copy uses the sms=true subject and body and no cc or bcc; it is queued
                // whether or not the email copy was.
                if(isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null, 
                            getSubject(store, openedBy, openedFrom, openedOn, true), 
                            getBody(store, openedBy, openedFrom, openedOn, true), 
                            rs.getString("ALERT_EMAIL"));
                }
            }
        }
    }

}
