/*
 * Models one worker's shift at a store: its breaks, its corrected (reconciled) start and end, its
 * tips and sales totals, and the overtime settings and hour splits worked out for its pay period.
 * read and write map a shift to and from a MappingFactory map, and read merges most fields only
 * when the map's timestamp is newer. Setters raise the inherited updated flag only when a value
 * really changes, and breaks flag their parent the same way. calculatePayPeriod walks a sorted set
 * of shifts, fills store defaults, builds running totals and splits each shift into regular,
 * overtime and extra overtime hours, which getWages then prices.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.security.Role;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.DateUtils;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

/**
 * Times are kept as a raw value plus an optional reconciled value, and the getFinal* accessors
 * prefer the reconciled one. All hour and overtime arithmetic uses those final times. Durations
 * are counted in hundredths of an hour: milliseconds divided by 60, 60 and 10, which is
 * milliseconds / 36000, so one hour is 100 and ninety minutes is 150.
 */
public class Attendance extends RemoteSerializableAdapter {
    protected User user = null;
    protected Store store = null;
    /**
     * Raw clock-in time. setStart sets it only while it is null, and read may replace it directly
     * when it merges a newer map.
     */
    protected Date startTime = null;
    /**
     * User who forced the clock-in, and the reason given. write emits both only when a forcer is
     * set.
     */
    protected User startForcedBy = null;
    protected String startForcedReason = null;
    /**
     * Reconciled start correction, with the user who made it and a note. When set, it takes
     * priority over startTime in getFinalStart.
     */
    protected User startReconciledBy = null;
    protected Date startReconciledTime = null;
    protected String startReconciledNote = null;
    /**
     * Raw clock-out time. It is null while the shift is open, and isClockedIn tests the final end
     * derived from it.
     */
    protected Date endTime = null;
    /**
     * Reconciled end correction, with its user and note. When set, it takes priority over endTime
     * in getFinalEnd.
     */
    protected User endReconciledBy = null;
    protected Date endReconciledTime = null;
    protected String endReconciledNote = null;
    /**
     * Money amounts held as long integers. hourlyWages and tipCredit feed the wage formulas, which
     * divide by 100 because hours are in hundredths.
     */
    protected long cashTips = 0;
    protected long nonCashTips = 0;
    protected long deliveryCharges = 0;
    protected long tipOut = 0;
    protected long hourlyWages = 0;
    protected long tipCredit = 0;
    protected long grossSales = 0;
    protected long tax = 0;
    /**
     * Role held for this shift. setRole also resets tipCredit from it.
     */
    protected Role role = null;
    /**
     * Pay period bounds, written by calculatePayPeriod for each shift that belongs to the period.
     */
    protected Date payPeriodStart = null;
    protected Date payPeriodEnd = null;
    /**
     * Overtime settings copied from store parameters by calculatePayPeriod. An empty mode or a
     * value of -1 marks a setting not filled yet, and for most settings -1 is also what an absent
     * parameter leaves, which the hour formulas read as the rule being off. Hour thresholds are in
     * hundredths. Rates are multipliers scaled by 100, so 150 means one and a half times the wage.
     */
    protected String overtimeMode = "";
    protected int regularHours = -1;
    protected int overtimeRate = -1;
    protected int regularHours2 = -1;
    protected int overtimeRate2 = -1;
    protected int extraOvertimeHoursThreshold = -1;
    protected int extraOvertimeRate = -1;
    protected int consecutiveDaysOvertime = -1;
    protected int consecutiveDaysOvertimeHours = -1;
    protected int consecutiveDaysOvertimeRate = -1;
    protected int consecutiveDaysOvertimeRate2 = -1;
    /**
     * Results of calculatePayPeriod for this shift: regular, overtime and extra overtime
     * hundredths, and their sum in totalHours.
     */
    protected int hours = 0;
    protected int overtimeHours = 0;
    protected int extraOvertimeHours = 0;
    protected int totalHours = 0;
    /**
     * Hours worked in the pay period before this shift, as calculatePayPeriod saw them.
     * getRunningTotalHoursUpUntil extends it into the shift.
     */
    protected int runningTotalHours = 0;
    protected int totalHours2 = 0;
    /**
     * Regular hours (not overtime) accumulated before this shift. regularHours2 is compared
     * against this figure.
     */
    protected int runningTotalHours2 = 0;
    /**
     * Break hundredths of this shift and the running sum up to and including it.
     */
    protected int totalBreaks = 0;
    protected int runningTotalBreaks = 0;
    /**
     * Running sum of net hundredths times hourly wage before this shift.
     */
    protected long runningTotalHoursTimesWages = 0;
    /**
     * Length of the current run of consecutive working days, stored minus one. The hour formulas
     * add one back before comparing it with consecutiveDaysOvertime.
     */
    protected int runningConsecutiveDays = 0;
    /**
     * Hours-weighted average wage over the whole pay period. calculatePayPeriod gives every shift
     * in the period the same value, and overtime pricing uses it when it is non-zero.
     */
    protected long weightedAverageHourlyWages = 0;
    /**
     * Start of the earlier working day that the consecutive-days rule compares this shift against.
     * Null when there is none.
     */
    protected Date previousShiftFinalStart = null;
    
    /**
     * Ordered by Break.compareTo, which treats two breaks with the same start as one element, so
     * the set holds at most one break per start time. The lookup and mutation methods below lock
     * on this set while they iterate or change it.
     */
    protected final TreeSet<Break> breaks = new TreeSet<Break>();

    /**
     * A pause inside a shift, with raw and reconciled start and end times. Its setters flag the
     * owning Attendance as updated when a value changes.
     */
    public static class Break extends MappableAdapter implements Comparable {
        protected User reconciledBy = null;
        protected Date startTime = null;
        protected Date endTime = null;
        protected Date startReconciledTime = null;
        protected Date endReconciledTime = null;
        /**
         * Owning shift. It is set by the constructor or by Attendance.add(Break), and validate
         * reads its break set.
         */
        protected Attendance parent = null;
        
        /**
         * Normalises each non-null time through DateUtils.stripMillis, so stored times compare in
         * one form. It does not flag the owner as updated; the add methods do that when they keep
         * the break.
         */
        public Break(Attendance attendance, User reconciledBy, Date startTime, Date endTime, Date startReconciledTime, Date endReconciledTime) {
            this.reconciledBy = reconciledBy;
            this.startTime = startTime == null ? null : DateUtils.stripMillis(startTime);
            this.endTime = endTime == null ? null : DateUtils.stripMillis(endTime);
            this.startReconciledTime = startReconciledTime == null ? null : DateUtils.stripMillis(startReconciledTime);
            this.endReconciledTime = endReconciledTime == null ? null : DateUtils.stripMillis(endReconciledTime);
            this.parent = attendance;
        }
        
        public void read(MappingFactory mappingFactory, Map map) throws Exception {
            super.read(mappingFactory, map);
            if(map.get("reconciledBy") != null) setReconciledBy(mappingFactory.get(User.class, mappingFactory.getLong(map, "reconciledBy"), mappingFactory.getString(map, "@url")));
            setStart(mappingFactory.getDate(map, "startTime"));
            setEnd(mappingFactory.getDate(map, "endTime"));
            setStartReconciled(mappingFactory.getDate(map, "startReconciledTime"));
            setEndReconciled(mappingFactory.getDate(map, "endReconciledTime"));
        }

        /**
         * Writes the reconciling user's id only when there is one. The four time keys are always
         * put, even when the value is null.
         */
        public Map write(MappingFactory mappingFactory, boolean includeChildren) {
            Map map = super.write(mappingFactory, includeChildren);

            if(getReconciledBy() != null) mappingFactory.put(map, "reconciledBy", getReconciledBy().getId());

            mappingFactory.put(map, "startTime",         getStart());
            mappingFactory.put(map, "endTime",           getEnd());
            mappingFactory.put(map, "startReconciledTime", getStartReconciled());
            mappingFactory.put(map, "endReconciledTime",   getEndReconciled());

            return map;
        }

        /**
         * @return the reconciledBy
         */
        public User getReconciledBy() {
            return reconciledBy;
        }

        /**
         * @param reconciledBy the reconciledBy to set
         */
        public void setReconciledBy(User reconciledBy) {
            // Stores only a non-null value that differs from the current one. Passing null never
            // clears the field, and an equal value does not flag the parent.
            if((this.reconciledBy == null && reconciledBy != null) ||
               (this.reconciledBy != null && reconciledBy != null && !this.reconciledBy.equals(reconciledBy))) {
                this.reconciledBy = reconciledBy;
                if(parent != null) parent.updated = true;
            }
        }

        /**
         * @return the startTime
         */
        public Date getStart() {
            return startTime;
        }

        /**
         * @param startTime the startTime to set
         */
        public void setStart(Date startTime) {
            // Normalises the time before comparing, so the check matches the form in which times
            // are stored. As with the other setters, null is ignored.
            Date result = startTime == null ? null : DateUtils.stripMillis(startTime);
            if((this.startTime == null && result != null) ||
               (this.startTime != null && result != null && !this.startTime.equals(result))) {
                this.startTime = result;
                if(parent != null) parent.updated = true;
            }
        }

        /**
         * @return the reconciled start time, or the start time if not reconciled
         */
        public Date getFinalStart() {
            return startReconciledTime == null ? startTime : startReconciledTime;
        }
        
        /**
         * @return the endTime
         */
        public Date getEnd() {
            return endTime;
        }

        /**
         * @param endTime the endTime to set
         */
        public void setEnd(Date endTime) {
            // Same rule as setStart: null never reopens a closed break.
            Date result = endTime == null ? null : DateUtils.stripMillis(endTime);
            if((this.endTime == null && result != null) ||
               (this.endTime != null && result != null && !this.endTime.equals(result))) {
                this.endTime = result;
                if(parent != null) parent.updated = true;
            }
        }

        /**
         * @return the reconciled end time, or the end time if not reconciled
         */
        public Date getFinalEnd() {
            return endReconciledTime == null ? (endTime == null ? null : endTime) : endReconciledTime;
        }
                
        /**
         * @return the startTimeReconciled
         */
        public Date getStartReconciled() {
            return startReconciledTime;
        }

        /**
         * @param startTimeReconciled the startTimeReconciled to set
         */
        public void setStartReconciled(Date startTimeReconciled) {
            // Normalised, and ignored when null, like the raw setters.
            Date result = startTimeReconciled == null ? null : DateUtils.stripMillis(startTimeReconciled);
            if((this.startReconciledTime == null && result != null) ||
               (this.startReconciledTime != null && result != null && !this.startReconciledTime.equals(result))) {
                this.startReconciledTime = result;
                if(parent != null) parent.updated = true;
            }
        }

