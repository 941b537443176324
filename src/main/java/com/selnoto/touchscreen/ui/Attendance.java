/*
 * Holds a flat, mappable snapshot of one attendance record for the touchscreen UI: the user, start
 * and end, hour counts, tips, overtime flags and the breaks. The converting constructor copies a
 * domain attendance and then recomputes hours, total hours and overtime, measuring an open shift
 * up to the current time. read and write move the same fields to and from a map through a
 * MappingFactory, with the breaks as a nested list of maps. The nested Break type carries each
 * break's start and end in the same way.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Store;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Attendance extends MappableAdapter {
    /**
     * Starts empty rather than null, so write and the break loops can use it straight away; read
     * appends to it instead of replacing it.
     */
    protected ArrayList<Break> breaks = new ArrayList<>();
    protected long id;
    protected String remoteId;
    protected String userName;
    protected long userId;
    protected Date startTime;
    protected Date endTime;
    /**
     * In hundredths of an hour when filled by the converting constructor, as are totalHours and
     * overtimeHours there.
     */
    protected long hours;
    protected long totalHours;
    protected long overtimeHours;
    protected long cashTips;
    protected long nonCashTips;
    protected long tipOut;
    /**
     * The converting constructor sets at most one of overtime and overtimeWarning.
     */
    protected boolean overtime;
    protected boolean overtimeWarning;

    public Attendance() {
    }

    /**
     * Copies the domain record, then overwrites hours, totalHours and overtimeHours with values
     * worked out below, so the copied values for those three are dropped.
     */
    public Attendance(com.selnoto.Attendance attendance) {
        id = attendance.getId();
        remoteId = attendance.getRemoteId();
        userName = attendance.getUser().getName();
        userId = attendance.getUser().getId();
        startTime = attendance.getFinalStart();
        endTime = attendance.getFinalEnd();
        hours = attendance.getHours();
        totalHours = attendance.getTotalHours();
        overtimeHours = attendance.getOvertimeHours();
        cashTips = attendance.getCashTips();
        nonCashTips = attendance.getNonCashTips();
        tipOut = attendance.getTipOut();
        Store store = Manager.getStore();
        Calendar calendar = Calendar.getInstance();
        boolean clockedIn = attendance.isClockedIn();
        // An open shift is measured up to now; a closed one up to its final end, which must then
        // be non-null.
        long end = clockedIn ? calendar.getTime().getTime() : attendance.getFinalEnd().getTime();
        boolean ignoreLunch = Boolean.parseBoolean(
                store.getParam("CLOCK_IN_OUT_IGNORE_BREAKS"));
        int breaksTotal =  attendance.getBreaksTotal();
        // hours are kept in hundredths of an hour
        hours = Math.round((double)(end - attendance.getFinalStart().getTime()) / 36000) - (ignoreLunch ? 0 : breaksTotal);
        // Adds the running total carried in, capped at the regular hours; e.g. with regular 4000,
        // a running total of 3500 adds 3500 while 4500 adds only 4000.
        totalHours = hours + (attendance.getRunningTotalHours() <= attendance.getRegularHours() ? 
                                    attendance.getRunningTotalHours() : attendance.getRegularHours());

        // Overtime for this shift alone, given the running totals and this shift's hours narrowed
        // to int.
        overtimeHours =  (long)attendance.getOvertimeHours(attendance.getRunningTotalHours(),attendance.getRunningTotalHours2(), (int)hours);
        // From here the calendar holds now plus the warning threshold in minutes, 30 by default,
        // so it no longer stands for the current time.
        calendar.add(Calendar.MINUTE, Configuration.getIntegerParam("CLOCK_IN_OUT_OVERTIME_WARNING_THRESHOLD", 30));
        // A closed shift cannot run on, so its projected end is simply its real end.
        long thresholdEnd = clockedIn ? calendar.getTime().getTime() : end;
        // Overtime already reached: this shift's overtime plus whatever part of the running total
        // lies above the regular hours.
        long totalOvertimeHours = overtimeHours + (attendance.getRunningTotalHours() > attendance.getRegularHours() ? attendance.getRunningTotalHours() - attendance.getRegularHours() : 0);
        // The same overtime sum, but for hours as they would be at the projected end, with the
        // same break rule.
        long thresholdOvertimeHours = (long)attendance.getOvertimeHours(attendance.getRunningTotalHours(),attendance.getRunningTotalHours2(), 
                (int) (Math.round((double)(thresholdEnd - attendance.getFinalStart().getTime()) / 36000) - (ignoreLunch ? 0 : breaksTotal)));
        thresholdOvertimeHours = thresholdOvertimeHours + (attendance.getRunningTotalHours() > attendance.getRegularHours() ? 
                attendance.getRunningTotalHours() - attendance.getRegularHours() : 0);
        // Real overtime takes precedence over the warning; neither flag is set when both sums are
        // zero or below.
        if(totalOvertimeHours > 0) {
            overtime = true;
        } else if( thresholdOvertimeHours > 0) {
            overtimeWarning = true;
        }
        
        for (com.selnoto.Attendance.Break breakItem : attendance.getBreaks()) {
            breaks.add(new Break(breakItem));
        }
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setRemoteId(factory.getString(map, "remoteId"));
        setUserName(factory.getString(map, "userName"));
        setStartTime(factory.getDate(map, "startTime"));
        setEndTime(factory.getDate(map, "endTime"));
        setHours(factory.getLong(map, "hours"));
        setTotalHours(factory.getLong(map, "totalHours"));
        setOvertimeHours(factory.getLong(map, "overtimeHours"));
        setCashTips(factory.getLong(map, "cashTips"));
        setNonCashTips(factory.getLong(map, "nonCashTips"));
        setTipOut(factory.getLong(map, "tipOut"));
        setOvertime(factory.getBoolean(map, "overtime"));
        setOvertimeWarning(factory.getBoolean(map, "overtimeWarning"));
        if (map.get("breaks") != null) {
            // The entry is cast to a list of maps, and each one becomes a Break filled by its own
            // read.
            for (Map breakItem : (ArrayList<Map>) map.get("breaks")) {
                Break b = new Break();
                b.read(factory, breakItem);
                breaks.add(b);
            }
        } else {
            breaks.clear();
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean details) {
        Map map = super.write(factory, details);
        factory.put(map, "id", getId());
        factory.put(map, "remoteId", getRemoteId());
        factory.put(map, "userName", getUserName());
        factory.put(map, "startTime", getStartTime());
        factory.put(map, "endTime", getEndTime());
        factory.put(map, "hours", getHours());
        factory.put(map, "totalHours", getTotalHours());
        factory.put(map, "overtimeHours", getOvertimeHours());
        factory.put(map, "cashTips", getCashTips());
        factory.put(map, "nonCashTips", getNonCashTips());
        factory.put(map, "tipOut", getTipOut());
        factory.put(map, "overtime", isOvertime());
        factory.put(map, "overtimeWarning", isOvertimeWarning());
        if (breaks.isEmpty() == false) {
            ArrayList<Map> list = new ArrayList<>();
            // The list goes into the map before it is filled; the map holds that same list object,
            // so the breaks added below appear in it.
            map.put("breaks", list);
            for (Break mappable : breaks) {
                list.add(mappable.write(factory, details));
            }
        }
        return map;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }
    
    public long getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * @return the remoteId
     */
    public String getRemoteId() {
        return remoteId;
    }

    /**
     * @param remoteId the remoteId to set
     */
    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the startTime
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the endTime
     */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the hours
     */
    public long getHours() {
        return hours;
    }

    /**
     * @param hours the hours to set
     */
    public void setHours(long hours) {
        this.hours = hours;
    }

    /**
     * @return the totalHours
     */
    public long getTotalHours() {
        return totalHours;
    }

    /**
     * @param totalHours the totalHours to set
     */
    public void setTotalHours(long totalHours) {
        this.totalHours = totalHours;
    }

    /**
     * @return the overtimeHours
     */
    public long getOvertimeHours() {
        return overtimeHours;
    }

    /**
     * @param overtimeHours the overtimeHours to set
     */
    public void setOvertimeHours(long overtimeHours) {
        this.overtimeHours = overtimeHours;
    }

    /**
     * @return the cashTips
     */
    public long getCashTips() {
        return cashTips;
    }

    /**
     * @param cashTips the cashTips to set
     */
    public void setCashTips(long cashTips) {
        this.cashTips = cashTips;
    }

    /**
     * @return the nonCashTips
     */
    public long getNonCashTips() {
        return nonCashTips;
    }

    /**
     * @param nonCashTips the nonCashTips to set
     */
    public void setNonCashTips(long nonCashTips) {
        this.nonCashTips = nonCashTips;
    }

    /**
     * @return the tipOut
     */
    public long getTipOut() {
        return tipOut;
    }

    /**
     * @param tipOut the tipOut to set
     */
    public void setTipOut(long tipOut) {
        this.tipOut = tipOut;
    }

    /**
     * @return the breaks
     */
    public ArrayList<Break> getBreaks() {
        return breaks;
    }

    /**
     * @param breaks the breaks to set
     */
    public void setBreaks(ArrayList<Break> breaks) {
        // Replaces the list reference itself, so later read calls append to the list passed in
        // here.
        this.breaks = breaks;
    }

    public boolean isNew() {
        // An id of -1 marks a new record; the no-argument constructor leaves id at 0, so -1 has to
        // be set explicitly for this to return true.
        return getId() == -1;
    }

    /**
     * @return the overtime
     */
    public boolean isOvertime() {
        return overtime;
    }

    /**
     * @param overtime the overtime to set
     */
    public void setOvertime(boolean overtime) {
        this.overtime = overtime;
    }

    /**
     * @return the overtimeWarning
     */
    public boolean isOvertimeWarning() {
        return overtimeWarning;
    }

    /**
     * @param overtimeWarning the overtimeWarning to set
     */
    public void setOvertimeWarning(boolean overtimeWarning) {
        this.overtimeWarning = overtimeWarning;
    }

    /**
     * One break's start and end, copied from the domain break's final times and mapped under
     * startTime and endTime.
     */
    public static class Break extends MappableAdapter {
        protected Date startTime;
        protected Date endTime;

        public Break() {
        }
        
        public Break(com.selnoto.Attendance.Break b) {
            startTime = b.getFinalStart();
            endTime = b.getFinalEnd();
        }

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setStartTime(factory.getDate(map, "startTime"));
            setEndTime(factory.getDate(map, "endTime"));
        }

        @Override
        public Map write(MappingFactory factory, boolean details) {
            Map map = super.write(factory, details);
            factory.put(map, "startTime", getStartTime());
            factory.put(map, "endTime", getEndTime());
            return map;
        }

        /**
         * @return the startTime
         */
        public Date getStartTime() {
            return startTime;
        }

        /**
         * @param startTime the startTime to set
         */
        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        /**
         * @return the endTime
         */
        public Date getEndTime() {
            return endTime;
        }

        /**
         * @param endTime the endTime to set
         */
        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }
    }
}
