/*
 * Edits a date, and optionally a time, through a row of dropdowns for month, day and year, plus
 * hour and minute. setDate writes each field as formatted text into its dropdown. getDate parses
 * the selected texts back and builds a Date. The month uses the same "MMM" format in both
 * directions. The last date passed to setDate is kept so that an unchanged selection returns it.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;

import java.util.Calendar;
import java.util.Date;

public class TimeDateSelector extends Container {
    private Date date;
    private Dropdown month;
    private Dropdown day;
    private Dropdown year;
    private Dropdown hour;
    private Dropdown minute;
    private SimpleDateFormat monthFormat;
    private boolean includeTime;
    
    public TimeDateSelector(int startYear, int endYear, boolean includeTime) {
        super(BoxLayout.x());
        month = Dropdown.getMonth();
        day = Dropdown.getDay();
        year =  Dropdown.getNumber(startYear, endYear);
        hour = Dropdown.getHours();
        minute = Dropdown.getMinutes();
        monthFormat = new SimpleDateFormat("MMM");

        addAll(month, day, year);
        // With a single-year range the year dropdown is hidden, but its selection still feeds
        // getDate.
        year.setHidden(startYear == endYear);
        
        if (includeTime) {
            Label dash = new Label(" - ");
            Label colon = new Label(":");
            dash.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
            colon.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
            dash.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            colon.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            addAll(dash, hour, colon, minute);
        }
        
        // The four-argument constructor reaches setDate only after this(...) returns, so setDate
        // already sees this value.
        this.includeTime = includeTime;
    }
    
    public TimeDateSelector(Date date, int startYear, int endYear, boolean includeTime) {
        this(startYear, endYear, includeTime);
        setDate(date);
    }
    
    public void setDate(Date date) {
        // Each dropdown is matched by text: the day without a leading zero ("d"), the hour as two
        // 24-hour digits ("HH"), and the minute as two digits ("mm").
        month.setSelectedByString(getMonthStr(date));
        day.setSelectedByString(new SimpleDateFormat("d").format(date));
        year.setSelectedByString(new SimpleDateFormat("yyyy").format(date));
        
        if (includeTime) {
            hour.setSelectedByString(new SimpleDateFormat("HH").format(date));
            minute.setSelectedByString(new SimpleDateFormat("mm").format(date));
        }
        
        this.date = date;
    }
    
    private String getMonthStr(Date date) {
        return monthFormat.format(date);        
    }

    /**
     * Parses a month abbreviation back to Calendar's zero-based month, so the abbreviation for
     * March gives 2; if parsing fails, the error is logged and 0 (January) is returned.
     */
    private int getMonthInt(String strMonth) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(monthFormat.parse(strMonth));
            return cal.get(Calendar.MONTH);
        } catch (Exception e) {
            Log.e(e);
            return 0;
        }        
    }
    
    public Date getDate() {
        Calendar cal = Calendar.getInstance();

        // Precondition: the year, day, hour and minute selections are numeric text, or parseInt
        // throws NumberFormatException.
        int year = Integer.parseInt(this.year.getSelectedString());
        int month = getMonthInt(this.month.getSelectedString());
        int day = Integer.parseInt(this.day.getSelectedString());
        // Without time, hour and minute are 0, so an original date at e.g. 14:30 never matches and
        // a new date at midnight is built.
        int minute = includeTime ? Integer.parseInt(this.minute.getSelectedString()) : 0;       
        int hour = includeTime ? Integer.parseInt(this.hour.getSelectedString()) : 0;       
        
        Date originalDate = null;
        
        // keep the original date (with its seconds) if the selection was not changed
        if (date != null) {
            Calendar origCal = Calendar.getInstance();
            origCal.setTime(date);
            if (year == origCal.get(Calendar.YEAR) &&
                month == origCal.get(Calendar.MONTH) &&
                day == origCal.get(Calendar.DAY_OF_MONTH) &&
                minute == origCal.get(Calendar.MINUTE) &&
                hour == origCal.get(Calendar.HOUR_OF_DAY)) {
                originalDate = date;
            }
        }
        
        if (originalDate == null) {         
            // cal starts from the current time and these fields overwrite it with seconds zeroed;
            // e.g. selecting day 5 and 09:07 gives that day at 09:07:00.
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            originalDate = cal.getTime();
        }
        
        return originalDate;
    }
}
