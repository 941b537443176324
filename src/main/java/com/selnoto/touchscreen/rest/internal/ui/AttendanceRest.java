/*
 * Serves the attendance part of a touchscreen REST interface, turning the remaining path tokens of
 * a request into clock-in, clock-out, break, listing, editing and printing actions on a Store.
 * handleRequest reads the path and picks a helper; pairs of helpers take either an employee number
 * or a numeric user id, resolve the User, and pass it to one shared worker. Reads and writes of
 * attendance records hold the store's attendance lock, and edits also hold its cash-in-out lock,
 * taken in that order. Every worker returns a message built by
 * Application.generateResponseMessage; failures are returned as an error Status rather than
 * thrown, except where parsing or lookup throws first.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.CashInOut;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.Role;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class AttendanceRest extends com.selnoto.rest.internal.AttendanceRest {

    /**
     * Reads the tokens that follow the attendance path and dispatches on the first one and on the
     * HTTP verb. A path or verb that no branch accepts leaves responseEvent null, and null is what
     * the caller gets. For example, POST "clockIn/employeeNumber/1234" reaches
     * clockInByEmployeeNumber with "1234"; GET "42/break" reaches setBreak for user 42; a bare GET
     * with no tokens lists all attendance, and a bare PUT saves an edited record.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEvent, Store store, Terminal terminal, StringTokenizer st) throws Exception {
        
        UIResponseEventMessage responseEvent = null;

        if (st.hasMoreElements()) {
        
            String next = st.nextToken();

            switch (next) {

                case "employeeNumber":

                    if (st.hasMoreTokens()) {
                        
                        responseEvent = getAttendanceByEmployeeNumber(requestEvent, store, st.nextToken());
                    }
                    
                    break;
                case "clockedIn":
                    
                    if (requestEvent.isGet()) {
                        
                        responseEvent = getClockedInAttendance(requestEvent, store);
                    }
                    
                    break;
                case "clockIn":
                    
                    // The middle nextToken consumes the literal "employeeNumber", so the third
                    // token is the employee number. A different second token or a missing third
                    // token matches nothing and yields a null response. The same pattern repeats
                    // for clockOut, isOnBreak and break.
                    if (st.hasMoreTokens() && st.nextToken().equals("employeeNumber") && st.hasMoreTokens()) {
                        
                        if (requestEvent.isGet()) {
                        
                            responseEvent = isClockedInByEmployeeNumber(requestEvent, store, st.nextToken());
                            
                        } else if (requestEvent.isPost()) {
                            
                            responseEvent = clockInByEmployeeNumber(requestEvent, store, st.nextToken());
                        }
                    }
                    
                    break;
                case "clockOut":
                    
                    if (st.hasMoreTokens() && st.nextToken().equals("employeeNumber") && st.hasMoreTokens()) {
                        
                        if (requestEvent.isPost()) {
                            
                            responseEvent = clockOutByEmployeeNumber(requestEvent, store, st.nextToken());
                        }
                    }
                    
                    break;
                case "isOnBreak":
                    
                    if (st.hasMoreTokens() && st.nextToken().equals("employeeNumber") && st.hasMoreTokens()) {
                        
                        if (requestEvent.isGet()) {
                            
                            responseEvent = isOnBreakByEmployeeNumber(requestEvent, store, st.nextToken());
                        }
                    }
                    
                    break;
                case "break":
                    
                    if (st.hasMoreTokens() && st.nextToken().equals("employeeNumber") && st.hasMoreTokens()) {
                        
                        if (requestEvent.isGet()) {
                            
                            responseEvent = setBreakByEmployeeNumber(requestEvent, store, st.nextToken());
                        }
                    }
                    
                    break;
                case "print":
                    
                    if (st.hasMoreTokens()) {

                        responseEvent = print(requestEvent, store, st.nextToken());
                    }
                    
                    break;
                // Any first token not named above is taken as a numeric user id. When a second
                // token follows, it names the action for that user. A second token that no inner
                // case matches also leaves the response null.
                default:
                    
                    if (st.hasMoreElements()) {
                        
                        String userId = next;
                        
                        next = st.nextToken();
                        
                        switch (next) {
                            case "clockIn":
                                
                                if (requestEvent.isGet()) {
                                    
                                    responseEvent = isClockedIn(requestEvent, store, userId);
                                    
                                } else if (requestEvent.isPost()) {
                                    
                                    responseEvent = clockIn(requestEvent, store, userId);
                                }
                                
                                break;
                            case "clockOut":
                                
                                if (requestEvent.isPost()) {
                                    
                                    responseEvent = clockOut(requestEvent, store, userId);
                                }
                                
                                break;
                            case "isOnBreak":
                                
                                if (requestEvent.isGet()) {
                                
                                    responseEvent = isOnBreak(requestEvent, store, userId);
                                }
                                
                                break;
                            case "break":
                                
                                if (requestEvent.isGet()) {
                                
                                    responseEvent = setBreak(requestEvent, store, userId);
                                }
                                
                                break;
                        }
                        
                    } else {
                        
                        // With only the id and no action, the id is read again from the last
                        // segment of the request URL instead of from the token just consumed.
                        if (requestEvent.isGet()) {
                            
                            responseEvent = getAttendanceByUserId(requestEvent, store);
                        }
                    }
                    
                    break;
            }
            
        } else {
            
            if (requestEvent.isGet()) {
            
                responseEvent = getAttendance(requestEvent, store);
                
            } else if (requestEvent.isPut()) {
                
                responseEvent = writeAttendance(requestEvent, store);
            }
        }

        return responseEvent;
    }
    
    /**
     * The request body must map to a ClockIn. Its optional role id is resolved through the store,
     * and a null role id is passed on as null so the worker can choose a job title itself. The
     * user who forced the request, if any, is passed along so the worker can skip the biometric
     * check.
     */
    private static UIResponseEventMessage clockInByEmployeeNumber(UIRequestEventMessage requestEvent, Store store, String employeeNumber) throws Exception {
        
        ClockIn clockIn = (ClockIn)requestEvent.getMappable();
        
        return clockIn(requestEvent, store, store.getUserByEmployeeNumber(employeeNumber), requestEvent.getForcedByUser(store), 
                clockIn.getDate(), clockIn.getRole() == null ? null : (Role)store.getRole(clockIn.getRole().longValue()));
    }
    
    /**
     * An unknown employee number gives an UNAUTHORIZED error status. A known one gives a boolean
     * payload telling whether the store currently holds the user as clocked in.
     */
    private static UIResponseEventMessage isClockedInByEmployeeNumber(UIRequestEventMessage requestEvent, Store store, String employeeNumber) throws Exception {
        
        User user = store.getUserByEmployeeNumber(employeeNumber);
        
        return user != null ?
                Application.generateResponseMessage(requestEvent, new MappableBoolean(store.isClockedIn(user))) : 
                Application.generateResponseMessage(requestEvent, new Status(true, 0, Selnoto.getResourceBundle().getString("UNAUTHORIZED")));
    }
    
    /**
     * Long.parseLong throws NumberFormatException on a non-numeric id. That exception leaves the
     * method uncaught, so the caller receives it instead of an error status.
     */
    private static UIResponseEventMessage isClockedIn(UIRequestEventMessage requestEvent, Store store, String userId) throws Exception {
        
        User user = store.getUser(Long.parseLong(userId));
        
        return user != null ?
                Application.generateResponseMessage(requestEvent, new MappableBoolean(store.isClockedIn(user))) : 
                Application.generateResponseMessage(requestEvent, new Status(true, 0, Selnoto.getResourceBundle().getString("UNAUTHORIZED")));
    }
    
    private static UIResponseEventMessage clockIn(UIRequestEventMessage requestEvent, Store store, String userId) throws Exception {
        
        ClockIn clockIn = (ClockIn)requestEvent.getMappable();
        
        return clockIn(requestEvent, store, store.getUser(Long.parseLong(userId)), requestEvent.getForcedByUser(store), 
                clockIn.getDate(), clockIn.getRole() == null ? null : (Role)store.getRole(clockIn.getRole().longValue()));
    }
    
    /**
     * Shared clock-in worker. It resolves the role, may stop to prompt for a job title, applies
     * the biometrics-only setting, clocks the user in under the attendance lock, and prints the
     * resulting record.
     */
    private static UIResponseEventMessage clockIn(UIRequestEventMessage requestEvent, Store store, User user, User forcedBy, Date date, Role role) throws Exception {
        
        UIResponseEventMessage responseMessage;
        ResourceBundle rs = ResourceBundle.getInstance();
        
        if (user != null) {
            
            responseMessage = null;
            Role selectedRole = role;
            
            // With no role given, the user's security roles are scanned for job titles. Each job
            // title found overwrites selectedRole, so a single job title is chosen automatically.
            // With none, the role stays null and the clock-in goes ahead without one.
            if (selectedRole == null) {

                new MappingFactoryAdapter(store, store, store);

                ArrayList roles = new ArrayList<>();
                //check if the user has more than one job title
                if (user.getSecurity() != null) {
                    Enumeration e = user.getSecurity().getRoles();
                    while (e.hasMoreElements()) {
                        Role r = (Role) e.nextElement();
                        if (r.isJobTitle()) {
                            roles.add(r);
                            selectedRole = r;
                        }
                    }
                }
                
                //Ask for job title if more than one role found
                if (roles.size() > 1) {
                    responseMessage = Application.generateResponseMessage(requestEvent, Application.generatePromptFor("promptForRole", roles));    
                }
            }
            
            if (responseMessage == null) {

                Status status = new Status();
                // When CLOCK_IN_OUT_BIOMETRICS_ONLY parses as true, an unforced clock-in is
                // refused if this device cannot read biometrics. A request forced by another user
                // bypasses this check. Boolean.parseBoolean treats a missing or unrecognised
                // parameter value as false.
                if (forcedBy == null && Boolean.parseBoolean(store.getParam("CLOCK_IN_OUT_BIOMETRICS_ONLY")) && !Manager.isBiometricReaderSupported()) {

                    status = new Status(true, 0, rs.getString("USE_BIOTMETRICS"));

                } else {
                    // Clock-in and printing both run while holding the attendance lock. The
                    // receipt is printed only when the returned status carries an Attendance; any
                    // other status, such as an error, goes back to the client unprinted.
                    synchronized (store.getAttendanceLock()) {
                        status = store.clockIn(user, forcedBy, "", date, selectedRole);
                        if (status.getStatus() != null && status.getStatus() instanceof Attendance) {
                            ((Attendance)status.getStatus()).print(store, new Status());
                        }
                    }
                }

                responseMessage = Application.generateResponseMessage(requestEvent, status);                    
            }

        } else {

            responseMessage = Application.generateResponseMessage(requestEvent, new Status(true, 0, rs.getString("UNAUTHORIZED")));
        }

        return responseMessage;    
    }
    
    /**
     * The ClockOut body supplies the clock-out date and the tip amounts and delivery charges. It
     * is handed to the worker unchanged.
     */
    private static UIResponseEventMessage clockOutByEmployeeNumber(UIRequestEventMessage requestEvent, Store store, String employeeNumber) throws Exception {
        
        ClockOut clockOut = (ClockOut)requestEvent.getMappable();

        return clockOut(requestEvent, store, store.getUserByEmployeeNumber(employeeNumber), clockOut);
    }
    
    private static UIResponseEventMessage clockOut(UIRequestEventMessage requestEvent, Store store, String userId) throws Exception {
        
        ClockOut clockOut = (ClockOut)requestEvent.getMappable();

        return clockOut(requestEvent, store, store.getUser(Long.parseLong(userId)), clockOut);
    }
    
    /**
     * Shared clock-out worker. The user must be locked through the remote lock manager before the
     * store records the clock-out. The same status object is given to lockUser, so if the lock is
     * refused that object, untouched by clockOut, becomes the response.
     */
    private static UIResponseEventMessage clockOut(UIRequestEventMessage requestEvent, Store store, User user, ClockOut clockOutMappable) throws Exception {
        
        UIResponseEventMessage responseMessage;
        
        if (user != null) {
            
            Status status = new Status();
            
            if (Manager.getRemoteLockEventManager().lockUser(user, true, false, status)) {

                // The unlock sits in finally, so the user is released even when store.clockOut
                // throws. The exception still propagates to the caller after the unlock.
                try {
                    synchronized (store.getAttendanceLock()) {
                        status = store.clockOut(user, clockOutMappable.getDate(), clockOutMappable.getCashTips(), 
                                clockOutMappable.getNonCashTips(), clockOutMappable.getTipOut(), clockOutMappable.getDeliveryCharges());
                    }

                } finally {

                    Manager.getRemoteLockEventManager().unLockUser(user);
                }
            }
            
            responseMessage = Application.generateResponseMessage(requestEvent, status);
            
        } else {

            ResourceBundle rs = ResourceBundle.getInstance();
            responseMessage = Application.generateResponseMessage(requestEvent, new Status(true, 0, rs.getString("UNAUTHORIZED")));
        }

        return responseMessage;        
    }
    
    private static UIResponseEventMessage isOnBreakByEmployeeNumber(UIRequestEventMessage requestEvent, Store store, String employeeNumber) throws Exception {
        
        return isOnBreak(requestEvent, store, store.getUserByEmployeeNumber(employeeNumber));
    }
    
    private static UIResponseEventMessage isOnBreak(UIRequestEventMessage requestEvent, Store store, String userId) throws Exception {
        
        return isOnBreak(requestEvent, store, store.getUser(Long.parseLong(userId)));
    }
    
    /**
     * A user with no attendance record is reported as not on break (false) rather than as an
     * error. Only an unknown user gives the UNAUTHORIZED status.
     */
    private static UIResponseEventMessage isOnBreak(UIRequestEventMessage requestEvent, Store store, User user) throws Exception {
        
        if (user != null) {
            
            Attendance a = (Attendance)store.getAttendance(user);
            
            return Application.generateResponseMessage(requestEvent, new MappableBoolean(a != null && a.isOnBreak()));
        }
        
        return Application.generateResponseMessage(requestEvent, new Status(true, 0, Selnoto.getResourceBundle().getString("UNAUTHORIZED")));
    }
    
    private static UIResponseEventMessage setBreakByEmployeeNumber(UIRequestEventMessage requestEvent, Store store, String employeeNumber) throws Exception {
        
        return setBreak(requestEvent, store, store.getUserByEmployeeNumber(employeeNumber));
    }
    
    private static UIResponseEventMessage setBreak(UIRequestEventMessage requestEvent, Store store, String userId) throws Exception {
        
        return setBreak(requestEvent, store, store.getUser(Long.parseLong(userId)));
    }
    
    /**
     * Whatever store.setBreak returns is sent back unchanged as the response payload. The shown
     * code does not decide whether a break starts or ends.
     */
    private static UIResponseEventMessage setBreak(UIRequestEventMessage requestEvent, Store store, User user) throws Exception {
        
        return user != null ?
                Application.generateResponseMessage(requestEvent, store.setBreak(user)) :
                Application.generateResponseMessage(requestEvent, new Status(true, 0, Selnoto.getResourceBundle().getString("UNAUTHORIZED")));
    }
    
    /**
     * Builds the report lines for printType and sends them to the receipt printer. A connection or
     * printing exception is caught here and returned as an error Status carrying its message.
     * Success returns a true boolean.
     */
    private static UIResponseEventMessage print(UIRequestEventMessage requestEvent, Store store, String printType) throws Exception {
        
        ArrayList<String> attendanceReceipt = getAttendanceReport(store, printType);
        
        UIResponseEventMessage responseMessage;
        
        try {
            
            print(store, attendanceReceipt);
            responseMessage = Application.generateResponseMessage(requestEvent, new MappableBoolean(true));        
            
        } catch (Exception e) {
            
            responseMessage = Application.generateResponseMessage(requestEvent, new Status(true, 0, e.getMessage()));        
        }  
            
        return responseMessage;
    }
    
    /**
     * Lists every attendance record whose user is not disabled, each wrapped in the UI Attendance
     * type. The enumeration is walked while holding the attendance lock, so the list reflects one
     * consistent state of the store.
     */
    private static UIResponseEventMessage getAttendance(UIRequestEventMessage requestEvent, Store store) {
        
        ArrayList<Mappable> attendance = new ArrayList<>();
            
        synchronized (store.getAttendanceLock()) {
        
            Enumeration e = store.getAttendance();
            while (e.hasMoreElements()) {

                Attendance a = (Attendance) e.nextElement();
                if (!a.getUser().isDisabled()) {
                    attendance.add(new com.selnoto.touchscreen.ui.Attendance(a));
                }
            }

            return Application.generateResponseMessage(requestEvent, attendance);
        }
    }
    
    /**
     * Same walk as getAttendance, but it keeps only records that are clocked in and does not
     * filter out disabled users.
     */
    private static UIResponseEventMessage getClockedInAttendance(UIRequestEventMessage requestEvent, Store store) {
        
        ArrayList<Mappable> attendance = new ArrayList<>();
            
        synchronized (store.getAttendanceLock()) {
        
            Enumeration e = store.getAttendance();
            while (e.hasMoreElements()) {

                Attendance a = (Attendance) e.nextElement();
                if (a.isClockedIn()) {
                    attendance.add(new com.selnoto.touchscreen.ui.Attendance(a));
                }
            }

            return Application.generateResponseMessage(requestEvent, attendance);
        }
    }
    
    /**
     * Applies a client-edited attendance record to the stored one and returns the full attendance
     * list afterwards. It returns null when the body has no mappable. A new record is matched by
     * its remote id and an existing one by its id. If no record matches, the later dereference
     * throws, and the outer catch returns that as an error status.
     */
    private static UIResponseEventMessage writeAttendance(UIRequestEventMessage requestEvent, Store store) {

        com.selnoto.touchscreen.ui.Attendance attendance = (com.selnoto.touchscreen.ui.Attendance)requestEvent.getMappable();
        UIResponseEventMessage responseMessage = null;
        
        if (attendance != null) {
            
            try {

                // Both locks are held, attendance first and then cash-in-out, so the shift and its
                // tip-pool cash record are changed together.
                synchronized (store.getAttendanceLock()) {
                
                    synchronized (store.getCashInOutLock()) {
                        Attendance a = attendance.isNew() ? (Attendance)store.getAttendance(attendance.getRemoteId()) : (Attendance)store.getAttendance(attendance.getId());
                        boolean attendanceChanged = false, cashInOutChanged = false;
                        
                        // Changes are credited to the user who forced the request, or to the
                        // terminal's logged-in user when the request was not forced.
                        User loggedUser = requestEvent.getForcedBy() == null ? Manager.getUser() : requestEvent.getForcedByUser(store);
                        
                        CashInOut cashInOut = (CashInOut)store.getCashInOut(a); 
                        // The cash record is kept only when it has a tip pool that is time based.
                        // Only then must its in and out dates follow the shift times. Otherwise it
                        // is set to null and left alone.
                        if (cashInOut == null || !cashInOut.hasTipPool() || !cashInOut.isTipPoolTimeBased()) {
                            cashInOut = null;
                        }                        
                        // Check if the start and end time was changed
                        if (attendance.getStartTime() != null && attendance.getEndTime() != null && 
                            attendance.getStartTime().getTime() != a.getFinalStart().getTime() - (a.getFinalStart().getTime() % 60000) &&
                            a.getFinalEnd() != null && attendance.getEndTime().getTime() != a.getFinalEnd().getTime() - (a.getFinalEnd().getTime() % 60000)) {
                            
                            // A failure to reconcile is logged and skipped. Nothing is marked
                            // changed, and the rest of the edit still runs.
                            try {
                                
                                a.setStartEndReconciled(
                                        attendance.getStartTime(), loggedUser, Manager.getTerminal().getName(),
                                        attendance.getEndTime(), loggedUser, Manager.getTerminal().getName());

                                if (cashInOut != null) {

                                    cashInOut.setCashInDate(attendance.getStartTime());
                                    cashInOut.setCashOutDate(attendance.getEndTime());
                                    cashInOutChanged = true;
                                }
                                
                                attendanceChanged = true;
                                
                            } catch (Exception e) {
                                
                                Log.e(e);
                            }
                            
                        } else {
                            
                            //check if the start time was changed
                            if (attendance.getStartTime() != null && attendance.getStartTime().getTime() != a.getFinalStart().getTime() - (a.getFinalStart().getTime() % 60000)) {
                            
                                try {
                                    a.setStartReconciled(attendance.getStartTime(), loggedUser, Manager.getTerminal().getName());
                                    
                                    if (cashInOut != null) {
                                    
                                        cashInOut.setCashInDate(attendance.getStartTime());
                                        cashInOutChanged = true;
                                    }
                                    
                                    attendanceChanged = true;
                                    
                                } catch (Exception e) {

                                    Log.e(e);
                                }
                            }

                            //check if the end time was changed                            
                            if (attendance.getEndTime() != null && a.getFinalEnd() != null && attendance.getEndTime().getTime() != a.getFinalEnd().getTime() - (a.getFinalEnd().getTime() % 60000)) {

                                try {

                                    a.setEndReconciled(attendance.getEndTime(), loggedUser, Manager.getTerminal().getName());

                                    if (cashInOut != null) {
                                    
                                        cashInOut.setCashOutDate(attendance.getEndTime());
                                        cashInOutChanged = true;
                                    }

                                    attendanceChanged = true;

                                } catch (Exception e) {

                                    Log.e(e);
                                }
                            }
                        }

                        // Cash tips and tip-out are copied when they differ. Each change also
                        // writes the terminal name as the end-reconciled note.
                        if (a.getCashTips() != attendance.getCashTips()) {

                            a.setCashTips(attendance.getCashTips());
                            a.setEndReconciledNote(Manager.getTerminal().getName());
                            attendanceChanged = true;
                        }

                        if (a.getTipOut() != attendance.getTipOut()) {

                            a.setTipOut(attendance.getTipOut()); 
                            a.setEndReconciledNote(Manager.getTerminal().getName());
                            attendanceChanged = true;
                        }

                        // Events fire only for objects that actually changed, after every edit has
                        // been made. The attendance record also gets its last-updated stamp first.
                        if (attendanceChanged) {

                            a.setLastUpdated();
                            Manager.getStoreManager().fireEvent(a);
                        }
                        
                        if (cashInOutChanged) {
                            
                            Manager.getStoreManager().fireEvent(cashInOut);
                        }
                        
                        responseMessage = getAttendance(requestEvent, store);
                    }
                }
                
            } catch (Exception e) {
                
                responseMessage = Application.generateResponseMessage(requestEvent, new Status(true, 0, e.getMessage()));        
            }
        }
        
        return responseMessage;
    }
    
    /**
     * Builds the text lines of an attendance receipt. printType "all" lists every enabled user,
     * "clockedIn" lists those clocked in, and "breaks" lists those on break. Any other value gives
     * only the header and footer.
     */
    private static ArrayList<String> getAttendanceReport(Store store, String printType) {    
        
        ArrayList<String> receipt = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        Date date = new Date();
        int recptMaxChars = Configuration.getReceiptPrinterCharsPerLine();
        receipt.add("------ ATTENDANCE ------");
        
        if (printType.equals("breaks")) {
            
            receipt.add("------   BREAK    ------");        
        }
        
        receipt.add("");      
        receipt.add("DATE: " + sdf.format(date));
        receipt.add("");
        
        // Each row right-aligns a time label by padding the name to the line width minus the
        // label's length. With 40 characters per line and a 12-character label, the name is padded
        // to 28 characters. For "breaks" the time shown is the start of the current break, not the
        // start of the shift.
        for (com.selnoto.Attendance a : store.getAttendanceVector()) {
            
            if (!a.getUser().isDisabled() && (printType.equals("all") || 
                    printType.equals("clockedIn") && a.isClockedIn() || printType.equals("breaks") && a.isOnBreak())) {
                
                String clockInLabel = new StringBuilder().append(" ")
                        .append(Formatter.formatDate(printType.equals("breaks") ? 
                                a.getCurrentBreak().getFinalStart() : a.getFinalStart())).toString();

                receipt.add(Formatter.rpad(a.getUser().getName(), ' ', 
                        recptMaxChars - clockInLabel.length()) + clockInLabel);
            
                // The "all" report adds a second line for each user. A finished shift shows the
                // total of cash and non-cash tips with the end time right-aligned, and an open
                // shift shows a blank line.
                if (printType.equals("all")) {

                    if (a.getFinalEnd() != null) {

                        String t = "  Tips: " 
                                + Formatter.formatAmount(a.getCashTips() + a.getNonCashTips());
                        String clockOutLabel = Formatter.formatDate(a.getFinalEnd());
                        receipt.add(Formatter.rpad(t, ' ', 
                                recptMaxChars - clockOutLabel.length()) + clockOutLabel);

                    } else {

                        receipt.add("");
                    }
                }
            } 
        }
        
        receipt.add("");
        receipt.add("------ END ------");
        
        return receipt;
    }
    
    /**
     * Opens a printer connection from the configured type and URL, prints the lines with the
     * configured width and trailing blank lines, and always closes the connection.
     */
    private static void print(Store store, ArrayList<String> receipt) throws Exception {

        PrinterConnection connection = new PrinterConnection();
        
        try {

            connection.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
            
            Receipt.print(connection.getPrinter(), connection.getOutputStream(), store, receipt, Configuration.getReceiptPrinterCharsPerLine(), 
                    Configuration.getReceiptPrinterTrailingBlankLines());
                    
        } finally {
            
            // A failure while closing is only logged. This keeps it from hiding a printing
            // exception already on its way to the caller.
            try {
                
                connection.close();
                
            } catch (Exception ex) {

                Log.e(ex);
            }            
        }        
    }
    
    /**
     * Returns the employee's current attendance record, read while holding the attendance lock. An
     * unknown employee number gives a response with no payload rather than an error status.
     */
    private static UIResponseEventMessage getAttendanceByEmployeeNumber(UIRequestEventMessage requestEvent, Store store, String employeeNumber) throws Exception {
        
        User user = store.getUserByEmployeeNumber(employeeNumber);
        UIResponseEventMessage responseMessage;
        
        if (user != null) {
            
            synchronized (store.getAttendanceLock()) {
             
                responseMessage = Application.generateResponseMessage(requestEvent, (Attendance)store.getAttendance(user));
            }
            
        } else {

            responseMessage = Application.generateResponseMessage(requestEvent);
        }
        
        return responseMessage;
    }
    
    private static UIResponseEventMessage getAttendanceByUserId(UIRequestEventMessage requestEvent, Store store) throws Exception {
        
        // The user id is the text after the last "/" of the request URL. A URL ending in a
        // non-numeric segment makes parseLong throw to the caller.
        User user = store.getUser(Long.parseLong(requestEvent.getUrl().substring(requestEvent.getUrl().lastIndexOf("/") + 1)));
        
        UIResponseEventMessage responseMessage;
        
        if (user != null) {
            
            synchronized (store.getAttendanceLock()) {

                responseMessage = Application.generateResponseMessage(requestEvent, (Attendance)store.getAttendance(user));
            }
            
        } else {

            responseMessage = Application.generateResponseMessage(requestEvent);
        }
        
        return responseMessage;
    }
}
