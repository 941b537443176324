/*
 * Holds a recurring time window: a range of calendar dates, a daily time range, and a set of
 * enabled weekdays, all kept in normalised form. Setters strip the time from the dates and the
 * date from the daily times, so isValid can compare a moment's own date and time parts against
 * them with inclusive bounds, once that moment's weekday is enabled. read accepts dates either as
 * Date objects or as formatted strings, and the weekdays as a seven-character string of 1s and 0s,
 * Sunday first.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Schedule extends SerializableAdapter implements DeleteVetoListener {
    /**
     * Its output is exactly 23 characters, which getDate uses to cut longer strings before
     * parsing.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    
    /**
     * Indexes into daysOfWeek; they differ from Calendar's day constants, which run from 1 to 7.
     */
    private static final int SUNDAY = 0;
    private static final int MONDAY = 1;
    private static final int TUESDAY = 2;
    private static final int WEDNESDAY = 3;
    private static final int THURSDAY = 4;
    private static final int FRIDAY = 5;
    private static final int SATURDAY = 6;
    
    /**
     * With these defaults and every day off, isValid returns false until the schedule is set.
     */
    protected Date startDate = new Date(0);
    protected Date endDate = new Date(0);
    protected Date startDailyTime = new Date(0);
    protected Date endDailyTime = new Date(0);
    protected boolean[] daysOfWeek = new boolean[]{false, false, false, false, false, false, false}; // see definitions above 0-6

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        
        // A missing or unparseable value gives null, which each setter ignores, so the field keeps
        // its previous value.
        setStartDate(getDate(map, "startDate"));
        setEndDate(getDate(map, "endDate"));
        setStartDailyTime(getDate(map, "startDailyTime"));
        setEndDailyTime(getDate(map, "endDailyTime"));
        
        setDaysOfWeek((String)map.get("daysOfWeek"));
    }
    
    @Override
    public Map write(MappingFactory mappingFactory, boolean context) {
        Map map = super.write(mappingFactory, context);
        
        mappingFactory.put(map, "startDate", getStartDate());
        mappingFactory.put(map, "endDate", getEndDate());
        mappingFactory.put(map, "startDailyTime", getStartDailyTime());
        mappingFactory.put(map, "endDailyTime", getEndDailyTime());
        mappingFactory.put(map, "daysOfWeek", getDaysOfWeek());
        
        return map;
    }


    /**
     * Returns the Date for a key whether it is stored as a Date or as a string; empty strings,
     * other types and failed parses give null.
     */
    private Date getDate(Map map, String key) {
        Object value = map.get(key);
        Date date = null;
        if (value != null) {
            if (value instanceof String) {
                String dateString = (String)value;
                if (dateString.isEmpty() == false) {
                    try {
                        // Keeps the first 23 characters, the length the pattern produces, so any
                        // trailing zone text is dropped; a shorter string throws here and is
                        // caught below.
                        dateString = dateString.substring(0, 23);
                        date = dateFormatter.parse(dateString);
                    } catch (Exception e) {
                        // The error is logged and null is returned, which the setters then ignore.
                        Log.e(e);
                    }
                }
            } else if (value instanceof Date){
                date = (Date) value;
            } 
        }
        
        return date;
    }
                        
    public void setStartDate(Date startDate) {
        if (startDate != null) {
            // The stored value holds only the calendar date, so isValid compares whole days.
            this.startDate = getValidDate(startDate);
            updated = true;
        }
    }
    
    public void setEndDate(Date endDate) {
        if (endDate != null) {
            this.endDate = getValidDate(endDate);
            updated = true;
        }
    }

    public void setStartDailyTime(Date startTime) {
        if (startTime != null) {
            // The stored value holds only the time of day on the epoch date, so it compares with
            // other times from getValidTime.
            this.startDailyTime = getValidTime(startTime);
            updated = true;
        }
    }

    public void setEndDailyTime(Date endTime) {
        if (endTime != null) {
            this.endDailyTime = getValidTime(endTime);
            updated = true;
        }
    }
    
    public void setSunday(boolean sunday) {
        // Each day setter sets the updated flag even when the value does not change.
        this.daysOfWeek[SUNDAY] = sunday;
        updated = true;
    }
    
    public void setMonday(boolean monday) {
        this.daysOfWeek[MONDAY] = monday;
        updated = true;
    }
    
    public void setTuesday(boolean tuesday) {
        this.daysOfWeek[TUESDAY] = tuesday;
        updated = true;
    }
    
    public void setWednesday(boolean wednesday) {
        this.daysOfWeek[WEDNESDAY] = wednesday;
        updated = true;
    }
    
    public void setThursday(boolean thursday) {
        this.daysOfWeek[THURSDAY] = thursday;
        updated = true;
    }
    
    public void setFriday(boolean friday) {
        this.daysOfWeek[FRIDAY] = friday;
        updated = true;
    }
    
    public void setSaturday(boolean saturday) {
        this.daysOfWeek[SATURDAY] = saturday;
        updated = true;
    }

    public void setDaysOfWeek(String daysOfWeek) {
        if (daysOfWeek == null) {
            daysOfWeek = "0000000";
        } else {
            // Pads with '0' to at least seven characters and keeps the first seven; null means
            // every day is off.
            daysOfWeek = Formatter.lpad(daysOfWeek, '0', 7).substring(0, 7);
        }
        // Only the character '1' turns a day on; any other character turns it off. For example,
        // "1000001" enables Sunday and Saturday only.
        setSunday(new Boolean("1".equals(daysOfWeek.substring(0, 1))));
        setMonday(new Boolean("1".equals(daysOfWeek.substring(1, 2))));
        setTuesday(new Boolean("1".equals(daysOfWeek.substring(2, 3))));
        setWednesday(new Boolean("1".equals(daysOfWeek.substring(3, 4))));
        setThursday(new Boolean("1".equals(daysOfWeek.substring(4, 5))));
        setFriday(new Boolean("1".equals(daysOfWeek.substring(5, 6))));
        setSaturday(new Boolean("1".equals(daysOfWeek.substring(6, 7))));
        updated = true;
    }
    
    @JsonIgnore
    public void setDaysOfWeek(boolean daysOfWeek[]) {
        // Cloned so that later changes to the caller's array do not reach the schedule.
        this.daysOfWeek = daysOfWeek.clone();
        updated = true;
    }    
    
    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDailyTime() {
        return startDailyTime;
    }

    public Date getEndDailyTime() {
        return endDailyTime;
    }

    public boolean getSunday() {
        return daysOfWeek[SUNDAY];
    }

    public boolean getMonday() {
        return daysOfWeek[MONDAY];
    }

    public boolean getTuesday() {
        return daysOfWeek[TUESDAY];
    }

    public boolean getWednesday() {
        return daysOfWeek[WEDNESDAY];
    }

    public boolean getThursday() {
        return daysOfWeek[THURSDAY];
    }

    public boolean getFriday() {
        return daysOfWeek[FRIDAY];
    }

    public boolean getSaturday() {
        return daysOfWeek[SATURDAY];
    }
    
    @Override
    public String getName() {
        if (name != null && name.length() > 0) {
            return name;
        } else {
            // Without a name set, falls back to the two dates joined by " - ", using
            // Date.toString.
            return startDate.toString() + " - " + endDate.toString();
        }
    }
    
    public String getDaysOfWeek() {
        // Builds the seven-character form that setDaysOfWeek(String) reads, Sunday first; for
        // example, Monday to Friday gives "0111110".
        return (getSunday() ? "1" : "0") + (getMonday() ? "1" : "0") + (getTuesday() ? "1" : "0") + (getWednesday() ? "1" : "0") + (getThursday() ? "1" : "0") + (getFriday() ? "1" : "0") + (getSaturday() ? "1" : "0");
    }
    
    /**
     * True only when the date's weekday is enabled, its date part lies within startDate to
     * endDate, and its time part lies within the daily start and end times, with every bound
     * inclusive.
     */
    public boolean isValid(Date date) {
        boolean valid = false;
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            boolean dayOn = false;
            // Maps Calendar's weekday constants onto the matching getters, since the array's
            // indexes differ from those constants.
            switch (dayOfWeek) {
                case Calendar.SUNDAY: dayOn = getSunday();
                    break;
                case Calendar.MONDAY: dayOn = getMonday();
                    break;
                case Calendar.TUESDAY: dayOn = getTuesday();
                    break;
                case Calendar.WEDNESDAY: dayOn = getWednesday();
                    break;
                case Calendar.THURSDAY: dayOn = getThursday();
                    break;
                case Calendar.FRIDAY: dayOn = getFriday();
                    break;
                case Calendar.SATURDAY: dayOn = getSaturday();
                    break;
            }
            if (dayOn) {
                // Normalised the same way as the stored bounds, so dates are compared with dates
                // and times with times.
                Date validDate = getValidDate(date);
                Date validTime = getValidTime(date);
                // Each "less than or equal" is written as a less-than test or an equals test,
                // which makes both ends of both ranges inclusive.
                if ((startDate.getTime() < validDate.getTime() || startDate.equals(validDate)) &&
                     (endDate.getTime() > validDate.getTime() || endDate.equals(validDate)) &&
                       (startDailyTime.getTime() < validTime.getTime() || startDailyTime.equals(validTime)) &&
                     (endDailyTime.getTime() > validTime.getTime() || endDailyTime.equals(validTime))) {
                    valid = true;
                }
            } else {
                // dayOn is false in this branch, so the result is false.
                valid = dayOn;
            }
        }
        
        return valid;
    }
    
    public boolean isValid() {
        // Checks the current moment.
        return isValid(new Date());
    }
    
    @Override
    public void deleting(EventObject eventObject) throws DeleteVetoException {
    }

    @Override
    public void deleted(EventObject eventObject) {
        super.deleted(eventObject);
    }

    private Date getValidDate(Date date) {
        // keep only the date part
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        DateUtils.resetTime(now);
        return now.getTime();
    }

    private Date getValidTime(Date date) {
        // keep only the time of day, placed on the epoch date
        Calendar now = Calendar.getInstance();
        // The hour, minute and second are copied onto the epoch date; milliseconds are not copied
        // and stay at the epoch's zero. For example, 14:30:15.750 becomes 14:30:15.000 on the
        // epoch date.
        Calendar timeOnlyCal = Calendar.getInstance();
        now.setTime(date);
        timeOnlyCal.setTime(new Date(0));
        timeOnlyCal.set(Calendar.HOUR_OF_DAY,now.get(Calendar.HOUR_OF_DAY));
        timeOnlyCal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        timeOnlyCal.set(Calendar.SECOND, now.get(Calendar.SECOND));
        return timeOnlyCal.getTime();
    }

}
