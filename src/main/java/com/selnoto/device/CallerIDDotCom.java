/*
 * Turns fixed-column caller ID text into CallData records and sends events to a static list of
 * CallerIDReadListener objects. Registration ignores duplicates. fireEvent copies the list before
 * calling the listeners, so a listener can add or remove listeners during dispatch without
 * disturbing the loop.
 */
package com.selnoto.device;

import com.codename1.io.Log;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Date;

public class CallerIDDotCom {
    protected static final ArrayList<CallerIDReadListener> readListeners = new ArrayList<CallerIDReadListener>();
    
    public synchronized static void addReadListener(CallerIDReadListener l) {
        if (!readListeners.contains(l)) {
            readListeners.add(l);
        }
    }

    public synchronized static void removeReadListener(CallerIDReadListener l) {
        readListeners.remove(l);
    }
    
    public synchronized static void removeReadListeners() {
        readListeners.clear();
    }
    
    public static CallData parseCallData(String data) {
        CallData callData = new CallData();
        callData.nameMatch = true;
        Log.p("Call data: " + data);
        // Lines containing PRIVATE or OUT-OF-AREA are marked as not a name match and passed
        // through Formatter.rpad with a space and 62.
        if (data.indexOf("PRIVATE") != -1 || data.indexOf("OUT-OF-AREA") != -1) {
            data = Formatter.rpad(data, ' ', 62);
            callData.nameMatch = false;
        }
        try {
            // Every column is measured back from the end of the text. For a 62-character line, the
            // line number is chars 0–1, direction char 3, start/end char 5, duration chars 7–10,
            // ring type 14–15, phone 32–45 and name 47–61. Shorter input makes substring throw,
            // and null is returned.
            int len = data.length();
            callData.setName(data.substring(len - 15));
            callData.setPhone(data.substring(len - 30, len - 16));
            data.substring(len - 39, len - 17);
            data.substring(len - 45, len - 40);
            callData.setRingType(data.substring(len - 48, len - 46));
            callData.setDuration(Integer.parseInt(data.substring(len - 55, len - 51)));
            callData.setStartEnd(data.substring(len - 57, len - 56));
            callData.setInboundOutbound(data.substring(len - 59, len - 58));
            callData.setLineNum(Integer.parseInt(data.substring(len - 62, len - 60)));
            callData.getLineNum();
            // The call date is the time of parsing, not a value taken from the text.
            callData.setCallDate(new Date());
            return callData;
        } catch (StringIndexOutOfBoundsException ex) {
            Log.p("Error parsing data: (" + (data != null ? data.length() : 0) + ", " + data + ")" + ex.toString());
        } catch (NumberFormatException ex) {
            Log.p("Error parsing data: (" + (data != null ? data.length() : 0) + ", " + data + ")" + ex.toString());
        }
        return null;
    }

    public static void fireEvent(EventObject evt) {
        ArrayList<CallerIDReadListener> l = new ArrayList<CallerIDReadListener>();
        synchronized (readListeners) {
            l.addAll(readListeners);
        }
        for (CallerIDReadListener r : l) {
            r.read(evt);
        }
    }
}
