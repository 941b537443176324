/*
 * Queues email and SMS alerts when a store is closed, naming the store, who closed it, from which
 * terminal and when. send requires the alert to be enabled and an email manager to exist. It then
 * builds each message through getSubject and getBody, which fetch a template in the alert owner's
 * locale from the parent class and fill it through getString. The email body also lists the
 * supplied order strings; the SMS body does not.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AlertStoreClosed extends com.selnoto.alert.AlertStoreClosed implements SettableId {
    private static final String dateFormatterPattern = "MMM dd - HH:mm:ss";
    
    public AlertStoreClosed() {
        super(new AlertSystemParams());
    }

    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    public String getSubject(Store store, User closedBy, Terminal closedFrom, Date closedOn, boolean sms) {
        return getString(super.getSubject(Selnoto.getResourceBundleLocale((User)this.user), sms), store, closedBy, closedFrom, closedOn);
    }
    
    public String getBody(Store store, User closedBy, Terminal closedFrom, Date closedOn, Vector<String> orders, boolean sms) {
        StringBuffer sb = new StringBuffer();
        
        sb.append(getString(super.getBody(Selnoto.getResourceBundleLocale((User)this.user), sms), store, closedBy, closedFrom, closedOn));
        // Only email bodies get the order list: a blank line, then one order per line, so orders
        // "A" and "B" append "\n\nA\nB\n". On this path orders must not be null; the SMS path
        // never touches it.
        if(!sms) {
            sb.append("\n\n");
            for(Enumeration<String> i = orders.elements(); i.hasMoreElements() ; ){
                sb.append(i.nextElement());
                sb.append("\n");
            }
        }
        return sb.toString();
    }
    
    public String getString(String msg, Store store, User closedBy, Terminal closedFrom, Date closedOn) {
        Hashtable params = new Hashtable();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatterPattern); 
        java.util.Set keys = this.params.getParamKeySet();
        
        // Stored alert parameters go in first, so the four event keys put below override any
        // stored key with the same name.
        for(java.util.Iterator it = keys.iterator(); it.hasNext(); ){
            String key = (String) it.next();
            params.put(key, this.params.getParam(key));
        }
    
        params.put("STORE_NAME", store.getName());
        // closedBy, closedFrom and closedOn are used here without null checks, so callers must
        // supply all three.
        params.put("CLOSED_BY", closedBy.getName());
        params.put("CLOSED_ON", sdf.format(closedOn));
        params.put("CLOSED_FROM", closedFrom.getName());
        return getString(msg, params);
    }

    public void send(Store store, User closedBy, Terminal closedFrom, Date closedOn, Vector<String> orders) {
        if(!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            // Unlike the shift alert, there is no event condition. Every enabled close with an
            // email manager queues a message to each available channel.
            if(emailManager != null) {
                ResourceBundle rs = ResourceBundle.getInstance(); 
                if(isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(), 
                            getSubject(store, closedBy, closedFrom, closedOn, false), 
                            getBody(store, closedBy, closedFrom, closedOn, orders, false), 
                            rs.getString("ALERT_EMAIL"));
                }
                
                // The SMS copy uses the sms=true subject and a body without the order list, and it
                // goes out with no cc or bcc.
                if(isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null, 
                            getSubject(store, closedBy, closedFrom, closedOn, true), 
                            getBody(store, closedBy, closedFrom, closedOn, orders, true), 
                            rs.getString("ALERT_EMAIL"));
                }
            }
        }
    }

}