        /**
         * @return the endTimeReconciled
         */
        public Date getEndReconciled() {
            return endReconciledTime;
        }

        /**
         * @param endTimeReconciled the endTimeReconciled to set
         */
        public void setEndReconciled(Date endTimeReconciled) {
            // Same change rule as setStartReconciled, but it flags parent unconditionally, so the
            // break needs an owner before this is called.
            Date result = endTimeReconciled == null ? null : DateUtils.stripMillis(endTimeReconciled);
            if((this.endReconciledTime == null && result != null) ||
               (this.endReconciledTime != null && result != null && !this.endReconciledTime.equals(result))) {
                this.endReconciledTime = result;
                parent.updated = true;
            }
        }

        /**
         * Two breaks are equal when both have a non-null start and the starts are equal. Ends,
         * reconciled times and the reconciler are ignored, which matches how the set orders
         * breaks.
         */
        public boolean equals(Object o) {
            return (this == o || o != null && (getClass().isInstance(o) || o.getClass().isInstance(this)) &&
                  (startTime != null && ((Break)o).startTime != null && startTime.equals(((Break)o).startTime)));
        }
        
        /**
         * Orders breaks by raw start time. A break with the same start compares as 0 through
         * equals, which is why the TreeSet keeps one break per start. The later steps order by
         * end, with an open break first, and then by identity hash. The method needs both starts
         * set.
         */
        public int compareTo(Object o) {
            if (!(o instanceof Break)) throw new ClassCastException();
            int result = 0;
            if (!this.equals(o)) {
                if(getStart().getTime() < ((Break)o).getStart().getTime()) result = -1;
                else if(getStart().getTime() > ((Break)o).getStart().getTime()) result = 1;
                else {
                    if(getEnd() == null || ((Break)o).getEnd() != null && getEnd().getTime() < ((Break)o).getEnd().getTime()) result = -1;
                    else if(((Break)o).getEnd() == null || getEnd().getTime() > ((Break)o).getEnd().getTime()) result = 1;
                    if(result == 0) {
                        if (hashCode() < o.hashCode()) result = -1;
                        else if (hashCode() == o.hashCode()) result = 0;
                        else result = 1;
                    }
                }
            }

            return result;
        }

        /**
         * @return the duration in milliseconds
         */
        public long getDuration() {
            // Returns 0 while the break has neither a raw nor a reconciled end. Otherwise it
            // returns final end minus final start in milliseconds. Example: start 12:00 with a
            // reconciled end of 12:30 gives 1,800,000, which getBreaksTotal turns into 50
            // hundredths.
            return (endTime == null && endReconciledTime == null ? 0 : (endReconciledTime == null ? endTime.getTime() : endReconciledTime.getTime()) -
                                                                       (startReconciledTime == null ? startTime : startReconciledTime).getTime());
        }

        /**
         * Checks a proposed range against every other break of the same shift and returns false if
         * any of them touches or overlaps it. Both comparisons are inclusive, so shared endpoints
         * count as overlap. Breaks with zero duration, which includes open ones, are skipped.
         * Example: an existing break from 12:00 to 12:30 rejects 12:30 to 12:45, because 12:00 <=
         * 12:45 and 12:30 >= 12:30.
         */
        public boolean validate(Date startDate, Date endDate) {
            for(Break break1 : parent.breaks) {
                if(break1.getDuration() == 0) continue;
                // Final times of the other break: the reconciled value when present, else the raw
                // one.
                Date startTime1 = break1.getStartReconciled() == null ? break1.getStart() : break1.getStartReconciled();
                Date endTime1   = break1.getEndReconciled() == null ? break1.getEnd() : break1.getEndReconciled();

                // This is the break being checked -- skip it
                if(break1 == this) continue;
                
                if(startTime1.getTime() <= endDate.getTime() && endTime1.getTime() >= startDate.getTime()) return false;
            }
            
            return true;
        }
    };
    
    /**
     * Leaves every field at its default, so that read can fill the shift in afterwards.
     */
    protected Attendance () {}
    
    /**
     * Starts from the user's own hourly wage. For a user flagged for tip credit, the store's
     * TIP_CREDIT parameter is parsed as a long, with missing or empty meaning 0; a non-numeric
     * value throws NumberFormatException. Both setters raise updated.
     */
    public Attendance (Store store, User user) {
        this.user = user;
        this.store = store;
        this.setHourlyWages(user.getHourlyWages());
        if(user.isTipCredit()) {
            String tipCredit = store.getParam("TIP_CREDIT");
            this.setTipCredit(tipCredit == null || tipCredit.isEmpty() ? 0 : Long.parseLong(tipCredit));
        }
    }
    
    /**
     * @param mappingFactory
     * @param map
     * @throws Exception
     */
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        // Merges a map into this shift. Almost everything is taken only when the map's timestamp
        // is newer than getLastUpdated(); otherwise only a missing end time is filled in. Errors
        // from reconciliation and from setEnd are caught, so one bad value does not stop the rest
        // of the merge.
        super.read(mappingFactory, map);
        
        // The map's timestamp is lastUpdated when present. Failing that, it is derived from
        // elapsed through getLastUpdatedFromElapsed, and failing both it stays 0. A 0 does not
        // beat a local timestamp of 0 or more, so such a map takes the narrow path.
        long previousLastUpdated = 0;
        if(map.get("lastUpdated") == null) {
            if(map.get("elapsed") != null) previousLastUpdated = getLastUpdatedFromElapsed(mappingFactory.getLong(map, "elapsed"));
        } else previousLastUpdated = mappingFactory.getLong(map, "lastUpdated");
        
