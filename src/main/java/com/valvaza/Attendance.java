package com.valvaza;

import com.codename1.io.Log;
import com.torberix.db.MappableAdapter;
import com.torberix.db.MappingFactory;
import com.torberix.db.RemoteSerializableAdapter;
import com.torberix.util.DateUtils;
import com.torberix.util.ResourceBundle;
import com.torberix.util.StringUtils;
import com.valvaza.security.Role;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

/**
 * Attendance maps to the Attendance entity in the database. Holds the user, hours
 * tracking info (clock in, clock back out), calculates wages and participates in
 * payroll calculations.
 */
public class Attendance extends RemoteSerializableAdapter {

	protected User user = null;
	protected Store store = null;
	protected Date startTime = null;

	// Allows a user to log another user into a shift
	protected User startForcedBy = null;

	// The string field db column
	protected String startForcedReason = null;

	// Who reconciled the start time and when
	protected User startReconciledBy = null;
	protected Date startReconciledTime = null;

	// The string field db column
	protected String startReconciledNote = null;

	protected Date endTime = null;
	protected User endReconciledBy = null;
	protected Date endReconciledTime = null;

	// The string field db column
	protected String endReconciledNote = null;

	protected long cashTips = 0;
	protected long nonCashTips = 0;
	protected long deliveryCharges = 0;
	protected long tipOut = 0;
	protected long hourlyWages = 0;
	protected long grossSales = 0;
	protected long tax = 0;

	// The chosen Role/Shift
	protected Role role = null;

	// Since these can change in the Store the first time this is saved we'll 
	// need these fields.
	protected Date payPeriodStart = null;
	protected Date payPeriodEnd = null;

	protected String overtimeMode = "";
	protected int regularHours = -1;

	// This is the percentage in whole numbers whereas hours are in 1/100's of
	// hour. 150 would be time and a half.
	protected int overtimeRate = -1;
	protected int regularHours2 = -1;
	protected int overtimeRate2 = -1;
	protected int extraOvertimeHoursThreshold = -1;
	protected int extraOvertimeRate = -1;
	protected int consecutiveDaysOvertime = -1;
	protected int consecutiveDaysOvertimeHours = -1;
	protected int consecutiveDaysOvertimeRate = -1;
	protected int consecutiveDaysOvertimeRate2 = -1;
	protected int hours = 0;
	protected int overtimeHours = 0;
	protected int extraOvertimeHours = 0;

	/**
	 * Total of hours, overtime hours and extra overtime hours, each weighted
	 * by its rate.
	 */
	protected int totalHours = 0;
	protected int runningTotalHours = 0;
	protected int totalHours2 = 0;
	protected int runningTotalHours2 = 0;
	protected int totalBreaks = 0;
	protected int runningTotalBreaks = 0;
	protected long runningTotalHoursTimesWages = 0;
	protected int runningConsecutiveDays = 0;
	protected long weightedAverageHourlyWages = 0;

	// We need this field so we can track consecutive days realative to this
	// particular shift
	protected Date previousShiftFinalStart = null;

	// The list of breaks tied to this Attendance record
	protected final TreeSet<Break> breaks = new TreeSet<Break>();

	/**
	 *  For unserialize/packaging/copy only
	 */
	protected Attendance() {
		// For packaging/unserialize/copy
	}

	/**
	 * This represents a timecard for an employee for one shift.
	 *
	 * @param store the active Store
	 * @param user  the Employee object
	 */
	public Attendance(final Store store, final User user) {
		// user must not be null. The user's current wage is copied in, so later wage changes on
		// the user do not affect this shift.
		this.user = user;
		this.store = store;
		setHourlyWages(user.getHourlyWages());
	}

	/**
	 * Sets the values on this Attendance record from the data received from
	 * the remote server, when it is newer than the local record.
	 *
	 * @param factory The data writer to the local database
	 * @param data    The packaged data received from the remote server
	 *
	 * @throws Exception
	 */
	@Override
	public void read(final MappingFactory factory,
			final Map data) throws Exception {

        // The base fields are read first, before the timestamp check. The rest of the record is
        // applied only when the remote copy is newer.
        super.read(factory, data);

        /*
         * CHOOSE ONLY THE MOST RECENT UPDATE
         */

        final long newUpdated =
        		RemoteSerializableAdapter.getLastUpdatedFromElapsed(
                        factory.getLong(data, "elapsed"));

        long lastUpdated = getLastUpdated();
        // When the local copy is as new or newer, only a missing end time is taken from the remote
        // data (see the else branch).
        if (newUpdated > lastUpdated) {

        	// A zero lastUpdated means its new from the server
        	if (getLastUpdated() != 0) {
	        	Log.p("setAttendance (ID: " + getId() + ", RemoteID: " +
	        		  getRemoteId() + "): " + getUser().getName() +
	        		  (getFinalStart() == null ? "" : " (Start: " +
        					  getFinalStart().toString() + ")") + (getFinalEnd() == null
        							  ? "" : " (End: " + getFinalEnd().toString() + ")"));
        	}

	    	// User and store are resolved from the remote ids, using the payload's @url.
	    	this.user = factory.get(User.class,
	        		factory.getLong(data, "user"),
	        		factory.getString(data, "@url"));

	        this.store = factory.get(Store.class,
	        		factory.getLong(data,  "store"),
	        		factory.getString(data, "@url"));

	        /*
	         * SET EDITABLE FIELDS
	         */

        	this.startTime = factory.getDate(data, "startTime");

            if (data.get("role") != null) {
            	setRole(
            		factory.get(Role.class,
                    		factory.getLong(data, "role"),
                    		factory.getString(data, "@url")));
            }

            // The timestamp is recorded before the remaining fields are applied. An exception
            // thrown later still leaves the record marked as current.
            setLastUpdated(newUpdated);

			Long startForcedBy = (data.get("startForcedBy") == null ? null
					: factory.getLong(data, "startForcedBy"));
            String startForcedReason = (String)data.get("startForcedReason");

            if (startForcedBy == null) {

            	// setStartForcedBy ignores null, so this leaves any forced-by user already held.
            	setStartForcedBy((User)null);

            }
            else if ((getStartForcedBy() == null) ||
            		(getStartForcedBy().getId() != startForcedBy.longValue())) {

		    	setStartForcedBy(factory.get(User.class,
		        		startForcedBy.longValue(),
		        		factory.getString(data, "@url")));

            }

            // An empty or missing reason keeps the local one.
            if ((startForcedReason != null) && (startForcedReason.length() > 0)) {

            	setStartForcedReason(startForcedReason);

            }

            /*
             * TIPS
             */

        	setCashTips(factory.getLong(data, "cashTips"));
            setNonCashTips(factory.getLong(data, "nonCashTips"));
            setTipOut(factory.getLong(data, "tipOut"));
            setDeliveryCharges(factory.getLong(data, "deliveryCharges"));
            setHourlyWages(factory.getLong(data, "hourlyWages").longValue());
            setGrossSales(factory.getLong(data, "grossSales"));
            setTax(factory.getLong(data, "tax"));

            /*
             * RECONCILED.
             */

        	if (data.get("startReconciledTime") != null &&
	    		data.get("startReconciledBy") != null &&
	    		data.get("endReconciledTime") != null &&
	    		data.get("endReconciledBy") != null) {

	        	// With all four values present, both ends are applied together. The reconciled
	        	// start and end are then checked only against each other, not against the
	        	// unreconciled times.
	        	User srcBy = factory.get(User.class,
	            		factory.getLong(data, "startReconciledBy"),
	            		factory.getString(data, "@url"));

	        	User endBy = factory.get(User.class,
	            		factory.getLong(data, "endReconciledBy"),
	            		factory.getString(data, "@url"));

	        	if (srcBy != null && endBy != null) {

	            	try {

	            		setStartEndReconciled(factory.getDate(data, "startReconciledTime"),
		            		srcBy,
		            		(String)data.get("startReconciledNote"),
		            		factory.getDate(data, "endReconciledTime"),
		            		endBy,
		            		(String)data.get("endReconciledNote"));

	            	}
		            catch (Exception e) {

		            	// A rejected reconciliation is logged and the rest of the record is still
		            	// read.
		            	Log.e(e);

	            	}

	        	}

        	}
        	else {

	        	Long startReconciledBy = (data.get("startReconciledBy") == null ? null :
	        			factory.getLong(data, "startReconciledBy"));

	        	Long endReconciledBy = (data.get("endReconciledBy") == null ? null :
	        			factory.getLong(data, "endReconciledBy"));

	        	// An id of -1 is taken as no reconciling user.
	        	if (data.get("startReconciledTime") != null && startReconciledBy != null &&
	        			startReconciledBy.longValue() != -1) {

		        	User by = factory.get(User.class,
		            		startReconciledBy.longValue(),
		            		factory.getString(data, "@url"));

		        	if (by != null) {

		            	try {

		            		setStartReconciled(factory.getDate(data, "startReconciledTime"),
			            		by,
			            		(String)data.get("startReconciledNote"));

		            	}
			            catch (Exception e) {

			            	Log.e(e);

		            	}

		        	}

	        	}

	        	if (data.get("endReconciledTime") != null && endReconciledBy != null &&
	        			endReconciledBy.longValue() != -1) {

		        	User by = factory.get(User.class,
		            		endReconciledBy.longValue(),
		            		factory.getString(data, "@url"));

		        	if (by != null) {

		            	try {

		            		setEndReconciled(factory.getDate(data, "endReconciledTime"),
			            		by,
			            		(String)data.get("endReconciledNote"));

		            	}
			            catch (Exception e) {

			            	Log.e(e);

		            	}

		        	}

	        	}

        	}

        	// The clock-out time is set once. A remote end is taken only when there is no local
        	// end.
        	if (getEnd() == null) {

	        	try {

	        		// setEnd throws when the end is before the final start. That exception is
	        		// swallowed here.
	        		setEnd(factory.getDate(data, "endTime"));

	        	}
	        	catch (Exception e) {

	        		// Ignored, an invalid end time is left unset

	        	}

        	}

            /*
             * BREAKS
             */

            if (data.get("breaks") != null) {

            	for (Object breakData : (ArrayList)data.get("breaks")) {

                    Map breakDataMap = (Map) breakData;

            		// Remote breaks are matched to local ones by start time. Unmatched ones are
            		// added, and matched ones have their end and reconciled values overwritten.
            		Break _break = getBreak(factory.getDate(breakDataMap, "startTime"));
            		// The user is looked up with the parent payload's @url, not the break's.
            		User reconciledBy = (breakDataMap.get("reconciledBy") != null) ? factory.get(User.class,
            				factory.getLong(breakDataMap, "reconciledBy"),
            				factory.getString(data, "@url")) : null;

                    if (_break == null) {

                        add(reconciledBy,
    	            		factory.getDate(breakDataMap, "startTime"),
    	            		factory.getDate(breakDataMap, "endTime"),
    	            		factory.getDate(breakDataMap, "startReconciledTime"),
    	            		factory.getDate(breakDataMap, "endReconciledTime"));

                    }
                    else {

                        // Break setters ignore null, so a missing remote value never clears a
                        // local one.
                        _break.setEnd(factory.getDate(breakDataMap, "endTime"));
                        _break.setEndReconciled(factory.getDate(breakDataMap, "endReconciledTime"));
                        _break.setStartReconciled(factory.getDate(breakDataMap, "startReconciledTime"));
                        _break.setReconciledBy(reconciledBy);

                    }

                }

            }

            /*
             * CALCULATED FIELDS.
             */

            setPayPeriodStart(factory.getDate(data, "payPeriodStart"));
            // Calculated fields are copied as they come. read does not run calculatePayPeriod.
            setPayPeriodEnd(factory.getDate(data, "payPeriodEnd"));
	        setOvertimeMode((String)data.get("overtimeMode"));
	        setRegularHours(factory.getInteger(data,  "regularHours"));
	        setOvertimeRate(factory.getInteger(data,  "overtimeRate"));
	        setRegularHours2(factory.getInteger(data,  "regularHours2"));
	        setOvertimeRate2(factory.getInteger(data,  "overtimeRate2"));
	        setExtraOvertimeHoursThreshold(factory.getInteger(data,  "extraOvertimeHoursThreshold"));
	        setExtraOvertimeRate(factory.getInteger(data,  "extraOvertimeRate"));
	        setConsecutiveDaysOvertime(factory.getInteger(data,  "consecutiveDaysOvertime"));
	        setConsecutiveDaysOvertimeHours(factory.getInteger(data,  "consecutiveDaysOvertimeHours"));
	        setConsecutiveDaysOvertimeRate(factory.getInteger(data,  "consecutiveDaysOvertimeRate"));
	        setConsecutiveDaysOvertimeRate2(factory.getInteger(data,  "consecutiveDaysOvertimeRate2"));
	        setHours(factory.getInteger(data,  "hours"));
	        setOvertimeHours(factory.getInteger(data,  "overtimeHours"));
	        setExtraOvertimeHours(factory.getInteger(data,  "extraOvertimeHours"));
	        setTotalHours(factory.getInteger(data,  "totalHours"));
	        setRunningTotalHours(factory.getInteger(data,  "runningTotalHours"));
	        setTotalHours2(factory.getInteger(data,  "totalHours2"));
	        setRunningTotalHours2(factory.getInteger(data,  "runningTotalHours2"));
	        setTotalBreaks(factory.getInteger(data,  "totalBreaks"));
	        setRunningTotalBreaks(factory.getInteger(data,  "runningTotalBreaks"));
	        setRunningTotalHoursTimesWages(factory.getInteger(data,  "runningTotalHoursTimesWages").intValue());
	        setRunningConsecutiveDays(factory.getInteger(data,  "runningConsecutiveDays"));
	        setWeightedAverageHourlyWages(factory.getInteger(data,  "weightedAverageHourlyWages").intValue());
	        setPreviousShiftFinalStart(factory.getDate(data, "previousShiftFinalStart"));

	        Log.p("setAttendance (ID: " + getId() + ", RemoteID: " + getRemoteId() + "): " + getUser().getName() +
	        		(getFinalStart() == null ? "" : " (Start: " + getFinalStart().toString() + ")") +
	        		(getFinalEnd() == null ? "" : " (End: " + getFinalEnd().toString() + ")"));

        }
        else if (getEnd() == null) {

        	// The local record is newer, but an open shift still takes the remote clock-out.
        	try {

            	// ONLY THE END TIME IS NEEDED
            	Log.p("setAttendance (ID: " + getId() + ", RemoteID: " + getRemoteId() + "): " + getUser().getName() +
            			(getFinalStart() == null ? "" : " (Start: " + getFinalStart().toString() + ")") +
            			(getFinalEnd() == null ? "" : " (End: " + getFinalEnd().toString() + ")"));

        		setEnd(factory.getDate(data, "endTime"));

	        	Log.p("setAttendance (ID: " + getId() + ", RemoteID: " + getRemoteId() + "): " + getUser().getName() +
	        			(getFinalStart() == null ? "" : " (Start: " + getFinalStart().toString() + ")") +
	        			(getFinalEnd() == null ? "" : " (End: " + getFinalEnd().toString() + ")"));
        	}
        	catch (Exception e) {

        		// Ignored, an invalid end time is left unset

        	}

        }

	}

