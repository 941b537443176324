/*
 * Native interface for formatting and parsing epoch milliseconds with a settable pattern and time
 * zone.
 */
package com.selnoto.one.util;

import com.codename1.system.NativeInterface;

public interface DateFormatter extends NativeInterface {
    public void setPattern(String pattern);
    public void setTimeZone(String zone);
    public String format(long millis);
    public long parse(String str);
}
