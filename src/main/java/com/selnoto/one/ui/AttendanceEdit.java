/*
 * Edits one attendance record. Clock-in time is always editable; records with an end time also get
 * clock-out, cash tips, a read-only non-cash tips field and tip out. show() builds the editor
 * inside a Modal and then asks getAttendance() for the outcome. ok() checks the times against the
 * record's breaks and, if they pass, marks the editor submitted and closes it. getAttendance()
 * writes changed values back into the same Attendance object and returns it, or returns null when
 * nothing was submitted or nothing changed.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Attendance;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class AttendanceEdit extends Container {
    
    private boolean submitted;
    /**
     * The clock-in picker accepts years from 50 before to 50 after the current year.
     */
    private TimeDateSelector clkInSelector = new TimeDateSelector(Calendar.getInstance().get(Calendar.YEAR) - 50, Calendar.getInstance().get(Calendar.YEAR) + 50, true);
    /**
     * True when the record already has an end time; this decides whether the clock-out and tip
     * fields exist.
     */
    private boolean clockOut;
    private TimeDateSelector clkOutSelector;
    private SelnotoInput cashTipsInput;
    private SelnotoInput nonCashTipsInput;
    private SelnotoInput tipOutInput;
    private Attendance attendance;
    
    private AttendanceEdit(Attendance attendance) {        
        super(new BorderLayout());

        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(e -> ok()).build();
        // Cancel closes without setting submitted, so getAttendance returns null.
        SelnotoButton close = SelnotoButton.Builder.cancel().addActionListener(e -> Utilities.close(this)).build();
        TableLayout tl = new TableLayout(clockOut ? 6 : 2, 2);
        Container buttons = BoxLayout.encloseXCenter(close, ok);
        Container content = new Container(tl);
        Font font = Utilities.font(Configuration.getFontSize());
        Label user = new Label(attendance.getUserName());
        Label clkIn = new Label(Selnoto.getResourceBundle().getString("CLOCK_IN") + ": ");
        clockOut = attendance.getEndTime() != null;
            
        setSameSize(ok, close);
        tl.setGrowHorizontally(true);
        user.getAllStyles().setFont(font);
        clkIn.getAllStyles().setFont(font);
        user.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        clkIn.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        clkInSelector.setDate(attendance.getStartTime());
                
        // Fills a two-column table: the user name beside an empty cell, then the clock-in label
        // and picker. The clock-out branch appends four more label and input rows.
        content.add(user).add("").add(clkIn).add(clkInSelector);

        if(clockOut) {
            Label clkOut = new Label(Selnoto.getResourceBundle().getString("CLOCK_OUT") + ": ");
            Label cashTips = new Label(Selnoto.getResourceBundle().getString("CASH_TIPS") + ": ");
            Label nonCashTips = new Label(Selnoto.getResourceBundle().getString("NON_CASH_TIPS") + ": ");
            Label tipOut = new Label(Selnoto.getResourceBundle().getString("TIP_OUT") + ": ");
            
            clkOut.getAllStyles().setFont(font);
            cashTips.getAllStyles().setFont(font);
            nonCashTips.getAllStyles().setFont(font);
            tipOut.getAllStyles().setFont(font);
            
            clkOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            cashTips.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            nonCashTips.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            tipOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            
            clkOutSelector = new TimeDateSelector(attendance.getEndTime(), Calendar.getInstance().get(Calendar.YEAR) - 50, Calendar.getInstance().get(Calendar.YEAR) + 50, true);            
            cashTipsInput = new SelnotoInput(Selnoto.getResourceBundle().getString("CASH_TIPS"), attendance.getCashTips());            
            // Non-cash tips are shown but disabled, and getAttendance never writes them back.
            nonCashTipsInput = new SelnotoInput("", attendance.getNonCashTips());            
            tipOutInput = new SelnotoInput(Selnoto.getResourceBundle().getString("TIP_OUT"), attendance.getTipOut());
            nonCashTipsInput.setEnabled(false);
            content.add(clkOut).add(clkOutSelector).add(cashTips).add(cashTipsInput).add(nonCashTips).add(nonCashTipsInput).add(tipOut).add(tipOutInput);            
        }    
        
        add(BorderLayout.CENTER, content);
        add(BorderLayout.SOUTH, buttons);
    
        this.attendance = attendance;
    }
    
    /**
     * Clock-in must come before clock-out when there is one, no break may start before clock-in,
     * and no break may end after clock-out. The scan stops at the first offending break and shows
     * a single message. For example, a clock-in at 09:00 with a break starting at 08:30 reports
     * the clock-in message.
     */
    @SuppressWarnings("ResultOfObjectAllocationIgnored")
    private void ok() {
        long in = clkInSelector.getDate().getTime();
        // Without a clock-out, out stays 0 and is never compared, because the break end check also
        // requires clockOut.
        long out = clockOut ? clkOutSelector.getDate().getTime() : 0;
        boolean valid = true;
        if(!clockOut || in < out) {
            boolean breakEndTime = false;
            boolean breakStartTime = false;
            Iterator<Attendance.Break> breaks = attendance.getBreaks().iterator();
            while(breaks.hasNext()) {
                Attendance.Break briak = breaks.next();
                Date from = briak.getStartTime();
                Date to = briak.getEndTime();
                if(from != null && briak.getStartTime().getTime() < in) {
                    breakStartTime = true;
                    break;
                }
                if(to != null) {                    
                    long outTime = briak.getEndTime().getTime();
                    if(clockOut && outTime > out) {
                        breakEndTime = true;
                        break;
                    }
                }    
            }                
            if(breakStartTime) {
                valid = false;                
                new Notification(Selnoto.getResourceBundle().getString("MESSAGE"), Selnoto.getResourceBundle().getString("CLOCK_IN_NEEDS_TO_BE_BEFORE_EARLIEST_BREAK_START")).show();            
            } else if(breakEndTime) {
                valid = false;                
                new Notification(Selnoto.getResourceBundle().getString("MESSAGE"), Selnoto.getResourceBundle().getString("CLOCK_OUT_NEEDS_TO_BE_AFTER_LATEST_BREAK_END")).show();            
            }    
        } else {
            new Notification(Selnoto.getResourceBundle().getString("MESSAGE"), Selnoto.getResourceBundle().getString("CLOCK_IN_NEEDS_TO_BE_BEFORE_CLOCK_OUT")).show();            
            valid = false;
        }    
        // Only an edit that passes the checks marks the editor submitted before closing it.
        if(valid) {
            submitted = true;
            Utilities.close(this);
        }
    }
    
    /**
     * Compares times to the millisecond and tip amounts exactly, and sets the record's value for
     * each one that differs. Returns null when the editor was not submitted or every value
     * matches.
     */
    private Attendance getAttendance() {
        if(submitted) {
            boolean changed = false;            
            Date in = clkInSelector.getDate();
            if(in.getTime() != attendance.getStartTime().getTime()) {
                attendance.setStartTime(in);
                changed = true;
            }
            if(clockOut) {
                Date out = clkOutSelector.getDate();
                long cashTips = cashTipsInput.getAmount();
                long tipOut = tipOutInput.getAmount();
                if(out.getTime() != attendance.getEndTime().getTime()) {
                    attendance.setEndTime(out);
                    changed = true;
                }
                if(cashTips != attendance.getCashTips()) {
                    attendance.setCashTips(cashTips);
                    changed = true;
                }
                if(tipOut != attendance.getTipOut()) {
                    attendance.setTipOut(tipOut);
                    changed = true;
                }
            }
            if(changed) {
                return attendance;
            }        
        }
        return null;
    }

    /**
     * Reads the result once Modal.show returns. A null result means the edit was cancelled or left
     * every value unchanged.
     */
    public static Attendance show(Attendance attendance) {
        AttendanceEdit edit = new AttendanceEdit(attendance);
        new Modal(Selnoto.getResourceBundle().getString("EDIT"), edit).show();
        return edit.getAttendance();
    }    
    
}
