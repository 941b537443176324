/*
 * Keeps month and day dropdowns, plus optional year, hour and minute dropdowns, consistent as one
 * date and reports that date as a Calendar. Changing the month or year rebuilds the day list to
 * the month's length and clamps the chosen day. Each user change then passes a freshly built
 * Calendar to the single listener. set() changes values in code with dropdown events suppressed.
 * Dropdowns a shorter constructor does not take stay null, and getCalendar then uses year 0 or
 * midnight.
 */
package com.selnoto.one.ui;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthDayYearManager {
    public interface Listener {
        void calendarChanged(Calendar cal);
    }

    private Listener listener;
    private Dropdown hourDropdown;
    private Dropdown minuteDropdown;
    private Dropdown yearDropdown;
    private final MonthDropdown monthDropdown;
    private final Dropdown dayDropdown;

    /**
     * Initial selections are applied before any listener is attached, so this setup never reaches
     * the callbacks; updateDays then fits the day list to the chosen month.
     */
    public MonthDayYearManager(MonthDropdown monthDropdown, Dropdown dayDropdown, Calendar cal) {
        monthDropdown.setSelectedByString(monthDropdown.getMonthStr(cal.get(Calendar.MONTH)));
        dayDropdown.setSelectedByString(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));

        monthDropdown.addListener(e -> monthChanged());
        dayDropdown.addListener(e -> evokeListener());

        this.monthDropdown = monthDropdown;
        this.dayDropdown = dayDropdown;
        updateDays();
    }

    public MonthDayYearManager(MonthDropdown monthDropdown, Dropdown dayDropdown, Dropdown yearDropdown, Calendar cal) {
        yearDropdown.setSelectedByString(Integer.toString(cal.get(Calendar.YEAR)));
        monthDropdown.setSelectedByString(monthDropdown.getMonthStr(cal.get(Calendar.MONTH)));
        dayDropdown.setSelectedByString(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));

        yearDropdown.addListener(e -> yearChanged());
        monthDropdown.addListener(e -> monthChanged());
        dayDropdown.addListener(e -> evokeListener());

        this.yearDropdown = yearDropdown;
        this.monthDropdown = monthDropdown;
        this.dayDropdown = dayDropdown;
        updateDays();
    }

    public MonthDayYearManager(MonthDropdown monthDropdown, Dropdown dayDropdown, Dropdown yearDropdown, Dropdown hourDropdown, Dropdown minuteDropdown, Calendar cal) {
        // Delegates the date part, then pads hour and minute to two digits, so hour 7 becomes "07"
        // while 14 stays "14".
        this(monthDropdown, dayDropdown, yearDropdown, cal);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        String hourStr, minStr;
        hourStr = (String.valueOf(hour).length() == 1) ? "0" + String.valueOf(hour) : 
                                                         String.valueOf(hour);
        minStr = (String.valueOf(min).length() == 1) ? "0" + String.valueOf(min) :
                                                       String.valueOf(min);
        hourDropdown.setSelectedByString(hourStr);
        minuteDropdown.setSelectedByString(minStr);
        hourDropdown.addListener(e -> evokeListener());
        minuteDropdown.addListener(e -> evokeListener());
        this.hourDropdown = hourDropdown;
        this.minuteDropdown = minuteDropdown;
    }

    /**
     * A null argument leaves its field unchanged, as does a field whose dropdown was never
     * supplied, and set itself never calls the listener. The day list is rebuilt only when the
     * year or month really changed, and before the day is chosen, so a day such as 31 can be
     * selected after moving into a month that has it.
     */
    public void set(Integer year, Integer month, Integer day, Integer hour, Integer minute) {
        boolean valueChanged = false;
        if (year != null && yearDropdown != null) {
            if (!yearDropdown.getSelectedString().equals(Integer.toString(year))) {
                yearDropdown.setSelectedByString(Integer.toString(year), false);
                valueChanged = true;
            }
        }
        
        if (month != null) {
            // getSelected returns null when the shown text matches no month name, and that also
            // counts as a change.
            if (monthDropdown.getSelected() == null || !monthDropdown.getSelected().equals(month)) {
                monthDropdown.setSelected(month.intValue(), false);
                valueChanged = true;
            }
        }
        
        if (valueChanged) {
            updateDays();
        }
        
        if (day != null) {
            dayDropdown.setSelectedByString(Integer.toString(day), false);
        }
        
        if (hour != null && hourDropdown != null) {
            String hourStr = (String.valueOf(hour).length() == 1) ? "0" + hour : String.valueOf(hour);
            hourDropdown.setSelectedByString(hourStr, false);
        }
        
        if (minute != null && minuteDropdown != null) {
            String minStr = (String.valueOf(minute).length() == 1) ? "0" + minute : String.valueOf(minute);
            minuteDropdown.setSelectedByString(minStr, false);
        }
    }

    /**
     * Starts from the current time and overwrites each field, so with no year or time dropdowns
     * the result is year 0 at 00:00:00.000. The minute dropdown is read only when an hour dropdown
     * exists; the six-argument constructor supplies both together.
     */
    public Calendar getCalendar() {
        Calendar cal = Calendar.getInstance();
        if (yearDropdown != null) {
            cal.set(Calendar.YEAR, Integer.parseInt(yearDropdown.getSelectedString()));
        } else {
            cal.set(Calendar.YEAR, 0);
        }
        cal.set(Calendar.MONTH, monthDropdown.getSelected());
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayDropdown.getSelectedString()));
        if (hourDropdown != null) {
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourDropdown.getSelectedString()));
            cal.set(Calendar.MINUTE, Integer.parseInt(minuteDropdown.getSelectedString()));
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
        }
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void updateDays() {
        // Without a year dropdown the year is 0, as in getCalendar()
        int year = yearDropdown != null ? Integer.parseInt(yearDropdown.getSelectedString()) : 0;
        int dayTimes = Utilities.getDaysInMonth(monthDropdown.getSelected(), year);
        // The list is rebuilt only when its length differs, so moving from January to March leaves
        // the 31 items alone. The day is clamped: with 31 selected and a 30-day month, the new
        // list runs 1 to 30 and shows 30.
        if (dayDropdown.getSize() != dayTimes) {
            ArrayList<String> rating = new ArrayList();
            int curDay = Integer.parseInt(dayDropdown.getSelectedString());
            int adjustedDay = Math.min(curDay, dayTimes);
            for (int i = 1; i <= dayTimes; i++) {
                rating.add(String.valueOf(i));
            }

            // Listening is off while the items are replaced, and monthChanged notifies the
            // listener once afterwards.
            dayDropdown.setListening(false);
            dayDropdown.setItems(rating, Integer.toString(adjustedDay));
            dayDropdown.setListening(true);
            dayDropdown.revalidate();
        }
    }

    private void yearChanged() {
        // Only February's length depends on the year, so other months skip the rebuild; the
        // listener is notified in every case.
        if (monthDropdown.getSelected() != null && monthDropdown.getSelected() == Calendar.FEBRUARY) {
            int dayTimes = Utilities.getDaysInMonth(monthDropdown.getSelected(), Integer.parseInt(yearDropdown.getSelectedString()));
            if (dayDropdown.getSize() != dayTimes) {
                ArrayList<String> rating = new ArrayList();
                int curDay = Integer.parseInt(dayDropdown.getSelectedString());
                int adjustedDay = Math.min(curDay, dayTimes);
                for (int i = 1; i <= dayTimes; i++) {
                    rating.add(String.valueOf(i));
                }
                dayDropdown.setItems(rating, Integer.toString(adjustedDay));
            }
        }
        evokeListener();
    }

    private void monthChanged() {
        updateDays();
        evokeListener();
    }

    private void evokeListener() {
        if (listener != null) {
            listener.calendarChanged(getCalendar());
        }
    }
}
