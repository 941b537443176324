/*
 * Queues email and SMS alerts when a finished attendance record shows a shift longer than the
 * configured SHIFT_HOURS. send checks that the alert is enabled, that an email manager exists and
 * that the shift has ended and run long enough, then builds its text through getSubject and
 * getBody. Both take a template from the parent class in the alert owner's locale and hand it to
 * getString, which merges the stored alert parameters with store and attendance values for the
 * inherited substitution.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.DateUtils;
import com.selnoto.util.ResourceBundle;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class AlertShiftLongerThan extends com.selnoto.alert.AlertShiftLongerThan implements SettableId {
    /**
     * Gives an abbreviated month name followed by, for example, "05 - 14:30:05" for 2:30:05 PM on
     * day 5; java.text.SimpleDateFormat takes the month name from the default locale.
     */
    private static final String dateFormatterPattern = "MMM dd - HH:mm:ss";
    
    public AlertShiftLongerThan() {
        super(new AlertSystemParams());
    }

    /**
     * An id of -1 is ignored, so the current id stays in place.
     */
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    public String getSubject(Store store, Attendance attendance, boolean sms) {
        return getString(super.getSubject(Selnoto.getResourceBundleLocale((User)this.user), sms), store, attendance);
    }
    
    public String getBody(Store store, Attendance attendance, boolean sms) {
        return getString(super.getBody(Selnoto.getResourceBundleLocale((User)this.user), sms), store, attendance);
    }  
    
    public String getString(String msg, Store store, Attendance attendance) {
        Hashtable params = new Hashtable();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatterPattern); 
        String hourFormat = store.getParam("HOUR_FORMAT") == null ? "" : store.getParam("HOUR_FORMAT");
        java.util.Set keys = this.params.getParamKeySet();
        
        // Configured parameters go in first, so the event values put below override any configured
        // key of the same name.
        for(java.util.Iterator it = keys.iterator(); it.hasNext(); ){
            String key = (String) it.next();
            params.put(key, this.params.getParam(key));
        }
    
        params.put("STORE_NAME", store.getName());
        params.put("CLOCKED_IN", sdf.format(attendance.getFinalStart()));
        params.put("CLOCKED_OUT", sdf.format(attendance.getFinalEnd()));
        params.put("USER_NAME", attendance.getUser().getName());
        // Shift length in hundredths of an hour
        params.put("HOURS", DateUtils.formatHours(hourFormat, Math.round((attendance.getFinalEnd().getTime() - attendance.getFinalStart().getTime())/10.0f/60.0f/60.0f), false));
        // HOURS holds milliseconds divided by 36,000 and rounded: a shift of 8 h 45 min
        // (31,500,000 ms) becomes 875 before formatHours sees it.
        return getString(msg, params);
    }
    
    public void send(Store store, Attendance attendance) {
        if(!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            // Short-circuit order keeps a missing end time from reaching getTime. The length test
            // is strict: with SHIFT_HOURS 10, a shift from 08:00 to 18:30 (37,800,000 ms, 10.5 h)
            // alerts, while exactly 10 h does not.
            if(emailManager != null && attendance.getFinalEnd() != null && (((attendance.getFinalEnd().getTime() - attendance.getFinalStart().getTime())/1000f)/60f)/60f > Float.parseFloat(getParam("SHIFT_HOURS"))) {
                ResourceBundle rs = ResourceBundle.getInstance(); 
                if(isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(), 
                            getSubject(store, attendance, false), 
                            getBody(store, attendance, false), 
                            rs.getString("ALERT_EMAIL"));
                }
                
                // The SMS copy is queued independently of the email one, using the sms=true texts
                // and no cc or bcc.
                if(isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null, 
                            getSubject(store, attendance, true), 
                            getBody(store, attendance, true), 
                            rs.getString("ALERT_EMAIL"));
                }
            }
        }
    }

}
