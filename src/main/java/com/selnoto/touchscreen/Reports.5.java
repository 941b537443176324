package com.selnoto.touchscreen;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Builders that return a report as a list of text lines laid out for a given printer width. Every
 * report lists only orders owned by the given server and skips future orders.
 */
public abstract class Reports extends com.selnoto.Reports {

    /**
     * Lists the server's orders created at or after since (all orders when since is null), then
     * every non-void payment on them with gratuity, tip, cash back and totals.
     */
    public static ArrayList<String> getServerDetailReport(Store store, OrderManager orderManager, User server, Date since, int offset, int width) {
        String localeCountry = Selnoto.getResourceBundleLocale();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mma");
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> lines = new ArrayList<String>();
        // Filled during the order pass so the payment section can follow the order list, in the
        // same order.
        Vector<com.selnoto.Payment> payments = new Vector<com.selnoto.Payment>();

        Vector<com.selnoto.Attendance> attendance = store.getAttendanceVector(server);
        // Only the first attendance entry is checked. Its start is compared with since to tell a
        // clock-in report from a custom one.
        Date clockInDate = attendance.size() > 0 ? ((Attendance) attendance.elementAt(0)).getFinalStart() : null;

        addTitle(lines, " SERVER DETAIL REPORT ", '-', 24, offset, width);
        // A null since, or one equal to the store's open time, is titled as since last open.
        if(since != null && !since.equals(store.getOpenedOn())) {
            if(clockInDate != null && since.equals(clockInDate)) {
                addTitle(lines, " SINCE LAST CLOCKIN ", '-', 22, offset, width);
            } else {
                addTitle(lines, " SINCE CUSTOM DATE ", '-', 21, offset, width);
            }
        } else {
            addTitle(lines, " SINCE LAST OPEN ", '-', 19, offset, width);
        }
        lines.add(""); 
        if(since != null) {
            lines.add("FROM: " + sdf1.format(since));
        }
        lines.add("  TO: " + sdf1.format(new Date()));
        lines.add("");
        lines.add("Server: " + server.getName());
        lines.add("");
        lines.add("OPEN (*) AND CLOSED ORDERS");
        lines.add("");
        // Below 56 columns each row takes two lines; at 56 or more it fits the fixed 52-character
        // layout.
        if(width < 56) {
            addLine(lines, "NAME", "ID", 0, width, offset, width);
            addLine(lines, "  TIME", "TOTAL  ", 0, width, offset, width);
        } else {
            lines.add("NAME           ID         TIME                 TOTAL");
        }
        lines.add(Formatter.rpad("", '-', width));
        
        boolean cashBack = false;
        Enumeration e = orderManager.getOrders();
        while(e.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) e.nextElement();
            // The comparison is inclusive, so an order created exactly at since is included.
            if(!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(server) && (since == null || since.getTime() <= order.getLocalCreated())) {
                if(width < 56) {
                    addLine(lines, order.getName(), Long.toString(order.getId()), 0, width, offset, width);                    
                    addLine(lines, "  " + sdf.format(new Date(order.getLocalCreated())), order.getTotal(), 2, width, offset, width);
                } else {
                    lines.add(Formatter.rpad(Formatter.rpad(order.getName(), ' ', 14) + " " + Formatter.rpad(Long.toString(order.getId()), ' ', 10) + " " +
                            sdf.format(new Date(order.getLocalCreated())) + " " +
                            Formatter.lpad(Formatter.formatAmount(order.getTotal()), ' ', 9), ' ', 52));
                }
                // Void payments are dropped here, so they are neither listed nor totaled.
                for(com.selnoto.Payment p : order.getPayments()) {
                    if(!p.isVoid()) {
                        payments.add(p);
                        // payment type 1 carries no cash back
                        if(p.getType() != 1 && p.getChange() != 0) {
                            cashBack = true;
                        }
                    }
                }
            }
        }

        lines.add("");
        lines.add("");
        addTitle(lines, "PAYMENTS", ' ', 8, offset, width);
        lines.add("");
        if(width < 56) {
            addLine(lines, "ORDER ID", "TYPE", 0, width, offset, width);
            lines.add(Formatter.lpad("GRATUITY       TIP     TOTAL  ", ' ', width));
        } else {
            lines.add("ORDER ID   TYPE         GRATUITY       TIP     TOTAL");
        }
        // The cash back header appears only when at least one listed payment will print a cash
        // back line.
        if(cashBack) {
            // 40 spaces plus the label make 52 characters, matching the dash rule below.
            lines.add("                                        CASH BACK   ");
        }
        lines.add("----------------------------------------------------");
        
        long totalGratuity = 0;
        long totalTip = 0;
        long totalGratuityPlusTip = 0;
        long totalCashBack = 0;
        long total = 0;
        
