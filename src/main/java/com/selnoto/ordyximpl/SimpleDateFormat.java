/*
 * Wraps a Codename One SimpleDateFormat built from the given pattern and delegates format to it.
 * parse first rewrites a trailing Z as the offset -0000, returns a fixed Date for text starting
 * with 9999 or 9998 without reading the rest, and otherwise delegates, turning Codename One's
 * ParseException into java.text.ParseException with the same message and error offset.
 */
package com.selnoto.ordyximpl;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class SimpleDateFormat {
    
    public static final long YEAR_9998 = 253350000000000L;   
    public static final long YEAR_9999 = 253400000000000L;
    
    com.codename1.l10n.SimpleDateFormat cn1sdft;
    
    public SimpleDateFormat(String format){
        cn1sdft = new com.codename1.l10n.SimpleDateFormat(format);
    }

	public void setTimeZone(TimeZone defaultTimeZone) {
		// not supported yet
	}

    public Date parse(String text) throws ParseException {
        // ISO 8601 specific
        if(text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1) + "-0000";
        }
        Date d;
        if(text.startsWith("9999")) {
            d = new Date(YEAR_9999);
        } else {
            if(text.startsWith("9998")) {
                d = new Date(YEAR_9998);
            } else {
                try {
                    d = cn1sdft.parse(text);
                } catch(com.codename1.l10n.ParseException ex) {
                    throw new ParseException(ex.getMessage(), ex.getErrorOffset());
                }
            }
        }
        return d;
    }

    public String format(Date date) {
        return cn1sdft.format(date);
    }

}
