/*
 * Implements DateFormatter by forwarding each call to one DateFormatterImpl, so a pattern and time
 * zone set through it persist across later format and parse calls.
 */
package com.selnoto.one.util;

public class DateFormatterStub implements DateFormatter {
    
    private DateFormatterImpl impl = new DateFormatterImpl();

    @Override
    public void setPattern(String pattern) {
        impl.setPattern(pattern);
    }

    @Override
    public void setTimeZone(String zone) {
        impl.setTimeZone(zone);
    }

    @Override
    public String format(long millis) {
        return impl.format(millis);
    }

    @Override
    public long parse(String str) {
        return impl.parse(str);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }
    
}
