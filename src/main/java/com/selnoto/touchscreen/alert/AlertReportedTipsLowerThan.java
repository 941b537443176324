/*
 * Queues an email and an SMS alert when an employee's reported tips, cash plus non-cash, are too
 * small a share of their gross sales for a finished shift. send runs only for enabled alerts, an
 * existing email manager and an attendance with an end time. It then compares the tip percentage
 * with the MINIMUM_TIP_PERCENTAGE parameter. getString fills the superclass texts with the store
 * and user names, clock-in and clock-out times, sales and tip amounts, and the percentage. The
 * message comes out the same on both channels apart from the template text.
 */
package com.selnoto.touchscreen.alert;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Date;
import java.util.Hashtable;

public class AlertReportedTipsLowerThan extends com.selnoto.alert.AlertReportedTipsLowerThan implements SettableId {

    /**
     * The pattern gives a month abbreviation, day and time of day, with no year.
     */
    private static final String dateFormatterPattern = "MMM dd - HH:mm:ss";

    /**
     * Each instance gets its own AlertSystemParams.
     */
    public AlertReportedTipsLowerThan() {
        super(new AlertSystemParams());
    }

    /**
     * -1 is ignored; any other id is stored.
     */
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    /**
     * The locale comes from this.user cast to User.
     */
    public String getSubject(Store store, Attendance attendance, boolean sms) {
        return getString(super.getSubject(Selnoto.getResourceBundleLocale((User) this.user), sms), store, attendance);
    }

    public String getBody(Store store, Attendance attendance, boolean sms) {
        return getString(super.getBody(Selnoto.getResourceBundleLocale((User) this.user), sms), store, attendance);
    }
    
    /**
     * A new formatter is built on every call instead of being shared through a static field.
     */
    public String getString(String text, Store store, Attendance attendance) {
        Hashtable<String, String> parameters = new Hashtable<>();
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatterPattern);

        // Configured values go in first, so the fixed keys below override them.
        for (String key : params.getParamKeySet()) {
            parameters.put(key, params.getParam(key));
        }

        parameters.put("STORE_NAME", store.getName());
        // Both the final start and the final end are formatted here; send has already required the
        // end time to be set.
        parameters.put("CLOCKED_IN", dateFormatter.format(attendance.getFinalStart()));
        parameters.put("CLOCKED_OUT", dateFormatter.format(attendance.getFinalEnd()));
        parameters.put("USER_NAME", attendance.getUser().getName());
        parameters.put("GROSS_SALES", Formatter.formatAmount(attendance.getGrossSales()));
        parameters.put("CASH_TIPS", Formatter.formatAmount(attendance.getCashTips()));
        parameters.put("NON_CASH_TIPS", Formatter.formatAmount(attendance.getNonCashTips()));
        // The ratio is scaled by 10000 rather than 100, so the value passed is the percentage
        // times 100. With cash 300, non-cash 700 and gross 10000 that is 1000.
        parameters.put("PERCENTAGE", Formatter.formatPercentage(Math.round(
                (attendance.getCashTips() + attendance.getNonCashTips()) * 10000l / (double)attendance.getGrossSales())));

        return getString(text, parameters);
    }

    public void send(Store store, Attendance attendance) {
        if (!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            // Only completed attendances are checked: with no final end, nothing is sent.
            Date finalEnd = attendance.getFinalEnd();
            if (emailManager != null && finalEnd != null) {
                // This is a plain percentage, so the earlier example gives 10.0. The 100l makes
                // the multiplication a long before the division by gross sales as a double.
                double tipPercentage = (attendance.getCashTips() + attendance.getNonCashTips()) * 100l / (double)attendance.getGrossSales();
                // The comparison is strict: a minimum of 12 alerts at 10.0, and a minimum of 10
                // does not.
                if (tipPercentage < Float.parseFloat(getParam("MINIMUM_TIP_PERCENTAGE"))) {
                    ResourceBundle bundle = ResourceBundle.getInstance();
                    // Email and SMS are queued independently, each with its own sms flag.
                    if (isEmailAddressAvailable()) {
                        emailManager.addEmail(getTo(), getCc(), getBcc(),
                                getSubject(store, attendance, false),
                                getBody(store, attendance, false),
                                bundle.getString("ALERT_EMAIL"));
                    }
                    // The SMS goes only to getSms(), with null cc and bcc.
                    if (isSmsAvailable()) {
                        emailManager.addEmail(getSms(), null, null,
                                getSubject(store, attendance, true),
                                getBody(store, attendance, true),
                                bundle.getString("ALERT_EMAIL"));
                    }
                }
            }
        }
    }
}
