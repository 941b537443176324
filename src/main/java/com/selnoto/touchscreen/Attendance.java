/*
 * Time-clock attendance record for one user at one store, extended with change tracking and
 * receipt printing. The tip and disabled setters raise the inherited updated flag only on a real
 * change, and resetUpdated clears it. print chooses a clock-in or clock-out receipt from the
 * clocked-in state and store parameters, and reports failures through a Status instead of
 * throwing. log and print(PrintStream) write a plain-text dump of the record.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

public class Attendance extends com.selnoto.Attendance implements SettableId {
    
    protected Attendance() {
    }
    
    public Attendance(Store store, User user) {
        super(store, user);
    }
    
    public Attendance(Store store, User user, long id) {
        this(store, user);
        this.id = id;
    }

    /**
     * An id of -1 is ignored, and the current id stays in place.
     */
    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    @Override
    public String toString() {
        return getName();
    }
    
    /**
     * Clears the change flag that the overridden setters below raise.
     */
    public void resetUpdated() {
        updated = false;
    }
    
    /**
     * A zero argument is ignored, so zero never replaces a stored amount. Otherwise the flag is
     * raised only when the amount differs. The next two setters follow the same rule.
     */
    @Override
    public void setCashTips(long cashTips) {
        if(cashTips != 0 && this.cashTips != cashTips) {
            this.cashTips = cashTips;
            updated = true;
        }
    }
    
    @Override
    public void setNonCashTips(long nonCashTips) {
        if(nonCashTips != 0 && this.nonCashTips != nonCashTips) {
            this.nonCashTips = nonCashTips;
           updated = true;
        }
    }
    
    @Override
    public void setTipOut(long tipOut) {
        if(tipOut != 0 && this.tipOut != tipOut) {
            this.tipOut = tipOut;
            updated = true;
        }
    }
    
    /**
     * Acts only on a change from null to non-null or back. For example, setting a date over null
     * stores it, but a second date set afterward leaves the first in place.
     */
    @Override
    public void setDisabled(Date disabled) {
        if((disabled != null && this.disabled == null) || (disabled == null && this.disabled != null)) {
            this.disabled = disabled;
            updated = true;
        }
    }
    
    /**
     * Null and equal dates are ignored, and unlike the setters above this one never raises the
     * change flag.
     */
    @Override
    public void setDateUpdated(Date dateUpdated) {
        if(dateUpdated != null && (this.dateUpdated == null || !this.dateUpdated.equals(dateUpdated))) {
            this.dateUpdated = dateUpdated;
        }
    }
    
    /**
     * Takes the printer connection type and URL from the application configuration.
     */
    public void print(Store store, Status status) {
        print(store, Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl(), status);
    }
    
    /**
     * A receipt prints only when its store parameter parses as true; Boolean.parseBoolean turns a
     * missing or any other value into false. On error, a localized message and the exception are
     * put on status and logged, not thrown. The connection is closed in finally, and a failure
     * there is only logged.
     */
    public void print(Store store, String connectionType, String url, Status status) {
        if(isClockedIn()) {
            if(Boolean.parseBoolean(store.getParam("PRINT_CLOCK_IN_RECEIPT"))) {
                PrinterConnection conn = new PrinterConnection();
                try {
                    conn.connect(connectionType, url);
                    OutputStream os = conn.getOutputStream();
                    com.selnoto.device.Printer receiptPrinter = conn.getPrinter();
                    Receipt.printClockIn(receiptPrinter, os, store, this, getFinalStart(), Configuration.getReceiptPrinterTrailingBlankLines(), Configuration.getReceiptPrinterCharsPerLine());
                } catch (Exception ex) {
                    String message = Selnoto.getResourceBundle().getString("PRINT_RECEIPT_ERROR");
                    Log.e(ex);
                    status.setMessage(message);
                    status.setException(ex);
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }
        } else {
            if(Boolean.parseBoolean(store.getParam("PRINT_CLOCK_OUT_RECEIPT"))) {
                PrinterConnection conn = new PrinterConnection();
                // Net sales are computed once, before connecting, so the optional copy shows the
                // same figure as the first receipt.
                long netSales = store.getNetSales(this);
                try {
                    conn.connect(connectionType, url);
                    OutputStream os = conn.getOutputStream();
                    com.selnoto.device.Printer receiptPrinter = conn.getPrinter();
                    Receipt.printClockOut(receiptPrinter, os, store, this, netSales, Configuration.getReceiptPrinterTrailingBlankLines(), Configuration.getReceiptPrinterCharsPerLine());
                    // When the copy parameter is true, a second identical receipt prints over the
                    // same connection.
                    if(Boolean.parseBoolean(store.getParam("PRINT_CLOCK_OUT_RECEIPT_COPY"))) {
                        Receipt.printClockOut(receiptPrinter, os, store, this, netSales, Configuration.getReceiptPrinterTrailingBlankLines(), Configuration.getReceiptPrinterCharsPerLine());
                    }
                } catch (Exception ex) {
                    String message = Selnoto.getResourceBundle().getString("PRINT_RECEIPT_ERROR");
                    Log.e(ex);
                    status.setMessage(message);
                    status.setException(ex);
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }
        }
            
    }
    
    /**
     * Renders print(PrintStream) into an in-memory buffer and logs it as one entry.
     */
    public void log() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        print(new PrintStream(baos));
        Log.p(baos.toString()); 
    }
    
    /**
     * Start and end times, and each break's times, are written only when non-null. The break
     * section appears only when there is at least one break.
     */
    public void print(PrintStream ps) {
        ps.println("************ Attendance: " + getUser().getName() + " ************");
        ps.println("ID:            " + getId());
        ps.println("RemoteID:      " + getRemoteId());
        ps.println("Non Cash Tips: " + Formatter.formatAmount(getNonCashTips()));
        if(getFinalStart() != null) {
            ps.println("Start:         " + getFinalStart().toString());
        }
        if(getFinalEnd()!= null) {
            ps.println("End:           " + getFinalEnd().toString());
        }
        if(getBreakCount() > 0) {
            ps.println("Breaks:");
            for (Break b : getBreaks()) {
                if(b.getFinalStart()!= null) {
                    ps.println("   Start:      " + b.getFinalStart().toString());
                }
                if(b.getFinalEnd()!= null) {
                    ps.println("   End:        " + b.getFinalEnd().toString());
                }
            }
        }
    }

    /**
     * Equality is identity, so two instances with the same id compare unequal.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }


}
