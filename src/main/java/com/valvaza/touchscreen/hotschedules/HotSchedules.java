/*
 * Decides whether a user may clock in by asking a remote SOAP schedule service for shifts near the
 * current time and checking whether one of them, for that user and optionally that role, covers
 * the present moment. isScheduled builds the nested ConnectionRequest from the store and a date
 * window, runs it synchronously on the Codename One network queue, then walks the parsed XML reply
 * item by item. The request subclass reads its credentials, concept and store number from store
 * parameters while writing the SOAP body, and keeps the parsed reply as an Element that
 * isScheduled reads back. Schedule and its inner Break are separate map-backed records filled
 * through MappingFactory.
 */
package com.valvaza.touchscreen.hotschedules;

import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.torberix.db.MappableAdapter;
import com.torberix.db.MappingFactory;
import com.torberix.util.XmlUtils;
import com.selnoto.one.util.DateFormatter;
import com.valvaza.security.Role;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Its methods are static, so callers use useHotSchedules and isScheduled directly, with no
 * instance.
 */
public class HotSchedules { // NOPMD

    /**
     * One native formatter is shared by all calls; isScheduled sets its pattern on each call.
     */
    private static final DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class); //NOPMD

    public static boolean useHotSchedules(Store store) {
        // parseBoolean gives true only for "true" in any letter case, so a missing (null) or
        // differently spelled parameter turns the feature off.
        return Boolean.parseBoolean(store.getParam("HOT_SCHEDULES_ENABLED"));
    }
    
    /**
     * Returns true as soon as one returned shift matches the user, and the role when one is given,
     * and contains the current time; a failed request, an unparsed reply or no matching shift all
     * give false.
     */
    public static boolean isScheduled(Store store, 
            User user,
            Role role) {
        
        String connectTimeout = store.getParam("HOT_SCHEDULES_CONNECT_TIMEOUT");
        String requestTimeout = store.getParam("HOT_SCHEDULES_REQUEST_TIMEOUT");
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // A missing parameter means no early allowance; a non-numeric value throws
        // NumberFormatException here, before the try block, so it reaches the caller.
        int earlyMin=(store.getParam("CLOCK_IN_ALLOWED_EARLY_TIME")==null)?0:
            Integer.parseInt(store.getParam("CLOCK_IN_ALLOWED_EARLY_TIME"));
        // Captured once so every shift is compared against the same instant.
        Date now = new Date();
        ConnectionRequest request = null;

        nativeFormatter.setPattern("yyyy-MM-dd'T'HH:mm:ss");
        
        //set the range to be from an hour before to two hours after the current time
        start.add(Calendar.HOUR, -1);
        // Only the day, month and year of these two calendars go into the request, so the window
        // widens to whole days; at 23:30 on the 5th, end becomes 01:30 on the 6th and the request
        // spans the 5th to the 6th.
        end.add(Calendar.HOUR, 2);

        // Any exception thrown in this block is logged and then control falls through to the
        // response check below, which returns false when nothing was parsed.
        try {
            request = new ConnectionRequest(store, start,end,
                    "https://services.hotschedules.com/api/services/ScheduleService");
            // A null or empty parameter leaves the library's default timeout in place.
            if (connectTimeout != null && !connectTimeout.isEmpty()) {
                request.setTimeout(Integer.parseInt(connectTimeout));
            }            		
            if (requestTimeout != null && !requestTimeout.isEmpty()) {
                request.setTimeout(Integer.parseInt(requestTimeout));
            }
            request.setContentType("application/soap+xml");       
            request.setPost(true);
            request.addExceptionListener(evt -> {
            });
            request.addResponseCodeListener(evt -> {
            });
            // Blocks the calling thread until the request has finished, so the response is ready
            // when the next line runs.
            NetworkManager.getInstance().addToQueueAndWait(request);            
            // The overridden getResponseCode reports 200 only when readResponse produced a parsed
            // Element, so this tests for a parsed reply rather than the raw HTTP status.
            if (request.getResponseCode() != 200) {
                throw new Exception(request.getResponseErrorMessage());
            }
            request.getResponseData();
        } catch (Exception ex) {
            Log.e(ex);
        }
        
        // The reply is only walked when readResponse stored a parsed root element.
        if(request.getResponse() != null)
        {        
            Element returnEl = XmlUtils.getElement(request.getResponse(), "return");

            // Each item is one scheduled shift, and items are checked in document order.
            for (Element e : XmlUtils.getChildElements(returnEl, "item")) {
                String empId = XmlUtils.getChildValue(e, "empPosId");
                String jobId = XmlUtils.getChildValue(e, "jobPosId");
                // Ids are compared as decimal strings, so user id 42 matches only the text "42"; a
                // null role accepts any job position for that employee.
                if ((empId != null
                        && empId.equals(Long.toString(user.getId())))
                        && (role == null
                        || (jobId != null
                        && jobId.equals(Long.toString(role.getId()))))) {

                    Calendar scheduleStart = Calendar.getInstance();
                    Calendar scheduleEnd = Calendar.getInstance();
                    int startHours = 0,
                            endHours = 0;
                    // The date and time parts are separate child elements, and hours, minutes,
                    // seconds, year, month and day must all be numeric, or parseInt throws out of
                    // this method.
                    Element startDateEl = XmlUtils.getChildElement(e, "inDate");
                    Element startTimeEl = XmlUtils.getChildElement(e, "inTime");
                    startHours = Integer.parseInt(XmlUtils.getChildValue(startTimeEl, "hours"));
                    Element endDateEl = XmlUtils.getChildElement(e, "outDate");
                    Element endTimeEl = XmlUtils.getChildElement(e, "outTime");
                    endHours = Integer.parseInt(XmlUtils.getChildValue(endTimeEl, "hours"));
                    // Converts a 12-hour time to a 24-hour HOUR_OF_DAY, for example 3 PM gives 15.
                    // 12 PM stays 12 and 12 AM gives 0. This branch reads amPm only when
                    // militaryTime is not "true".
                    if (!Boolean.parseBoolean(XmlUtils.getChildValue(startTimeEl, "militaryTime"))) {
                        startHours = startHours % 12
                                + (XmlUtils.getChildValue(startTimeEl, "amPm").equalsIgnoreCase("PM") ? 12 : 0);
                    }

                    // End times use the same 12-hour rule, read from the outTime element's own
                    // militaryTime and amPm children.
                    if (!Boolean.parseBoolean(XmlUtils.getChildValue(endTimeEl, "militaryTime"))) {
                        endHours = endHours % 12
                                + (XmlUtils.getChildValue(endTimeEl, "amPm").equalsIgnoreCase("PM") ? 12 : 0);
                    }
                    scheduleStart.set(Calendar.YEAR, Integer.parseInt(XmlUtils.getChildValue(startDateEl, "year")));
                    // The service sends months starting at 1 while Calendar.MONTH starts at 0, so
                    // a month of 5 is stored as 4, which is May.
                    scheduleStart.set(Calendar.MONTH, Integer.parseInt(XmlUtils.getChildValue(startDateEl, "month")) - 1);
                    scheduleStart.set(Calendar.DAY_OF_MONTH, Integer.parseInt(XmlUtils.getChildValue(startDateEl, "day")));
                    scheduleStart.set(Calendar.HOUR_OF_DAY, startHours);
                    scheduleStart.set(Calendar.MINUTE, Integer.parseInt(XmlUtils.getChildValue(startTimeEl, "minutes")));
                    scheduleStart.set(Calendar.SECOND, Integer.parseInt(XmlUtils.getChildValue(startTimeEl, "seconds")));
                    // Moves the start earlier by the allowed early minutes; a 09:00 shift with 15
                    // minutes starts at 08:45, so a clock-in at 08:50 passes. The end is not
                    // widened.
                    scheduleStart.add(Calendar.MINUTE, -earlyMin);
                    
                    scheduleEnd.set(Calendar.YEAR, Integer.parseInt(XmlUtils.getChildValue(endDateEl, "year")));
                    scheduleEnd.set(Calendar.MONTH, Integer.parseInt(XmlUtils.getChildValue(endDateEl, "month")) - 1);
                    scheduleEnd.set(Calendar.DAY_OF_MONTH, Integer.parseInt(XmlUtils.getChildValue(endDateEl, "day")));
                    scheduleEnd.set(Calendar.HOUR_OF_DAY, endHours);
                    scheduleEnd.set(Calendar.MINUTE, Integer.parseInt(XmlUtils.getChildValue(endTimeEl, "minutes")));
                    scheduleEnd.set(Calendar.SECOND, Integer.parseInt(XmlUtils.getChildValue(endTimeEl, "seconds")));
                    
                    
                    // Both comparisons are strict, so a current time exactly equal to the adjusted
                    // start or the end does not count as scheduled.
                    if (scheduleStart.getTime().getTime() < now.getTime()
                            && scheduleEnd.getTime().getTime() > now.getTime()) {
                        return true;
                    }
                }
            }
        }

        
        // Also reached when the request failed, because the response is then null.
        return false;
    }

    /**
     * Sends the schedule lookup as a POST and keeps the reply as a parsed XML tree in place of raw
     * bytes.
     */
    public static class ConnectionRequest extends com.codename1.io.ConnectionRequest {
        /**
         * Stays null until readResponse parses a reply; getResponseCode and isScheduled both
         * depend on that.
         */
        Element response = null;
        String errorMsg = null;
        Store store = null;
        /**
         * The window bounds are kept only to write their day, month and year into the request
         * body.
         */
        Calendar start = null;
        Calendar end = null;

        public ConnectionRequest(Store store, Calendar start,Calendar end, String url) {
            // The true argument makes this a POST request.
            super(url, true);
            this.store = store;
            this.start = start;
            this.end = end;
        }

        @Override
        protected void readResponse(InputStream input) throws IOException {
            // The whole body is read into memory and logged before parsing.
            String data = Util.readToString(input);
            Log.p("HotSchedules Response: "+data);            
            StringReader reader = new StringReader(data);
            XMLParser parser = new XMLParser();
            // Element names in the reply are matched exactly, so lookups such as "return" and
            // "empPosId" must match the reply's letter case.
            parser.setCaseSensitive(true);
            response = parser.parse(reader); 
        }

        @Override
        public byte[] getResponseData() {
            // Rebuilds bytes by serializing the parsed tree again, so the result reflects the
            // parsed reply and not the raw bytes received.
            XMLWriter writer = new XMLWriter(false);
            return writer.toXML(response).getBytes();
        }

        public Element getResponse() {
            return response;
        }        

        @Override
        public int getResponseCode() {
            // Treats a parsed reply as success and anything else as 0, without consulting the real
            // HTTP status.
            return (response == null)?0:200;
        }

        @Override
        protected void buildRequestBody(OutputStream os) throws IOException {
            StringBuilder builder = new StringBuilder();
            
            // These two values are written into the body exactly as stored.
            String concept = store.getParam("HOT_SCHEDULES_CONCEPT");
            String storeNum = store.getParam("HOT_SCHEDULES_STORE_NUM");
            
            Element username = XmlUtils.createElement("u", store.getParam("HOT_SCHEDULES_USERNAME"));
            Element password = XmlUtils.createElement("p", store.getParam("HOT_SCHEDULES_PASSWORD"));
            
            // serialize through XMLWriter to escape the credentials, then strip the <u>/<p> wrapper tags
            XMLWriter writer = new XMLWriter(true);
            String usernameXml = writer.toXML(username);
            String passwordXml = writer.toXML(password);
            // The wrapper tags are fixed in length: "<u>" is 3 characters and "</u>" is 4. So
            // "<u>a&amp;b</u>" becomes "a&amp;b". The same numbers work for "<p>" and "</p>".
            // Renaming either element breaks these offsets.
            usernameXml = usernameXml.substring(3, usernameXml.length() - 4);
            passwordXml = passwordXml.substring(3, passwordXml.length() - 4);
            
            // The SOAP envelope carries the user name and plain-text password in a WS-Security
            // UsernameToken header and the getScheduleV3 call in the body.
            builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
            builder.append("    <SOAP-ENV:Header>\n");
            builder.append("        <wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n");
            builder.append("            <wsse:UsernameToken xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"UsernameToken-2\">\n");
            builder.append("                <wsse:Username>").append(usernameXml).append("</wsse:Username>\n");
            builder.append("                <wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">").append(passwordXml).append("</wsse:Password>\n");
            builder.append("            </wsse:UsernameToken>\n");
            builder.append("        </wsse:Security>\n");
            builder.append("    </SOAP-ENV:Header>\n");
            builder.append("    <S:Body xmlns:ns2=\"http://services.hotschedules.com/api/services/ScheduleService\">\n");
            builder.append("        <ns2:getScheduleV3>\n");
            builder.append("            <concept>").append(concept).append("</concept>\n");
            builder.append("            <storeNum>").append(storeNum).append("</storeNum>\n");
            builder.append("            <start>\n");
            builder.append("                <day>").append(start.get(Calendar.DAY_OF_MONTH)).append("</day>\n");
            // Calendar months start at 0, so one is added; a start in January sends 1.
            builder.append("                <month>").append(""+(start.get(Calendar.MONTH)+1)).append("</month>\n");
            builder.append("                <year>").append(start.get(Calendar.YEAR)).append("</year>\n");
            builder.append("            </start>\n");
            builder.append("            <end>\n");
            builder.append("                <day>").append(end.get(Calendar.DAY_OF_MONTH)).append("</day>\n");
            builder.append("                <month>").append(""+(end.get(Calendar.MONTH)+1)).append("</month>\n");
            builder.append("                <year>").append(end.get(Calendar.YEAR)).append("</year>\n");
            builder.append("            </end>\n");
            builder.append("        </ns2:getScheduleV3>\n");
            builder.append("    </S:Body>\n");
            builder.append("</S:Envelope>\n");
            // The body is built once so the same text can be logged and then written.
            String body = builder.toString();
           // Every occurrence of the escaped password text is replaced with asterisks before
           // logging; an empty password skips the replace, because replacing an empty string would
           // insert asterisks between every character.
           Log.p("HotSchedules Request:"+(passwordXml.isEmpty() ? body : body.replace(passwordXml, "********"))); 
            os.write(body.getBytes());
            os.flush();
            // The output stream is closed here after the body is written.
            os.close();
        }
    }

    /**
     * Holds one employee shift as copied from a map, including its optional list of breaks.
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

        public Schedule() {
        }

        @Override
        public void read(MappingFactory mf, Map map) throws Exception {
            setEmployeeId(mf.getLong(map, "employeeId"));
            setEmployeeNumber(mf.getLong(map, "employeeNumber"));
            setEndTime(mf.getDate(map, "endTime"));
            setStartTime(mf.getDate(map, "startTime"));
            setFirstName(mf.getString(map, "firstName"));
            setLastName(mf.getString(map, "lastName"));
            setJobId(mf.getLong(map, "jobId"));
            setJobName(mf.getString(map, "jobName"));
            setLineLaborScheduleId(mf.getLong(map, "lineLaborScheduleId"));
            // When the key is absent, the breaks list keeps its previous value, which is null on a
            // new instance, rather than becoming an empty list.
            if (map.get("lineLaborScheduleBreaks") != null) {
                ArrayList<Break> breaks = new ArrayList<>();
                // The value must be an ArrayList of maps; any other type throws ClassCastException
                // here.
                for (Map breakMap : ((ArrayList<Map>) map.get("lineLaborScheduleBreaks"))) {
                    Break _break = new Break();
                    _break.read(mf, breakMap);
                    breaks.add(_break);
                }
                setLineLaborScheduleBreaks(breaks);
            }
        }

        /**
         * @return the employeeId
         */
        public long getEmployeeId() {
            return employeeId;
        }

        /**
         * @param employeeId the employeeId to set
         */
        public void setEmployeeId(long employeeId) {
            this.employeeId = employeeId;
        }

        /**
         * @return the employeeNumber
         */
        public long getEmployeeNumber() {
            return employeeNumber;
        }

        /**
         * @param employeeNumber the employeeNumber to set
         */
        public void setEmployeeNumber(long employeeNumber) {
            this.employeeNumber = employeeNumber;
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
         * @return the firstName
         */
        public String getFirstName() {
            return firstName;
        }

        /**
         * @param firstName the firstName to set
         */
        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        /**
         * @return the lastName
         */
        public String getLastName() {
            return lastName;
        }

        /**
         * @param lastName the lastName to set
         */
        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        /**
         * @return the jobId
         */
        public long getJobId() {
            return jobId;
        }

        /**
         * @param jobId the jobId to set
         */
        public void setJobId(long jobId) {
            this.jobId = jobId;
        }

        /**
         * @return the jobName
         */
        public String getJobName() {
            return jobName;
        }

        /**
         * @param jobName the jobName to set
         */
        public void setJobName(String jobName) {
            this.jobName = jobName;
        }

        /**
         * @return the lineLaborScheduleId
         */
        public long getLineLaborScheduleId() {
            return lineLaborScheduleId;
        }

        /**
         * @param lineLaborScheduleId the lineLaborScheduleId to set
         */
        public void setLineLaborScheduleId(long lineLaborScheduleId) {
            this.lineLaborScheduleId = lineLaborScheduleId;
        }

        /**
         * @return the lineLaborScheduleBreaks
         */
        public ArrayList<Break> getLineLaborScheduleBreaks() {
            return lineLaborScheduleBreaks;
        }

        /**
         * @param lineLaborScheduleBreaks the lineLaborScheduleBreaks to set
         */
        public void setLineLaborScheduleBreaks(ArrayList<Break> lineLaborScheduleBreaks) {
            this.lineLaborScheduleBreaks = lineLaborScheduleBreaks;
        }

        /**
         * Being an inner, non-static class, each Break is created through an enclosing Schedule,
         * as read does above.
         */
        public class Break extends MappableAdapter {

            protected long breakId;
            protected long scheduleId;
            protected Date startTime;
            protected long duration;

            public Break() {

            }

            @Override
            public void read(MappingFactory mf, Map map) throws Exception {
                setBreakId(mf.getLong(map, "breakId"));
                setScheduleId(mf.getLong(map, "scheduleId"));
                setStartTime(mf.getDate(map, "startTime"));
                setDuration(mf.getLong(map, "duration"));
            }

            /**
             * @return the breakId
             */
            public long getBreakId() {
                return breakId;
            }

            /**
             * @param breakId the breakId to set
             */
            public void setBreakId(long breakId) {
                this.breakId = breakId;
            }

            /**
             * @return the scheduleId
             */
            public long getScheduleId() {
                return scheduleId;
            }

            /**
             * @param scheduleId the scheduleId to set
             */
            public void setScheduleId(long scheduleId) {
                this.scheduleId = scheduleId;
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
             * @return the duration
             */
            public long getDuration() {
                return duration;
            }

            /**
             * @param duration the duration to set
             */
            public void setDuration(long duration) {
                this.duration = duration;
            }
        }
    }
}