	/**
	 * This is called when an Attendance record needs to be saved to the
	 * remote server.
	 *
	 * @param factory   The factory that will handle this packaging
	 * @param recursive Should this method attempt to package children
	 *
	 * @return The mapped <code>Attendance</code>
	 */
    @Override
    public Map write(final MappingFactory factory, final boolean recursive) {

        // The flags and "elapsed" are what read() on the other side compares when choosing the
        // newer copy.
        final Map data = super.write(factory, recursive);

        factory.put(data, "updated", isUpdated());
        // Only records that already existed report @wasUpdated.
        factory.put(data, "@wasUpdated", !isNew() && isUpdated());

        // This is needed so we can track local updates and then compare them to
        // the remote updates and update when necessary
        factory.put(data, "elapsed", getElapsed());

        // user and store must be set, or this throws NullPointerException.
        factory.put(data, "user", getUser().getId());
        factory.put(data, "store", getStore().getId());
        factory.put(data, "startTime", getStart());

        // The forced and reconciled fields are written only when their user is set. Their absence
        // is what read() treats as none.
        if (getStartForcedBy() != null) {

        	factory.put(data, "startForcedBy", getStartForcedBy().getId());
            factory.put(data, "startForcedReason", getStartForcedReason());

        }

        if (getStartReconciledBy() != null) {

        	factory.put(data, "startReconciledBy", getStartReconciledBy().getId());
            factory.put(data, "startReconciledTime", getStartReconciled());
            factory.put(data, "startReconciledNote", getStartReconciledNote());

        }

        // endTime is always written, even null, so an open shift shows up as open.
        factory.put(data, "endTime", getEnd());

        if (getEndReconciledBy() != null) {

        	factory.put(data, "endReconciledBy", getEndReconciledBy().getId());
            factory.put(data, "endReconciledTime", getEndReconciled());
            factory.put(data, "endReconciledNote", getEndReconciledNote());

        }

        factory.put(data, "cashTips", getCashTips());
        factory.put(data, "nonCashTips", getNonCashTips());
        factory.put(data, "deliveryCharges", getDeliveryCharges());
        factory.put(data, "tipOut", getTipOut());
        factory.put(data, "hourlyWages", getHourlyWages());
        factory.put(data, "grossSales", getGrossSales());
        factory.put(data, "tax", getTax());

        // This applies only this record, it could be used as a default for
        // others though
        if (getRole() != null && getRole().getId() != -1) {

        	factory.put(data, "role", getRole().getId());

        }

        factory.put(data, "payPeriodStart", getPayPeriodStart());
        factory.put(data, "payPeriodEnd", getPayPeriodEnd());
        factory.put(data, "overtimeMode", getOvertimeMode());
        factory.put(data, "regularHours", getRegularHours());
        factory.put(data, "overtimeRate", getOvertimeRate());
        factory.put(data, "regularHours2", getRegularHours2());
        factory.put(data, "overtimeRate2", getOvertimeRate2());
        factory.put(data, "extraOvertimeHoursThreshold", getExtraOvertimeHoursThreshold());
        factory.put(data, "extraOvertimeRate", getExtraOvertimeRate());
        factory.put(data, "consecutiveDaysOvertime", getConsecutiveDaysOvertime());
        factory.put(data, "consecutiveDaysOvertimeHours", getConsecutiveDaysOvertimeHours());
        factory.put(data, "consecutiveDaysOvertimeRate", getConsecutiveDaysOvertimeRate());
        factory.put(data, "consecutiveDaysOvertimeRate2", getConsecutiveDaysOvertimeRate2());
        factory.put(data, "hours", getHours());
        factory.put(data, "overtimeHours", getOvertimeHours());
        factory.put(data, "extraOvertimeHours", getExtraOvertimeHours());
        factory.put(data, "totalHours", getTotalHours());
        factory.put(data, "runningTotalHours", getRunningTotalHours());
       	factory.put(data, "totalHours2", getTotalHours2());
        factory.put(data, "runningTotalHours2", getRunningTotalHours2());
        factory.put(data, "totalBreaks", getTotalBreaks());
        factory.put(data, "runningTotalBreaks", getRunningTotalBreaks());
        factory.put(data, "runningTotalHoursTimesWages", getRunningTotalHoursTimesWages());
        factory.put(data, "runningConsecutiveDays", getRunningConsecutiveDays());
        factory.put(data, "weightedAverageHourlyWages", getWeightedAverageHourlyWages());

        factory.put(data, "previousShiftFinalStart", getPreviousShiftFinalStart());

        // "breaks" is left out when empty. read() then leaves the local breaks as they are.
        if (getBreakCount() > 0) {

        	ArrayList breakData = new ArrayList();
        	data.put("breaks", breakData);

        	for (Break _break : getBreaks()) {

        		breakData.add(_break.write(factory, recursive));

        	}

        }

        return data;

    }

	/**
	 * This allows us to sort Attendance records by Full Name, then start time,
	 * then end time.
	 */
	@Override
	public int compareTo(final Object obj) {

		// Orders by upper-cased user name, then final start, then final end. A closed shift sorts
		// before an open one with the same start. getFinalStart must not be null on either record.
		int result = 0;

        if (obj instanceof Attendance) {

           	if (!equals(obj)) {

	        	final String fullName = getUser().getName().toUpperCase();
	        	final String compareTo =
	        			((Attendance)obj).getUser().getName().toUpperCase();

	        	// Names
	        	result = fullName.compareTo(compareTo);

	        	if (result == 0) {

	            	// Start
	            	if (getFinalStart().getTime() < ((Attendance)obj).getFinalStart().getTime()) {

	                	result = -1;

	            	}
	            	else if (getFinalStart().getTime() > ((Attendance)obj).getFinalStart().getTime()) {

	                	result = 1;

	            	}
	            	else {

	            		// Finish
	                	if (getFinalEnd() == null && ((Attendance)obj).getFinalEnd() == null) {

	                		result = 0;

	                	}
	                	else if (((Attendance)obj).getFinalEnd() == null ||
	                			(getFinalEnd() != null &&
	                			getFinalEnd().getTime() < ((Attendance)obj).getFinalEnd().getTime())) {

	                		result = -1;

	                	}
	                	else if (getFinalEnd() == null ||
	                			getFinalEnd().getTime() > ((Attendance)obj).getFinalEnd().getTime()) {

	                		result = 1;

	                	}

	            	}

	               	// The hashCode tie-break keeps distinct records with identical name and times
	               	// from comparing equal, which would make a TreeSet drop one of them.
	               	if (result == 0) {

	                	if (hashCode() < obj.hashCode()) {

	                    	result = -1;

	                	}
	                	else if (hashCode() == obj.hashCode()) {

	                		result = 0;

	                	}
	                	else {

	                    	result = 1;

	                	}

	               	}

               	}

             }

        }
        else {

        	throw new ClassCastException();

        }

		return result;

	}

    /**
     * This is a convenience method to make it easier to determine if someone is
     * clocked in.
     *
     * @return Is this user clocked in? (No end time set)
     */
	public boolean isClockedIn() {

		// A reconciled end also counts as clocked out.
		return getFinalEnd() == null;

	}

	/**
	 * This is the User that this Attendance timecard is tied to.
	 *
	 * @return the relevant User
	 */
	public User getUser() {

		return user;

	}

	/**
	 * This is the current Store that the record is associated with.
	 *
	 * @return the attached Store
	 */
	public Store getStore() {

		return store;

	}

