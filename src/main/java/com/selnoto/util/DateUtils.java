/*
 * Static helpers for millisecond arithmetic, elapsed-time text and calendar comparisons. Each Date
 * overload builds two Calendars in the given TimeZone and passes them to the Calendar overload,
 * which compares fields. The week helpers find boundaries by stepping one day at a time.
 * formatHours reads its hour count as hundredths of an hour.
 */
package com.selnoto.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
    public static final int MILLIS_PER_HOUR = 60 * 60 * 1000;
    public static final int MILLIS_PER_MINUTE = 60 * 1000;
    public static final int MILLIS_PER_SECOND = 1000;


    public static long stripMillis(long dateTime) {
        // Truncates toward zero, so 1234 gives 1000 and -1234 gives -1000, because % keeps the
        // sign of the dividend.
        return dateTime - (dateTime % 1000);
    }

    public static Date stripMillis(Date dateTime) {
        return new Date(dateTime.getTime() - (dateTime.getTime() % 1000));
    }

    public static long getElapsed(long start) {
        long result = System.currentTimeMillis() - start;
        // A start time in the future is reported as 0 rather than as a negative elapsed time.
        if (result <= 0) {
            result = 0;
        }
        return result;
    }

    public static Date getDateFromElapsed(long elapsed) {
        return new Date(System.currentTimeMillis() - elapsed);
    }

    /**
     * Peels off hours, minutes and seconds in turn, so 3723456 gives 1h, 2m, 3s and 456 ms, which
     * prints as "1:02:03:456". Hours are not padded and do not wrap at 24.
     */
    public static String formatElapsed(long elapsed, boolean showSeconds, boolean showMilliseconds) {
        long hours = (long)(elapsed / MILLIS_PER_HOUR);
        elapsed -= (long)(hours * MILLIS_PER_HOUR);
        long minutes = (long)(elapsed / MILLIS_PER_MINUTE);
        elapsed -= (long)(minutes * MILLIS_PER_MINUTE);
        long seconds = (long)(elapsed / MILLIS_PER_SECOND);
        elapsed -= (long)(seconds * MILLIS_PER_SECOND);
        return Long.toString(hours) + ":" + Formatter.lpad(Long.toString(minutes), '0', 2) +
                (showSeconds ? ":" + Formatter.lpad(Long.toString(seconds), '0', 2) +
                (showMilliseconds ? ":" + Formatter.lpad(Long.toString(elapsed), '0', 3) : "") : "");
    }

    /**
     * Only the largest non-zero unit is shown, except that hours also carry any leftover minutes.
     * For example, 5400000 gives 5400 seconds, 90 minutes and 1 hour, so the result is "1h 30m".
     */
    public static String formatElapsedInWords(long elapsed, boolean showSeconds) {
        String result;
        long seconds = (long)(elapsed / 1000);
        long minutes = (long)(seconds / 60);
        long hours = (long)(minutes / 60);
        long days = (long)(hours / 24);
        // A year counts as 365.25 days, computed in float and then truncated.
        long years = (long)(days / 365.25f);

        if (years > 0) {
            result = years + "y";
        } else {
            if (days > 0) {
                result = days + "d";
            } else {
                if (hours > 0) {
                    long remainingMinutes = minutes - 60 * hours;
                    result = hours + "h" + (remainingMinutes == 0 ? "" : " " + remainingMinutes + "m");
                } else {
                    if (minutes > 0) {
                        result =  minutes + "m";
                    } else {
                        if (showSeconds) {
                            result = seconds + "s";
                        } else {
                            result = "<1m";
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks back from date until DAY_OF_WEEK equals firstDay, keeping the time of day and leaving
     * date unchanged. firstDay must be one of Calendar.SUNDAY to SATURDAY, or the loop never
     * stops.
     */
    public static Calendar getFirstDayOfWeek(Calendar date, int firstDay) {
        Calendar firstDayOfWeek = Calendar.getInstance(date.getTimeZone());
        firstDayOfWeek.setTime(date.getTime());
        while (firstDayOfWeek.get(Calendar.DAY_OF_WEEK) != firstDay) {
            firstDayOfWeek.add(Calendar.DAY_OF_MONTH, -1);
        }
        return firstDayOfWeek;
    }

    /**
     * The day before the week start gives the weekday that ends the week, for example SUNDAY when
     * firstDay is MONDAY. The loop then steps forward from date until it reaches that weekday.
     */
    public static Calendar getLastDayOfWeek(Calendar date, int firstDay) {
        Calendar lastDayOfWeek = Calendar.getInstance(date.getTimeZone());
        Calendar nextWeek = Calendar.getInstance(date.getTimeZone());
        lastDayOfWeek.setTime(date.getTime());
        nextWeek.setTime(getFirstDayOfWeek(date, firstDay).getTime());
        nextWeek.add(Calendar.DAY_OF_MONTH, -1);
        while (lastDayOfWeek.get(Calendar.DAY_OF_WEEK) != nextWeek.get(Calendar.DAY_OF_WEEK)) {
            lastDayOfWeek.add(Calendar.DAY_OF_MONTH, 1);
        }
        return lastDayOfWeek;
    }

    public static boolean isSameDay(TimeZone s, Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance(s);
        Calendar cal2 = Calendar.getInstance(s);
        cal1.setTime(date1);
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameWeek(TimeZone s, Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance(s);
        Calendar cal2 = Calendar.getInstance(s);
        cal1.setTime(date1);
        cal2.setTime(date2);
        return isSameWeek(cal1, cal2);
    }

    /**
     * Compares the first day of each week, using cal1's first-day-of-week setting.
     */
    public static boolean isSameWeek(Calendar cal1, Calendar cal2) {
        return isSameDay(getFirstDayOfWeek(cal1, cal1.getFirstDayOfWeek()),
                getFirstDayOfWeek(cal2, cal1.getFirstDayOfWeek()));
    }

    public static boolean isSameMonth(TimeZone s, Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance(s);
        Calendar cal2 = Calendar.getInstance(s);
        cal1.setTime(date1);
        cal2.setTime(date2);
        return isSameMonth(cal1, cal2);
    }

    public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    public static boolean isSameYear(TimeZone s, Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance(s);
        Calendar cal2 = Calendar.getInstance(s);
        cal1.setTime(date1);
        cal2.setTime(date2);
        return isSameYear(cal1, cal2);
    }

    public static boolean isSameYear(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);

    }

    public static boolean isSame(int field, TimeZone s, Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance(s);
        Calendar cal2 = Calendar.getInstance(s);
        cal1.setTime(date1);
        cal2.setTime(date2);
        return isSame(field, cal1, cal2);
    }

    public static boolean isSame(int field, Calendar cal1, Calendar cal2) {
        return cal1.get(field) == cal2.get(field);
    }

    public static boolean isNextDay(TimeZone s, Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance(s);
        Calendar cal2 = Calendar.getInstance(s);
        cal1.setTime(date1);
        cal2.setTime(date2);
        // Adding one day rolls over the month and year, so Dec 31 followed by Jan 1 counts as the
        // next day.
        cal1.add(Calendar.DAY_OF_MONTH, 1);
        return isSameDay(cal1, cal2);
    }

    public static boolean isNextDay(Calendar cal1, Calendar cal2) {
        Calendar nextDay = Calendar.getInstance(cal1.getTimeZone());
        nextDay.setTime(cal1.getTime());
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        return isSameDay(nextDay, cal2);
    }

    public static boolean isFirstOfNextMonth(TimeZone s, Date date) {
        // Compares the current time with date.
        return isFirstOfNextMonth(s, new Date(), date);
    }

    public static boolean isFirstOfNextMonth(TimeZone s, Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance(s);
        Calendar cal2 = Calendar.getInstance(s);
        cal1.setTime(date1);
        cal2.setTime(date2);
        resetTime(cal1);
        resetTime(cal2);
        return isFirstOfNextMonth(cal1, cal2);
    }

    /**
     * Changes cal1 by adding one month. The result is true when cal2 is the 1st of the month after
     * cal1, so Jan 31 becomes Feb 28 or 29, which matches Feb 1.
     */
    public static boolean isFirstOfNextMonth(Calendar cal1, Calendar cal2) {
        cal1.add(Calendar.MONTH, 1);

        return cal2.get(Calendar.DAY_OF_MONTH) == 1 && isSameMonth(cal1, cal2);
    }

    /**
     * Only the time fields are cleared; the date stays, read in d's own time zone.
     */
    public static void resetTime(Calendar d) {
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
    }

    /**
     * hours is in hundredths: 250 gives 50 hundredths, round(50 * 60 / 100) = 30 minutes, and 2
     * hours, so the result is "2:30". Any other format goes to Formatter.formatAmount.
     */
    public static String formatHours(String format, long hours) {
        String result;
        if (format.equals("HH:MM")) {
            long minutes = hours % 100;
            minutes = Math.round(minutes * 60.0 / 100.0);
            hours = (long)((hours - (hours % 100)) / 100);
            result = Long.toString(hours) + ':' + (minutes < 10 ? "0" : "") + minutes;
        } else {
            result = Formatter.formatAmount(hours);
        }
        return result;
    }

    /**
     * Same conversion as the two-argument form, but passes includeCurrencySymbol on to
     * Formatter.formatAmount.
     */
    public static String formatHours(String format, long hours, boolean includeCurrencySymbol) {
        String result;
        if (format.equals("HH:MM")) {
            long minutes = hours % 100;
            minutes = Math.round(minutes * 60.0 / 100.0);
            hours = (long)((hours - (hours % 100)) / 100);
            result = Long.toString(hours) + ':' + (minutes < 10 ? "0" : "") + minutes;
        } else {
            result = Formatter.formatAmount(hours, includeCurrencySymbol);
        }
        return result;
    }

    /**
     * Uses the default time zone and counts from zero, so Jan 1 gives 0. Both instants keep the
     * same time of day, and rounding absorbs the one-hour shifts from daylight saving.
     */
    public static int getDayOfYear(Date pDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(pDate);

        long day = c.getTime().getTime();

        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        long yearFirst = c.getTime().getTime();

        return (int)Math.round((double)(day - yearFirst) / MILLIS_PER_DAY);
    }

}