        for(com.selnoto.Payment p : payments) {
            // amounts of orders of type -9 are counted negative
            boolean voidOrder = p.getOrder().getType() == -9;
            long gratuity = p.getGratuity();
            if(voidOrder) {
                gratuity = -gratuity;
            }
            long tip = p.getTip();
            if(voidOrder) {
                tip = -tip;
            }
            // Type 1 change is forced to zero, consistent with the cashBack check above.
            long change = p.getType() == 1 ? 0 : p.getChange();
            if(voidOrder) {
                change = -change;
            }
            long paymentTotal = p.getTotal();
            if(voidOrder) {
                paymentTotal = -paymentTotal;
            }
            
            // Add cash back to the payment total
            paymentTotal += change;
            
            totalTip += tip;
            totalGratuity += gratuity;
            // Summed per payment, so it always equals totalGratuity + totalTip.
            totalGratuityPlusTip += tip + gratuity;
            totalCashBack += change;
            // For example, a payment total of 2000 with change of 500 adds 2500; on a type -9
            // order it adds -2500.
            total += paymentTotal;

            if(width < 56) {
                addLine(lines, Long.toString(p.getOrder().getId()), Payment.getLabel(store, p.getType(), localeCountry), 0, width, offset, width);                
                lines.add(Formatter.lpad(Formatter.lpad(Formatter.formatAmount(gratuity), ' ', 9) + " " +
                    Formatter.lpad(Formatter.formatAmount(tip), ' ', 9) + " " +
                    Formatter.lpad(Formatter.formatAmount(paymentTotal), ' ', 9) + "  ", ' ', width));
            } else {
                lines.add(Formatter.rpad(Long.toString(p.getOrder().getId()), ' ', 10) + " " +
                    Formatter.rpad(Payment.getLabel(store, p.getType(), localeCountry), ' ', 11) + " " +
                    Formatter.lpad(Formatter.formatAmount(gratuity), ' ', 9) + " "  +
                    Formatter.lpad(Formatter.formatAmount(tip), ' ', 9) + " " +
                    Formatter.lpad(Formatter.formatAmount(paymentTotal), ' ', 9));
            }
            if(change != 0) {
                // Padding to 49 plus three trailing spaces gives 52 characters, so the amount sits
                // under the cash back header whatever the width.
                lines.add(Formatter.lpad(Formatter.formatAmount(change), ' ', 49) + "   ");
            }
        }
        
