/*
 * Answers attendance lookups by path. remoteId/<id> and userId/<id> each fetch one record through
 * the store, a bare numeric token fetches one by attendance id, and no token lists every
 * attendance whose user is not disabled. Only GET requests get a reply; any other method, or a
 * missing value after remoteId or userId, leaves the result null for the dispatcher to report.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.db.Mappable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public class AttendanceRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage message, StringTokenizer st) throws Exception {
        ResponseEventMessage response = null;
        if (st.hasMoreElements()) {
            String token = st.nextToken();
            if (token.equals("remoteId")) {
                if (st.hasMoreElements() && message.isGet()) {
                    String remoteId = st.nextToken();
                    response = Application.generateResponseMessage(message, store.getAttendance(remoteId));
                }
            } else if (token.equals("userId")) {
                if (st.hasMoreElements() && message.isGet()) {
                    long userId = Long.parseLong(st.nextToken());
                    // The user id is first resolved to a user object, and that object is what the
                    // attendance lookup receives.
                    response = Application.generateResponseMessage(message, store.getAttendance(store.getUser(userId)));
                }
            } else if (message.isGet()) {
                // Any other token is parsed as the attendance id, so a non-numeric token throws
                // NumberFormatException.
                long attendanceId = Long.parseLong(token);
                response = Application.generateResponseMessage(message, store.getAttendance(attendanceId));
            }
        } else if (message.isGet()) {
            // The scan and its filter both run while holding the store's attendance lock.
            synchronized (store.getAttendanceLock()) {
                List<Mappable> attendanceList = new ArrayList<>();
                for (Enumeration e = store.getAttendance(); e.hasMoreElements(); ) {
                    Attendance attendance = (Attendance)e.nextElement();
                    if (!attendance.getUser().isDisabled()) {
                        attendanceList.add(attendance);
                    }
                }
                response = Application.generateResponseMessage(message, attendanceList);
            }
        }
        return response;
    }

}
