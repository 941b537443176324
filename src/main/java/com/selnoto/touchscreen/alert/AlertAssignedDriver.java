/*
 * Builds and queues the alert sent to a driver when an order is assigned to them. send goes ahead
 * only when the alert is enabled, an email manager exists and the order's driver is this alert's
 * own user. It then queues an email, an SMS, or both. getSubject and getBody take the localized
 * template from the superclass and fill its placeholders through getString. The email body also
 * carries a printed copy of the order.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.ResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

public class AlertAssignedDriver extends com.selnoto.alert.AlertAssignedDriver implements SettableId {
        
    private static final String dateFormatterPattern = "MMM dd - HH:mm:ss";
    public AlertAssignedDriver() {
        super(new AlertSystemParams());
    }
    /**
     * An id of -1 is ignored, so the current id is kept; any other value replaces it.
     */
    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    public String getSubject(Store store, CustomerOrder order, boolean sms) {
        // The locale comes from the alert's inherited user field, which send requires to be the
        // order's driver.
        String locale = Selnoto.getResourceBundleLocale((User)user);
        String subject = super.getSubject(locale, sms);    
        
        subject = getString(subject, store, order);
        
        return subject;
    }        
        
    public String getBody(Store store, CustomerOrder order, boolean sms) {
        String locale = Selnoto.getResourceBundleLocale((User)user);
        String body = super.getBody(locale, sms);    
        
        body = getString(body, store, order);
                
        // Only the email body gets the printed order, appended after a blank line; SMS bodies stay
        // as the filled template.
        if (!sms) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(bout);
            // The order is printed into an in-memory stream, and toString decodes it with the
            // platform default charset.
            order.print(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), out, locale, false, false);
            body += "\n\n" + bout.toString();
        }
               
        return body;
    }        
    
    public String getString(String msg, Store store, CustomerOrder order) {
        // Configured params go in first, so the fixed keys below overwrite any param of the same
        // name. Hashtable rejects null values, so a null store or order name throws
        // NullPointerException.
        Hashtable<String,String> replace = new Hashtable<String,String>();
        for (String key : params.getParamKeySet()) {
            replace.put(key, params.getParam(key));
        }
        replace.put("STORE_NAME", store.getName());
        replace.put("ORDER_NAME", order.getName());
        // With no driver assigned, the placeholder becomes "-".
        replace.put("DRIVER_NAME", order.getDriver() == null ? "-" : order.getDriver().getName());
        
        // Address keys are added only when the order has a customer; otherwise any value for them
        // can come only from params.
        if (order.getCustomer() != null) {
            replace.put("ADDRESS", order.getCustomer().getAddress());
            replace.put("CITY", order.getCustomer().getCity());
            replace.put("STATE", order.getCustomer().getState());
            replace.put("ZIP", order.getCustomer().getPostalCode());
        }
                                                                       
        msg = getString(msg, replace);
        return msg;
    } 
    
    public void send(Store store, CustomerOrder order) {
        if (!isDisabled()) {                        
            EmailManager emailManager = Manager.getEmailManager();
            if (emailManager != null) {           
                // All four checks must pass: the order needs a customer and a driver, and equals
                // must match that driver to this alert's user.
                if (order.getCustomer() != null &&
                    getUser() != null &&
                    order.getDriver() != null &&
                    order.getDriver().equals(getUser())) {
                    ResourceBundle resources = ResourceBundle.getInstance();                
                    if (isEmailAddressAvailable()) {
                        emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, order, false), 
                                getBody(store, order, false), resources.getString("ALERT_EMAIL"));
                    }
                    if (isSmsAvailable()) {
                        // The SMS goes through the email manager to the getSms() address, with no
                        // cc or bcc, using the sms variants of the subject and body.
                        emailManager.addEmail(getSms(), null, null, getSubject(store, order, true), 
                                getBody(store, order, true), resources.getString("ALERT_EMAIL"));
                    }
                }
            }
        }
    }         
}