        lines.add("");
        addLine(lines, "Total Gratuity", totalGratuity, 0, 33, offset, width);
        addLine(lines, "Total Tip", totalTip, 0, 33, offset, width);
        addLine(lines, "Total Gratuity + Tip", totalGratuityPlusTip, 0, 33, offset, width);
        addLine(lines, "Cash Back Total", totalCashBack, 0, 33, offset, width);
        addLine(lines, "Payment Total", total, 0, 33, offset, width);
        lines.add("");
        lines.add("------ END OF REPORT ------");
        return lines;
    }
    
    /**
     * Lists the server's orders whose total is zero, with no time filter. When none match, it
     * returns an empty list rather than a header-only report.
     */
    public static ArrayList<String> getServerZeroedOrdersReport(Store store, OrderManager orderManager, User server, int offset, int width) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mma");
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> lines = new ArrayList<String>();

        addTitle(lines, " SERVER ZEROED ORDERS REPORT ", '-', 31, offset, width);
        addTitle(lines, " SINCE LAST OPEN ", '-', 19, offset, width);
        lines.add(""); 
        lines.add("  TO: " + sdf1.format(new Date()));
        lines.add("");
        lines.add("Server: " + server.getName());
        lines.add("");
        addLine(lines, "NAME", "OPENED", 0, width, offset, width);
        addLine(lines, "  ID", "CLOSED  ", 0, width, offset, width);
        lines.add(Formatter.rpad("", '-', width));
        
        Enumeration e = orderManager.getOrders();
        boolean empty = true;
        while(e.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) e.nextElement();
            if(!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(server) && order.getTotal() == 0) {
                addLine(lines, order.getName(), sdf.format(new Date(order.getLocalCreated())), 0, width, offset, width);    
                // An order with no close date prints a blank closed column.
                addLine(lines, "  " + Long.toString(order.getId()), order.getCloseDate() == null ? "" : sdf.format(order.getCloseDate()), 2, width, offset, width);                    
                empty = false;
            }
        }

        lines.add("");
        lines.add("------ END OF REPORT ------");
        
        if(empty) {
            // Clearing here drops the header and footer too, so callers can test for an empty list
            // to skip printing.
            lines.clear();
        }
        return lines;
    }

    /**
     * Same selection and totals as the detail report, but limited to non-void card payments (type
     * 2). Each card payment is listed by reference number, last four digits and card type.
     */
    public static ArrayList<String> getServerCreditCardReport(Store store, OrderManager orderManager, User server, Date since, int offset, int width) {
        String localeCountry = Selnoto.getResourceBundleLocale();
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> lines = new ArrayList<String>();
        Vector<com.selnoto.Payment> payments = new Vector<com.selnoto.Payment>();

        Date clockInDate = null;
        Vector<com.selnoto.Attendance> attendance = store.getAttendanceVector(server);
        if(attendance.size() > 0) {
            clockInDate = ((Attendance) attendance.elementAt(0)).getFinalStart();
        }
        
        // The titles here are fixed strings rather than addTitle calls, so they are not centred to
        // width.
        lines.add("------ SERVER CREDIT CARD REPORT ------");
        if(since != null && !since.equals(store.getOpenedOn())) {
            if(clockInDate != null && since.equals(clockInDate)) {
                lines.add("------- SINCE LAST CLOCKIN -------");
            } else {
                lines.add("-------- SINCE CUSTOM DATE -------");
            }
        } else {
            lines.add("-------- SINCE LAST OPEN ---------");
        }
        lines.add(""); 
        if(since != null) {
            lines.add("FROM: " + sdf1.format(since));
        }
        lines.add("  TO: " + sdf1.format(new Date()));
        lines.add("");
        lines.add("Server: " + server.getName());
        lines.add("");

        boolean cashBack = false;
        Enumeration e = orderManager.getOrders();
        while(e.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) e.nextElement();
            if(!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(server) && 
                    (since == null || since.getTime() <= order.getLocalCreated())) {
                for(com.selnoto.Payment p : order.getPayments()) {
                    // only card payments (type 2)
                    if(p.getType() == 2 && !p.isVoid()) {
                        payments.add(p);
                        if(p.getType() != 1 && p.getChange() != 0) {
                            cashBack = true;
                        }
                    }
                }
            }
        }

        // Narrow layout puts reference, last four digits and card type on one line and the amounts
        // on the next.
        if(width < 56) {
            lines.add(Formatter.rpad("REF#    LAST4 TYPE", ' ', width));
            lines.add(Formatter.lpad("GRATUITY       TIP     TOTAL", ' ', width));
            if(cashBack) {
                lines.add(Formatter.lpad("CASH BACK      ", ' ', width));
            }
            lines.add(Formatter.rpad("", '-', width));
        } else {
            // The 56-character header and rule match the wide row: 10+1+4+1+10+1+9+1+9+1+9.
            lines.add("REF#      LAST4 TYPE        GRATUITY       TIP     TOTAL");
            if(cashBack) {
                lines.add("                                         CASH BACK      ");
            }
            lines.add("--------------------------------------------------------");
        }
        
        long totalGratuity = 0;
        long totalTip = 0;
        long totalGratuityPlusTip = 0;
        long totalCashBack = 0;
        long total = 0;
        
        for(com.selnoto.Payment p : payments) {
            // As in the detail report, amounts on type -9 orders count negative.
            boolean voidOrder = p.getOrder().getType() == -9;
            long gratuity = p.getGratuity();
            if(voidOrder) {
                gratuity = -gratuity;
            }
            long tip = p.getTip();
            if(voidOrder) {
                tip = -tip;
            }
            long change = p.getType() == 1 ? 0 : p.getChange();
            if(voidOrder) {
                change = -change;
            }
            long paymentTotal = p.getTotal();
            if(voidOrder) {
                paymentTotal = -paymentTotal;
            }
            
            // Add cash back to the payment total
            paymentTotal += change;
            
            totalTip += tip;
            totalGratuity += gratuity;
            totalGratuityPlusTip += tip + gratuity;
            totalCashBack += change;
            total += paymentTotal;

            if(width < 56) {
                lines.add(Formatter.rpad(Formatter.rpad(p.getReferenceNumber(), ' ', 10) + " " + 
                        Formatter.lpad(p.getLast4Digits(), ' ', 4) + " " +
                        Formatter.rpad(Payment.getCardTypeLabel(p.getCardType(), localeCountry), ' ', 10), ' ', width));
                lines.add(Formatter.lpad(Formatter.lpad(Formatter.formatAmount(gratuity), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(tip), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(paymentTotal), ' ', 9), ' ', width));
            } else {
                lines.add(Formatter.rpad(p.getReferenceNumber(), ' ', 10) + " " +
                    Formatter.lpad(p.getLast4Digits(), ' ', 4) + " " +
                    Formatter.rpad(Payment.getCardTypeLabel(p.getCardType(), localeCountry), ' ', 10) + " " +
                    Formatter.lpad(Formatter.formatAmount(gratuity), ' ', 9) + " "  +
                    Formatter.lpad(Formatter.formatAmount(tip), ' ', 9) + " " +
                    Formatter.lpad(Formatter.formatAmount(paymentTotal), ' ', 9));
            }
            
            if(change != 0) {
                // Right-aligned to width - 6 plus six spaces, so the line is exactly width
                // characters long.
                lines.add(Formatter.lpad(Formatter.formatAmount(change), ' ', width - 6) + "      ");
            }
        }

        lines.add("");
        // The totals lines are laid out at 33 columns, whatever the report width.
        addLine(lines, "Total Gratuity", totalGratuity, 0, 33, offset, width);
        addLine(lines, "Total Tip", totalTip, 0, 33, offset, width);
        addLine(lines, "Total Gratuity + Tip", totalGratuityPlusTip, 0, 33, offset, width);
        addLine(lines, "Cash Back Total", totalCashBack, 0, 33, offset, width);
        addLine(lines, "Payment Total", total, 0, 33, offset, width);
        lines.add("");
        lines.add("------ END OF REPORT ------");
        return lines;
    }
}