        if(previousLastUpdated > getLastUpdated()) {
            // Logs the state about to be replaced, but only when this shift already had a
            // timestamp.
            if(getLastUpdated() != 0) Log.p("setAttendance (ID: " + this.getId() + ", RemoteID: " + this.getRemoteId() + "): " + getUser().getName() + (getFinalStart() == null ? "" : " (Start: " + getFinalStart().toString() + ")") + (getFinalEnd() == null ? "" : " (End: " + getFinalEnd().toString() + ")"));
            user    = mappingFactory.get(User.class, mappingFactory.getLong(map, "user"), mappingFactory.getString(map, "@url"));
            store   = mappingFactory.get(Store.class, mappingFactory.getLong(map, "store"), mappingFactory.getString(map, "@url"));
            // Assigned directly rather than through setStart, which skips its set-once rule and
            // its end check, so a newer map can move the start.
            startTime = mappingFactory.getDate(map, "startTime");
            if(map.get("role") != null) setRole(mappingFactory.get(Role.class, mappingFactory.getLong(map, "role"), mappingFactory.getString(map, "@url")));
            // Adopts the map's timestamp, so reading the same map again does not count as newer.
            setLastUpdated(previousLastUpdated);
            
            // The forcer is looked up only when its id differs from the current one.
            // setStartForcedBy ignores null, so a map without startForcedBy leaves any current
            // forcer in place. An empty or missing reason likewise keeps the current reason.
            Long startForcedBy = map.get("startForcedBy") == null ? null : mappingFactory.getLong(map, "startForcedBy");
            String startForcedReason = (String)map.get("startForcedReason");
            if(startForcedBy == null) setStartForcedBy(null);
            else if(getStartForcedBy() == null ||
                    getStartForcedBy().getId() != startForcedBy.longValue()) setStartForcedBy(mappingFactory.get(User.class, startForcedBy, mappingFactory.getString(map, "@url")));
            if(startForcedReason != null && !startForcedReason.isEmpty()) setStartForcedReason(startForcedReason);
            
            // Amounts go through the change-detecting setters, so only real differences raise
            // updated. A missing tipCredit key keeps the value set by the constructor or by
            // setRole.
            setCashTips(mappingFactory.getLong(map, "cashTips"));
            setNonCashTips(mappingFactory.getLong(map, "nonCashTips"));
            setTipOut(mappingFactory.getLong(map, "tipOut"));
            setDeliveryCharges(mappingFactory.getLong(map, "deliveryCharges"));
            setHourlyWages(mappingFactory.getLong(map, "hourlyWages"));
            if(map.get("tipCredit") != null) setTipCredit(mappingFactory.getLong(map, "tipCredit"));
            setGrossSales(mappingFactory.getLong(map, "grossSales"));
            setTax(mappingFactory.getLong(map, "tax"));
            
            // With all four reconciliation keys present, both ends are set together, so
            // setStartEndReconciled checks the new end against the new start. Otherwise each end
            // is applied alone and checked against the current opposite final time, which can
            // reject a pair that is valid on its own terms.
            if (map.get("startReconciledTime") != null && map.get("startReconciledBy") != null &&
                map.get("endReconciledTime") != null && map.get("endReconciledBy") != null) {
                User startReconciledBy = mappingFactory.get(User.class, mappingFactory.getLong(map, "startReconciledBy"), mappingFactory.getString(map, "@url"));
                User endReconciledBy = mappingFactory.get(User.class, mappingFactory.getLong(map, "endReconciledBy"), mappingFactory.getString(map, "@url"));
                // A reconciler the factory cannot resolve skips the reconciliation. Validation
                // errors are logged, and the merge carries on.
                if(startReconciledBy != null && endReconciledBy != null)
                try {
                    setStartEndReconciled(mappingFactory.getDate(map, "startReconciledTime"), startReconciledBy, (String)map.get("startReconciledNote"), mappingFactory.getDate(map, "endReconciledTime"), endReconciledBy, (String)map.get("endReconciledNote"));
                } catch(Exception e) {
                    Log.e(e);
                }
            } else {
                Long startReconciledBy = map.get("startReconciledBy") == null ? null : mappingFactory.getLong(map, "startReconciledBy");
                Long endReconciledBy = map.get("endReconciledBy") == null ? null : mappingFactory.getLong(map, "endReconciledBy");

                // A user id of -1 means no reconciler, and that end is left as it is.
                if (map.get("startReconciledTime") != null && startReconciledBy != null && startReconciledBy != -1) {
                    User startReconciledByUser = mappingFactory.get(User.class, startReconciledBy, mappingFactory.getString(map, "@url"));
                    if(startReconciledByUser != null)
                    try {
                        setStartReconciled(mappingFactory.getDate(map, "startReconciledTime"), startReconciledByUser, (String)map.get("startReconciledNote"));
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
                if (map.get("endReconciledTime") != null && endReconciledBy != null && endReconciledBy != -1) {
                    User endReconciledByUser = mappingFactory.get(User.class, endReconciledBy, mappingFactory.getString(map, "@url"));
                    if(endReconciledByUser != null)
                    try {
                        setEndReconciled(mappingFactory.getDate(map, "endReconciledTime"), endReconciledByUser, (String)map.get("endReconciledNote"));
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            }

            // The end time is filled only while it is missing, because setEnd sets it once. An end
            // before the start is rejected by setEnd and dropped without logging.
            if(getEnd() == null) try {
                setEnd(mappingFactory.getDate(map, "endTime"));
            } catch(Exception e) {
            }
            // Incoming breaks are matched to existing ones by exact raw start time. A match has
            // its end, reconciled times and reconciler updated through the Break setters, which
            // ignore nulls. An unmatched break is added, and add skips it if the set already holds
            // a break with that start.
            if (map.get("breaks") != null) {
                for(Object object : ((ArrayList)map.get("breaks"))) {
                    Map breakMap = (Map)object;
                    Break break1 = getBreak(mappingFactory.getDate(breakMap, "startTime"));
                    User reconciledBy = breakMap.get("reconciledBy") == null ? null : mappingFactory.get(User.class, mappingFactory.getLong(breakMap, "reconciledBy"), mappingFactory.getString(map, "@url"));
                    if(break1 == null) add(reconciledBy, mappingFactory.getDate(breakMap, "startTime"), mappingFactory.getDate(breakMap, "endTime"), mappingFactory.getDate(breakMap, "startReconciledTime"), mappingFactory.getDate(breakMap, "endReconciledTime"));
                    else {
                        break1.setEnd(mappingFactory.getDate(breakMap, "endTime"));
                        break1.setEndReconciled(mappingFactory.getDate(breakMap, "endReconciledTime"));
                        break1.setStartReconciled(mappingFactory.getDate(breakMap, "startReconciledTime"));
                        break1.setReconciledBy(reconciledBy);
                    }
                }
            }
            // The pay-period settings and results are copied as the map holds them. The date
            // setters ignore null, so an absent date key keeps the current value.
            setPayPeriodStart(mappingFactory.getDate(map, "payPeriodStart"));
            setPayPeriodEnd(mappingFactory.getDate(map, "payPeriodEnd"));
            setOvertimeMode((String)map.get("overtimeMode"));
            setRegularHours(mappingFactory.getInteger(map, "regularHours"));
            setOvertimeRate(mappingFactory.getInteger(map, "overtimeRate"));
            setRegularHours2(mappingFactory.getInteger(map, "regularHours2"));
            setOvertimeRate2(mappingFactory.getInteger(map, "overtimeRate2"));
            setExtraOvertimeHoursThreshold(mappingFactory.getInteger(map, "extraOvertimeHoursThreshold"));
            setExtraOvertimeRate(mappingFactory.getInteger(map, "extraOvertimeRate"));
            setConsecutiveDaysOvertime(mappingFactory.getInteger(map, "consecutiveDaysOvertime"));
            setConsecutiveDaysOvertimeHours(mappingFactory.getInteger(map, "consecutiveDaysOvertimeHours"));
            setConsecutiveDaysOvertimeRate(mappingFactory.getInteger(map, "consecutiveDaysOvertimeRate"));
            setConsecutiveDaysOvertimeRate2(mappingFactory.getInteger(map, "consecutiveDaysOvertimeRate2"));
            setHours(mappingFactory.getInteger(map, "hours"));
            setOvertimeHours(mappingFactory.getInteger(map, "overtimeHours"));
            setExtraOvertimeHours(mappingFactory.getInteger(map, "extraOvertimeHours"));
            setTotalHours(mappingFactory.getInteger(map, "totalHours"));
            setRunningTotalHours(mappingFactory.getInteger(map, "runningTotalHours"));
            setTotalHours2(mappingFactory.getInteger(map, "totalHours2"));
            setRunningTotalHours2(mappingFactory.getInteger(map, "runningTotalHours2"));
            setTotalBreaks(mappingFactory.getInteger(map, "totalBreaks"));
            setRunningTotalBreaks(mappingFactory.getInteger(map, "runningTotalBreaks"));
            setRunningTotalHoursTimesWages(mappingFactory.getInteger(map, "runningTotalHoursTimesWages"));
            setRunningConsecutiveDays(mappingFactory.getInteger(map, "runningConsecutiveDays"));
            setWeightedAverageHourlyWages(mappingFactory.getInteger(map, "weightedAverageHourlyWages"));
            setPreviousShiftFinalStart(mappingFactory.getDate(map, "previousShiftFinalStart"));
            // Logs the merged state.
            Log.p("setAttendance (ID: " + this.getId() + ", RemoteID: " + this.getRemoteId() + "): " + getUser().getName() + (getFinalStart() == null ? "" : " (Start: " + getFinalStart().toString() + ")") + (getFinalEnd() == null ? "" : " (End: " + getFinalEnd().toString() + ")"));
        } else if(getEnd() == null) try {
            // The map is not newer, so only a missing end time is taken, with the state logged
            // before and after. A rejected end is dropped.
            Log.p("setAttendance (ID: " + this.getId() + ", RemoteID: " + this.getRemoteId() + "): " + getUser().getName() + (getFinalStart() == null ? "" : " (Start: " + getFinalStart().toString() + ")") + (getFinalEnd() == null ? "" : " (End: " + getFinalEnd().toString() + ")"));
            setEnd(mappingFactory.getDate(map, "endTime"));
            Log.p("setAttendance (ID: " + this.getId() + ", RemoteID: " + this.getRemoteId() + "): " + getUser().getName() + (getFinalStart() == null ? "" : " (Start: " + getFinalStart().toString() + ")") + (getFinalEnd() == null ? "" : " (End: " + getFinalEnd().toString() + ")"));
        } catch(Exception e) {
        }
      
    }

    public Map write(MappingFactory mappingFactory, boolean includeChildren) {
        Map map = super.write(mappingFactory, includeChildren);

        if(includeChildren) mappingFactory.put(map, "lastUpdated", getLastUpdated());

        mappingFactory.put(map, "updated", isUpdated());
        mappingFactory.put(map, "@wasUpdated", !isNew() && isUpdated());
        mappingFactory.put(map, "elapsed", getElapsed());
        mappingFactory.put(map, "user",   getUser().getId());
        mappingFactory.put(map, "store",  getStore().getId());
        mappingFactory.put(map, "startTime", getStart());

        // Forced and reconciled fields are written only when their user is set, and the role only
        // when its id is not -1. read therefore finds those keys absent otherwise.
        if(getStartForcedBy() != null) {
            mappingFactory.put(map, "startForcedBy", getStartForcedBy().getId());
            mappingFactory.put(map, "startForcedReason", getStartForcedReason());
        }
        if(getStartReconciledBy() != null) {
            mappingFactory.put(map, "startReconciledBy", getStartReconciledBy().getId());
            mappingFactory.put(map, "startReconciledTime", getStartReconciled());
            mappingFactory.put(map, "startReconciledNote", getStartReconciledNote());
        }
 
        // Always written, even when null for an open shift. read fills a local end from it only
        // when the local end is still missing.
        mappingFactory.put(map, "endTime", getEnd());

        if(getEndReconciledBy() != null) {
            mappingFactory.put(map, "endReconciledBy", getEndReconciledBy().getId());
            mappingFactory.put(map, "endReconciledTime", getEndReconciled());
            mappingFactory.put(map, "endReconciledNote", getEndReconciledNote());
        }

        mappingFactory.put(map, "cashTips", getCashTips());
        mappingFactory.put(map, "nonCashTips", getNonCashTips());
        mappingFactory.put(map, "deliveryCharges", getDeliveryCharges());
        mappingFactory.put(map, "tipOut", getTipOut());
        mappingFactory.put(map, "hourlyWages", getHourlyWages());
        mappingFactory.put(map, "tipCredit", getTipCredit());
        mappingFactory.put(map, "grossSales", getGrossSales());
        mappingFactory.put(map, "tax", getTax());
        
        if(getRole() != null && getRole().getId() != -1) mappingFactory.put(map, "role", getRole().getId());
        
        mappingFactory.put(map, "payPeriodStart", getPayPeriodStart());
        mappingFactory.put(map, "payPeriodEnd", getPayPeriodEnd());
        mappingFactory.put(map, "overtimeMode", getOvertimeMode());
        mappingFactory.put(map, "regularHours", getRegularHours());
        mappingFactory.put(map, "overtimeRate", getOvertimeRate());
        mappingFactory.put(map, "regularHours2", getRegularHours2());
        mappingFactory.put(map, "overtimeRate2", getOvertimeRate2());
        mappingFactory.put(map, "extraOvertimeHoursThreshold", getExtraOvertimeHoursThreshold());
        mappingFactory.put(map, "extraOvertimeRate", getExtraOvertimeRate());
        mappingFactory.put(map, "consecutiveDaysOvertime", getConsecutiveDaysOvertime());
        mappingFactory.put(map, "consecutiveDaysOvertimeHours", getConsecutiveDaysOvertimeHours());
        mappingFactory.put(map, "consecutiveDaysOvertimeRate", getConsecutiveDaysOvertimeRate());
        mappingFactory.put(map, "consecutiveDaysOvertimeRate2", getConsecutiveDaysOvertimeRate2());
        mappingFactory.put(map, "hours", getHours());
        mappingFactory.put(map, "overtimeHours", getOvertimeHours());
        mappingFactory.put(map, "extraOvertimeHours", getExtraOvertimeHours());
        mappingFactory.put(map, "totalHours", getTotalHours());
        mappingFactory.put(map, "runningTotalHours", getRunningTotalHours());
        mappingFactory.put(map, "totalHours2", getTotalHours2());
        mappingFactory.put(map, "runningTotalHours2", getRunningTotalHours2());
        mappingFactory.put(map, "totalBreaks", getTotalBreaks());
        mappingFactory.put(map, "runningTotalBreaks", getRunningTotalBreaks());
        mappingFactory.put(map, "runningTotalHoursTimesWages", getRunningTotalHoursTimesWages());
        mappingFactory.put(map, "runningConsecutiveDays", getRunningConsecutiveDays());
        mappingFactory.put(map, "weightedAverageHourlyWages", getWeightedAverageHourlyWages());
        mappingFactory.put(map, "previousShiftFinalStart", getPreviousShiftFinalStart());

        // Breaks go out as a list of maps in set order. The key is omitted when there are none,
        // and read treats a missing key as no incoming breaks.
        if(getBreakCount() > 0) {
            ArrayList<Map> arrayList = new ArrayList<Map>();
            map.put("breaks", arrayList);
            for (Break break1 : getBreaks()) {
                arrayList.add(break1.write(mappingFactory, includeChildren));
            }
        }

        return map;
    }

    /**
     * Orders shifts by upper-cased user name, then final start, then final end, then identity
     * hash. If the set given to calculatePayPeriod uses this natural order, its walk visits each
     * user's shifts one after another in start order. Both shifts need a user with a name and a
     * final start.
     */
    public int compareTo(Object o) {
        if (!(o instanceof Attendance)) throw new ClassCastException();
        int result = 0;
        if (!this.equals(o)) {
            result = getUser().getName().toUpperCase().compareTo(((Attendance)o).getUser().getName().toUpperCase());
            if(result == 0) {
                if (getFinalStart().getTime() < ((Attendance)o).getFinalStart().getTime()) result = -1;
                else if (getFinalStart().getTime() > ((Attendance)o).getFinalStart().getTime()) result = 1;
                else {
                    // Same start: two open shifts tie, a closed shift comes before an open one,
                    // and two closed shifts order by end. Example: 9:00-13:00 comes before
                    // 9:00-17:00, and both come before an open 9:00 shift.
                    if(getFinalEnd() == null && ((Attendance)o).getFinalEnd() == null) result = 0;
                    else if(((Attendance)o).getFinalEnd() == null || getFinalEnd() != null && getFinalEnd().getTime() < ((Attendance)o).getFinalEnd().getTime()) result = -1;
                    else if(getFinalEnd() == null || getFinalEnd().getTime() > ((Attendance)o).getFinalEnd().getTime()) result = 1;
                    if(result == 0) {
                        if (hashCode() < o.hashCode()) result = -1;
                        else if (hashCode() == o.hashCode()) result = 0;
                        else result = 1;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * The shift counts as clocked in until it has a raw or a reconciled end.
     */
    public boolean isClockedIn() {
        return getFinalEnd() == null;
    }
    
    public User getUser() {
        return user;
    }
    
    public Store getStore() {
        return store;
    }

    /**
     * Accepts a start only while none is set; later calls do nothing. Unless a reconciled start
     * exists, a start later than the final end throws, with message text from the resource bundle.
     */
    public void setStart(Date startTime) throws Exception {
        if(this.startTime == null && startTime != null) {
            if(startReconciledTime == null && getFinalEnd() != null && getFinalEnd().getTime() < DateUtils.stripMillis(startTime).getTime()) throw new Exception(Selnoto.getResourceBundle().getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));
            this.startTime = DateUtils.stripMillis(startTime);
            updated = true;
        }
    }

    /**
     * Same set-once rule and end check, but it acts only when a forcing user is given, and it
     * records the forcer and reason along with the start.
     */
    public void setStart(Date startTime, User startForcedBy, String startForcedReason) throws Exception {
        if(startForcedBy != null && this.startTime == null) {
            if(startReconciledTime == null && getFinalEnd() != null && getFinalEnd().getTime() < DateUtils.stripMillis(startTime).getTime()) throw new Exception(Selnoto.getResourceBundle().getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));
            this.startTime = DateUtils.stripMillis(startTime);
            updated = true;
            this.startForcedBy = startForcedBy;
            this.startForcedReason = startForcedReason;
        }
    }

    public Date getStart() {
        return startTime;
    }

    /**
     * Reconciled start if present, else the raw start. Pay-period membership, ordering and hour
     * counts all use this value.
     */
    public Date getFinalStart() {
        return startReconciledTime == null ? startTime : startReconciledTime;
    }

    public User getStartForcedBy() {
        return startForcedBy;
    }

    /**
     * Ignores null and unchanged values. A forcer can be replaced but never cleared through this
     * method.
     */
    public void setStartForcedBy(User startForcedBy) {
        if(startForcedBy != null && 
           (this.startForcedBy == null || !this.startForcedBy.equals(startForcedBy))) {
            this.startForcedBy = startForcedBy;
            updated = true;
        }
    }

    public String getStartForcedReason() {
        return startForcedReason;
    }
    
    /**
     * Same rule as the forcer: null is ignored, so a reason can be replaced but not cleared.
     */
    public void setStartForcedReason (String startForcedReason) {
        if(startForcedReason != null && 
           (this.startForcedReason == null || !this.startForcedReason.equals(startForcedReason))) {
            this.startForcedReason = startForcedReason;
            updated = true;
        }
    }
    
    /**
     * Accepts an end only while none is set. Unless a reconciled end exists, an end before the
     * final start throws. The method needs a final start, since it reads getFinalStart().
     */
    public void setEnd(Date endTime) throws Exception {
        if(this.endTime == null && endTime != null) {
            if(endReconciledTime == null && DateUtils.stripMillis(endTime).getTime() < getFinalStart().getTime()) throw new Exception(Selnoto.getResourceBundle().getString("ATTENDANCE_END_TIME_CANNOT_BE_BEFORE_START_TIME"));
            this.endTime = DateUtils.stripMillis(endTime);
            updated = true;
        }
    }

    /**
     * Sets or clears the reconciled start. A reconciler is required, and a time after the current
     * final end throws.
     */
    public void setStartReconciled(Date date, User reconciledBy, String reconciledNote) throws Exception {
        if(reconciledBy == null) throw new Exception(Selnoto.getResourceBundle().getString("ATTENDANCE_END_TIME_MUST_HAVE_USER"));
        
        Date reconciledDate = date == null ? null : DateUtils.stripMillis(date);
        if(reconciledDate != null && getFinalEnd() != null && getFinalEnd().getTime() < reconciledDate.getTime()) throw new Exception(Selnoto.getResourceBundle().getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));
        
        // Returns without change when neither the time nor the note differs, with a null argument
        // counting as no change. If either one differs, all three fields are overwritten, nulls
        // included. Example: stored time T with note a, called with a null time and note b, clears
        // the time and stores b.
        if((startReconciledTime != null || reconciledDate == null) &&
           (startReconciledTime == null || reconciledDate == null || startReconciledTime.equals(reconciledDate)) &&
           (startReconciledNote != null || reconciledNote == null) &&
           (startReconciledNote == null || reconciledNote == null || startReconciledNote.equals(reconciledNote))) return;
        
        startReconciledTime = reconciledDate;
        startReconciledBy = reconciledBy;
        startReconciledNote = reconciledNote;

        updated = true;
    }
    
    /**
     * Mirror of setStartReconciled for the end. An end before the final start throws, and the same
     * no-change rule and overwrite-with-null behaviour apply.
     */
    public void setEndReconciled(Date date, User reconciledBy, String reconciledNote) throws Exception {
        if(reconciledBy == null) throw new Exception(Selnoto.getResourceBundle().getString("ATTENDANCE_END_TIME_MUST_HAVE_USER"));
        
        Date reconciledDate = date == null ? null : DateUtils.stripMillis(date);
        if(reconciledDate != null && reconciledDate.getTime() < getFinalStart().getTime()) throw new Exception(Selnoto.getResourceBundle().getString("ATTENDANCE_END_TIME_CANNOT_BE_BEFORE_START_TIME"));
        
        if((endReconciledTime != null || reconciledDate == null) &&
           (endReconciledTime == null || reconciledDate == null || endReconciledTime.equals(reconciledDate)) &&
           (endReconciledNote != null || reconciledNote == null) &&
           (endReconciledNote == null || reconciledNote == null || endReconciledNote.equals(reconciledNote))) return;
        
        endReconciledTime = reconciledDate;
        endReconciledBy = reconciledBy;
        endReconciledNote = reconciledNote;

        updated = true;
    }
    
    /**
     * Sets both reconciled ends at once. Both times and both users are required, and the new end
     * must not be before the new start; this is checked between the two arguments, not against the
     * current times.
     */
    public void setStartEndReconciled(Date startTimeDate, User startReconciledBy, String startReconciledNote, Date endTimeDate, User endReconciledBy, String endReconciledNote) throws Exception {
        if(startTimeDate == null || startReconciledBy == null || endTimeDate == null || endReconciledBy == null) throw new Exception(Selnoto.getResourceBundle().getString("ATTENDANCE_START_TIME_MUST_HAVE_USER"));
        
        Date startdate = DateUtils.stripMillis(startTimeDate);
        Date enddate   = DateUtils.stripMillis(endTimeDate);

        if(enddate.getTime() < startdate.getTime()) throw new Exception(Selnoto.getResourceBundle().getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));

        // A side is rewritten when its time differs, its stored note is null, or the note differs.
        // Notes are stored through StringUtils.getNonNullValue.
        if(startReconciledTime == null ||
           (startReconciledTime != null && !startReconciledTime.equals(startdate)) ||
           (this.startReconciledNote == null || !this.startReconciledNote.equals(startReconciledNote))) {
            this.startReconciledTime = startdate;
            this.startReconciledBy = startReconciledBy;
            this.startReconciledNote = StringUtils.getNonNullValue(startReconciledNote);
            updated = true;
        }
        
        if(endReconciledTime == null ||
           (endReconciledTime != null && !endReconciledTime.equals(enddate)) ||
           (this.endReconciledNote == null || !this.endReconciledNote.equals(endReconciledNote))) {
            this.endReconciledTime = enddate;
            this.endReconciledBy = endReconciledBy;
            this.endReconciledNote = StringUtils.getNonNullValue(endReconciledNote);
            updated = true;
        }
    }
    
    /**
     * Change-detecting setter: updated is raised only when the value differs. The other money and
     * setting setters below follow the same pattern.
     */
    public void setCashTips(long cashTips) {
        if(this.cashTips != cashTips) {
            this.cashTips = cashTips;
            updated = true;
        }
    }
    
    public long getCashTips() {
        return cashTips;
    }
    
    public void setNonCashTips(long nonCashTips) {
        if(this.nonCashTips != nonCashTips) {
            this.nonCashTips = nonCashTips;
            updated = true;
        }
    }
    
    public long getNonCashTips() {
        return nonCashTips;
    }
    
    public void setDeliveryCharges(long deliveryCharges) {
        if(this.deliveryCharges != deliveryCharges) {
            this.deliveryCharges = deliveryCharges;
            updated = true;
        }
    }
    
    public long getDeliveryCharges() {
        return deliveryCharges;
    }
    
    public void setTipOut(long tipOut) {
        if(this.tipOut != tipOut) {
            this.tipOut = tipOut;
            updated = true;
        }
    }
    
    public long getTipOut() {
        return tipOut;
    }
    
    public Date getEnd() {
        return endTime;
    }
    
    /**
     * Reconciled end if present, else the raw end, else null for an open shift.
     */
    public Date getFinalEnd() {
        return endReconciledTime == null ? (endTime == null ? null : endTime) : endReconciledTime;
    }
    
    public Date getStartReconciled() {
        return startReconciledTime;
    }
    
    /**
     * Unlike the three-argument form, this one does not normalise the time, does not check it
     * against the end, and does not touch the reconciler or note. Null is ignored.
     */
    public void setStartReconciled(Date startReconciledTime) {
        if(startReconciledTime != null && 
           (this.startReconciledTime == null || !this.startReconciledTime.equals(startReconciledTime))) {
            this.startReconciledTime = startReconciledTime;
            updated = true;
        }
    }
    
    public User getStartReconciledBy() {
        return startReconciledBy;
    }
    
    /**
     * Null and unchanged values are ignored, so the reconciler can be replaced but not cleared
     * here.
     */
    public void setStartReconciledBy(User startReconciledBy) {
        if(startReconciledBy != null && 
           (this.startReconciledBy == null || !this.startReconciledBy.equals(startReconciledBy))) {
            this.startReconciledBy = startReconciledBy;
            updated = true;
        }
    }
    
    public String getStartReconciledNote() {
        return startReconciledNote;
    }
    
    public Date getEndReconciled() {
        return endReconciledTime;
    }
    
    /**
     * Same as the one-argument start form: no normalisation, no check against the start, and null
     * ignored.
     */
    public void setEndReconciled(Date endReconciledTime) {
        if(endReconciledTime != null && 
           (this.endReconciledTime == null || !this.endReconciledTime.equals(endReconciledTime))) {
            this.endReconciledTime = endReconciledTime;
            updated = true;
        }
    }
    
    public User getEndReconciledBy() {
        return endReconciledBy;
    }

    public void setEndReconciledBy(User endReconciledBy) {
        if(endReconciledBy != null && 
           (this.endReconciledBy == null || !this.endReconciledBy.equals(endReconciledBy))) {
            this.endReconciledBy = endReconciledBy;
            updated = true;
        }
    }

    public String getEndReconciledNote() {
        return endReconciledNote;
    }

    /**
     * Null is ignored, so the note can be replaced but not cleared here.
     */
    public void setEndReconciledNote(String endReconciledNote) {
        if(endReconciledNote != null && 
           (this.endReconciledNote == null || !this.endReconciledNote.equals(endReconciledNote))) {
            this.endReconciledNote = endReconciledNote;
            updated = true;
        }
    }

    public void setHourlyWages(long hourlyWages) {
        if(this.hourlyWages != hourlyWages) {
            this.hourlyWages =  hourlyWages;
            updated = true;
        }
    }
    
    /**
     * A role wage of -1 means the role has no wage of its own, and the current wage is kept.
     */
    public void setHourlyWages(Role role) {
        if(role.getHourlyWages() != -1) setHourlyWages(role.getHourlyWages());
    }

    public long getHourlyWages() {
        return hourlyWages;
    }
        
    public void setTipCredit(long tipCredit) {
        if(this.tipCredit != tipCredit) {
            this.tipCredit =  tipCredit;
            updated = true;
        }
    }
    
    public long getTipCredit() {
        return tipCredit;
    }
    
    public void setGrossSales(long grossSales) {
        if(this.grossSales != grossSales) {
            this.grossSales =  grossSales;
            updated = true;
        }
    }
    
    public long getGrossSales() {
        return grossSales;
    }
    
    public void setTax  (long tax) {
        if(this.tax != tax) {
            this.tax =  tax;
            updated = true;
        }
    }
    
    public long getTax() {
        return tax;
    }
    
    public Role getRole() {
        return role;
    }
    
    /**
     * @param role the role to set
     */
    public void setRole(Role role) {
        // A new non-null role resets the tip credit: the store's TIP_CREDIT value when the role is
        // flagged for tip credit, else 0. This reads the store field, so the store must be set
        // first, and a non-numeric parameter throws NumberFormatException.
        if(role != null && (this.role == null || !this.role.equals(role))) {
            this.role = role;
            updated = true;
            
            // Adjust the tip credit
            if(role.isTipCredit()) {
                String tipCredit = store.getParam("TIP_CREDIT");
                setTipCredit(tipCredit == null || tipCredit.isEmpty() ? 0 : Long.parseLong(tipCredit));
            } else setTipCredit(0);
        }
    }
    
    public int getBreakCount() {
        return breaks.size();
    }
    
    /**
     * Sums break durations in hundredths of an hour, rounding each break before adding it; open
     * breaks add 0. Example: breaks of 15 and 20 minutes give 25 + 33 = 58.
     */
    public int getBreaksTotal() {
        int breaksTotal = 0;
        
        for(Break break1 : breaks)
            breaksTotal += (int)Math.round(break1.getDuration() / 60d / 60d / 10d);
        
        return breaksTotal;
    }
    
    /**
     * Membership goes through the set's ordering, so any break with the same start counts as
     * contained.
     */
    public boolean contains(Break break1) {
        return breaks.contains(break1);
    }
     
    /**
     * Returns the set itself, not a copy, so callers see later additions and removals.
     */
    public Iterable<Break> getBreaks() {
        return breaks;
    }
    
    /**
     * Replaces the breaks. updated is raised for the clear only if there were breaks, and again
     * for each break actually added.
     */
    protected void setBreaks(Iterable<Break> breaks) {
        if(!this.breaks.isEmpty()) {
            this.breaks.clear();
            updated = true;
        }
        for(Break break1 : breaks) add(break1);
    }
    
    /**
     * Adopts the break as a child only if no break with its start is already present.
     */
    protected void add(Break break1) {
        if(breaks.add(break1)) {
            break1.parent = this;
            updated = true;
        }
    }
    
    /**
     * Linear search for the break whose raw start equals the given time exactly, or null.
     * Reconciled starts are not considered, and read relies on this lookup to match incoming
     * breaks.
     */
    public Break getBreak(Date startTime) {
        Break result = null;
        synchronized(breaks) {
            for(Break break1 : breaks) {
                if(break1.getStart().equals(startTime)) {
                    result = break1;
                    break;
                }
            }
        }
        return result;
    }
    
    public boolean isOnBreak() {
        return getCurrentBreak() != null;
    }
    
    /**
     * Returns the first break in start order that has neither a raw nor a reconciled end, or null
     * when no break is open.
     */
    public Break getCurrentBreak() {
        Break result = null;
        
        synchronized(breaks) {
            for(Break break1 : breaks) {
                if(break1.getFinalEnd() == null) {
                    result = break1;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * True when the final start lies within the bounds, both ends inclusive. The end time plays no
     * part, so a shift is counted wholly in the period where it starts.
     */
    public boolean belongsToPayPeriod(Date payPeriodStart, Date payPeriodEnd) {
        return payPeriodStart != null && 
               payPeriodEnd != null && 
               (getFinalStart().equals(payPeriodStart) || getFinalStart().getTime() > payPeriodStart.getTime()) &&
               (getFinalStart().equals(payPeriodEnd) || getFinalStart().getTime() < payPeriodEnd.getTime());
    }
    
    /**
     * True when the shift overlaps the range, with an open shift treated as ending at now. Since
     * the end is never before the start, the checks reduce to end >= startDate and start <=
     * endDate. Example: a shift 9:00-17:00 and a range 16:00-20:00 overlap.
     */
    public boolean fallsWithin(Date startDate, Date endDate, Date now) {
        return  startDate != null && 
                endDate != null && 
                now != null && 
                (getFinalStart().getTime() >= startDate.getTime() || (getFinalEnd() == null ? now : getFinalEnd()).getTime() >= startDate.getTime()) &&
                (getFinalStart().getTime() <= endDate.getTime() || (getFinalEnd() != null ? getFinalEnd() : now).getTime() <= endDate.getTime());
    }

    public int getContainedHours(Date startDate, Date endDate, Date now) {
        return getContainedHours(getFinalStart(), getFinalEnd(), startDate, endDate, now);
    }
    
    /**
     * Hundredths of an hour where the shift overlaps [startDate, endDate], with an open shift
     * ending at now. Returns 0 when any bound is null or there is no overlap. Example: shift
     * 9:00-17:00 with range 12:00-18:00 starts inside and ends after the shift, so the result is
     * 17:00 minus 12:00 = 500.
     */
    public static int getContainedHours(Date attendanceStart, Date attendanceEnd, Date startDate, Date endDate, Date now) {
        int result = 0;

        if(startDate == null || endDate == null || now == null) return 0;
        
        // Assume the end time is now if missing
        if(attendanceEnd == null) attendanceEnd = now;

        if(startDate.getTime() >= attendanceStart.getTime()) {
            if(endDate.getTime() <= attendanceEnd.getTime()) result = Math.round((endDate.getTime() - startDate.getTime()) / 10F / 60F / 60F);
            else if(startDate.getTime() < attendanceEnd.getTime() && endDate.getTime() > attendanceEnd.getTime()) result = Math.round((attendanceEnd.getTime() - startDate.getTime()) / 10F / 60F / 60F);
        } else if(endDate.getTime() > attendanceStart.getTime() && endDate.getTime() <= attendanceEnd.getTime()) result = Math.round((endDate.getTime() - attendanceStart.getTime()) / 10F / 60F / 60F);
        else if(endDate.getTime() > attendanceEnd.getTime()) result = Math.round((attendanceEnd.getTime() - attendanceStart.getTime()) / 10F / 60F / 60F);
        
        return result;
    }

    /**
     * Uses the pre-shift total stored by calculatePayPeriod as the starting point.
     */
    public int getRunningTotalHoursUpUntil(Date endTime) {
        return getRunningTotalHoursUpUntil(runningTotalHours, getFinalStart(), endTime);
    }
    
    public int getRunningTotalHours2UpUntil(Date endTime) {
        return getRunningTotalHoursUpUntil(runningTotalHours2, getFinalStart(), endTime);
    }
    
    /**
     * Adds the part of the shift from its start to endTime to the given total. Example: running
     * 3000, start 9:00, endTime 11:30 gives 3000 + 250 = 3250. A null endTime, or one not after
     * the start, adds nothing.
     */
    public static int getRunningTotalHoursUpUntil(int runningTotalHours, Date startTime, Date endTime) {
        if(endTime != null && endTime.getTime() > startTime.getTime()) runningTotalHours += Math.round((endTime.getTime() - startTime.getTime()) / 10F / 60F / 60F);
        
        return runningTotalHours;
    }
    
    /**
     * Regular hundredths inside the range. The running totals are advanced to the range start, so
     * a range late in the shift sees the hours already worked earlier in it.
     */
    public int getHours (Date startDate, Date endDate, Date now) {
        return getHours(getRunningTotalHoursUpUntil(startDate), getRunningTotalHours2UpUntil(startDate), getContainedHours(startDate, endDate, now));
    }

    /**
     * Passes this shift's stored settings and consecutive-days state to the static rule.
     */
    public int getHours(int runningTotalHours, int runningTotalHours2, int hours) {
        return Attendance.getHours(store, runningTotalHours, runningTotalHours2, hours, getRunningConsecutiveDays(), getRegularHours(), getRegularHours2(), 
                                   getConsecutiveDaysOvertime(), getPreviousShiftFinalStart(), getFinalStart());
    }

    /**
     * Regular hundredths for a chunk of hours, given what was worked before it. It returns 0 when
     * the consecutive-days rule applies, or when regularHours or regularHours2 (-1 meaning no cap)
     * is already reached. That rule applies when it is enabled, a previous day is known,
     * finalStart falls on the next calendar day in the store's time zone, and
     * runningConsecutiveDays + 1 reaches consecutiveDaysOvertime.
     */
    public static int getHours(Store store, int runningTotalHours, int runningTotalHours2, int hours, int runningConsecutiveDays, 
                               int regularHours, int regularHours2, int consecutiveDaysOvertime, Date PreviousShiftFinalStart, 
                               Date finalStart) {
        // Compute consecutive days first
        if ((consecutiveDaysOvertime != -1 && PreviousShiftFinalStart != null && 
                                              DateUtils.isNextDay(store.getTimeZone(), PreviousShiftFinalStart, finalStart) && 
                                              runningConsecutiveDays + 1 >= consecutiveDaysOvertime) || // Max consecutive days
            (regularHours != -1 && runningTotalHours >= regularHours) ||  // Max regular hours for period
            (regularHours2 != -1 && runningTotalHours2 >= regularHours2)) // Max regular hours 2 for period
            hours = 0;
        else if(regularHours2 != -1 && runningTotalHours2 + hours > regularHours2) {
            // Trims the chunk to what is left under regularHours2, and then to at most the whole
            // regularHours. Example: regularHours2 800, running2 600 and a chunk of 400 give 200.
            hours = regularHours2 - runningTotalHours2;
            if(hours > regularHours) hours = regularHours;
        } else if(regularHours != -1 && runningTotalHours + hours > regularHours) hours = regularHours - runningTotalHours;
        
        // Otherwise the chunk is trimmed to what is left under regularHours. Example: regularHours
        // 4000, running 3900 and a chunk of 300 give 100; a chunk that fits is returned whole.
        return hours;
    }
    
    public int getOvertimeHours(Date startDate, Date endDate, Date now) {
        return getOvertimeHours(getRunningTotalHoursUpUntil(startDate), getRunningTotalHours2UpUntil(startDate), getContainedHours(startDate, endDate, now));
    }
    
    public int getOvertimeHours(int runningTotalHours, int runningTotalHours2, int hours) {
        return Attendance.getOvertimeHours(store, runningTotalHours, runningTotalHours2, hours, getRunningConsecutiveDays(), getRegularHours(), 
                                           getRegularHours2(), getExtraOvertimeHoursThreshold(), getConsecutiveDaysOvertime(), getConsecutiveDaysOvertimeHours(), 
                                           getPreviousShiftFinalStart(), getFinalStart());        
    }
    
    /**
     * Overtime hundredths for a chunk. Under the consecutive-days rule, overtime runs only until
     * the period total reaches consecutiveDaysOvertimeHours. Otherwise the chunk is all regular
     * while it fits under both caps, and past regularHours overtime runs up to
     * extraOvertimeHoursThreshold (-1 meaning no threshold). Whatever is neither regular nor
     * overtime becomes extra overtime in getExtraOvertimeHours.
     */
    public static int getOvertimeHours(Store store, int runningTotalHours, int runningTotalHours2, int hours, int runningConsecutiveDays, 
                                       int regularHours, int regularHours2, int extraOvertimeHoursThreshold, int consecutiveDaysOvertime, 
                                       int consecutiveDaysOvertimeHours, Date PreviousShiftFinalStart, Date finalStart) {
        // Compute consecutive days first
        if (consecutiveDaysOvertime != -1 && PreviousShiftFinalStart != null && 
                                              DateUtils.isNextDay(store.getTimeZone(), PreviousShiftFinalStart, finalStart) && 
                                              runningConsecutiveDays + 1 >= consecutiveDaysOvertime) {
            // Example: limit 1200, running 1000 and a chunk of 400 give 200 overtime, and the
            // other 200 becomes extra overtime. At a running total of 1200 or more, the whole
            // chunk is extra.
            if(runningTotalHours < consecutiveDaysOvertimeHours) {
                if(runningTotalHours + hours > consecutiveDaysOvertimeHours) hours = consecutiveDaysOvertimeHours - runningTotalHours;
            } else hours = 0;
        } else if(runningTotalHours + hours <= regularHours && (regularHours2 == -1 || runningTotalHours2 + hours <= regularHours2)) hours = 0;
                 else if(runningTotalHours >= regularHours) {
                          // Already past regularHours. Example: threshold 4500, running 4100 and a
                          // chunk of 600 reach 4700, past the threshold, so overtime is 4500 -
                          // 4100 = 400 and the other 200 is extra.
                          if(extraOvertimeHoursThreshold == -1 || 
                             runningTotalHours + hours <= extraOvertimeHoursThreshold) return hours;
                          else if(runningTotalHours <= extraOvertimeHoursThreshold) hours = extraOvertimeHoursThreshold - runningTotalHours;
                          else hours = 0;
                      }
                      else if(regularHours2 == -1 || runningTotalHours2 < regularHours2) {
                               // The chunk crosses regularHours. Overtime is the chunk minus its
                               // regular part from getHours, or, when the threshold is passed, the
                               // threshold minus running minus the regular part. Example:
                               // regularHours 4000, running 3900, a chunk of 300 and no threshold
                               // give 300 - 100 = 200.
                               hours = (extraOvertimeHoursThreshold == -1 || 
                                        runningTotalHours + hours <= extraOvertimeHoursThreshold) ? hours - getHours(store, runningTotalHours, runningTotalHours2, hours, runningConsecutiveDays, regularHours, regularHours2, consecutiveDaysOvertime, PreviousShiftFinalStart, finalStart) : extraOvertimeHoursThreshold - runningTotalHours - getHours(store, runningTotalHours, runningTotalHours2, hours, runningConsecutiveDays, regularHours, regularHours2, consecutiveDaysOvertime, PreviousShiftFinalStart, finalStart);
                          } else if(extraOvertimeHoursThreshold == -1 || 
                                    runningTotalHours2 + hours - regularHours2 <= extraOvertimeHoursThreshold) return hours;
                                 else if(runningTotalHours2 - regularHours2 <= extraOvertimeHoursThreshold) hours = extraOvertimeHoursThreshold - (runningTotalHours2 - regularHours2);
                                 else hours = 0;
        
        // Where regularHours2 was already reached, the threshold is measured on runningTotalHours2
        // beyond regularHours2 instead of on runningTotalHours.
        return hours;
    }
    
    public int getExtraOvertimeHours(Date startDate, Date endDate, Date now) {
        return getExtraOvertimeHours(getRunningTotalHoursUpUntil(startDate), getRunningTotalHours2UpUntil(startDate), getContainedHours(startDate, endDate, now));
    }
    
    /**
     * Extra overtime is whatever is left after regular and overtime hours, so the three parts
     * always add up to the chunk.
     */
    public int getExtraOvertimeHours(int runningTotalHours, int runningTotalHours2, int hours) {
        return hours - getHours(runningTotalHours, runningTotalHours2, hours) - getOvertimeHours(runningTotalHours, runningTotalHours2, hours);
    }
    
    public static int getExtraOvertimeHours(Store store, int runningTotalHours, int runningTotalHours2, int hours, int runningConsecutiveDays, 
                                            int regularHours, int regularHours2, int extraOvertimeHoursThreshold, int consecutiveDaysOvertime, 
                                            int consecutiveDaysOvertimeHours, Date PreviousShiftFinalStart, Date finalStart) {
        // Same remainder rule as the instance form, with every setting passed in.
        return hours - getHours(store, runningTotalHours, runningTotalHours2, hours, runningConsecutiveDays, regularHours, regularHours2, 
                                consecutiveDaysOvertime, PreviousShiftFinalStart, finalStart) -
                       getOvertimeHours(store, runningTotalHours, runningTotalHours2, hours, runningConsecutiveDays, regularHours, regularHours2, 
                                        extraOvertimeHoursThreshold, consecutiveDaysOvertime, consecutiveDaysOvertimeHours, PreviousShiftFinalStart, 
                                        finalStart);        
    }
    
    /**
     * totalWages divided by totalHours and rounded. With zero hours and zero wages the division
     * gives NaN, which Math.round turns into 0. Example: 800 hundredths at 1000 plus 200 at 1500
     * give 1,100,000 / 1000 = 1100.
     */
    public static long getWeightedAverageHourlyWages(long totalWages, int totalHours) {
        return Math.round(totalWages / (double)totalHours);
    }
    
    public int getTotalHours(Date startDate, Date endDate, Date now) {
        int runningTotalHours = getRunningTotalHoursUpUntil(startDate);
        int runningTotalHours2 = getRunningTotalHours2UpUntil(startDate);
        int containedHours = getContainedHours(startDate, endDate, now);
        // All three parts come from the same running totals and chunk, so their sum equals the
        // contained hours.
        int hours = getHours(runningTotalHours, runningTotalHours2, containedHours); // Regular hours (rate 1)
        int overtimeHours = getOvertimeHours(runningTotalHours, runningTotalHours2, containedHours); // Overtime hours (rate 2)
        int extraOvertimeHours = getExtraOvertimeHours(runningTotalHours, runningTotalHours2, containedHours); // Extra overtime hours (rate 3)
        
        return getTotalHours(hours, overtimeHours, extraOvertimeHours);
    }

    /**
     * Prices the range's split using this shift's wage, weighted average, tip credit and rates.
     * Each hour method recomputes the running totals for the range.
     */
    public long getWages(Date startDate, Date endDate, Date now) {
        return getWages(getHourlyWages(), getWeightedAverageHourlyWages(), getTipCredit(), getHours(startDate, endDate, now), getOvertimeHours(startDate, endDate, now), getOvertimeRate(), getExtraOvertimeHours(startDate, endDate, now), getExtraOvertimeRate());
    }
    
    /**
     * Wage for hundredths of an hour: (wage - tip credit) × hours / 100, rounded. Example: wage
     * 1500, credit 0 and 150 hundredths give 2250.
     */
    public static long getWages(long hourlyWages, long tipCredit, int hours) {
        return Math.round(((hourlyWages - tipCredit) * hours) / 100D);
    }

    /**
     * Scales the base wage by rate / 100 before the tip credit is taken off. Example: wage 1000,
     * rate 150, credit 200 and 100 hundredths give 1500 - 200 = 1300, times 100 / 100, which is
     * 1300.
     */
    public static long getOvertimeWages(long hourlyWages, long tipCredit, int hours, int overtimeRate) {
        return getWages(Math.round((hourlyWages * overtimeRate) / 100D), tipCredit, hours);
    }
    
    public static long getWages(long hourlyWages, long weightedAverageHourlyWages, long tipCredit, int hours, int overtimeHours, int overtimeRate, int extraOvertimeHours, int extraOvertimeRate) {
        // Regular hours use the shift's own wage. Overtime and extra overtime use the pay-period
        // weighted average when it is non-zero, else the own wage.
        return getWages(hourlyWages, tipCredit, hours) + // Regular hours at the hourly wage
               getOvertimeWages(weightedAverageHourlyWages == 0 ? hourlyWages : weightedAverageHourlyWages, tipCredit, overtimeHours, overtimeRate) + // Overtime hours at the overtime rate
               getOvertimeWages(weightedAverageHourlyWages != 0 ? weightedAverageHourlyWages : hourlyWages, tipCredit, extraOvertimeHours, extraOvertimeRate); // Extra overtime hours at the extra overtime rate
    }
    
    public Break getLastestBreak() {
        synchronized(breaks) {
            // The break with the latest start in set order, which is not necessarily the one that
            // ended last.
            return breaks.isEmpty() ? null : breaks.last();
        }
    }
    
    public Date getLastestBreakEnd() {
        synchronized(breaks) {
            // Final end of that break, null while it is still open.
            return breaks.isEmpty() ? null : breaks.last().getFinalEnd();
        }
    }
    
    public Break getEarliestBreak() {
        synchronized(breaks) {
            return breaks.isEmpty() ? null : breaks.first();
        }
    }
    
    public Date getEarliestBreakStart() {
        synchronized(breaks) {
            // Final start of the earliest-starting break, so a reconciled start is preferred.
            return breaks.isEmpty() ? null : breaks.first().getFinalStart();
        }
    }

    /**
     * Creates a break owned by this shift and keeps it only if no break with the same start is
     * present. updated is raised only when the break is kept, and a duplicate start is ignored
     * without error.
     */
    public void add(User startReconciledBy, Date startTime, Date endTime, Date startTimeReconciled, Date endTimeReconciled) {
        synchronized(breaks) {
            Break break1 = new Break(this, startReconciledBy, startTime, endTime, startTimeReconciled, endTimeReconciled);
            if (!breaks.contains(break1)) {
                breaks.add(break1);
                updated = true;
            }
        }
    }

    public void add(Date startDate) {
        synchronized(breaks) {
            // Opens a break at the given time with no end. getCurrentBreak will then report it
            // until it gets an end.
            Break break1 = new Break(this, null, startDate, null, null, null);
            if (!breaks.contains(break1)) {
                breaks.add(break1);
                updated = true;
            }
        }
    }

    public void add(Date startDate, Date endDate) {
        synchronized(breaks) {
            // Records a break that is already closed, with no reconciliation.
            Break break1 = new Break(this, null, startDate, endDate, null, null);
            if (!breaks.contains(break1)) {
                breaks.add(break1);
                updated = true;
            }
        }
    }

    public boolean remove(Break b) {
        synchronized(breaks) {
            // Removal matches through the set's ordering, so any break with the same start is
            // removed.
            if (breaks.remove(b)) {
                updated = true;
                return true;
            } else return false;
        }
    }
    
    public Date getPayPeriodStart() {
        return payPeriodStart;
    }
    
    public void setPayPeriodStart(Date payPeriodStart) {
        Date payPeriodStartClean = payPeriodStart == null ? null : DateUtils.stripMillis(payPeriodStart);
        // Normalised before comparing and storing. Null is ignored, so a pay period is never
        // cleared here.
        if(payPeriodStartClean != null && (this.payPeriodStart == null || !this.payPeriodStart.equals(payPeriodStartClean))) {
            this.payPeriodStart =  payPeriodStartClean;
            updated = true;
        }
    }
    
    public Date getPayPeriodEnd() {
        return payPeriodEnd;
    }
    
    public void setPayPeriodEnd(Date payPeriodEnd) {
        Date payPeriodEndClean = payPeriodEnd == null ? null : DateUtils.stripMillis(payPeriodEnd);
        if(payPeriodEndClean != null && (this.payPeriodEnd == null || !this.payPeriodEnd.equals(payPeriodEndClean))) {
            this.payPeriodEnd =  payPeriodEndClean;
            updated = true;
        }
    }
    
    public void setOvertimeMode (String overtimeMode) {
        // Compares against the current mode, which starts as empty; calculatePayPeriod treats
        // empty as not yet set.
        if(!this.overtimeMode.equals(overtimeMode)) {
            this.overtimeMode = overtimeMode;
            updated = true;
        }
    }
    
    public String getOvertimeMode() {
        return overtimeMode;
    }
    
    public void setRegularHours (int regularHours) {
        if(this.regularHours != regularHours) {
            this.regularHours = regularHours;
            updated = true;
        }
    }
    
    public int getRegularHours() {
        return regularHours;
    }
    
    public void setRegularHours2(int regularHours2) {
        if(this.regularHours2 != regularHours2) {
            this.regularHours2 = regularHours2;
            updated = true;
        }
    }
    
    public int getRegularHours2() {
        return regularHours2;
    }
    
    public void setHours(int hours) {
        if(this.hours != hours) {
            this.hours = hours;
            updated = true;
        }
    }
    
    public int getHours() {
        return hours;
    }
    
    public void setOvertimeHours(int overtimeHours) {
        if(this.overtimeHours != overtimeHours) {
            this.overtimeHours = overtimeHours;
            updated = true;
        }
    }
    
    public int getOvertimeHours() {
        return overtimeHours;
    }
    
    public void setExtraOvertimeHours(int extraOvertimeHours) {
        if(this.extraOvertimeHours != extraOvertimeHours) {
            this.extraOvertimeHours = extraOvertimeHours;
            updated = true;
        }
    }
    
    public int getExtraOvertimeHours() {
        return extraOvertimeHours;
    }
    
    public void setOvertimeRate(int overtimeRate) {
        if(this.overtimeRate != overtimeRate) {
            this.overtimeRate = overtimeRate;
            updated = true;
        }
    }
    
    public int getOvertimeRate() {
        return overtimeRate;
    }
    
    public void setOvertimeRate2(int overtimeRate2) {
        if(this.overtimeRate2 != overtimeRate2) {
            this.overtimeRate2 = overtimeRate2;
            updated = true;
        }
    }
    
    public int getOvertimeRate2() {
        return overtimeRate2;
    }
    
    public void setExtraOvertimeHoursThreshold(int extraOvertimeHoursThreshold) {
        if(this.extraOvertimeHoursThreshold != extraOvertimeHoursThreshold) {
            this.extraOvertimeHoursThreshold = extraOvertimeHoursThreshold;
            updated = true;
        }
    }
    
    public int getExtraOvertimeHoursThreshold() {
        return extraOvertimeHoursThreshold;
    }
    
    public void setConsecutiveDaysOvertimeRate(int consecutiveDaysOvertimeRate) {
        if(this.consecutiveDaysOvertimeRate != consecutiveDaysOvertimeRate) {
            this.consecutiveDaysOvertimeRate = consecutiveDaysOvertimeRate;
            updated = true;
        }
    }
    
    public int getConsecutiveDaysOvertimeRate() {
        return consecutiveDaysOvertimeRate;
    }
    
    public void setConsecutiveDaysOvertime(int consecutiveDaysOvertime) {
        if(this.consecutiveDaysOvertime != consecutiveDaysOvertime) {
            this.consecutiveDaysOvertime = consecutiveDaysOvertime;
            updated = true;
        }
    }
    
    public int getConsecutiveDaysOvertime() {
        return consecutiveDaysOvertime;
    }
    
    public void setConsecutiveDaysOvertimeHours(int consecutiveDaysOvertimeHours) {
        if(this.consecutiveDaysOvertimeHours != consecutiveDaysOvertimeHours) {
            this.consecutiveDaysOvertimeHours = consecutiveDaysOvertimeHours;
            updated = true;
        }
    }
    
    public int getConsecutiveDaysOvertimeHours() {
        return consecutiveDaysOvertimeHours;
    }
    
    public void setConsecutiveDaysOvertimeRate2(int consecutiveDaysOvertimeRate2) {
        if(this.consecutiveDaysOvertimeRate2 != consecutiveDaysOvertimeRate2) {
            this.consecutiveDaysOvertimeRate2 = consecutiveDaysOvertimeRate2;
            updated = true;
        }
    }
    
    public int getConsecutiveDaysOvertimeRate2() {
        return consecutiveDaysOvertimeRate2;
    }
    
    public void setRunningConsecutiveDays (int runningConsecutiveDays) {
        if(this.runningConsecutiveDays != runningConsecutiveDays) {
            this.runningConsecutiveDays = runningConsecutiveDays;
            updated = true;
        }
    }

    public int getRunningConsecutiveDays() {
        return runningConsecutiveDays;
    }
    
    public void setWeightedAverageHourlyWages (long weightedAverageHourlyWages) {
        // A value of 0 is read by getWages as no average, and overtime then falls back to the
        // shift's own wage.
        if(this.weightedAverageHourlyWages != weightedAverageHourlyWages) {
            this.weightedAverageHourlyWages = weightedAverageHourlyWages;
            updated = true;
        }
    }
    
    public long getWeightedAverageHourlyWages() {
        return weightedAverageHourlyWages;
    }
    
    public void setExtraOvertimeRate(int extraOvertimeRate) {
        if(this.extraOvertimeRate != extraOvertimeRate) {
            this.extraOvertimeRate = extraOvertimeRate;
            updated = true;
        }
    }
    
    public int getExtraOvertimeRate() {
        return extraOvertimeRate;
    }
    
    public void setTotalHours(int totalHours) {
        if(this.totalHours != totalHours) {
            this.totalHours = totalHours;
            updated = true;
        }
    }
    
    public int getTotalHours() {
        return totalHours;
    }
    
    public void setTotalHours2(int totalHours2) {
        if(this.totalHours2 != totalHours2) {
            this.totalHours2 = totalHours2;
            updated = true;
        }
    }
    
    public int getTotalHours2() {
        return totalHours2;
    }
    
    public void setRunningTotalHours (int runningTotalHours) {
        if(this.runningTotalHours != runningTotalHours) {
            this.runningTotalHours = runningTotalHours;
            updated = true;
        }
    }
    
    public int getRunningTotalHours() {
        return runningTotalHours;
    }
    
    public void setRunningTotalHours2 (int runningTotalHours2) {
        if(this.runningTotalHours2 != runningTotalHours2) {
            this.runningTotalHours2 = runningTotalHours2;
            updated = true;
        }
    }
    
    public int getRunningTotalHours2() {
        return runningTotalHours2;
    }
    
    public void setRunningTotalHoursTimesWages (long runningTotalHoursTimesWages) {
        if(this.runningTotalHoursTimesWages != runningTotalHoursTimesWages) {
            this.runningTotalHoursTimesWages = runningTotalHoursTimesWages;
            updated = true;
        }
    }
    
    public long getRunningTotalHoursTimesWages() {
        return runningTotalHoursTimesWages;
    }
    
    public void setTotalBreaks (int totalBreaks) {
        if(this.totalBreaks != totalBreaks) {
            this.totalBreaks = totalBreaks;
            updated = true;
        }
    }
    
    public int getTotalBreaks() {
        return totalBreaks;
    }

    public void setRunningTotalBreaks (int runningTotalBreaks) {
        if(this.runningTotalBreaks != runningTotalBreaks) {
            this.runningTotalBreaks = runningTotalBreaks;
            updated = true;
        }
    }
    
    public int getRunningTotalBreaks() {
        return runningTotalBreaks;
    }
    
    public Date getPreviousShiftFinalStart() {
        return previousShiftFinalStart;
    }
    
    public void setPreviousShiftFinalStart(Date previousShiftFinalStart) {
        Date previousShiftFinalStartClean = previousShiftFinalStart == null ? null : DateUtils.stripMillis(previousShiftFinalStart);
        // Normalised like the pay-period dates. Null is ignored, so a value once set stays until a
        // different date replaces it.
        if(previousShiftFinalStartClean != null && (this.previousShiftFinalStart == null || 
                                                    !this.previousShiftFinalStart.equals(previousShiftFinalStartClean))) {
            this.previousShiftFinalStart = previousShiftFinalStartClean;
            updated = true;
        }
    }
    
    public static int getTotalHours(int hours, int overtimeHours) {
        return hours + overtimeHours;
    }

    public static int getTotalHours(int hours, int overtimeHours, int extraOvertimeHours) {
        // The three parts of a shift's split, which calculatePayPeriod stores as totalHours.
        return hours + overtimeHours + extraOvertimeHours;
    }

    /**
     * Walks the given shifts in the set's order and skips those whose final start is outside the
     * pay period. For each one it fills missing settings from store parameters, stores the running
     * totals as they stood before it, splits its net hours, and then advances the totals. After
     * the walk, every shift in the period gets the same hours-weighted average wage. Later shifts
     * depend on earlier ones, so the set's order decides which hours become overtime.
     */
    public static void calculatePayPeriod (Store store, TreeSet<Attendance> attendances, Date payPeriodStart, Date payPeriodEnd) {
        int totalHours = 0;
        long totalWages = 0;
        int totalHours2 = 0;
        // payPeriodHours grows over the whole walk, while totalHours is reset per day in DW mode,
        // so the weighted average always covers the whole period.
        int payPeriodHours = 0;
        int runningTotalBreaks = 0;
        // Breaks are deducted from hours unless the parameter reads true, case ignored; a missing
        // parameter counts as false.
        boolean ignoreBreaks = Boolean.parseBoolean(store.getParam("CLOCK_IN_OUT_IGNORE_BREAKS"));
        Attendance previousAttendance = null;
        // First start on the latest working day of the current run of consecutive days, and the
        // length of that run.
        Date startOfConsecutiveDays = null;
        int runningConsecutiveDays = 0;

        for (Attendance attendance : attendances) {
            if(!attendance.belongsToPayPeriod(payPeriodStart, payPeriodEnd)) continue; 
            
            attendance.setPayPeriodStart(payPeriodStart);
            attendance.setPayPeriodEnd(payPeriodEnd);
            // Settings already on a shift are kept; only an empty mode and -1 values are filled.
            // Hour parameters are given in whole hours and multiplied by 100. A missing
            // REGULAR_HOURS means 40 hours (4000) and a missing OVERTIME_RATE means 100, while
            // other missing parameters stay -1. A non-numeric parameter throws
            // NumberFormatException.
            if (attendance.getOvertimeMode().equals(""))
                attendance.setOvertimeMode(store.getParam("OVERTIME_MODE") == null ? "" : store.getParam("OVERTIME_MODE"));
            if (attendance.getRegularHours() == -1)
                attendance.setRegularHours(store.getParam("REGULAR_HOURS") == null ? 40*100 : Integer.parseInt(store.getParam("REGULAR_HOURS")) * 100);
            if (attendance.getOvertimeRate() == -1)
                attendance.setOvertimeRate(store.getParam("OVERTIME_RATE") == null ? 100 : Integer.parseInt(store.getParam("OVERTIME_RATE")));
            if (attendance.getRegularHours2() == -1)
                attendance.setRegularHours2(store.getParam("REGULAR_HOURS_2") == null ? -1 : Integer.parseInt(store.getParam("REGULAR_HOURS_2")) * 100);
            if (attendance.getOvertimeRate2() == -1)
                attendance.setOvertimeRate2(store.getParam("OVERTIME_RATE_2") == null ? -1 : Integer.parseInt(store.getParam("OVERTIME_RATE_2")));
            if (attendance.getExtraOvertimeHoursThreshold() == -1)
                attendance.setExtraOvertimeHoursThreshold(store.getParam("EXTRA_OVERTIME_HOURS_THRESHOLD") == null ? -1 : Integer.parseInt(store.getParam("EXTRA_OVERTIME_HOURS_THRESHOLD")) * 100);
            if (attendance.getExtraOvertimeRate() == -1)
                attendance.setExtraOvertimeRate(store.getParam("EXTRA_OVERTIME_RATE") == null ? -1 : Integer.parseInt(store.getParam("EXTRA_OVERTIME_RATE")));
            if (attendance.getConsecutiveDaysOvertime() == -1)
                attendance.setConsecutiveDaysOvertime(store.getParam("CONSECUTIVE_DAYS_OVERTIME") == null ? -1 : Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME")));
            if (attendance.getConsecutiveDaysOvertimeHours() == -1)
                attendance.setConsecutiveDaysOvertimeHours(store.getParam("CONSECUTIVE_DAYS_OVERTIME_HOURS") == null ? -1 : Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME_HOURS")) * 100);
            if (attendance.getConsecutiveDaysOvertimeRate() == -1)
                attendance.setConsecutiveDaysOvertimeRate(store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE") == null ? -1 : Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE")));
            if (attendance.getConsecutiveDaysOvertimeRate2() == -1)
                attendance.setConsecutiveDaysOvertimeRate2(store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE_2") == null ? -1 : Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE_2")));

            // In mode DW, a shift that starts on a different calendar day (in the store's time
            // zone) from the run's latest day resets the running hours and breaks, so regularHours
            // is compared against hours worked that day. totalHours2 is not reset here.
            if (attendance.getOvertimeMode().equals("DW") && (startOfConsecutiveDays == null || 
                                                              !DateUtils.isSameDay(store.getTimeZone(), startOfConsecutiveDays, attendance.getFinalStart()))) {
                // New day: reset the running breaks and hours
                runningTotalBreaks = totalHours = 0;
            }
            
            int totalBreaks = attendance.getBreaksTotal();
            attendance.setTotalBreaks(totalBreaks);
            runningTotalBreaks += totalBreaks;

            // Gross hundredths from final start to final end, or 0 for an open shift. Example:
            // 9:00 to 17:30 is 850; with 58 hundredths of breaks it nets 792, and a negative
            // result is clamped to 0.
            int hours = attendance.getFinalEnd() == null ? 0 : (int)Math.round((attendance.getFinalEnd().getTime() - attendance.getFinalStart().getTime()) / 60D / 60D / 10D);
            if(!ignoreBreaks) {
                hours -= totalBreaks;
                if (hours < 0) hours = 0;
            }
            
            // A second shift on the same day as the previous one inherits that shift's value, so
            // both compare against the same earlier day. Otherwise the run's latest day start is
            // used, read before the code below advances it.
            if(previousAttendance != null && DateUtils.isSameDay(store.getTimeZone(), previousAttendance.getFinalStart(), attendance.getFinalStart())) attendance.setPreviousShiftFinalStart(previousAttendance.getPreviousShiftFinalStart());
            else attendance.setPreviousShiftFinalStart(startOfConsecutiveDays);

            // Only shifts with net hours count toward a run. The run grows when this shift is on
            // the day after the run's latest day, restarts at 1 after a gap, and stays the same
            // for another shift on the same day. Example: shifts on Monday, Tuesday and Thursday
            // give counts 1, 2, 1.
            if(hours > 0) {
                if(startOfConsecutiveDays == null || DateUtils.isNextDay(store.getTimeZone(), startOfConsecutiveDays, attendance.getFinalStart())) {
                    runningConsecutiveDays++;
                    startOfConsecutiveDays = attendance.getFinalStart();
                } else if(!DateUtils.isSameDay(store.getTimeZone(), startOfConsecutiveDays, attendance.getFinalStart())) {
                              runningConsecutiveDays = 1;
                              startOfConsecutiveDays = attendance.getFinalStart();
                          }
            }

            // The running values are stored as they stood before this shift. The consecutive count
            // is stored minus one, and the hour formulas add one back.
            attendance.setRunningTotalHours(totalHours);
            attendance.setRunningTotalHours2(totalHours2);
            attendance.setRunningTotalBreaks(runningTotalBreaks);
            attendance.setRunningConsecutiveDays(runningConsecutiveDays - 1);
            // The split uses the pre-shift totals and this shift's net hours. Extra overtime is
            // the remainder, so the three parts add up to the net hours.
            attendance.setHours(attendance.getHours(totalHours, totalHours2, hours)); // Regular hours (rate 1)
            attendance.setOvertimeHours(attendance.getOvertimeHours(totalHours, totalHours2, hours)); // Overtime hours (rate 2)
            attendance.setExtraOvertimeHours(hours - attendance.getHours() - attendance.getOvertimeHours()); // Extra overtime hours (rate 3)
            // Wages-so-far before this shift; the running sum then adds this shift's net
            // hundredths times its own wage.
            attendance.setRunningTotalHoursTimesWages(totalWages);
            totalHours += hours;
            // totalHours2 grows by regular hours only, so regularHours2 limits the regular hours
            // of the period rather than the hours worked.
            totalHours2 += attendance.getHours();
            totalWages  += hours * attendance.getHourlyWages(); // Note: This does not take consecutive days overtime nor overflow hours into account.
            payPeriodHours += hours;
            attendance.setTotalHours(Attendance.getTotalHours(attendance.getHours(), attendance.getOvertimeHours(), attendance.getExtraOvertimeHours()));
            previousAttendance = attendance;
        }
        
        // With zero period hours the wage sum is also zero, giving NaN and so 0, which makes
        // getWages fall back to each shift's own wage.
        long weightedAverageHourlyWages = Attendance.getWeightedAverageHourlyWages(totalWages, payPeriodHours);
        // A second pass, so every shift in the period, including the earliest, gets the average of
        // the whole period.
        for (Attendance attendance : attendances)
            if(attendance.belongsToPayPeriod(payPeriodStart, payPeriodEnd)) attendance.setWeightedAverageHourlyWages(weightedAverageHourlyWages);
    }
}
