/*
 * Decides whether a user is on the schedule right now by posting a SOAP getScheduleV3 request,
 * built from store parameters, to a schedule web service, then checking each returned shift
 * against the current time. isScheduled builds and queues a custom ConnectionRequest and waits for
 * it. That request writes the envelope, parses the XML reply and reports a status code based on
 * whether parsing succeeded. isScheduled then reads the parsed element tree. Schedule and its
 * Break inner class are separate map-backed records filled through MappingFactory.
 */
package com.selnoto.touchscreen.hotschedules;

import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.security.Role;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class HotSchedules {
    private static final DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class);

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a missing parameter
     * (null) or any other text turns the feature off.
     */
    public static boolean useHotSchedules(Store store) {
        return Boolean.parseBoolean(store.getParam("HOT_SCHEDULES_ENABLED"));
    }

    /**
     * Fields are filled from a map by read, one factory getter per key, and are read back through
     * plain getters and setters.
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
        /**
         * Stays null unless read finds a "lineLaborScheduleBreaks" entry or the setter is called.
         */
        protected ArrayList<Break> lineLaborScheduleBreaks;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            setEmployeeId(factory.getLong(map, "employeeId"));
            setEmployeeNumber(factory.getLong(map, "employeeNumber"));
            setEndTime(factory.getDate(map, "endTime"));
            setStartTime(factory.getDate(map, "startTime"));
            setFirstName(factory.getString(map, "firstName"));
            setLastName(factory.getString(map, "lastName"));
            setJobId(factory.getLong(map, "jobId"));
            setJobName(factory.getString(map, "jobName"));
            setLineLaborScheduleId(factory.getLong(map, "lineLaborScheduleId"));
            // When the key is absent the break list is left as it was rather than reset to an
            // empty list.
            if (map.get("lineLaborScheduleBreaks") != null) {
                ArrayList<Break> list = new ArrayList<>();
                // Each element must be a Map; each one becomes a Break whose own read pulls its
                // four keys from that element.
                for (Map element : (ArrayList<Map>)map.get("lineLaborScheduleBreaks")) {
                    Break scheduleBreak = new Break();
                    scheduleBreak.read(factory, element);
                    list.add(scheduleBreak);
                }
                setLineLaborScheduleBreaks(list);
            }

        }

        /**
         * Being a non-static inner class, every Break is bound to an enclosing Schedule instance;
         * read creates them with the current Schedule as that instance.
         */
        public class Break extends MappableAdapter {

            protected long breakId;
            protected long scheduleId;
            protected Date startTime;
            protected long duration;

            @Override
            public void read(MappingFactory factory, Map map) throws Exception {
                setBreakId(factory.getLong(map, "breakId"));
                setScheduleId(factory.getLong(map, "scheduleId"));
                setStartTime(factory.getDate(map, "startTime"));
                setDuration(factory.getLong(map, "duration"));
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
    }

    public static class ConnectionRequest extends com.codename1.io.ConnectionRequest {

        /**
         * Null until readResponse parses a body, and getResponseCode reports failure while it
         * stays null.
         */
        Element response = null;
        String errorMsg = null;
        Calendar start;
        Calendar end;
        Store store;

        public ConnectionRequest(Store store, Calendar start, Calendar end, String url) {
            // The true argument makes this a POST request, so buildRequestBody supplies the SOAP
            // envelope as the body.
            super(url, true);
            this.store = store;
            this.start = start;
            this.end = end;
        }

        @Override
        protected void readResponse(InputStream input) throws IOException {
            String txt = Util.readToString(input);
            Log.p("HotSchedules Response: " + txt);
            StringReader sr = new StringReader(txt);
            XMLParser p = new XMLParser();
            // Case-sensitive parsing keeps element names exact, which the child lookups in
            // isScheduled rely on, such as "empPosId" or "inTime".
            p.setCaseSensitive(true);
            response = p.parse(sr);
        }

        @Override
        public byte[] getResponseData() {
            XMLWriter wr = new XMLWriter(false);
            return wr.toXML(response).getBytes();
        }

        public Element getResponse() {
            return response;
        }

        @Override
        public int getResponseCode() {
            return response == null ? 0 : 200;
        }

        /**
         * Writes a SOAP envelope with a WS-Security username token in the header and a
         * getScheduleV3 body. The body carries the store's concept, store number and the start and
         * end dates, then the stream is written, flushed and closed.
         */
        protected void buildRequestBody(OutputStream os) throws IOException {
            StringBuilder sb = new StringBuilder();
            String type = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            sb.append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "    <SOAP-ENV:Header>\n" +
                "        <wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n" +
                "            <wsse:UsernameToken xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"UsernameToken-2\">\n" +
                "                <wsse:Username>");

            // Concept and store number are appended as given, without the element-based escaping
            // used for the credentials.
            String concept = store.getParam("HOT_SCHEDULES_CONCEPT");
            String storeNum = store.getParam("HOT_SCHEDULES_STORE_NUM");
            // The values are escaped by serializing them as elements and stripping the surrounding tags
            Element un = XmlUtils.createElement("u", store.getParam("HOT_SCHEDULES_USERNAME") );
            Element pw = XmlUtils.createElement("p", store.getParam("HOT_SCHEDULES_PASSWORD"));
            XMLWriter wr = new XMLWriter(true);
            String username = wr.toXML(un);
            String password = wr.toXML(pw);

            // The offsets strip the three-character opening tag and the four-character closing tag
            // of the one-letter element, so "<u>a&amp;b</u>" yields "a&amp;b". Renaming the
            // element to a longer tag would break these offsets.
            sb.append(username.substring(3, username.length() - 4));
            sb.append("</wsse:Username>")
              .append("\n                <wsse:Password Type=\"").append(type).append("\">");
            // Records where the escaped password begins and ends in the buffer so that range can
            // be replaced in the logged copy.
            int passwordStart = sb.length();
            sb.append(password.substring(3, password.length() - 4));
            int passwordEnd = sb.length();
            // Only day, month and year of start and end are sent, so the reply covers whole
            // calendar days. Calendar months are zero-based, so one is added: March (2) is sent as
            // 3.
            sb.append("</wsse:Password>\n" +
                        "            </wsse:UsernameToken>\n" +
                        "        </wsse:Security>\n" +
                        "    </SOAP-ENV:Header>\n" +
                        "    <S:Body xmlns:ns2=\"http://services.hotschedules.com/api/services/ScheduleService\">\n" +
                        "        <ns2:getScheduleV3>\n" +
                        "            <concept>")
                .append(concept)
                .append("</concept>\n" +
                        "            <storeNum>")
                .append(storeNum)
                .append("</storeNum>\n" +
                        "            <start>\n" +
                        "                <day>")
                .append(start.get(Calendar.DAY_OF_MONTH))
                .append("</day>\n" +
                        "                <month>")
                .append(start.get(Calendar.MONTH) + 1)
                .append("</month>\n" +
                        "                <year>")
                .append(start.get(Calendar.YEAR))
                .append("</year>\n" +
                        "            </start>\n" +
                        "            <end>\n" +
                        "                <day>")
                .append(end.get(Calendar.DAY_OF_MONTH))
                .append("</day>\n" +
                        "                <month>")
                .append(end.get(Calendar.MONTH) + 1)
                .append("</month>\n" +
                        "                <year>")
                .append(end.get(Calendar.YEAR))
                .append("</year>\n" +
                        "            </end>\n" +
                        "        </ns2:getScheduleV3>\n" +
                        "    </S:Body>\n" +
                        "</S:Envelope>\n");


            // The password is masked in the logged request
            Log.p("HotSchedules Request:" + new StringBuilder(sb).replace(passwordStart, passwordEnd, "****").toString());
            // The stream is closed here after writing.
            os.write(sb.toString().getBytes());
            os.flush();
            os.close();
        }
    }



    /**
     * Returns true only when a returned shift matches the user's id and, if role is given, the
     * role's id, and the current moment falls strictly between the shift's start, moved earlier by
     * the allowed early minutes, and its end. Any request failure is logged and, with no parsed
     * reply, yields false.
     */
    public static boolean isScheduled(Store store, User user, Role role) {
        String connectTimeout = store.getParam("HOT_SCHEDULES_CONNECT_TIMEOUT");
        String requestTimeout = store.getParam("HOT_SCHEDULES_REQUEST_TIMEOUT");
        ConnectionRequest request = null;
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // Minutes a clock-in may come before the shift starts; a missing parameter means 0.
        int allowedEarlyTime = store.getParam("CLOCK_IN_ALLOWED_EARLY_TIME") == null ? 0 : Integer.parseInt(store.getParam("CLOCK_IN_ALLOWED_EARLY_TIME"));
        Date currentDate = new Date();

        nativeFormatter.setPattern("yyyy-MM-dd'T'HH:mm:ss");

        // The request window runs from one hour ago to two hours ahead. Since only the dates are
        // sent, at 23:30 the end falls on the next day and the query spans two days; at 00:30 the
        // start falls on the previous day.
        start.add(Calendar.HOUR, -1);
        end.add(Calendar.HOUR, 2);

        try {
            // The base URL comes from store configuration with a default, and the service path is
            // appended to it.
            request = new ConnectionRequest(store, start, end, com.selnoto.touchscreen.Configuration.getParam(store, "HOT_SCHEDULES_URL", "https://services.hotschedules.com") + "/api/services/ScheduleService");
            // Timeouts are applied only when set and non-empty, and are parsed as integers, passed
            // straight to the request in milliseconds.
            if (connectTimeout != null && !connectTimeout.isEmpty()) {
                request.setTimeout(Integer.parseInt(connectTimeout));
            }
            if (requestTimeout != null && !requestTimeout.isEmpty()) {
                request.setReadTimeout(Integer.parseInt(requestTimeout));
            }
            request.setContentType("application/soap+xml");
            request.setPost(true);
            request.addExceptionListener(event -> {});
            request.addResponseCodeListener(event -> {});
            // Blocks until the request has finished, so the parsed reply is ready when the status
            // is checked.
            NetworkManager.getInstance().addToQueueAndWait(request);
            // Because of the overridden getResponseCode, this throws only when no reply was
            // parsed.
            if (request.getResponseCode() != 200) {
                throw new Exception(request.getResponseErrorMessage());
            }
            request.getResponseData();
        } catch (Exception ee) {
            Log.e(ee);
        }
        // The reply is examined even after a logged exception, so a parse that succeeded is still
        // used.
        if (request.getResponse() != null) {
            Element return1 = XmlUtils.getElement(request.getResponse(), "return");
            // Each "item" under the first "return" element is one scheduled shift.
            for (Element schedule : XmlUtils.getChildElements(return1, "item")) {
                String empPosId = XmlUtils.getChildValue(schedule, "empPosId");
                String jobPosId = XmlUtils.getChildValue(schedule, "jobPosId");
                // Ids are compared as decimal strings, so "42" matches user id 42 but "042" does
                // not. A null role accepts a shift in any job.
                if (empPosId != null && empPosId.equals(Long.toString(user.getId())) && (role == null || (jobPosId != null && jobPosId.equals(Long.toString(role.getId()))))) {
                    Calendar startDate = Calendar.getInstance();
                    Calendar endDate = Calendar.getInstance();
                    Element inDate = XmlUtils.getChildElement(schedule, "inDate");
                    Element inTime = XmlUtils.getChildElement(schedule, "inTime");
                    // Hours arrive either already in 24-hour form or in 12-hour form with an amPm
                    // value, as flagged by militaryTime.
                    int h1 = Integer.parseInt(XmlUtils.getChildValue(inTime, "hours"));
                    Element outDate = XmlUtils.getChildElement(schedule, "outDate");
                    Element outTime = XmlUtils.getChildElement(schedule, "outTime");
                    int h2 = Integer.parseInt(XmlUtils.getChildValue(outTime, "hours"));
                    // This converts 12-hour values to HOUR_OF_DAY. For example, 1 PM becomes 13,
                    // 12 PM stays 12, and 12 AM becomes 0.
                    if (!Boolean.parseBoolean(XmlUtils.getChildValue(inTime, "militaryTime"))) {
                        if (XmlUtils.getChildValue(inTime, "amPm").equalsIgnoreCase("PM")
                                && h1 != 12) {
                            h1 += 12;
                        } else if (XmlUtils.getChildValue(inTime, "amPm").equalsIgnoreCase("AM")
                                && h1 == 12) {
                            h1 = 0;
                        }
                    }
                    if (!Boolean.parseBoolean(XmlUtils.getChildValue(outTime, "militaryTime"))) {
                        if (XmlUtils.getChildValue(outTime, "amPm").equalsIgnoreCase("PM")
                                && h2 != 12) {
                            h2 += 12;
                        } else if (XmlUtils.getChildValue(outTime, "amPm").equalsIgnoreCase("AM")
                                && h2 == 12) {
                            h2 = 0;
                        }
                    }
                    // The reply's month is one-based and is turned into Calendar's zero-based
                    // month, mirroring the request side.
                    startDate.set(Calendar.YEAR, Integer.parseInt(XmlUtils.getChildValue(inDate, "year")));
                    startDate.set(Calendar.MONTH, Integer.parseInt(XmlUtils.getChildValue(inDate, "month")) - 1);
                    startDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(XmlUtils.getChildValue(inDate, "day")));
                    startDate.set(Calendar.HOUR_OF_DAY, h1);
                    startDate.set(Calendar.MINUTE, Integer.parseInt(XmlUtils.getChildValue(inTime, "minutes")));
                    startDate.set(Calendar.SECOND, Integer.parseInt(XmlUtils.getChildValue(inTime, "seconds")));
                    // With a 09:00 start and CLOCK_IN_ALLOWED_EARLY_TIME of 10, the shift counts
                    // as starting at 08:50.
                    startDate.add(Calendar.MINUTE, -allowedEarlyTime);

                    endDate.set(Calendar.YEAR, Integer.parseInt(XmlUtils.getChildValue(outDate, "year")));
                    endDate.set(Calendar.MONTH, Integer.parseInt(XmlUtils.getChildValue(outDate, "month")) - 1);
                    endDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(XmlUtils.getChildValue(outDate, "day")));
                    endDate.set(Calendar.HOUR_OF_DAY, h2);
                    endDate.set(Calendar.MINUTE, Integer.parseInt(XmlUtils.getChildValue(outTime, "minutes")));
                    endDate.set(Calendar.SECOND, Integer.parseInt(XmlUtils.getChildValue(outTime, "seconds")));

                    // Both comparisons are strict, so a clock-in at exactly the adjusted start or
                    // end time does not count as scheduled.
                    if (startDate.getTime().getTime() < currentDate.getTime()
                            && endDate.getTime().getTime() > currentDate.getTime()
                    ) {
                        return true;
                    }
                }
            }
        }

        // Reached when no reply was parsed or no matching shift covers the current time.
        return false;
    }
}
