/*
 * Formats and parses epoch milliseconds with one shared SimpleDateFormat, locking on it because
 * that class keeps mutable state.
 */
package com.selnoto.one.util;

import com.codename1.io.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatterImpl {
    
    /**
     * The default pattern includes milliseconds and a numeric zone offset.
     */
    protected SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    public String format(long millis) {
        synchronized (dateFormatter) {
            return dateFormatter.format(new Date(millis));
        }
    }

    public long parse(String str) {
        // A parse failure is logged and yields 0, the same value as the epoch itself.
        long millis = 0;
        try {
            synchronized (dateFormatter) {
                millis = dateFormatter.parse(str).getTime();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return millis;
    }

    public void setPattern(String pattern) {
        synchronized (dateFormatter) {
            // The replacement formatter starts in the default time zone, so setTimeZone must be
            // called after setPattern to keep a zone.
            dateFormatter = new SimpleDateFormat(pattern);
        }
    }

    public void setTimeZone(String zone) {
        synchronized (dateFormatter) {
            dateFormatter.setTimeZone(TimeZone.getTimeZone(zone));
        }
    }
    
    public boolean isSupported() {
        return true;
    }
}
