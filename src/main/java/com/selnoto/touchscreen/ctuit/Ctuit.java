/*
 * Asks an external labor-schedule service whether a user is scheduled to work right now; useCtuit
 * separately reads whether a store has the integration switched on. isScheduled builds a two-hour
 * query window centred on now and fetches the user's schedules with the store's credentials. It
 * reads each JSON entry into a Schedule (with nested Break entries) and converts the start and end
 * from wall-clock time to real instants with storeOffset. It returns true as soon as one schedule,
 * optionally matching the given role, covers the present once widened by the store's early
 * clock-in minutes; any failure yields false.
 */
package com.selnoto.touchscreen.ctuit;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.security.Role;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Ctuit {
    /**
     * One native formatter is shared by every call; isScheduled sets its pattern before each use.
     */
    private static final DateFormatter nativeFormatter = (DateFormatter)NativeLookup.create(DateFormatter.class);
    
    public static boolean useCtuit(Store store) {
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
        // different value leaves the integration off.
        return Boolean.parseBoolean(store.getParam("CTUIT_ENABLED"));
    }
    
    public static boolean isScheduled(Store store, User user, Role role) {
        Calendar calendar = Calendar.getInstance();
        // Minutes a user may clock in before the scheduled start. It defaults to 0 when unset, and
        // a non-numeric value throws NumberFormatException here, before the try block.
        int maxMinutes = store.getParam("CLOCK_IN_ALLOWED_EARLY_TIME") == null ? 0 : Integer.parseInt(store.getParam("CLOCK_IN_ALLOWED_EARLY_TIME"));
        Date today = new Date();
        String userId = store.getParam("CTUIT_USER_ID"), 
                apiToken = store.getParam("CTUIT_API_TOKEN"), 
                locationId = store.getParam("CTUIT_LOCATION_ID");

        Status status = new Status();
        DateFormatter df = nativeFormatter;
        df.setPattern("yyyy-MM-dd'T'HH:mm:ss");
        
        // The window runs from one hour before now to one hour after: the second add moves two
        // hours forward from the already shifted time, so a call at 12:00 asks for 11:00 to 13:00.
        calendar.add(Calendar.HOUR, -1);
        String startDate = df.format(calendar.getTime().getTime());
        calendar.add(Calendar.HOUR, 2);
        String endDate = df.format(calendar.getTime().getTime());
        
        // The path runs location id, the touchscreen user's id, then start and end; the base
        // address comes from CTUIT_URL through Configuration.getParam.
        String url = com.selnoto.touchscreen.Configuration.getParam(store, "CTUIT_URL", "https://api.ctuit.com") + "/API/LineLaborSchedule/Selnoto/" + locationId + "/" + user.getId() + "/" + startDate + "/" + endDate;
        Log.p("Ctuit: post url: " + url);
        try {
            // The request sends the store's user id and token as headers, with a 5 s connect and a
            // 10 s read timeout. When status reports failure, nothing is parsed and the method
            // returns false.
            FetchResult resource = FetchResult.fetchAsString(Rest.get(url).
                    timeout(5000).
                    readTimeout(10000).
                    header("X-UserID", userId).
                    header("X-UserAuthToken", apiToken).jsonContent(), 5000, 10000, status);
            if(status.isSuccess()) {
                Map<String, Object> root = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(resource.getResponseData()));
                // Schedules are expected as a list under the top-level "root" key; without that
                // key the result is false.
                if(root.get("root") != null) {
                    List<Map<String, Object>> list = (List)root.get("root");
                    MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
                    for (Map<String, Object> map : list) {
                        Schedule schedule = new Schedule();
                        // Appending ".000-0000" gives the times explicit milliseconds and a zero
                        // offset, so "T09:00:00" becomes "T09:00:00.000-0000" and is read as 09:00
                        // UTC before storeOffset corrects it.
                        if(map.get("endTime") != null) {
                            map.put("endTime", map.get("endTime") + ".000-0000");
                        }
                        if(map.get("startTime") != null) {
                            map.put("startTime", map.get("startTime") + ".000-0000");
                        }
                        schedule.read(mfa, map);
                        // A null role accepts every schedule. Otherwise the job name must equal
                        // the role name exactly; a schedule without a job name throws, and the
                        // catch below turns that into false.
                        if(role == null || schedule.getJobName().equals(role.getName())) {
                            Calendar tmpStartTime = Calendar.getInstance();
                            Calendar tmpEndTime = Calendar.getInstance();
                            tmpStartTime.setTime(schedule.getStartTime());
                            tmpStartTime.add(Calendar.MINUTE, -maxMinutes);
                            // Subtracting the offset turns a wall-clock time read as UTC into
                            // the store's actual instant. For a store at UTC-5 (offset -18,000,000
                            // ms), 09:00 becomes 14:00 UTC. The offset includes any
                            // daylight-saving shift in effect on that date.
                            tmpStartTime.add(Calendar.MILLISECOND, -storeOffset(store.getTimeZone(), schedule.getStartTime()));
                            tmpEndTime.setTime(schedule.getEndTime());
                            tmpEndTime.add(Calendar.MILLISECOND, -storeOffset(store.getTimeZone(), schedule.getEndTime()));
                            // Both bounds are strict. For example, a 09:00–17:00 schedule with 15
                            // early minutes, in a store at UTC-5, gives 13:45 to 22:00 UTC: a
                            // check at 13:50 UTC returns true, and one at exactly 22:00 UTC does
                            // not.
                            if(tmpStartTime.getTime().getTime() < today.getTime() && tmpEndTime.getTime().getTime() > today.getTime()) {
                                return true;
                            }
                        }
                    }
                }
                
            }
        } catch(Exception e) {
            // Network, parsing and mapping errors are only logged, and the method then reports the
            // user as not scheduled.
            Log.e(e);
        }
        return false;
    }
    
    /**
     * Reads the wall-clock fields in a GMT calendar and asks the store zone for its offset, in
     * milliseconds, on that local date and time of day. Era 1 is AD, and the last argument is
     * milliseconds since UTC midnight, so 09:00 gives 32,400,000. For a zone at UTC-5 in winter
     * and UTC-4 in summer, a summer date returns -14,400,000.
     */
    private static int storeOffset(TimeZone tz, Date wallClock) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(wallClock);
        return tz.getOffset(1, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.DAY_OF_WEEK), (int)(wallClock.getTime() % 86400000L));
    }
    
    /**
     * Holds one schedule entry from the parsed JSON. read fills every field through the
     * MappingFactory, so the key names must match the service's JSON.
     */
    public static class Schedule extends MappableAdapter {

        protected long employeeId;

        protected long employeeNumber;

        protected Date endTime;

        protected Date startTime;

        protected String firstName;

        protected String lastName;

        protected long jobId;

        protected String jobName;

        protected long lineLaborScheduleId;


        protected ArrayList<Break> lineLaborScheduleBreaks;

        public void read(MappingFactory mappingFactory, Map map) throws Exception {
            setEmployeeId(mappingFactory.getLong(map, "employeeId"));
            setEmployeeNumber(mappingFactory.getLong(map, "employeeNumber"));
            setEndTime(mappingFactory.getDate(map, "endTime"));
            setStartTime(mappingFactory.getDate(map, "startTime"));
            setFirstName(mappingFactory.getString(map, "firstName"));
            setLastName(mappingFactory.getString(map, "lastName"));
            setJobId(mappingFactory.getLong(map, "jobId"));
            setJobName(mappingFactory.getString(map, "jobName"));
            setLineLaborScheduleId(mappingFactory.getLong(map, "lineLaborScheduleId"));
            // lineLaborScheduleBreaks stays null when the entry has no breaks key; each element
            // that is present becomes a Break read the same way.
            if(map.get("lineLaborScheduleBreaks") != null) {
                ArrayList<Break> arrayList = new ArrayList();
                for (Map item : (ArrayList<Map>)map.get("lineLaborScheduleBreaks")) {
                    Break i = new Break();
                    i.read(mappingFactory, item);
                    arrayList.add(i);
                }
                setLineLaborScheduleBreaks(arrayList);
            }
        }

        public long getEmployeeId() {
                return employeeId;
        }

        public void setEmployeeId(long employeeId) {
                this.employeeId = employeeId;
        }

        public long getEmployeeNumber() {
                return employeeNumber;
        }

        public void setEmployeeNumber(long employeeNumber) {
                this.employeeNumber = employeeNumber;
        }

        public Date getEndTime() {
                return endTime;
        }

        public void setEndTime(Date endTime) {
                this.endTime = endTime;
        }

        public Date getStartTime() {
                return startTime;
        }

        public void setStartTime(Date startTime) {
                this.startTime = startTime;
        }

        public String getFirstName() {
                return firstName;
        }

        public void setFirstName(String firstName) {
                this.firstName = firstName;
        }

        public String getLastName() {
                return lastName;
        }

        public void setLastName(String lastName) {
                this.lastName = lastName;
        }

        public long getJobId() {
                return jobId;
        }

        public void setJobId(long jobId) {
                this.jobId = jobId;
        }

        public String getJobName() {
                return jobName;
        }

        public void setJobName(String jobName) {
                this.jobName = jobName;
        }

        public long getLineLaborScheduleId() {
                return lineLaborScheduleId;
        }

        public void setLineLaborScheduleId(long lineLaborScheduleId) {
                this.lineLaborScheduleId = lineLaborScheduleId;
        }

        public ArrayList<Break> getLineLaborScheduleBreaks() {
                return lineLaborScheduleBreaks;
        }

        public void setLineLaborScheduleBreaks(ArrayList<Break> lineLaborScheduleBreaks) {
                this.lineLaborScheduleBreaks = lineLaborScheduleBreaks;
        }
        
        /**
         * As an inner, non-static class, a Break needs an enclosing Schedule instance, which
         * Schedule.read supplies.
         */
        public class Break extends MappableAdapter {

            protected long breakId;

            protected long scheduleId;

            protected Date startTime;

            protected long duration;

            @Override
            public void read(MappingFactory mappingFactory, Map map) throws Exception {
                setBreakId(mappingFactory.getLong(map, "breakId")); 
                setScheduleId(mappingFactory.getLong(map, "scheduleId")); 
                setStartTime(mappingFactory.getDate(map, "startTime")); 
                setDuration(mappingFactory.getLong(map, "duration")); 
            }

            public long getBreakId() {
                    return breakId;
            }

            public void setBreakId(long breakId) {
                    this.breakId = breakId;
            }

            public long getScheduleId() {
                    return scheduleId;
            }

            public void setScheduleId(long scheduleId) {
                    this.scheduleId = scheduleId;
            }

            public Date getStartTime() {
                    return startTime;
            }

            public void setStartTime(Date startTime) {
                    this.startTime = startTime;
            }

            public long getDuration() {
                    return duration;
            }

            public void setDuration(long duration) {
                    this.duration = duration;
            }
        }

    }
}
