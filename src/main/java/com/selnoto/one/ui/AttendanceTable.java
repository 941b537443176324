/*
 * Shows staff attendance in a sortable table with three tabs: everyone, those still clocked in,
 * and those on an open break. Every load or tab switch fetches the full attendance list from the
 * web service and filters it on the client by the current filter value. Each cell click recomputes
 * whether the Clock Out and Edit buttons are enabled from the selected rows. Clock-out posts one
 * request per selected row and may show a tip dialog and retry, then closes the view and reports
 * successes and failures. Edit sends one changed record and rebuilds the table from the reply.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Attendance;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A bordered container with the tabs on top, the table in the centre and the button row at the
 * bottom; it also receives the table's cell clicks.
 */
public class AttendanceTable extends Container implements Table.CellListener {
    /**
     * print() requests the report the engine names for the filter, taken by these numbers from the
     * names "all", "clockedIn" and "breaks" in that order.
     */
    private static final int FILTER_ALL = 0;
    /**
     * These three values also index the report name array in print(), so their order must match
     * it.
     */
    private static final int FILTER_CLOCKED_IN = 1;
    private static final int FILTER_BREAKS = 2;
    private final SelnotoTab tabs = new SelnotoTab();
    /**
     * One font is shared by every header and cell label, so all columns render at the same
     * configured size.
     */
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    private final int margin = Utilities.getMargin();
    /**
     * Created even when the user may not see it, so toggleClockOut() can always set its state.
     */
    private final SelnotoButton clockOutButton = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("CLOCK_OUT").toUpperCase())
            .addActionListener(ev -> clockOut()).build();
    private final SelnotoButton editButton = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("EDIT").toUpperCase())
            .addActionListener(ev -> edit()).build();
    private final Table table;
    /**
     * Relative widths for the nine columns in header order; they sum to 100, and any change in
     * column count must change this array, alignments, headers and the row arrays together.
     */
    private final int[] widths = {20, 15, 15, 9, 10, 10, 7, 7, 7};
    /**
     * Text and time columns align left; the three tip columns align right.
     */
    private final int[] alignments = {LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, RIGHT, RIGHT, RIGHT};
    /**
     * Starts on the clocked-in filter so the first load matches the tab that the constructor
     * selects.
     */
    private int filter = FILTER_CLOCKED_IN;
    
    public AttendanceTable(int width, boolean hideAll) {
        super(new BorderLayout());
        Container buttons = new Container(BoxLayout.xCenter());
        Label server = new Label(Selnoto.getResourceBundle().getString("SERVER"));
        Label clockIn = new Label(Selnoto.getResourceBundle().getString("CLOCK_IN"));
        Label clockOut = new Label(Selnoto.getResourceBundle().getString("CLOCK_OUT"));
        Label hoursLabel = new Label(Selnoto.getResourceBundle().getString("HOURS"));
        Label totalHours = new Label(Selnoto.getResourceBundle().getString("TOTAL_HOURS"));
        Label overtimeHours = new Label(Selnoto.getResourceBundle().getString("OVERTIME_HOURS"));
        Label cashTips = new Label(Selnoto.getResourceBundle().getString("CASH_TIPS"));
        Label nonCashTips = new Label(Selnoto.getResourceBundle().getString("NON_CASH_TIPS"));
        Label tipOut = new Label(Selnoto.getResourceBundle().getString("TIP_OUT"));
        // Column order here fixes the order of the row arrays built in fillTable(ArrayList) and of
        // widths and alignments.
        Component[] headers = {
            server,
            clockIn,
            clockOut,
            hoursLabel,
            totalHours,
            overtimeHours,
            cashTips,
            nonCashTips,
            tipOut
        };
        // Cancel closes this view through Utilities; print sends the report request for the
        // current filter.
        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).build();
        SelnotoButton print = SelnotoButton.Builder.print().addActionListener(ev -> print()).build();
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).build();
        
        server.getAllStyles().setFont(font);
        clockIn.getAllStyles().setFont(font);
        clockOut.getAllStyles().setFont(font);
        hoursLabel.getAllStyles().setFont(font);
        totalHours.getAllStyles().setFont(font);
        overtimeHours.getAllStyles().setFont(font);
        cashTips.getAllStyles().setFont(font);
        nonCashTips.getAllStyles().setFont(font);
        tipOut.getAllStyles().setFont(font);
        
        server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        clockIn.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        clockOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        hoursLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        totalHours.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        overtimeHours.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cashTips.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nonCashTips.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        server.setEndsWith3Points(true);
        clockIn.setEndsWith3Points(true);
        clockOut.setEndsWith3Points(true);
        hoursLabel.setEndsWith3Points(true);
        totalHours.setEndsWith3Points(true);
        overtimeHours.setEndsWith3Points(true);
        cashTips.setEndsWith3Points(true);
        nonCashTips.setEndsWith3Points(true);
        tipOut.setEndsWith3Points(true);
        
        // The table is built before the tabs are added because the tab callbacks and fillTable()
        // write into it.
        table = new Table(headers, widths, alignments, width, 0);
        // Multiselect lets several rows be clocked out at once; edit still acts on a single row.
        table.setMultiselectOnly(true);
        table.setCellListener(this);
        table.setSortingEnabled(true);        
        // Columns 1 and 2 hold the clock-in and clock-out times, so they get a time comparator
        // instead of the default one.
        table.setColumnSort(1, Table.timeSort());
        table.setColumnSort(2, Table.timeSort());

        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);
        
        tabs.setName("ATTENDANCE_TABS");
        // With hideAll the first tab is "clocked in", which shifts the tab index used just below.
        if (!hideAll) {
            tabs.add(Selnoto.getResourceBundle().getString("ALL").toUpperCase(), () -> setAll());
        }
        tabs.add(Selnoto.getResourceBundle().getString("CLOCKED_IN").toUpperCase(), () -> setClockedIn());
        tabs.add(Selnoto.getResourceBundle().getString("BREAK").toUpperCase(), () -> setBreak());
        tabs.setFontColor(Utilities.FONT_COLOR);
        // Select the "clocked in" tab, whose index depends on whether the "all" tab is present
        tabs.setSelected(hideAll ? 0 : 1);
        
        clockOutButton.setEnabled(false);
        editButton.setEnabled(false);
        
        buttons.getAllStyles().setMarginTop(margin);
        buttons.add(scrollUp);
        // Clock Out and Edit are placed only for users granted RECONCILE_SCHEDULE; other users get
        // scroll, print and cancel only.
        if (Manager.getUser().isGranted("RECONCILE_SCHEDULE")) {
            buttons.addAll(clockOutButton, editButton);
        }
        buttons.addAll(print, cancel, scrollDown);

        add(BorderLayout.NORTH, tabs);
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttons);
        
        // The first load runs with the clocked-in filter set by the field initialiser.
        fillTable();
    }    

    /**
     * Keeps the "all" tab visible.
     */
    public AttendanceTable(int width) {
        this(width, false);
    }
    
    /**
     * Tab callbacks set the filter, turn Edit off and reload; Edit comes back only when a later
     * cell click selects exactly one row.
     */
    private void setAll() {
        filter = FILTER_ALL;
        editButton.setEnabled(false);
        fillTable();
    }
    
    private void setClockedIn() {
        filter = FILTER_CLOCKED_IN;
        editButton.setEnabled(false);
        fillTable();
    }
    
    private void setBreak() {
        filter = FILTER_BREAKS;
        editButton.setEnabled(false);
        fillTable();
    }
    
    /**
     * Fetches every attendance record and rebuilds the rows under the current filter. The reply is
     * used only when its first mappable is an Attendance; otherwise, or when the request throws,
     * the table keeps its old rows and the error is only logged.
     */
    private void fillTable() {
        try {
            RequestEventMessage request = FormManager.WSSERVICE.getRequest("/ui/attendance");
            if (request.getMappable() instanceof Attendance) {
                fillTable(new ArrayList(request.getMappables()));
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Builds one row of nine labels per record and keeps only the records that pass the filter;
     * each row is keyed by the record id and carries the record so later selection handlers can
     * read it back.
     */
    private void fillTable(ArrayList<Attendance> attendances) {
        ArrayList<Table.RowInfo> rows = new ArrayList();
        // A missing clock-in or clock-out time becomes an empty cell rather than a formatted date.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
        
        for (Attendance attendance : attendances) {
            Label server = new Label(attendance.getUserName());
            Label st = new Label(attendance.getStartTime() != null ? formatter.format(attendance.getStartTime()) : "");
            Label et = new Label(attendance.getEndTime() != null ? formatter.format(attendance.getEndTime()) : "");
            // Hours and tip amounts all go through the same currency formatter.
            Label hoursLabel = new Label(Formatter.formatCurrency(attendance.getHours()));
            Label totalHours = new Label(Formatter.formatCurrency(attendance.getTotalHours()));
            Label overtimeHours = new Label(Formatter.formatCurrency(attendance.getOvertimeHours()));
            Label cashTips = new Label(Formatter.formatCurrency(attendance.getCashTips()));
            Label nonCashTips = new Label(Formatter.formatCurrency(attendance.getNonCashTips()));
            Label tipOut = new Label(Formatter.formatCurrency(attendance.getTipOut()));
            Component[] row = {
                server,
                st,
                et,
                hoursLabel,
                totalHours,
                overtimeHours,
                cashTips,
                nonCashTips,
                tipOut
            };
            
            server.getAllStyles().setFont(font);
            st.getAllStyles().setFont(font);
            et.getAllStyles().setFont(font);
            hoursLabel.getAllStyles().setFont(font);
            totalHours.getAllStyles().setFont(font);
            overtimeHours.getAllStyles().setFont(font);
            cashTips.getAllStyles().setFont(font);
            nonCashTips.getAllStyles().setFont(font);
            tipOut.getAllStyles().setFont(font);
            
            server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            st.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            et.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            hoursLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            totalHours.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            overtimeHours.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            cashTips.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            nonCashTips.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            tipOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            
            server.setEndsWith3Points(true);
            st.setEndsWith3Points(true);
            et.setEndsWith3Points(true);
            hoursLabel.setEndsWith3Points(true);
            totalHours.setEndsWith3Points(true);
            overtimeHours.setEndsWith3Points(true);
            cashTips.setEndsWith3Points(true);
            nonCashTips.setEndsWith3Points(true);
            tipOut.setEndsWith3Points(true);
            
            // Stores the clock-in and clock-out times in epoch milliseconds as the label names,
            // alongside the formatted text shown to the user.
            if (attendance.getStartTime() != null) {
                st.setName(Long.toString(attendance.getStartTime().getTime()));
            }
            if (attendance.getEndTime() != null) {
                et.setName(Long.toString(attendance.getEndTime().getTime()));
            }
            // "All" keeps every record. "Clocked in" keeps records with a start time and no end
            // time. "Breaks" keeps records whose last break has no end time.
            switch (filter){                
                case FILTER_ALL:
                    Table.RowInfo info = new Table.RowInfo(row, String.valueOf(attendance.getId()), attendance);
                    // Overtime takes precedence over the warning, so a record flagged both ways
                    // gets the overtime background only.
                    if (attendance.isOvertime()) {
                        info.setUnselectedBgColor(0xFFB3B3);
                    } else if (attendance.isOvertimeWarning()) {
                        info.setUnselectedBgColor(0xFFFFCC);
                    }
                    rows.add(info);
                    break;
                case FILTER_CLOCKED_IN:
                    if (attendance.getStartTime() != null && attendance.getEndTime() == null) {
                        info = new Table.RowInfo(row, String.valueOf(attendance.getId()), attendance);
                        if (attendance.isOvertime()) {
                            info.setUnselectedBgColor(0xFFB3B3);
                        } else if (attendance.isOvertimeWarning()) {
                            info.setUnselectedBgColor(0xFFFFCC);
                        }
                        rows.add(info);
                    }
                    break;
                case FILTER_BREAKS:
                    // Only the last break is checked. A record whose earlier break was left open
                    // but whose latest break is closed is therefore not listed. Break rows get no
                    // overtime colouring.
                    if (attendance.getBreaks().size() > 0) {
                        Attendance.Break b = attendance.getBreaks().get(attendance.getBreaks().size() - 1);
                        if (b.getEndTime() == null) {
                            Table.RowInfo br = new Table.RowInfo(row, String.valueOf(attendance.getId()), attendance);
                            rows.add(br);
                        }
                    }
                    break;
            }
        }
        // Revalidation after the swap makes the layout pick up the new row set.
        table.fillTable(rows);
        table.revalidate();
    }
    
    /**
     * Enables Clock Out when any selected record has no end time. With several rows selected, the
     * loop disables the button for each ended record until it reaches an open one, then enables
     * and returns. For example, [ended, open] ends enabled and [ended, ended] ends disabled. With
     * no selection the button is off.
     */
    private void toggleClockOut() {
        ArrayList<Attendance> list = new ArrayList();
        for (Table.RowInfo ri : table.getSelectedRows()) {
            list.add((Attendance) ri.getObject());
        }
        if (table.getSelectedRows().size() > 1) {
            for (Attendance att : list) {
                if (att.getEndTime() == null) {
                    clockOutButton.setEnabled(true);
                    return;
                } else {
                    clockOutButton.setEnabled(false);
                }
            }
        } else if (table.getSelectedRows().size() == 1) {
            if (((Attendance) table.getSelectedRows().get(0).getObject()).getEndTime() == null) {
                clockOutButton.setEnabled(true);
            } else {
                clockOutButton.setEnabled(false);
            }
        } else {
            clockOutButton.setEnabled(false);
        }
    }

    /**
     * Editing works on one record, so the button is enabled only for a selection of exactly one
     * row.
     */
    private void toggleEdit() {
        if (table.getSelectedRows().size() == 1) {
            editButton.setEnabled(true);
        } else {
            editButton.setEnabled(false);
        }
    }
    
    /**
     * Posts one clock-out and returns true only on a success status. When the failure status
     * carries a promptForTips map, its deliveryCharges and nonCashTips strings are parsed as longs
     * into the request. The tip dialog then lets the user amend it, and the call repeats with the
     * result for as long as the server keeps prompting. Any exception, including a parse failure,
     * is logged and yields false.
     */
    private boolean  clockOut(ClockOut clockOut, Attendance attendance) {
        boolean result = false;
        try {
            RequestEventMessage message = FormManager.WSSERVICE.postRequest("/ui/attendance/" + attendance.getUserId() + "/clockOut", new Mappable[]{clockOut});
            if (message.getMappable() instanceof Status) {
                Status status = (Status) message.getMappable();
                if (status.isSuccess()) {
                    result = true;
                } else  if (status.getStatus() instanceof MappableMap) {
                    MappableMap mappable = (MappableMap) status.getStatus();
                    Map map =  mappable.getMap();
                    if (map.get("promptForTips") != null) {
                        HashMap tips = (HashMap) map.get("promptForTips");
                        clockOut.setDeliveryCharges(Long.parseLong((String) tips.get("deliveryCharges")));
                        clockOut.setNonCashTips(Long.parseLong((String) tips.get("nonCashTips")));
                        clockOut = ClockOutTips.show(attendance.getUserName(), clockOut);
                        result =  clockOut(clockOut, attendance);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return result;
    }

    /**
     * Clocks out every selected row, each with a new request dated now and carrying that record's
     * stored tips. Results are collected per record for the summary.
     */
    private void clockOut() {
        String failed = "";
        String success ="";
        // Nothing selected means no spinner, no close and no notification.
        if (table.getSelectedRows().isEmpty()) {
            return;
        }
        Map<Attendance, Boolean> results = new HashMap();
        AsyncModal.showProcessing();
        try {
            ClockOut clockOut;
            for (Table.RowInfo info : table.getSelectedRows()) {
                Attendance attendance = (Attendance) info.getObject();
                clockOut = new ClockOut();
                clockOut.setDate(new Date());
                clockOut.setCashTips(attendance.getCashTips());
                clockOut.setNonCashTips(attendance.getNonCashTips());
                clockOut.setTipOut(attendance.getTipOut());
                boolean result = clockOut(clockOut, attendance);
                results.put(attendance, result);
            }
        } finally {
            AsyncModal.disposeProcessing();
            Utilities.close(this);
            // The results map is a HashMap, so the order of names in each list is not fixed.
            for (Map.Entry<Attendance, Boolean> temp : results.entrySet()) {
                String empl = temp.getKey().getUserName();
                if (Boolean.TRUE.equals(temp.getValue())) {
                    // The separator is added only once a name is already present. Results A=true,
                    // B=false, C=true give success "A, C" and failed "B" (order may vary).
                    success = success.isEmpty() ? success : success + ", ";
                    success += empl;
                } else {
                    failed = failed.isEmpty() ? failed : failed + ", ";
                    failed += empl;
                }
            }
            // Failures are shown first, and successes get a separate notification; either is
            // skipped when its list is empty.
            if (!failed.isEmpty()) {
                String text = Selnoto.getResourceBundle().getString("CLOCK_OUT_FAILURE_LIST", new String[]{failed});
                new Notification(Selnoto.getResourceBundle().getString("ATTENDANCE"), text).show();
            }
            if (!success.isEmpty()) {
                String text = Selnoto.getResourceBundle().getString("CLOCK_OUT_SUCCESS_LIST", new String[]{success});
                new Notification(Selnoto.getResourceBundle().getString("ATTENDANCE"), text).show();
            }
        }
    }

    /**
     * Opens the editor on the first selected row, which is the only one when Edit is enabled. A
     * null result from the editor sends nothing. Otherwise the record is PUT, and the table is
     * rebuilt from the returned list under the current filter. Errors are only logged.
     */
    private void edit() {
        if (!table.getSelectedRows().isEmpty()) {
            Attendance att = (Attendance) table.getSelectedRows().get(0).getObject();
            att = AttendanceEdit.show(att);
            if (att != null) {
                try {
                    RequestEventMessage message = FormManager.WSSERVICE.putRequest("/ui/attendance", att);
                    if (message.getMappable() instanceof Attendance) {
                        fillTable(new ArrayList(message.getMappables()));
                    }

                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    /**
     * Maps the filter to a report name by array position, so filter 1 requests "clockedIn". The
     * reply is not read.
     */
    private void print() {
        try {
            FormManager.WSSERVICE.getRequest("/ui/attendance/print/" + new String[]{"all", "clockedIn", "breaks"}[filter]);
        } catch (Exception e) {
            Log.e(e);
        }

    }

    /**
     * Ignores which cell was clicked and recomputes both buttons from the whole current selection
     * after every click.
     */
    @Override
    public void onCellClicked(Table.RowInfo row, int colNum, ArrayList<Table.RowInfo> rows) {
        toggleClockOut();
        toggleEdit();

    }
    
    /**
     * Opens the table in a modal sized at 95% of the available width and height, with the content
     * width taken from the same percentage.
     */
    public static void show(boolean hideAll) {
        AttendanceTable table = new AttendanceTable(Modal.getContentWidthFromPercentage(.95f), hideAll);
        new Modal(Selnoto.getResourceBundle().getString("ATTENDANCE"), table).show(95, 95);
    }
    
    /**
     * Shows all three tabs.
     */
    public static void show() {
        show(false);
    }
    
}