	/**
	 *
	 * @param start The date that this shift started (clock in time)
	 *
	 * @throws Exception if the end time has been set, but is before the start
	 * time
	 */
	public void setStart(final Date start) throws Exception {

		// The start is set once. Later calls, and null, are ignored without error.
		if (this.startTime == null && start != null) {

			// A start after the final end is rejected unless the start is already reconciled. The
			// reconciled start then overrides this one in getFinalStart.
			if (startReconciledTime == null && getFinalEnd() != null &&
					getFinalEnd().getTime() < DateUtils.stripMillis(start).getTime()) {

				throw new Exception(ResourceBundle.getInstance().
						getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));

			}

			// Milliseconds are stripped so equality checks against stored and remote times match
			// at whole seconds.
			this.startTime = DateUtils.stripMillis(start);
			updated = true;

		}

	}

	/**
	 *
	 * @param start The date that this shift started
	 * @param startForcedBy The User that forced this user to clock in
	 * @param startForcedReason Defaults to the user's clock in reason
	 *
	 * @throws Exception
	 */
	public void setStart(final Date start, final User startForcedBy,
			final String startForcedReason) throws Exception {

		// Does nothing when no forcing user is given or a start is already set. No exception is
		// thrown in either case.
		if (startForcedBy != null && this.startTime == null) {

			if (startReconciledTime == null && getFinalEnd() != null &&
					getFinalEnd().getTime() < DateUtils.stripMillis(start).getTime()) {

				throw new Exception(ResourceBundle.getInstance().
						getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));

			}

			this.startTime = DateUtils.stripMillis(start);
			updated = true;

			this.startForcedBy = startForcedBy;
			this.startForcedReason = startForcedReason;

		}

	}

	/**
	 * This will return this shift's unreconciled clock in time.
	 *
	 * @return the clock in time
	 */
	public Date getStart() {

		return startTime;

	}

	/**
	 * This will return this shift's final clock in time (reconciled or not).
	 *
	 * @return the clock in time
	 */
	public Date getFinalStart() {

		// A reconciled time always wins over the recorded one. getFinalEnd works the same way.
		return (startReconciledTime == null ? startTime : startReconciledTime);

	}

	/**
	 * If someone else clocked you in, this will be the user that did it.
	 *
	 * @return the user object that forced you to clock in
	 */
	public User getStartForcedBy() {

		return startForcedBy;

	}

	/**
	 * Set the user in case someone else forced you to clock in.
	 *
	 * @param startForcedBy The user object to be used
	 */
	public void setStartForcedBy(final User startForcedBy) {

		// Null is ignored, so this setter cannot clear the value. The other reference setters here
		// work the same way.
		if (startForcedBy != null &&
				(this.startForcedBy == null ||
				!this.startForcedBy.equals(startForcedBy))) {

			this.startForcedBy = startForcedBy;
			updated = true;

		}

	}

	/**
	 * If someone else clocked you in, this will be the reason given.
	 *
	 * @return the reason given for clocking you in
	 */
	public String getStartForcedReason() {

		return startForcedReason;

	}

	/**
	 * This is a convenience method to store why you were forced to clock in
	 * if someone else clocked you in.
	 *
	 * @param startForcedReason Defaults to the user's clock in reason
	 */
	public void setStartForcedReason(final String startForcedReason) {

		if (startForcedReason != null && (this.startForcedReason == null ||
				!this.startForcedReason.equals(startForcedReason))) {

			this.startForcedReason = startForcedReason;
			updated = true;

		}

	}

	/**
	 * Sets the clock out time once; later calls are ignored.
	 *
	 * @param end   The date when this shift was clocked out.
	 *
	 * @throws Exception If the end time is prior to the start time.
	 */
	public void setEnd(final Date end) throws Exception {

		// The end is set once. A second clock-out, or a null end, is ignored.
		if (this.endTime == null && end != null) {

			// Checked against the final start, so a reconciled start counts. The check is skipped
			// once an end is reconciled.
			if (endReconciledTime == null &&
					DateUtils.stripMillis(end).getTime() <
					getFinalStart().getTime()) {

				throw new Exception(ResourceBundle.getInstance().
						getString("ATTENDANCE_END_TIME_CANNOT_BE_BEFORE_START_TIME"));

			}

			this.endTime = DateUtils.stripMillis(end);
			updated = true;

		}

	}

	/**
	 *
	 * @param startReconciledTime   The date that this shift's start was
	 *                              reconciled.
	 * @param startReconciledBy     The user that reconciled the shift start
	 *                              time.
	 * @param startReconciledNote   A note that describes why this
	 *                              record needed a reconciling.
	 *
	 * @throws Exception If no user is given, or if the start reconciled time
	 * is after the end time
	 */
	public void setStartReconciled(final Date startReconciledTime, final User startReconciledBy,
			final String startReconciledNote) throws Exception {

		// A reconciling user is required; without one this throws.
		if (startReconciledBy != null) {

			Date normalizedSrt = (startReconciledTime == null ? null : DateUtils.stripMillis(startReconciledTime));

			// A reconciled start may not be after the final end, which may itself be reconciled.
			if (normalizedSrt != null && getFinalEnd() != null &&
					getFinalEnd().getTime() < normalizedSrt.getTime()) {

				throw new Exception(ResourceBundle.getInstance().
						getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));

			}

			// Time and note are replaced together. A change to the note alone also rewrites the
			// time, so a null time here clears an earlier reconciled start.
			if ((this.startReconciledTime == null && normalizedSrt != null) ||
					(this.startReconciledTime != null && normalizedSrt != null &&
					!this.startReconciledTime.equals(normalizedSrt)) ||
					(this.startReconciledNote == null && startReconciledNote != null) ||
					(this.startReconciledNote != null && startReconciledNote != null &&
					!this.startReconciledNote.equals(startReconciledNote))) {

				this.startReconciledTime = normalizedSrt;
				this.startReconciledBy = startReconciledBy;
				this.startReconciledNote = startReconciledNote;
				updated = true;

			}

		}
		else {

			throw new Exception(ResourceBundle.getInstance().getString("ATTENDANCE_END_TIME_MUST_HAVE_USER"));

		}

	}

	/**
	 *
	 * @param endReconciledTime   The date that this shift's end was reconciled.
	 * @param endReconciledBy     The user that reconciled the shift end time.
	 * @param endReconciledNote   A note that describes why this
	 *                            record needed a reconciling.
	 * @throws Exception
	 */
	public void setEndReconciled(final Date endReconciledTime,
		final User endReconciledBy,	final String endReconciledNote) throws Exception {

		// A reconciling user is required; without one this throws.
		if (endReconciledBy != null) {

			Date normalizedEndReconciled = (endReconciledTime == null ? null :
				DateUtils.stripMillis(endReconciledTime));

			// A reconciled end may not be before the final start.
			if (normalizedEndReconciled != null &&
				normalizedEndReconciled.getTime() <	getFinalStart().getTime()) {

				throw new Exception(ResourceBundle.getInstance().
						getString("ATTENDANCE_END_TIME_CANNOT_BE_BEFORE_START_TIME"));

			}

			if ((this.endReconciledTime == null && normalizedEndReconciled != null) ||
				(this.endReconciledTime != null &&normalizedEndReconciled != null &&
				!this.endReconciledTime.equals(normalizedEndReconciled)) ||
				(this.endReconciledNote == null && endReconciledNote != null) ||
				(this.endReconciledNote != null &&	endReconciledNote != null &&
				!this.endReconciledNote.equals(endReconciledNote))) {

				this.endReconciledTime = normalizedEndReconciled;
				this.endReconciledBy = endReconciledBy;
				this.endReconciledNote = endReconciledNote;
				updated = true;

			}

		}
		else {

			throw new Exception(ResourceBundle.getInstance().
					getString("ATTENDANCE_END_TIME_MUST_HAVE_USER"));

		}

	}

	/**
	 *
	 * @param startReconciledTime The date that this shift's start was
	 *                            reconciled.
	 * @param startReconciledBy   The user that reconciled the shift start
	 * 							  time.
	 * @param startReconciledNote The note that describes why this record needed
	 * 							  a reconciling.
	 * @param endReconciledTime   The date that this shift's end was reconciled.
	 * @param endReconciledBy     The user that reconciled the shift end time.
	 * @param endReconciledNote    The note that describes why this record
	 * 							  needed a reconciling.
	 * @throws Exception
	 */
	public void setStartEndReconciled(final Date startReconciledTime,
		final User startReconciledBy, final String startReconciledNote,
		final Date endReconciledTime, final User endReconciledBy,
			final String endReconciledNote) throws Exception {

		// All four values are required; otherwise this throws.
		if (startReconciledTime != null && startReconciledBy != null &&
			endReconciledTime != null && endReconciledBy != null) {

			Date normalizedStart = DateUtils.stripMillis(startReconciledTime);
			Date normalizedEnd = DateUtils.stripMillis(endReconciledTime);

			// Equal start and end are allowed; only an end before the start is rejected.
			if (normalizedEnd.getTime() < normalizedStart.getTime()) {

				throw new Exception(ResourceBundle.getInstance().
						getString("ATTENDANCE_START_TIME_CANNOT_BE_AFTER_END_TIME"));

			}

			// The start and end pairs are compared and written separately. One side can be
			// unchanged while the other is updated.
			if ((this.startReconciledTime == null) ||
				(this.startReconciledTime != null &&
				!this.startReconciledTime.equals(normalizedStart)) ||
				(this.startReconciledNote == null) ||
				(this.startReconciledNote != null &&
				!this.startReconciledNote.equals(startReconciledNote))) {

				this.startReconciledTime = normalizedStart;
				this.startReconciledBy = startReconciledBy;
				this.startReconciledNote = StringUtils.getNonNullValue(startReconciledNote);
				updated = true;

			}

			if ((this.endReconciledTime == null) ||
				(this.endReconciledTime != null &&
				!this.endReconciledTime.equals(normalizedEnd)) ||
				(this.endReconciledNote == null) ||
				(this.endReconciledNote != null &&
				!this.endReconciledNote.equals(endReconciledNote))) {

				this.endReconciledTime = normalizedEnd;
				this.endReconciledBy = endReconciledBy;
				this.endReconciledNote = StringUtils.getNonNullValue(endReconciledNote);
				updated = true;

			}

		}
		else {

			throw new Exception(ResourceBundle.getInstance().
					getString("ATTENDANCE_START_TIME_MUST_HAVE_USER"));

		}

	}

	/**
	 * This is the amount of cash tips that were given to this Employee for this
	 * shift of labor.
	 *
	 * @param cashTips
	 */
	public void setCashTips(long cashTips) {

		if (this.cashTips != cashTips) {

			this.cashTips = cashTips;
			updated = true;

		}

	}

	/**
	 * This is the amount of cash tips that were given to this Employee for this
	 * shift of labor.
	 *
	 * @return the cash tips
	 */
	public long getCashTips() {

		return cashTips;

	}

	/**
	 * This is the amount of total tips that were given to this Employee for this
	 * shift of labor minus cash tips.
	 *
	 * @param nonCashTips
	 */
	public void setNonCashTips(long nonCashTips) {

		if (this.nonCashTips != nonCashTips) {

			this.nonCashTips = nonCashTips;
			updated = true;

		}

	}

	/**
	 * This is the amount of total tips that were given to this Employee for this
	 * shift of labor minus cash tips.
	 *
	 * @return the non-cash tips
	 */
	public long getNonCashTips() {

		return nonCashTips;

	}

	/**
	 * This represents the amount of delivery charges charged by this user during
	 * the shift.
	 *
	 * @param deliveryCharges
	 */
	public void setDeliveryCharges(long deliveryCharges) {

		if (this.deliveryCharges != deliveryCharges) {

			this.deliveryCharges = deliveryCharges;
			updated = true;

		}

	}

	/**
	 * This is the amount of delivery charges charged by this user during their
	 * shift of labor.
	 *
	 * @return
	 */
	public long getDeliveryCharges() {

		return deliveryCharges;

	}

	/**
	 * Did this employee in some way tipout or was tipped out during this
	 * shift of labor?
	 *
	 * @param tipOut
	 */
	public void setTipOut(long tipOut) {

		if (this.tipOut != tipOut) {

			this.tipOut = tipOut;
			updated = true;

		}

	}

	/**
	 * Did this employee in some way tipout or was tipped out during this
	 * shift of labor?
	 *
	 * @return
	 */
	public long getTipOut() {

		return tipOut;

	}

	/**
	 *
	 * @return The date that this shift ended (clock out)
	 */
	public Date getEnd() {

		return this.endTime;

	}

	/**
	 * Returns the appropriate date to use for an end date.
	 *
	 * @return end column
	 */
	public Date getFinalEnd() {

		return (endReconciledTime != null ? endReconciledTime : endTime);

	}

	/**
	 * This will return this shift's reconciled clock in time.
	 *
	 * @return the reconciled clock in time
	 */
	public Date getStartReconciled() {

		return startReconciledTime;

	}

	/**
	 * Sets a reconciled version of clock in.
	 *
	 * @param startReconciledTime The clock in time
	 */
	public void setStartReconciled(final Date startReconciledTime) {

		if (startReconciledTime != null &&
				(this.startReconciledTime == null ||
				!this.startReconciledTime.equals(startReconciledTime))) {

			this.startReconciledTime = startReconciledTime;
			updated = true;

		}

	}

	/**
	 * If someone else had to reconcile your clock in, this will be the user that
	 * did it.
	 *
	 * @return the user object that reconciled your clock in
	 */
	public User getStartReconciledBy() {

		return startReconciledBy;

	}

	/**
	 * Set the user object that had to reconcile your clock in.
	 *
	 * @param startReconciledBy the user object
	 */
	public void setStartReconciledBy(final User startReconciledBy) {

		if (startReconciledBy != null &&
				(this.startReconciledBy == null ||
				!this.startReconciledBy.equals(startReconciledBy))) {

			this.startReconciledBy = startReconciledBy;
			updated = true;

		}

	}

	/**
	 * If someone else had to reconcile your clock in, this will explain why.
	 *
	 * @return the reason given for reconciling your clock in
	 */
	public String getStartReconciledNote() {

		return startReconciledNote;

	}

	/**
	 * This will return this shift's reconciled clock out time.
	 *
	 * @return the reconciled clock out time
	 */
	public Date getEndReconciled() {

		return endReconciledTime;

	}

	/**
	 * Sets a reconciled version of clock out.
	 *
	 * @param endReconciledTime The clock out time
	 */
	public void setEndReconciled(final Date endReconciledTime) {

		if (endReconciledTime != null && (this.endReconciledTime == null ||
				!this.endReconciledTime.equals(endReconciledTime))) {

			this.endReconciledTime = endReconciledTime;
			updated = true;

		}

	}

	/**
	 * If someone else had to reconcile your clock out, this will be the user that
	 * did it.
	 *
	 * @return the user object that reconciled your clock out
	 */
	public User getEndReconciledBy() {

		return endReconciledBy;

	}

	/**
	 * Set the user that had to do the end reconciliation.
	 *
	 * @param endReconciledBy the user object
	 */
	public void setEndReconciledBy(final User endReconciledBy) {

		if (endReconciledBy != null && (this.endReconciledBy == null ||
			!this.endReconciledBy.equals(endReconciledBy))) {

			this.endReconciledBy = endReconciledBy;
			updated = true;

		}

	}

	/**
	 * If someone else had to reconcile your clock out, this will explain why.
	 *
	 * @return the reason given for reconciling your clock out
	 */
	public String getEndReconciledNote() {

		return endReconciledNote;

	}

	/**
	 * This is a convenience method to store why your clock out was changed.
	 *
	 * @param endReconciledNote the reason for the change
	 */
	public void setEndReconciledNote(final String endReconciledNote) {

		if (endReconciledNote != null && (this.endReconciledNote == null ||
				!this.endReconciledNote.equals(endReconciledNote))) {

			this.endReconciledNote = endReconciledNote;
			updated = true;

		}

	}

	/**
	 *
	 * @param hourlyWages The hourly wages for this shift
	 */
	public void setHourlyWages(long hourlyWages) {

		if (this.hourlyWages != hourlyWages) {

			this.hourlyWages = hourlyWages;
			updated = true;

		}

	}

	/**
	 * Set the hourly wages by looking at the <code>Role</code>'s hourly wages.
	 *
	 * @param role The User's role
	 */
	public void setHourlyWages(Role role) {

		// A role wage of -1 means the role sets no wage, and the current wage stays.
		if (role.getHourlyWages() != -1) {

			setHourlyWages(role.getHourlyWages());

		}

	}

	/**
	 *
	 * @return The hourly wages for this shift
	 */
	public long getHourlyWages() {

		return hourlyWages;

	}

	/**
	 *
	 * @param grossSales The full amount of the tickets sold during this
	 * 					 shift of labor.
	 */
	public void setGrossSales(long grossSales) {

		if (this.grossSales != grossSales) {

			this.grossSales = grossSales;
			updated = true;

		}

	}

	/**
	 * This is the full amount of the tickets sold during this shift of labor.
	 *
	 * @return the sum of the ticket totals
	 */
	public long getGrossSales() {

		return grossSales;

	}

	/**
	 *
	 * @param tax The sum of the taxes paid.
	 */
	public void setTax(long tax) {

		if (this.tax != tax) {

			this.tax = tax;
			updated = true;

		}

	}

	/**
	 * This is the sum of the taxes paid.
	 *
	 * @return the sum of the taxes paid
	 */
	public long getTax() {

		return tax;

	}

	/**
	 * This is the shift the user chose for this shift of labor.
	 *
	 * @return
	 */
	public Role getRole() {

		return role;

	}

	/**
	 * Set the role/shift for this shift of labor.
	 *
	 * @param role The preset values for this shift
	 */
	public void setRole(Role role) {

		if (role != null && (this.role == null ||
				!this.role.equals(role))) {

			this.role = role;
			updated = true;

		}

	}

	/**
	 * This will tell you how many breaks an Attendance record has had
	 *
	 * @return the size of the breaks collection
	 */
	public int getBreakCount() {

		return breaks.size();

	}

	/**
	 * This is a convenience function to total the breaks on the shift.
	 *
	 * @return The total break time in 1/100ths of an hour
	 */
	public int getBreaksTotal() {

		int total = 0;

		// Each break is rounded separately. For example, two 90-second breaks are 2.5 each, which
		// round to 3 and total 6, while 180 seconds taken as one break would be 5.
		for (Break breakToTest : breaks) {

			// Durations are in milliseconds, 36000 ms is 1/100th of an hour
			total += (int) Math.round(breakToTest.getDuration() / 36000.0);

		}

		return total;

	}

	/**
	 * Does this <code>Attendance</code> record contain this break?
	 *
	 * @param obj The <code>Break</code> to check for
	 *
	 * @return whether or not its in there
	 */
	public boolean contains(final Break obj) {

		return breaks.contains(obj);

	}

	/**
	 * This returns the <code>Attendance</code>'s breaks
	 *
	 * @return The list of breaks
	 */
	public Iterable<Break> getBreaks() {

		return breaks;

	}

	/**
	 * Removes all breaks and replaces them with the provided collection
	 *
	 * @param collection The new breaks
	 */
	protected void setBreaks(final Iterable<Break> collection) {

		// updated is raised only if something was cleared. add() raises it again for each new
		// break.
		if (!breaks.isEmpty()) {

			breaks.clear();
			updated = true;

		}

		for (Break toAdd : collection) {

			add(toAdd);

		}

	}

	/**
	 * Add a break and attach it to this record.
	 *
	 * @param toAdd break to add
	 */
	protected void add(final Break toAdd) {

		// parent is set only when the break was really added. A duplicate start leaves both the
		// argument and the set unchanged.
		if (breaks.add(toAdd)) {

			toAdd.parent = this;
			updated = true;

		}

	}

	/**
	 * This will return this Attendance's matching breaks if starts match
	 *
	 * @param startTime full second
	 *
	 * @return the relevant Break
	 */
	public Break getBreak(Date startTime) {

		synchronized (breaks) {

			Break _break = null;

			for (Break breakToTest : breaks) {

				// Stored starts have milliseconds stripped, so startTime must be on a whole second
				// to match.
				if (breakToTest.getStart().equals(startTime)) {

					_break = breakToTest;
					break;

				}

			}

			return _break;

		}

	}

	/**
	 * This is a convenience method to see if this shift is currently being used
	 * for a break.
	 *
	 * @return are we on break?
	 */
	public boolean isOnBreak() {

		return getCurrentBreak() != null;

	}

	/**
	 * This will return this Attendance's current break
	 *
	 * @return the relevant Break
	 */
	public Break getCurrentBreak() {

		synchronized (breaks) {

			Break current = null;

			for (Break breakToTest : breaks) {

				// Returns the earliest-starting break with no final end. A reconciled end closes a
				// break.
				if (breakToTest.getFinalEnd() == null) {

					current = breakToTest;
					break;

				}

			}

			return current;

		}

	}

	/**
	 * Whether or not this Attendance record was clocked in during the pay period
	 * provided.
	 *
	 * @param payPeriodStart PP start
	 * @param payPeriodEnd PP end
	 *
	 * @return is it relevant?
	 */
    public boolean belongsToPayPeriod(final Date payPeriodStart,
        final Date payPeriodEnd) {

        // Only the final start decides this, and both ends are inclusive. A shift that starts
        // before payPeriodStart is excluded even if it ends inside the period.
        return payPeriodStart != null &&
                payPeriodEnd != null &&
                ((getFinalStart().equals(payPeriodStart) ||
                (getFinalStart().getTime() > payPeriodStart.getTime())) &&
                (getFinalStart().equals(payPeriodEnd) ||
                (getFinalStart().getTime() < payPeriodEnd.getTime())));

    }

	/**
	 * Are we clocked in at any point between the two times?
	 *
	 * @param windowStart start of the window
	 * @param windowEnd end of the window
	 * @param currentTime incase we aren't clocked out
	 *
	 * @return is it relevant
	 */
    public boolean fallsWithin(final Date windowStart,
        final Date windowEnd, final Date currentTime) {

        // An open shift is treated as ending at currentTime. Any null argument returns false.
        return windowStart != null && windowEnd != null && currentTime != null &&
                ((getFinalStart().getTime() >= windowStart.getTime() ||
                	(getFinalEnd() == null ? currentTime :
                		getFinalEnd()).getTime() >= windowStart.getTime()) &&
                (getFinalStart().getTime() <= windowEnd.getTime() ||
                	(getFinalEnd() != null ? getFinalEnd() :
                		currentTime).getTime() <= windowEnd.getTime()));

    }

	/**
	 * This will calculate this shift's hours and round to the nearest 1/100<sup>th</sup>
	 * of an hour to taken into consideration the window of time provided
	 *
	 * @param windowStart
	 * @param windowEnd
	 * @param currentTime
	 *
	 * @return the hours that exist between the window of time provided
	 */
    public int getContainedHours(final Date windowStart, final Date windowEnd,
    		final Date currentTime) {

    	return getContainedHours(getFinalStart(), getFinalEnd(),
    			windowStart, windowEnd,	currentTime);

    }

	/**
	 * This will calculate some shift's hours and round to the nearest 1/100<sup>th</sup>
	 * of an hour to taken into consideration the window of time provided
	 *
	 * @param shiftStart
	 * @param shiftEnd
	 * @param windowStart
	 * @param windowEnd
	 * @param currentTime used as the shift end when the shift hasn't ended
	 *
	 * @return the hours that exist between the window of time provided
	 */
    public static int getContainedHours(final Date shiftStart, final Date shiftEnd,
    		final Date windowStart, final Date windowEnd, final Date currentTime) {

        // Returns the overlap of the shift and the window, in 1/100ths of an hour: ms / 10 / 60 /
        // 60 is ms / 36000. shiftStart must not be null. A window that ends before the shift
        // starts, or starts after it ends, gives 0.
        int containedHours = 0;

		if (windowStart != null && (windowEnd != null) && (currentTime != null)) {

			// An open shift is considered to end at the current time
			Date normalizedEnd = ((shiftEnd == null) ? currentTime :
				shiftEnd);

			if (windowStart.getTime() >= shiftStart.getTime()) {

				if (windowEnd.getTime() <= normalizedEnd.getTime()) {

					// The window lies inside the shift. For example, a 12:00 to 14:00 window in a
					// 09:00 to 17:00 shift gives 200.
					containedHours = Math.round(((windowEnd.getTime() -
							windowStart.getTime()) / 10f) / 60 / 60);

				}
				else if (windowStart.getTime() < normalizedEnd.getTime() &&
						windowEnd.getTime() > normalizedEnd.getTime()) {

					// The window starts inside the shift and runs past its end. For example, 12:00
					// to 18:00 over 09:00 to 17:00 gives 500.
					containedHours = Math.round(((normalizedEnd.getTime() -
							windowStart.getTime()) / 10f) / 60 / 60);

				}

			}
			else if (windowEnd.getTime() > shiftStart.getTime() &&
					windowEnd.getTime() <= normalizedEnd.getTime()) {

				// The window starts before the shift and ends inside it, so only shiftStart to
				// windowEnd counts.
				containedHours = Math.round(((windowEnd.getTime() -
						shiftStart.getTime()) / 10f) / 60 / 60);

			}
			else if (windowEnd.getTime() > normalizedEnd.getTime()) {

				// The window starts before the shift and ends after it, so the whole shift counts.
				containedHours = Math.round(((normalizedEnd.getTime() -
						shiftStart.getTime()) / 10f) / 60 / 60);

			}

		}

        return containedHours;

    }

	/**
	 * This is the total hours between the current running total of hours and the
	 * passed in Date.
	 *
	 * @param currentTime the period end, current time
	 *
	 * @return the total running hours
	 */
    public int getRunningTotalHoursUpUntil(final Date currentTime) {

        return getRunningTotalHoursUpUntil(runningTotalHours,
				getFinalStart(), currentTime);

    }

	/**
	 * This is the total hours between the current running total of hours and the
	 * passed in Date.
	 *
	 * @param currentTime the period end, current time
	 *
	 * @return the total running hours
	 */
    public int getRunningTotalHours2UpUntil(final Date currentTime) {

        return getRunningTotalHoursUpUntil(runningTotalHours2,
        		getFinalStart(), currentTime);

    }

	/**
	 * This is the total hours between the current running total of hours and the
	 * passed in Date.
	 *
	 * @param total the existing total hours up until some point in time
	 * @param start the shift's start time
	 * @param windowEnd can be <code>null</code>
	 *
	 * @return the total running hours
	 */
    public static int getRunningTotalHoursUpUntil(final int total,
    		final Date start, final Date windowEnd) {

        int runningHours = total;

        // A null window end, or one not after the shift start, leaves the total unchanged. For
        // example, total 3000 with a start of 09:00 and a window end of 11:00 gives 3200.
        if (windowEnd != null && windowEnd.getTime() > start.getTime()) {

            runningHours += Math.round(((windowEnd.getTime() -
                    start.getTime()) / 10.f) / 60 / 60);

        }

        return runningHours;

    }

	/**
	 * This is the total hours within the given time window and the regular hours
	 * from the running total hours, if applicable
	 *
	 * @param windowStart
	 * @param windowEnd
	 * @param currentTime
	 *
	 * @return the hours that exist between the window of time provided
	 */
    public int getHours(final Date windowStart, final Date windowEnd, final Date currentTime) {

        // The running totals are taken up to the window's start. Time already worked earlier in
        // this shift then counts toward the thresholds.
        return getHours(getRunningTotalHoursUpUntil(windowStart),
				getRunningTotalHours2UpUntil(windowStart),
				getContainedHours(windowStart, windowEnd, currentTime));

    }

	/**
	 * This will return the <code>getHours</code> value based on the running
	 * hours and contained hours.
	 *
	 * @param runningHours The running hours up until now
	 * @param containedHours The contained hours in a relevant window
	 *
	 * @return the hours
	 */
    public int getHours(final int runningHours, final int runningHours2,
    		final int containedHours) {

        return getHours(store, runningHours, runningHours2, containedHours,
        		getRunningConsecutiveDays(), getRegularHours(), getRegularHours2(),
        		getConsecutiveDaysOvertime(), getPreviousShiftFinalStart(),
        		getFinalStart());

    }

	/**
	 * This will return the <code>getHours</code> value based on the running
	 * hours and contained hours.
	 *
	 * @param runningHours The running hours up until now
	 * @param containedHours The contained hours in a relevant window
	 *
	 * @return the hours
	 */
    public static int getHours(final Store store,
    		final int runningHours, final int runningHours2,
    		final int containedHours, final int runningConsecutiveDays,
    		final int regularHours, final int regularHours2,
    		final int consecutiveDaysOvertime,
    		final Date previousShiftFinalStart, final Date finalStartDate) {

        // Returns the regular (non-overtime) part of containedHours, in 1/100ths of an hour. A
        // threshold of -1 turns its rule off. For example, with regularHours 4000, runningHours
        // 3800 and contained 500, the result is 200.
        int hours = containedHours;

		// If we are in consecutive day mode
		if (consecutiveDaysOvertime != -1 &&
				previousShiftFinalStart != null &&
				DateUtils.isNextDay(store.getTimeZone(),
				previousShiftFinalStart, finalStartDate) &&
				(runningConsecutiveDays + 1) >= consecutiveDaysOvertime) {

			// On a qualifying consecutive day no time is regular. getOvertimeHours and
			// getExtraOvertimeHours then split all of it.
			hours = 0;

		}
		else if (regularHours != -1 &&
				runningHours >= regularHours) {

			// Bail out hours
			hours = 0;

		}
		else if (regularHours2 != -1 &&
				runningHours2 >= regularHours2) {

			// Second regular time already used up
			hours = 0;

		}
		else if (regularHours2 != -1 &&
				(runningHours2 + hours) > regularHours2) {

			// We went over second regular time so we might be getting some
			// but not all hours in.
			hours = regularHours2 - runningHours2;

			if (hours > regularHours) {

				hours = regularHours;

			}

		} else if (regularHours != -1 &&
				(runningHours + hours) > regularHours) {

			// We went over regular time so we might be getting some but not
			// all hours in.
			hours = regularHours - runningHours;

		}

        return hours;

    }

	/**
	 * This will return the <code>getOvertimeHours</code> value based on the running
	 * hours and contained hours.
	 *
	 * @param windowStart
	 * @param windowEnd
	 * @param currentTime
	 *
	 * @return the overtime
	 */
    public int getOvertimeHours(final Date windowStart, final Date windowEnd, final Date currentTime) {

        return getOvertimeHours(getRunningTotalHoursUpUntil(windowStart),
        		getRunningTotalHours2UpUntil(windowStart),
				getContainedHours(windowStart, windowEnd, currentTime));

    }


	/**
	 * This will return the <code>getOvertimeHours</code> value based on the running
	 * hours and contained hours.
	 *
	 * @param runningHours The running hours up until now
	 * @param containedHours The contained hours in a relevant window
	 *
	 * @return the overtime
	 */
    public int getOvertimeHours(final int runningHours, final int runningHours2,
    		final int containedHours) {

        return getOvertimeHours(store,
        		runningHours, runningHours2, containedHours,
        		getRunningConsecutiveDays(), getRegularHours(), getRegularHours2(),
        		getExtraOvertimeHoursThreshold(), getConsecutiveDaysOvertime(),
        		getConsecutiveDaysOvertimeHours(),
        		getPreviousShiftFinalStart(), getFinalStart());

    }

	/**
	 * This will return the <code>getOvertimeHours</code> value based on the running
	 * hours and contained hours.
	 *
	 * @param runningHours The running hours up until now
	 * @param containedHours The contained hours in a relevant window
	 *
	 * @return the overtime
	 */
    public static int getOvertimeHours(final Store store,
    		final int runningHours, final int runningHours2,
    		final int containedHours, final int runningConsecutiveDays,
    		final int regularHours, final int regularHours2,
    		final int extraOvertimeHoursThreshold, final int consecutiveDaysOvertime,
    		final int consecutiveDaysOvertimeHours,
    		final Date previousShiftFinalStart, final Date finalStartDate) {

        // Overtime is whatever lies past the regular thresholds and up to
        // extraOvertimeHoursThreshold. Time past that is left to getExtraOvertimeHours, which
        // takes the remainder.
        int overtimeHours = 0;

		if (consecutiveDaysOvertime != -1 &&
				previousShiftFinalStart != null &&
				DateUtils.isNextDay(store.getTimeZone(),
						previousShiftFinalStart, finalStartDate) &&
				(runningConsecutiveDays + 1) >= consecutiveDaysOvertime) {

			// Overtime runs up to the consecutive days hours, the rest is extra
			if (runningHours < consecutiveDaysOvertimeHours) {

				// On a consecutive day, overtime is capped at consecutiveDaysOvertimeHours. For
				// example, with a cap of 800, running 600 and contained 400, overtime is 200 and
				// the other 200 becomes extra overtime. Once runningHours reaches the cap, none of
				// the time is overtime.
				if ((runningHours + containedHours) > consecutiveDaysOvertimeHours) {

					overtimeHours = consecutiveDaysOvertimeHours - runningHours;

				}
				else {

					overtimeHours = containedHours;

				}

			}

		}
		else if ((runningHours + containedHours) > regularHours ||
				(regularHours2 != -1 &&
				(runningHours2 + containedHours) > regularHours2)) {

			// Regular time was already used up before this window, so the whole window is overtime
			// unless it crosses the extra threshold.
			if (runningHours >= regularHours) {

				if (extraOvertimeHoursThreshold == -1 ||
						(runningHours + containedHours) <=
						extraOvertimeHoursThreshold) {

					overtimeHours = containedHours;

				}
				else if (runningHours <= extraOvertimeHoursThreshold) {

					// For example, with threshold 6000, running 5800 and contained 500, overtime
					// is 200 and the remaining 300 becomes extra overtime.
					overtimeHours = extraOvertimeHoursThreshold -
							runningHours;

				}

			}
			else {

				// This happens when you roll over the second threshold.
				if (regularHours2 != -1 &&
						runningHours2 >= regularHours2) {

					// Past the second threshold, the extra threshold is measured from
					// regularHours2 rather than from zero.
					if (extraOvertimeHoursThreshold == -1 ||
							(runningHours2 + containedHours - regularHours2) <=
							extraOvertimeHoursThreshold) {

						overtimeHours = containedHours;

					}
					else if ((runningHours2 - regularHours2) <=
							extraOvertimeHoursThreshold) {

						overtimeHours = extraOvertimeHoursThreshold -
								(runningHours2 - regularHours2);

					}

				}
				else if (extraOvertimeHoursThreshold != -1 &&
						((runningHours + containedHours) > extraOvertimeHoursThreshold)) {

					// The window crosses both the regular and the extra threshold. For example,
					// with regular 4000, extra threshold 6000, running 3500 and contained 3000:
					// regular is 500, overtime is (6000 - 3500) - 500 = 2000, and extra overtime
					// is 500.
					overtimeHours = (extraOvertimeHoursThreshold -
							runningHours) - getHours(store,
									runningHours, runningHours2,
									containedHours,
									runningConsecutiveDays, regularHours,
									regularHours2,
			        				consecutiveDaysOvertime,
			        				previousShiftFinalStart,
			        				finalStartDate);

				}
				else {

					// Crosses only the regular threshold. For example, with running 3800,
					// contained 500 and regular 4000, regular is 200 and overtime is 300.
					overtimeHours = containedHours - getHours(store,
							runningHours, runningHours2,
							containedHours,
							runningConsecutiveDays, regularHours,
							regularHours2,
	        				consecutiveDaysOvertime,
		    				previousShiftFinalStart,
		    				finalStartDate);

				}

			}

		}

        return overtimeHours;

    }

	/**
	 * This will return the <code>getExtraOvertimeHours</code> value based on the
	 * running hours and contained hours.
	 *
	 * @param windowStart
	 * @param windowEnd
	 * @param currentTime
	 *
	 * @return the extra overtime
	 */
    public int getExtraOvertimeHours(final Date windowStart, final Date windowEnd, final Date currentTime) {

        return getExtraOvertimeHours(getRunningTotalHoursUpUntil(windowStart),
        		getRunningTotalHours2UpUntil(windowStart),
				getContainedHours(windowStart, windowEnd, currentTime));

    }

	/**
	 * This will return the <code>getExtraOvertimeHours</code> value based on the
	 * running hours and contained hours.
	 *
	 * @param runningHours The running hours up until now
	 * @param containedHours The contained hours in a relevant window
	 *
	 * @return the overtime
	 */
    public int getExtraOvertimeHours(final int runningHours, final int runningHours2,
    		final int containedHours) {

		return getExtraOvertimeHours(store, runningHours, runningHours2,
				containedHours, getRunningConsecutiveDays(),
				getRegularHours(), getRegularHours2(),
				getExtraOvertimeHoursThreshold(), getConsecutiveDaysOvertime(),
						getConsecutiveDaysOvertimeHours(),
						getPreviousShiftFinalStart(), getFinalStart());

    }

	/**
	 * This will return the <code>getExtraOvertimeHours</code> value based on the
	 * running hours and contained hours.
	 *
	 * @param runningHours The running hours up until now
	 * @param containedHours The contained hours in a relevant window
	 *
	 * @return the overtime
	 */
    public static int getExtraOvertimeHours(final Store store, final int runningHours, final int runningHours2,
    		final int containedHours, final int runningConsecutiveDays,
    		final int regularHours, final int regularHours2,
    		final int extraOvertimeHoursThreshold, final int consecutiveDaysOvertime,
    		final int consecutiveDaysOvertimeHours,
    		final Date previousShiftFinalStart, final Date finalStartDate) {

        // Defined as the remainder, so regular + overtime + extra always equals containedHours for
        // the same inputs.
        return containedHours - getHours(store, runningHours, runningHours2,
        		containedHours, runningConsecutiveDays, regularHours,
				regularHours2, consecutiveDaysOvertime,
				previousShiftFinalStart,
				finalStartDate) - getOvertimeHours(store, runningHours, runningHours2,
        				containedHours, runningConsecutiveDays, regularHours,
						regularHours2,
        				extraOvertimeHoursThreshold, consecutiveDaysOvertime,
        				consecutiveDaysOvertimeHours,
        				previousShiftFinalStart, finalStartDate);

    }

	/**
	 * This will return the weighted average based on the totals passed
	 * in.
	 *
	 * @param totalHoursTimesWages The total hours x hourly wages between the beginning of a pay
	 * 							   period and the currentDate
	 * @param totalHours from the start of the pay period until now.
	 *
	 * @return the average hourly wages
	 */
    public static long getWeightedAverageHourlyWages(final long totalHoursTimesWages,
    		final int totalHours) {

        // Example: 5,500,000 / 5000 = 1100. Rounding is to the nearest whole wage unit.
        return Math.round((double)totalHoursTimesWages / (double)totalHours);

    }

	/**
	 * This is a convenience function for calculating total hours for different
	 * use cases.
	 *
	 * @param windowStart
	 * @param windowEnd
	 * @param currentTime If the shift hasn't ended yet use this
	 *
	 * @return total hours
	 */
	public int getTotalHours(final Date windowStart, final Date windowEnd,
    		final Date currentTime) {

        final int runningHours = getRunningTotalHoursUpUntil(windowStart);
        final int runningHours2 = getRunningTotalHours2UpUntil(windowStart);
        final int containedHours = getContainedHours(windowStart,
				windowEnd, currentTime);

        return getTotalHours(getHours(runningHours, runningHours2, containedHours),
        		getOvertimeHours(runningHours, runningHours2, containedHours),
        		getOvertimeRate(),
				getExtraOvertimeHours(runningHours, runningHours2, containedHours),
				getExtraOvertimeRate());

	}

    /**
     * This is a convenience function for calculating total hours for different
     * use cases to remove some code complexity from other functions.
     *
     * @param  hours        1/100th of an hour worked
     * @param  overtime     1/100th of an hour worked at overtime
     * @param  overtimeRate The percentage rate for the given hours
     *
     * @return total hours
     */
    public static int getTotalHours(final int hours, final int overtime,
    		final int overtimeRate) {

        // For example, hours 4000 plus overtime 500 at rate 150 gives 4000 + 750 = 4750.
        return hours + (int) Math.round((overtimeRate * overtime) / 100d);

    }

    /**
     * This is a convenience function for calculating total hours for different
     * use cases to remove some code complexity from other functions.
     *
     * @param  hours              1/100th of an hour worked
     * @param  overtimeHours      1/100th of an hour worked at overtime
     * @param  overtimeRate       The percentage rate for the given hours
     * @param  extraOvertimeHours 1/100th of an hour worked at overtime
     * @param  extraOvertimeRate  The percentage rate for the given hours
     *
     * @return total hours
     */
	public static int getTotalHours(final int hours, final int overtimeHours,
			final int overtimeRate, final int extraOvertimeHours,
			final int extraOvertimeRate) {

		// Each tier is weighted and rounded on its own. For example, 4000 regular plus 500 at 150
		// gives 4000 + 750 = 4750.
		int totalHours = hours + (int) Math.round((overtimeRate *
				overtimeHours) / 100d);

		totalHours = totalHours + (int) Math.round((extraOvertimeRate *
				extraOvertimeHours) / 100d);

		return totalHours;

	}

	/**
	 * This is a convenience function for calculating total wages for different
	 * use cases.
	 *
	 * @param windowStart
	 * @param windowEnd
	 * @param currentTime If the shift hasn't ended yet use this
	 *
	 * @return total wages
	 */
    public long getWages(final Date windowStart, final Date windowEnd,
    		final Date currentTime) {

        return getWages(getHourlyWages(), getWeightedAverageHourlyWages(),
        		getHours(windowStart, windowEnd, currentTime),
				getOvertimeHours(windowStart, windowEnd, currentTime),
				getOvertimeRate(),
        		getExtraOvertimeHours(windowStart, windowEnd, currentTime),
        		getExtraOvertimeRate());

    }

    /**
     * This is a convenience function to get a wages value for hours in
     * 1/100ths of an hour, rounded to a whole number.
     *
     * @param hourlyWages The hourly wages for this employee as recorded in the
     *                    database table
     * @param hours       The hours to apply these wages to
     *
     * @return the wages as a whole number
     */
    public static long getWages(final long hourlyWages, final int hours) {

        // Wage times hours is multiplied in long before dividing by 100. For example, 1500 * 250 /
        // 100 = 3750.
        return Math.round((double)(hourlyWages * hours) / 100d);

    }

	/**
	 * This is a convenience function to get a wages value for hours in
	 * 1/100ths of an hour, rounded to a whole number.
	 *
	 * @param hourlyWages The hourly wages for this employee as recorded in the
	 *                    database table
	 * @param weightedAverageWages The average wages for all hours in a pay period until a
	 * 							   particular date.
	 * @param hours        The regular hours
	 * @param overtime     1/100th of an hour worked at overtime
	 * @param overtimeRate The percentage rate for the given hours
	 * @param extraOvertime The extra overtime hours
	 * @param extraOvertimeRate and the rate
	 *
	 * @return the wages as a whole number
	 */
    public static long getWages(final long hourlyWages,
    		final long weightedAverageWages, final int hours, final int overtime,
			final int overtimeRate, final int extraOvertime,
			final int extraOvertimeRate) {

        // The return value
        long wages = Math.round(((hourlyWages * (hours + overtime +
        		extraOvertime)) / 100d));

        // Overtime premiums on top of the base wages
        wages = wages + Math.round((double)(overtime *
        		weightedAverageWages) * (overtimeRate - 100) / 10000d);
        // The premium is paid on the period's weighted average wage, not this shift's wage, and
        // only the part above 100% counts. For example, 500 overtime at 150 with an average of
        // 1000 gives 500 * 1000 * 50 / 10000 = 2500, on top of the base pay.
        wages = wages + Math.round((double)(extraOvertime * weightedAverageWages) *
        		(extraOvertimeRate - 100) / 10000d);

        return wages;

    }

    /**
     * Get the most recent break
     *
     * @return The most recent break
     */
	public Break getLastestBreak() {

		synchronized (breaks) {

			// last() is the break with the latest start, under the set's start-time order.
			return (breaks.isEmpty() ? null : breaks.last());

		}

	}

    /**
     * Get the most recent break stop time
     * (corresponding to the most recent break)
     *
     * @return The most recent break stop time
     */
	public Date getLastestBreakEnd() {

		synchronized (breaks) {

			return (breaks.isEmpty() ? null : breaks.last().getFinalEnd());

		}

	}

	/**
	 * Get the first break
	 *
	 * @return The first break.
	 */
	public Break getEarliestBreak() {

		synchronized (breaks) {

			return (breaks.isEmpty() ? null : breaks.first());

		}

	}

	/**
	 * Get the first break start time (corresponding to the first break)
	 *
	 * @return The first break start time
	 */
	public Date getEarliestBreakStart() {

		synchronized (breaks) {

			return (breaks.isEmpty() ? null : breaks.first().getFinalStart());

		}

	}

	 /**
     * This will add a Break for this user on this shift
     *
     * @param user This could be someone else
     * @param start starting/clock in time
     * @param end ending/clock out time
     * @param startReconciled
     * @param endReconciled
     */
	public void add(final User user, final Date start,
			final Date end, final Date startReconciled,
			final Date endReconciled) {

		synchronized (breaks) {

			// The Break constructor sets the parent directly, and it stays set even if the add is
			// rejected as a duplicate.
			Break _break = new Break(Attendance.this, user,
					start, end, startReconciled, endReconciled);

			// TreeSet.contains uses compareTo, so a second break with the same start is ignored
			// and the flag is left alone.
			if (!breaks.contains(_break)) {

				breaks.add(_break);
				updated = true;

			}

    	}

    }

	/**
	 * This will add a Break for this user Attendance
	 *
	 * @param start starting/clock in time
	 */
	public void add(final Date start) {

		synchronized (breaks) {

			Break _break = new Break(Attendance.this,
					null, start, null, null, null);

			if (!breaks.contains(_break)) {

				breaks.add(_break);
				updated = true;

			}

		}

	}

	/**
	 * This will add a Break for this user Attendance.
	 *
	 * @param start starting/clock in time
	 * @param end ending/clock out time
	 */
	public void add(final Date start, final Date end) {

		synchronized (breaks) {

			Break _break = new Break(Attendance.this,
					null, start, end, null, null);

			if (!breaks.contains(_break)) {

				breaks.add(_break);
				updated = true;

			}

		}

	}

    /**
     * This allows for a break to be removed from the set.
     *
     * @param  _break  The break containing equal data
     *
     * @return boolean Did it remove it?
     */
	public boolean remove(final Break _break) {

		synchronized (breaks) {

			// TreeSet.remove matches by compareTo, so any break with the same start time is
			// removed.
			if (breaks.remove(_break)) {

				updated = true;
				return true;

			} else {

				return false;

			}

		}

	}

	/**
	 * This is the start of the pay period for this particular shift.
	 *
	 * @return
	 */
	public Date getPayPeriodStart() {

		return payPeriodStart;

	}

	/**
	 * Set the pay period start
	 *
	 * @param payPeriodStart
	 */
	public void setPayPeriodStart(final Date payPeriodStart) {

		// Null is ignored. The value is compared after stripping milliseconds, so a difference
		// under one second is not counted as a change.
		if (payPeriodStart != null) {

			final Date normalizedStart = DateUtils.stripMillis(payPeriodStart);

			if (this.payPeriodStart == null || !this.payPeriodStart.equals(normalizedStart)) {

				this.payPeriodStart = normalizedStart;
				updated = true;

			}

		}

	}

	/**
	 * This is the end of the pay period for this particular shift.
	 *
	 * @return
	 */
	public Date getPayPeriodEnd() {

		return payPeriodEnd;

	}

	/**
	 * Set the pay period end
	 *
	 * @param payPeriodEnd
	 */
	public void setPayPeriodEnd(final Date payPeriodEnd) {

		if (payPeriodEnd != null) {

            final Date normalizedEnd = DateUtils.stripMillis(payPeriodEnd);

            if (this.payPeriodEnd == null || !this.payPeriodEnd.equals(normalizedEnd)) {

                this.payPeriodEnd = normalizedEnd;
                updated = true;

            }

		}

	}

	/**
	 * This is the mode for this payperiod for this particular shift.
	 *
	 * @param overtimeMode
	 */
	public void setOvertimeMode(final String overtimeMode) {

		// Compares with the stored mode. The field starts as "", which calculatePayPeriod reads as
		// not yet set.
		if (!this.overtimeMode.equals(overtimeMode)) {

			this.overtimeMode = overtimeMode;
			updated = true;

		}

	}

	/**
	 * This is the mode for this payperiod for this particular shift.
	 *
	 * @return
	 */
	public String getOvertimeMode() {

		return overtimeMode;

	}

	/**
	 * This is the amount of time that marks the time when the user can overtime.
	 *
	 * @param regularHours
	 */
	public void setRegularHours(final int regularHours) {

		if (this.regularHours != regularHours) {

			this.regularHours = regularHours;
			updated = true;

		}

	}

	/**
	 * This is the amount of time that marks the time when the user can overtime.
	 *
	 * @return
	 */
	public int getRegularHours() {

		return regularHours;

	}

	/**
	 * This is the amount of time that marks the time when the user can overtime.
	 *
	 * @param regularHours2
	 */
	public void setRegularHours2(final int regularHours2) {

		if (this.regularHours2 != regularHours2) {

			this.regularHours2 = regularHours2;
			updated = true;

		}

	}

	/**
	 * This is the amount of time that marks the time when the user can overtime.
	 *
	 * @return
	 */
	public int getRegularHours2() {

		return regularHours2;

	}

	/**
	 * This is the amount of hours gained not considering overtime for this
	 * shift.
	 *
	 * @param hours (1/100ths)
	 */
	public void setHours(final int hours) {

		if (this.hours != hours) {

			this.hours = hours;
			updated = true;

		}

	}

	/**
	 * This is the amount of hours gained not considering overtime for this
	 * shift.
	 *
	 * @return
	 */
	public int getHours() {

		return hours;

	}

	/**
	 * This is the amount of overtime hours for this shift.
	 *
	 * @param overtimeHours (1/100ths)
	 */
	public void setOvertimeHours(final int overtimeHours) {

		if (this.overtimeHours != overtimeHours) {

			this.overtimeHours = overtimeHours;
			updated = true;

		}

	}

	/**
	 * This is the amount of overtime hours for this shift.
	 *
	 * @return
	 */
	public int getOvertimeHours() {

		return overtimeHours;

	}

	/**
	 * This is the amount of extra overtime hours for this shift.
	 *
	 * @param extraOvertimeHours (1/100ths)
	 */
	public void setExtraOvertimeHours(final int extraOvertimeHours) {

		if (this.extraOvertimeHours != extraOvertimeHours) {

			this.extraOvertimeHours = extraOvertimeHours;
			updated = true;

		}

	}

	/**
	 * This is the amount of extra overtime hours for this shift.
	 *
	 * @return
	 */
	public int getExtraOvertimeHours() {

		return extraOvertimeHours;

	}

	/**
	 * This is the percentage in whole numbers whereas hours are in 1/100's of
	 * hour. 150 would be time and a half.
	 * @param overtimeRate
	 */
	public void setOvertimeRate(final int overtimeRate) {

		if (this.overtimeRate != overtimeRate) {

			this.overtimeRate = overtimeRate;
			updated = true;

		}

	}

	/**
	 * This is the percentage in whole numbers whereas hours are in 1/100's of
	 * hour. 150 would be time and a half.
	 *
	 * @return
	 */
	public int getOvertimeRate() {

		return overtimeRate;

	}

	/**
	 * This is the second overtime percentage in whole numbers.
	 *
	 * @param overtimeRate2
	 */
	public void setOvertimeRate2(final int overtimeRate2) {

		if (this.overtimeRate2 != overtimeRate2) {

			this.overtimeRate2 = overtimeRate2;
			updated = true;

		}

	}

	/**
	 * This is the second overtime percentage in whole numbers.
	 *
	 * @return
	 */
	public int getOvertimeRate2() {

		return overtimeRate2;

	}

	/**
	 * This is the amount of hours that must be worked before the last
	 * multiplier is given.
	 *
	 * @param extraOvertimeHoursThreshold (1/100ths)
	 */
	public void setExtraOvertimeHoursThreshold(final int extraOvertimeHoursThreshold) {

		if (this.extraOvertimeHoursThreshold != extraOvertimeHoursThreshold) {

			this.extraOvertimeHoursThreshold = extraOvertimeHoursThreshold;
			updated = true;

		}

	}

	/**
	 * This is the amount of hours that must be worked before the last
	 * multiplier is given.
	 *
	 * @return
	 */
	public int getExtraOvertimeHoursThreshold() {

		return extraOvertimeHoursThreshold;

	}

	/**
	 * This is the percentage in whole numbers whereas hours are in 1/100's of
	 * hour. 150 would be time and a half.
	 *
	 * @param consecutiveDaysOvertimeRate
	 */
	public void setConsecutiveDaysOvertimeRate(final int consecutiveDaysOvertimeRate) {

		if (this.consecutiveDaysOvertimeRate != consecutiveDaysOvertimeRate) {

			this.consecutiveDaysOvertimeRate = consecutiveDaysOvertimeRate;
			updated = true;

		}

	}

	/**
	 * This is the percentage in whole numbers whereas hours are in 1/100's of
	 * hour. 150 would be time and a half.
	 *
	 * @return
	 */
	public int getConsecutiveDaysOvertimeRate() {

		return consecutiveDaysOvertimeRate;

	}

	/**
	 * This is the amount of consecutive days a user has to work to get
	 * consecutive days overtime.
	 *
	 * @param consecutiveDaysOvertime
	 */
	public void setConsecutiveDaysOvertime(final int consecutiveDaysOvertime) {

		if (this.consecutiveDaysOvertime != consecutiveDaysOvertime) {

			this.consecutiveDaysOvertime = consecutiveDaysOvertime;
			updated = true;

		}

	}

	/**
	 * This is the amount of consecutive days a user has to work to get
	 * consecutive days overtime.
	 *
	 * @return
	 */
	public int getConsecutiveDaysOvertime() {

		return consecutiveDaysOvertime;

	}

	/**
	 * This is the amount of hours paid at the overtime rate once consecutive
	 * days overtime applies.
	 *
	 * @param consecutiveDaysOvertimeHours (1/100ths)
	 */
	public void setConsecutiveDaysOvertimeHours(final int consecutiveDaysOvertimeHours) {

		if (this.consecutiveDaysOvertimeHours != consecutiveDaysOvertimeHours) {

			this.consecutiveDaysOvertimeHours = consecutiveDaysOvertimeHours;
			updated = true;

		}

	}

	/**
	 * This is the amount of hours paid at the overtime rate once consecutive
	 * days overtime applies.
	 *
	 * @return
	 */
	public int getConsecutiveDaysOvertimeHours() {

		return consecutiveDaysOvertimeHours;

	}

	/**
	 * This is the percentage in whole numbers whereas hours are in 1/100's of
	 * hour. 150 would be time and a half.
	 *
	 * @param consecutiveDaysOvertimeRate2
	 */
	public void setConsecutiveDaysOvertimeRate2(final int consecutiveDaysOvertimeRate2) {

		if (this.consecutiveDaysOvertimeRate2 != consecutiveDaysOvertimeRate2) {

			this.consecutiveDaysOvertimeRate2 = consecutiveDaysOvertimeRate2;
			updated = true;

		}

	}

	/**
	 * This is the percentage in whole numbers whereas hours are in 1/100's of
	 * hour. 150 would be time and a half.
	 *
	 * @return
	 */
	public int getConsecutiveDaysOvertimeRate2() {

		return consecutiveDaysOvertimeRate2;

	}

	/**
	 * This should hold the value that describes how many consecutive days did
	 * the user work within the pay period and what number day is this for them.
	 *
	 * @param runningConsecutiveDays
	 */
	public void setRunningConsecutiveDays(final int runningConsecutiveDays) {

		if (this.runningConsecutiveDays != runningConsecutiveDays) {

			this.runningConsecutiveDays = runningConsecutiveDays;
			updated = true;

		}

	}

	/**
	 * This should hold the value that describes how many consecutive days did
	 * the user work within the pay period and what number day is this for them.
	 *
	 * @return
	 */
	public int getRunningConsecutiveDays() {

		return runningConsecutiveDays;

	}

	/**
	 * The average hourly wages for this shift over all previous hours.
	 *
	 * @param weightedAverageHourlyWages
	 */
	public void setWeightedAverageHourlyWages(final long weightedAverageHourlyWages) {

		if (this.weightedAverageHourlyWages != weightedAverageHourlyWages) {

			this.weightedAverageHourlyWages = weightedAverageHourlyWages;
			updated = true;

		}

	}

	/**
	 * The average hourly wages for this shift over all previous hours.
	 *
	 * @return
	 */
	public long getWeightedAverageHourlyWages() {

		return weightedAverageHourlyWages;

	}

	/**
	 * This is the percentage in whole numbers whereas hours are in 1/100's of
	 * hour. 150 would be time and a half.
	 *
	 * @param extraOvertimeRate
	 */
	public void setExtraOvertimeRate(final int extraOvertimeRate) {

		if (this.extraOvertimeRate != extraOvertimeRate) {

			this.extraOvertimeRate = extraOvertimeRate;
			updated = true;

		}

	}

	/**
	 * This is the percentage in whole numbers whereas hours are in 1/100's of
	 * hour. 150 would be time and a half.
	 *
	 * @return
	 */
	public int getExtraOvertimeRate() {

		return extraOvertimeRate;

	}

	/**
	 * This is the total hours for this shift including hours, overtime hours
	 * and extra overtime hours.
	 *
	 * @param totalHours
	 */
	public void setTotalHours(final int totalHours) {

		if (this.totalHours != totalHours) {

			this.totalHours = totalHours;
			updated = true;

		}

	}

	/**
	 * This is the total hours for this shift including hours, overtime hours
	 * and extra overtime hours.
	 *
	 * @return
	 */
	public int getTotalHours() {

		return totalHours;

	}

	/**
	 * This is the total hours for this shift including hours, overtime hours
	 * and extra overtime hours.
	 *
	 * @param totalHours2
	 */
	public void setTotalHours2(final int totalHours2) {

		if (this.totalHours2 != totalHours2) {

			this.totalHours2 = totalHours2;
			updated = true;

		}

	}

	/**
	 * This is the total hours for this shift including hours, overtime hours
	 * and extra overtime hours.
	 *
	 * @return
	 */
	public int getTotalHours2() {

		return totalHours2;

	}

	/**
	 * These are the hours worked in the pay period before this shift.
	 *
	 * @param runningTotalHours in 100th of hours
	 */
	public void setRunningTotalHours(final int runningTotalHours) {

		if (this.runningTotalHours != runningTotalHours) {

			this.runningTotalHours = runningTotalHours;
			updated = true;

		}

	}

	/**
	 * These are the hours worked in the pay period before this shift.
	 *
	 * @return in 100th of hours
	 */
	public int getRunningTotalHours() {

		return runningTotalHours;

	}

	/**
	 * These are the regular hours worked in the pay period before this shift.
	 *
	 * @param runningTotalHours2
	 */
	public void setRunningTotalHours2(final int runningTotalHours2) {

		if (this.runningTotalHours2 != runningTotalHours2) {

			this.runningTotalHours2 = runningTotalHours2;
			updated = true;

		}

	}

	/**
	 * These are the regular hours worked in the pay period before this shift.
	 *
	 * @return in 100th of hours
	 */
	public int getRunningTotalHours2() {

		return runningTotalHours2;

	}

	/**
	 * The running total of hours multiplied with the hourly wages for the
	 * shifts of the pay period before this one.
	 *
	 * @param runningTotalHoursTimesWages
	 */
	public void setRunningTotalHoursTimesWages(final long runningTotalHoursTimesWages) {

		if (this.runningTotalHoursTimesWages != runningTotalHoursTimesWages) {

			this.runningTotalHoursTimesWages = runningTotalHoursTimesWages;
			updated = true;

		}

	}

	/**
	 * The running total of hours multiplied with the hourly wages for the
	 * shifts of the pay period before this one.
	 *
	 * @return
	 */
	public long getRunningTotalHoursTimesWages() {

		return runningTotalHoursTimesWages;

	}

	/**
	 * This is the total break time for this shift.
	 */
	public void setTotalBreaks(final int totalBreaks) {

		if (this.totalBreaks != totalBreaks) {

			this.totalBreaks = totalBreaks;
			updated = true;

		}

	}

	/**
	 * This is the total break time for this shift.
	 *
	 * @return
	 */
	public int getTotalBreaks() {

		return totalBreaks;

	}

	/**
	 * This is the running total of break time including this shift.
	 *
	 * @param runningTotalBreaks
	 */
	public void setRunningTotalBreaks(final int runningTotalBreaks) {

		if (this.runningTotalBreaks != runningTotalBreaks) {

			this.runningTotalBreaks = runningTotalBreaks;
			updated = true;

		}

	}

	/**
	 * This is the running total of break time including this shift.
	 *
	 * @return
	 */
	public int getRunningTotalBreaks() {

		return runningTotalBreaks;

	}

	/**
	 * This is the previous shift's finalStart value so we can track consecutive
	 * days in a more relative way relative to this particular shift. Again, it
	 * will only be applicable for this pay period and doesn't track into other
	 * pay periods at all.
	 *
	 * @return
	 */
	public Date getPreviousShiftFinalStart() {

		return previousShiftFinalStart;

	}

	/**
	 * This is the previous shift's finalStart value so we can track consecutive
	 * days in a more relative way relative to this particular shift. Again, it
	 * will only be applicable for this pay period and doesn't track into other
	 * pay periods at all.
	 *
	 * @param previousShiftFinalStart
	 */
	public void setPreviousShiftFinalStart(final Date previousShiftFinalStart) {

		// Null is ignored, so a shift keeps its earlier previous start if a later pass has none.
		if (previousShiftFinalStart != null) {

			final Date normalizedPrevStart = DateUtils.stripMillis(previousShiftFinalStart);

			if (this.previousShiftFinalStart == null || !this.previousShiftFinalStart.equals(normalizedPrevStart)) {

				this.previousShiftFinalStart = normalizedPrevStart;
				updated = true;

			}

		}

	}

	/**
	 * Calculate an entire pay period. The requirement for this is that the pay period start and pay period end timestamps
	 * have both been calculated.
	 *
	 * @param shifts The active shifts
	 */
	public static void calculatePayPeriod(final Store store,
			final TreeSet<Attendance> shifts,
			final Date payPeriodStart, final Date payPeriodEnd) {

        // Two passes over the shifts. The first sets each shift's running totals, its regular,
        // overtime and extra overtime split, and its weighted total hours. The second writes the
        // period's weighted average wage, which needs the sums from every shift. The set's sort
        // order (user name, then final start) decides what counts as "before" a shift.
        long hoursTimesWages = 0;
		int totalHours = 0;
        Date previousShiftFinalStart = null;
		int previousTotalBreaks = 0;
		int consecutiveDays = 0;
		int hours = 0;
		int hours2 = 0;
        Attendance previousShift = null;

		/*
		 * Compute some totals
		 */

        boolean ignoreBreaks = Boolean.parseBoolean(store.getParam("CLOCK_IN_OUT_IGNORE_BREAKS"));

        // Running totals carry across every shift in the set, in its order. Nothing here resets
        // them when the user changes.
        for (final Attendance shift : shifts) {

	    	/*
	    	 * 1) Is it for this period?
	    	 */

			if (shift.belongsToPayPeriod(payPeriodStart, payPeriodEnd)) {

		        /*
		         * Set pay period dates and overtime info (this should feed off the store)
		         */

		        shift.setPayPeriodStart(payPeriodStart);
		        shift.setPayPeriodEnd(payPeriodEnd);

		        // Pull from the store
				if (shift.getOvertimeMode().equals("")) {

					shift.setOvertimeMode((String)(store.getParam("OVERTIME_MODE") == null ? "" :
							store.getParam("OVERTIME_MODE")));

				}

				// Store defaults fill only fields still at -1 (or an empty mode). Values already
				// saved with the shift stay, even if the store parameters have changed since.
				// Integer.parseInt throws NumberFormatException on a non-numeric parameter.
				if (shift.getRegularHours() == -1) {

					// REGULAR_HOURS is read in whole hours and stored in 1/100ths. The default of
					// 40 becomes 4000.
					shift.setRegularHours((store.getParam("REGULAR_HOURS") == null ? 40 * 100 : Integer.
							parseInt(store.getParam("REGULAR_HOURS")) * 100));

				}

				if (shift.getOvertimeRate() == -1) {

					// A rate of 100 means no premium. The premium part of getWages multiplies by
					// (rate - 100).
					shift.setOvertimeRate((store.getParam("OVERTIME_RATE") == null ? 100 : Integer.
							parseInt(store.getParam("OVERTIME_RATE"))));

				}

				if (shift.getRegularHours2() == -1) {

					// A missing second threshold stays -1, which turns off every regularHours2
					// branch in getHours and getOvertimeHours.
					shift.setRegularHours2((store.getParam("REGULAR_HOURS_2") == null ? -1 : Integer.
							parseInt(store.getParam("REGULAR_HOURS_2")) * 100));

				}

				if (shift.getOvertimeRate2() == -1) {

					shift.setOvertimeRate2((store.getParam("OVERTIME_RATE_2") == null ? -1 : Integer.
							parseInt(store.getParam("OVERTIME_RATE_2"))));

				}

				if (shift.getExtraOvertimeHoursThreshold() == -1) {

					shift.setExtraOvertimeHoursThreshold((store.getParam("EXTRA_OVERTIME_HOURS_THRESHOLD") == null ?
							-1 : Integer.parseInt(store.getParam("EXTRA_OVERTIME_HOURS_THRESHOLD")) * 100));

				}

				if (shift.getExtraOvertimeRate() == -1) {

					shift.setExtraOvertimeRate((store.getParam("EXTRA_OVERTIME_RATE") == null ? -1 : Integer.
							parseInt(store.getParam("EXTRA_OVERTIME_RATE"))));

				}

				if (shift.getConsecutiveDaysOvertime() == -1) {

					shift.setConsecutiveDaysOvertime((store.getParam("CONSECUTIVE_DAYS_OVERTIME") == null ? -1 :
							Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME"))));

				}

				if (shift.getConsecutiveDaysOvertimeHours() == -1) {

					shift.setConsecutiveDaysOvertimeHours((store.getParam("CONSECUTIVE_DAYS_OVERTIME_HOURS") == null ?
							-1 : Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME_HOURS")) * 100));

				}

				if (shift.getConsecutiveDaysOvertimeRate() == -1) {

					shift.setConsecutiveDaysOvertimeRate((store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE") == null ?
							-1 : Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE"))));

				}

				if (shift.getConsecutiveDaysOvertimeRate2() == -1) {

					shift.setConsecutiveDaysOvertimeRate2((store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE_2") == null ?
							-1 : Integer.parseInt(store.getParam("CONSECUTIVE_DAYS_OVERTIME_RATE_2"))));

				}

				/*
				 * Reset running counters on a new day in DW mode
				 */

				if (shift.getOvertimeMode().equals("DW")) {

					// In DW mode the regular-hours and break counters restart on each new calendar
					// day, in the store's time zone. hours2 and the wage sums are not reset.
					if (previousShiftFinalStart == null ||
							!DateUtils.isSameDay(store.getTimeZone(),
							previousShiftFinalStart,
							shift.getFinalStart())) {

						previousTotalBreaks = 0;
						hours = 0;

					}

				}

				/*
				 * BREAKS
				 */

				int totalBreaks = shift.getBreaksTotal();
				previousTotalBreaks = previousTotalBreaks + totalBreaks; // totalBreaks + runningBreaks
				shift.setTotalBreaks(totalBreaks); // totalBreaks
				
				/*
				 * Hours - Get Hours Worked in 1/100ths of an hour
				 */

				int shiftHours = shift.getFinalEnd() == null ? 0 : (int) Math.round((shift.getFinalEnd().getTime() -
						shift.getFinalStart().getTime()) / 36000.0);

				// Deduct breaks unless the store ignores them
				if (!ignoreBreaks) {

					// Break time is already in 1/100ths of an hour, so it comes straight off the
					// shift. For example, an 8h15m shift is 29,700,000 ms / 36000 = 825; with a 50
					// break that leaves 775. An open shift counts as 0.
					shiftHours = shiftHours - (totalBreaks);

					// Clamped so that breaks longer than the shift cannot give negative hours.
					if (shiftHours < 0) {

						shiftHours = 0;

					}

				}

				/*
				 * Used for consecutive days overtime
				 */

				if (previousShift != null &&
						DateUtils.isSameDay(store.getTimeZone(),
						previousShift.getFinalStart(),
						shift.getFinalStart())) {

					// Makes sure we don't go up by more than one value from
					// same day shifts
					shift.setPreviousShiftFinalStart(previousShift.getPreviousShiftFinalStart());

				}
				else {

					// The second shift on a calendar day copies the first shift's previous start
					// (see the branch above). The next-day test in getHours then sees the same
					// pair of days, and the consecutive-days rule is not counted twice.
					shift.setPreviousShiftFinalStart(previousShiftFinalStart);

				}

				// Only shifts with worked time move the consecutive-day counter. Open shifts and
				// zero-length shifts are skipped.
				if (shiftHours > 0) {

					// If the previous counted shift was on the day before, or there was none yet,
					// the streak grows. A gap of more than one day restarts it at 1. A same-day
					// shift leaves it unchanged.
					if (previousShiftFinalStart != null &&
							!DateUtils.isNextDay(store.getTimeZone(),
							previousShiftFinalStart, shift.getFinalStart())) {

						if (!DateUtils.isSameDay(store.getTimeZone(),
								previousShiftFinalStart, shift.getFinalStart())) {

							previousShiftFinalStart = shift.getFinalStart();
							consecutiveDays = 1;

						}

					}
					else {

						// On the first shift of the period previousShiftFinalStart is null, so the
						// streak starts here at 1.
						consecutiveDays += 1;
						previousShiftFinalStart = shift.getFinalStart();

					}

				}

				// These overtime hours will vary depending on the overtime
				// settings (daily overtime, weekly overtime and/or no overtime)
				shift.setRunningTotalHours(hours);
				shift.setRunningTotalHours2(hours2);
				shift.setRunningTotalBreaks(previousTotalBreaks);
				// Stored as the number of streak days before this one. getHours tests
				// runningConsecutiveDays + 1 against the threshold, so with
				// CONSECUTIVE_DAYS_OVERTIME 7 the seventh day has 6 stored and qualifies.
				shift.setRunningConsecutiveDays(consecutiveDays - 1);

				// This will factor in the overtime hours, running totals,
				// consecutive days, etc.
				shift.setHours(shift.getHours(hours, hours2, shiftHours));
				shift.setOvertimeHours(shift.getOvertimeHours(hours, hours2, shiftHours));
				// The three parts always add up to shiftHours. Extra overtime is whatever the
				// regular and overtime rules did not claim.
				shift.setExtraOvertimeHours(shiftHours - shift.getHours() -
						shift.getOvertimeHours());

				/*
				 * Wages - Determine Hourly Rates
				 */

				shift.setRunningTotalHoursTimesWages(hoursTimesWages);

				// The running totals were stored above, before this shift's hours are added. So
				// each shift's running values cover only the shifts ahead of it.
				hours += shiftHours;
				// hours2 adds only the regular portion. The second threshold is therefore measured
				// against regular time already paid, not against all time worked.
				hours2 += shift.getHours();
				// Raw shift hours times this shift's wage, before any overtime weighting. This is
				// the numerator of the weighted average. For example, 4000 at 1000 plus 1000 at
				// 1500 gives 5,500,000 over 5000 hours, or 1100.
				hoursTimesWages += shiftHours * shift.getHourlyWages();
				totalHours += shiftHours;

				// After other saved values (like daily hours, etc.) set the
				// total hours properly
				shift.setTotalHours(getTotalHours(shift.getHours(),
						shift.getOvertimeHours(),
						shift.getOvertimeRate(),
						shift.getExtraOvertimeHours(),
						shift.getExtraOvertimeRate()));

				previousShift = shift;

			}

        }

        // With no worked hours in the period both sums are 0. 0.0 / 0.0 is NaN, and
        // Math.round(NaN) returns 0.
        long weightedAverageHourlyWages = getWeightedAverageHourlyWages(hoursTimesWages, totalHours);

		/*
		 * Make another pass for weighted average wages
		 */

        for (final Attendance shift : shifts) {

			if (shift.belongsToPayPeriod(payPeriodStart, payPeriodEnd)) {

				// Every shift in the period gets the same average, including shifts that came
				// before the higher-wage ones.
				shift.setWeightedAverageHourlyWages(weightedAverageHourlyWages);

			}

        }

	}

	/**
	 * The actual record that houses a break
	 */
	public static class Break extends MappableAdapter implements Comparable {

		protected User reconciledBy = null;
		protected Date startTime = null;
		protected Date endTime = null;
		protected Date startReconciledTime = null;
		protected Date endReconciledTime = null;
		protected Attendance parent = null;

		public Break(final Attendance parentAttendance, final User user,
				final Date start, final Date end,
				final Date startReconciled, final Date endReconciled) {

			super();

			this.reconciledBy = user;
			// Every stored time has milliseconds stripped. equals and getBreak depend on
			// whole-second values.
			this.startTime = (start == null ? null : DateUtils.stripMillis(start));
			this.endTime = (end == null ? null : DateUtils.stripMillis(end));
			this.startReconciledTime = (startReconciled == null ? null :
					DateUtils.stripMillis(startReconciled));
			this.endReconciledTime = (endReconciled == null ? null :
					DateUtils.stripMillis(endReconciled));
			parent = parentAttendance;

		}

		/**
		 * Unpack a <code>Break</code> from the database
		 *
		 * @param factory The converter that will handle this read
		 * @param data The dehydrated <code>Break</code>
		 *
		 * @throws Exception If you something goes wrong setting the times
		 */
		@Override
		public void read(final MappingFactory factory, final Map data) throws Exception {

			super.read(factory, data);

			if (data.get("reconciledBy") != null) {

				setReconciledBy(factory.get(User.class,
						factory.getLong(data, "reconciledBy"),
						factory.getString(data, "@url")));

			}

			setStart(factory.getDate(data, "startTime"));
			setEnd(factory.getDate(data, "endTime"));
			setStartReconciled(factory.getDate(data, "startReconciledTime"));
			setEndReconciled(factory.getDate(data, "endReconciledTime"));

		}

		/**
		 * Write a <code>Break</code> to the database
		 *
		 * @param factory The converter that will handle this write
		 * @param recursive Package children?
		 *
		 * @return The dehydrated <code>Break</code> form
		 */
		@Override
		public Map write(final MappingFactory factory, final boolean recursive) {

			final Map data = super.write(factory, recursive);

			if (getReconciledBy() != null) {

				factory.put(data, "reconciledBy", getReconciledBy().getId());

			}

			factory.put(data, "startTime", getStart());
			factory.put(data, "endTime", getEnd());
			factory.put(data, "startReconciledTime", getStartReconciled());
			factory.put(data, "endReconciledTime", getEndReconciled());

			return data;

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
		public void setReconciledBy(final User reconciledBy) {

			if ((this.reconciledBy == null && reconciledBy != null) ||
					(this.reconciledBy != null && reconciledBy != null &&
					!this.reconciledBy.equals(reconciledBy))) {

				this.reconciledBy = reconciledBy;
				if (parent != null) {

					parent.updated = true;

				}

			}

		}

		/**
		 * @return start
		 */
		public Date getStart() {

			return startTime;

		}

		/**
		 * @param startTime the startTime to set
		 */
		public void setStart(final Date startTime) {

			final Date normalizedStart = (startTime == null ? null :
				DateUtils.stripMillis(startTime));

			// Null never clears a value. Only a change after stripping marks the parent as
			// updated.
			if ((this.startTime == null && normalizedStart != null) ||
					(this.startTime != null && normalizedStart != null &&
					!this.startTime.equals(normalizedStart))) {

				this.startTime = normalizedStart;
				if (parent != null) {

					parent.updated = true;

				}

			}

		}

		/**
		 * @return The reconciled start time if set, else the start time.
		 */
		public Date getFinalStart() {

			return (startReconciledTime == null ? startTime : startReconciledTime);

		}

		/**
		 * @return end
		 */
		public Date getEnd() {

			return endTime;

		}

		/**
		 * @param endTime the endTime to set
		 */
		public void setEnd(final Date endTime) {

			final Date normalizedEnd = (endTime == null ? null :
				DateUtils.stripMillis(endTime));

			if ((this.endTime == null && normalizedEnd != null) ||
					(this.endTime != null && normalizedEnd != null &&
					!this.endTime.equals(normalizedEnd))) {

				this.endTime = normalizedEnd;
				if (parent != null) {

					parent.updated = true;

				}

			}

		}

		/**
		 * @return The reconciled end time if set, else the end time.
		 */
		public Date getFinalEnd() {

			return (endReconciledTime != null ? endReconciledTime : endTime);

		}

		/**
		 * @return startReconciled
		 */
		public Date getStartReconciled() {

			return startReconciledTime;

		}

		/**
		 * @param startReconciledTime the startReconciledTime to set
		 */
		public void setStartReconciled(final Date startReconciledTime) {

			final Date normalizedSr = (startReconciledTime == null ? null :
				DateUtils.stripMillis(startReconciledTime));

			if ((this.startReconciledTime == null && normalizedSr != null) ||
				(this.startReconciledTime != null && normalizedSr != null &&
				!this.startReconciledTime.equals(normalizedSr))) {

				this.startReconciledTime = normalizedSr;
				if (parent != null) {

					parent.updated = true;

				}

			}

		}

		/**
		 * @return endReconciled
		 */
		public Date getEndReconciled() {

			return endReconciledTime;

		}

		/**
		 * @param endReconciledTime the endReconciledTime to set
		 */
		public void setEndReconciled(final Date endReconciledTime) {

			final Date normalizedEr = (endReconciledTime == null ? null :
				DateUtils.stripMillis(endReconciledTime));

			if ((this.endReconciledTime == null && normalizedEr != null) ||
				(this.endReconciledTime != null && normalizedEr != null &&
				!this.endReconciledTime.equals(normalizedEr))) {

				this.endReconciledTime = normalizedEr;
				parent.updated = true;

			}

		}

		/**
		 * Two breaks are equal when their start times match.
		 */
		@Override
		public boolean equals(final Object obj) {

			// A break's identity is its start time alone; `instanceof Object` only rules out null.
			// A break with a null start equals nothing but itself.
			return this == obj || (obj instanceof Object && ((getClass().isInstance(obj) ||
					obj.getClass().isInstance(this)) && startTime != null &&
					((Break)obj).startTime != null &&
					startTime.equals(((Break)obj).startTime)));

		}

		/**
		 * This allows us to sort Break records
		 */
		@Override
		public int compareTo(final Object obj) {

			int result = 0;

	        if (obj instanceof Break) {

	           	// Because equals matches on start time, two breaks with the same start compare as
	           	// 0. A TreeSet keeps only the first one added.
	           	if (!equals(obj)) {

		        	// Start
		        	if (getStart().getTime() < ((Break)obj).getStart().getTime()) {

		            	result = -1;

		        	}
		        	else if (getStart().getTime() > ((Break)obj).getStart().getTime()) {

		            	result = 1;

		        	}
		        	else {

		        		// Finish
		            	if (getEnd() == null || (((Break)obj).getEnd() != null &&
		            			getEnd().getTime() < ((Break)obj).getEnd().getTime())) {

		                	result = -1;

		            	}
		            	else if (getEnd() != null && (((Break)obj).getEnd() == null ||
		            			getEnd().getTime() > ((Break)obj).getEnd().getTime())) {

		                	result = 1;

		            	}

		        	}

		           	if (result == 0) {

		            	if (hashCode() < obj.hashCode()) {

		                	result = -1;

		            	}
		            	else if (hashCode() == obj.hashCode()) {

		            		result = 0;

		            	}
		            	else {

		                	result = 1;

		            	}

		           	}

		         }

	        }
	        else {

	        	throw new ClassCastException();

	        }

			return result;

		}

		/**
		 * This will return Date.getTime diff of end - start, using the
		 * reconciled times where set.
		 *
		 * @return the duration in milliseconds if an end is set. Else
		 *         it will be 0.
		 */
		public long getDuration() {

			long duration = 0;

			// An open break has duration 0. A reconciled time wins over the recorded time on each
			// end.
			if (!(endTime == null && endReconciledTime == null)) {

				Date normalizedEnd = (endReconciledTime == null ?
						endTime : endReconciledTime);
				Date normalizedStart = (startReconciledTime == null ?
						startTime : startReconciledTime);
				duration =  normalizedEnd.getTime() - normalizedStart.getTime();

			}

			return duration;

		}

		/**
		 * This will check to make sure there are no breaks overlapping this one.
		 *
		 * @param from start of the range to check
		 * @param to end of the range to check
		 *
		 * @return true if no other break overlaps the range
		 */
		public boolean validate(Date from, Date to) {

			boolean validated = true;

			for (Break aBreak : parent.breaks) {

				// Skipping zero-duration breaks also skips open ones, whose end would be null
				// below.
				if (aBreak.getDuration() == 0) {

					// A zero range break has no duration and really no reason
					// to consider it.
					continue;

				}

				final Date start = (aBreak.getStartReconciled() == null ?
					aBreak.getStart() : aBreak.getStartReconciled());

				final Date end = (aBreak.getEndReconciled() == null ?
						aBreak.getEnd() : aBreak.getEndReconciled());

				// Both ends are inclusive, so a break that ends exactly when the range starts
				// still counts as overlapping. The break being checked is excluded by identity.
				if (aBreak != this &&
						start.getTime() <= to.getTime() &&
						end.getTime() >= from.getTime()) {

					// Another break overlaps the range
					validated = false;
					break;

				}

			}

			return validated;

		}

	}

}
