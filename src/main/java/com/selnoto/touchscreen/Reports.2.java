package com.selnoto.touchscreen;
import com.selnoto.CashInOutDeposit;
import com.selnoto.StoreLoyaltyHistory;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Touchscreen report builders. Each method returns the report as plain text lines, laid out for
 * the given widths.
 */
public abstract class Reports extends com.selnoto.Reports {
    /**
     * Per-group accumulator. quantity is stored as an int but read back as a long. The fields have
     * no setters here, so they are filled from this package or from subclasses.
     */
    public static class RecipeGroupTotal {
        protected String name;
        protected int quantity;
        protected long total;
        protected long compTotal;

        public String getName() {
            return name;
        }
        public long getQuantity() {
            return quantity;
        }
        public long getTotal() {
            return total;
        }

        public long getCompTotal() {
            return compTotal;
        }
    }    

    /**
     * Builds the sales-by-group block. width sizes only the top rule; everything else uses width1.
     * total selects the after-comp variant: comps are subtracted per group and the Comp Total line
     * is left out.
     */
    public static ArrayList<String> getSalesByGroupReport(TreeMap break1, Long compTotal,
                                                          Long discountsTotal, int width, int width1, boolean total) {
        ArrayList<String> l = new ArrayList<String>();
        l.add(Formatter.rpad("", '=', width));
        l.add("");
        l.add(Formatter.center("SALES BY GROUP" + (total ? " AFTER COMP" : ""), ' ', width1));
        int count = 0;
        // itemsTotal sums the raw group totals before comps, even in the after-comp report. It is
        // the base for every percentage.
        long itemsTotal = 0;
        for(Iterator it = break1.values().iterator(); it.hasNext();) {
            RecipeGroupTotal v = (RecipeGroupTotal) it.next();
            itemsTotal += v.getTotal();
            count += v.getQuantity();
        }
        // Below 56 columns the header is built from width1. At 56 or more, the fixed 56-character
        // header is used.
        if(width1 < 56) {
            l.add(Formatter.rpad("", '-', width1));
            l.add(Formatter.rpad("Group", ' ', width1));
            l.add(Formatter.lpad("Qty        Total    Pct", ' ', width1));
            l.add(Formatter.rpad("", '-', width1));
        } else {
            l.add("--------------------------------------------------------");
            l.add("Group                            Qty        Total    Pct");
            l.add("--------------------------------------------------------");
        }
        // The map is a TreeMap, so rows come out sorted by group name. Keys must be Strings and
        // values RecipeGroupTotal.
        for(Iterator it = break1.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            RecipeGroupTotal v = (RecipeGroupTotal) break1.get(name);
            String t;
            if(width1 < 56) {
                // narrow layout: group name on its own line, figures on the next
                l.add(Formatter.rpad(name, ' ', width1));
                // Narrow row: the quantity is padded to width1 - 20, leaving 20 columns for " " +
                // 12 + " " + 6.
                t = Formatter.lpad(Long.toString(v.getQuantity()), ' ', width1 - 20);
            } else {
                // Wide row: the name takes width1 - 27 columns. The remaining 1+6+1+12+1+6 = 27
                // columns hold quantity, total and percent, so the row is exactly width1 wide.
                t = Formatter.rpad(name, ' ', width1 - 27) + " " +
                        Formatter.lpad(Long.toString(v.getQuantity()), ' ', 6);
            }
            t += " " + Formatter.lpad(Formatter.formatAmount(v.getTotal() - (total ? v.getCompTotal() : 0)), ' ', 12);
            // Percent share in hundredths of a percent, using integer division that truncates. For
            // example, a group at 2500 of an itemsTotal of 10000 gives 2500 * 10000 / 10000 =
            // 2500, which is 25.00 percent. The zero check avoids dividing by zero when no group
            // has sales.
            t += " " + Formatter.lpad(Formatter.formatAmount(itemsTotal == 0 ? 0 : Formatter.parseAmount(Long.toString((v.getTotal() - (total ? v.getCompTotal() : 0)) * 10000 / itemsTotal))), ' ', 6);
            l.add(t);
        }
        l.add(Formatter.rpad("", '-', width1));
        // The Total row always uses the wide split: width1 - 27 + 1 + 6 + 20 = width1.
        String t = Formatter.rpad("Total", ' ', width1 - 27) + " " + Formatter.lpad(Long.toString(count), ' ', 6);
        t += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(itemsTotal + (total ? compTotal.longValue() : 0)), ' ', 12), ' ', 20);
        l.add(t);
        l.add(Formatter.rpad("", '-', width1));
        // The Comp Total line is printed only in the before-comp report.
        if(!total) {
            t = Formatter.rpad("Comp Total", ' ', width1 - 20);
            // A zero or negative value prints negated inside parentheses. A positive value prints
            // negated without them.
            if(compTotal.longValue() <= 0) {
                t += Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(-compTotal.longValue()), ' ', 12) + ")",
                        ' ', 20);
            } else {
                t += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(-compTotal.longValue()), ' ', 12), ' ', 20);
            }
            l.add(t);
        }
        t = Formatter.rpad(width1 < 56 ? "Disc Total" : "Discount Total", ' ', width1 - 20);
        if(discountsTotal.longValue() <= 0) {
            t += Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(-discountsTotal.longValue()), ' ', 12) + ")",
                    ' ', 20);
        } else {
            t += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(-discountsTotal.longValue()), ' ', 12), ' ', 20);
        }
        l.add(t);
        t = Formatter.rpad("Total", ' ', width1 - 20);
        // Comp and discount totals are added as signed values. The lines above show a zero or
        // negative value as a positive amount in parentheses, so reductions arrive negative. Both
        // Longs are unboxed here in every mode, so neither may be null.
        t += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(itemsTotal + compTotal.longValue() + discountsTotal.longValue() ),
                ' ', 12), ' ', 20);
        l.add(t);
        l.add("");
        return l;
    }

    /**
     * Builds the deposit block from every CashInOut of the store, grouped under the store's
     * current batch id.
     */
    public static ArrayList<String> getDepositReport(Store store, int width, int width1) {
        ArrayList<String> l = new ArrayList<String>();
        // parseBoolean gives false for null or for any text other than "true" (case ignored).
        boolean cashOutMismatchAllowed = Boolean.parseBoolean(store.getParam("CASH_OUT_MISMATCH_ALLOWED"));
        CashInOutDeposit deposit = new CashInOutDeposit(store, store.getBatchId());
        for (Enumeration e = store.getCashInOut(); e.hasMoreElements();) {
            deposit.add((CashInOut)e.nextElement());
        }        
        l.add(Formatter.rpad("DEPOSIT:", ' ', width));
        l.add("");
        addLine(l, "Payments in Cash Drawer(s): ", deposit.getCashTotal(), 0, width, width1);
        addLine(l, "Petty Cash: ", deposit.getPettyCash(), 0, width, width1);
        // The user cash outs line is printed only when the deposit reports a non-null total.
        if(deposit.getUserCashOutTotal() != null) {
            addLine(l, "User Cash Outs: ", deposit.getUserCashOutTotal(), 0, width, width1);
        }
        addTotalLine(l, width, width1);
        addLine(l, "Cash Activity/Deposit: ", deposit.getCashTotalActivity(), 0, width, width1);
        // Overage lines appear when the store allows mismatches or when the difference is nonzero.
        // A balanced drawer prints them only if the parameter is true.
        if(cashOutMismatchAllowed || deposit.getOverageShortage() != 0) {
            addLine(l, "Overage/Shortage: ", deposit.getOverageShortage(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Cash Deposit: ", deposit.getCashTotalDeposit(), 0, width, width1);
            addLabel(l, "(inc. Overage/Shortage)", width, width1);
        }
        // true while no individual non-cash section has been printed
        boolean none;
        // A tender section prints only if its sales, gratuity or tip is nonzero. A nonzero
        // surcharge alone does not bring the section in.
        if(deposit.getCreditSubTotal() != 0 || deposit.getCreditGratuity() != 0 || deposit.getCreditTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Credit Card Sales: ", deposit.getCreditSubTotal(), 0, width, width1);
            if(deposit.getCreditSurcharge() != 0) {
                addLine(l, "Credit Card Surcharge: ", deposit.getCreditSurcharge(), 6, width, width1);
            }
            addLine(l, "Credit Card Gratuity: ", deposit.getCreditGratuity(), 6, width, width1);
            addLine(l, "Credit Card Tips: ", deposit.getCreditTip(), 6, width, width1);
            // The gratuity + tips line is summed here rather than read from the deposit.
            addLine(l, "Credit Card Gratuity + Tips: ", deposit.getCreditGratuity() + deposit.getCreditTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Credit Card Deposit: ", deposit.getCreditTotal(), 0, width, width1);
        } else {
            // none is first assigned here. Each later section can only clear it.
            none = true;
        }
        if(deposit.getExtCreditSubTotal() != 0 || deposit.getExtCreditGratuity() != 0 || deposit.getExtCreditTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Ext Credit Card Sales: ", deposit.getExtCreditSubTotal(), 0, width, width1);
            if(deposit.getExtCreditSurcharge() != 0) {
                addLine(l, "Ext Credit Card Surcharge: ", deposit.getExtCreditSurcharge(), 6, width, width1);
            }
            addLine(l, "Ext Credit Card Gratuity: ", deposit.getExtCreditGratuity(), 6, width, width1);
            addLine(l, "Ext Credit Card Tips: ", deposit.getExtCreditTip(), 6, width, width1);
            addLine(l, "Ext Credit Card Gratuity + Tips: ", deposit.getExtCreditGratuity() + deposit.getExtCreditTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Ext Credit Card Deposit: ", deposit.getExtCreditTotal(), 0, width, width1);
        }
        if(deposit.getDebitSubTotal() != 0 || deposit.getDebitGratuity() != 0 || deposit.getDebitTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Debit Card Sales: ", deposit.getDebitSubTotal(), 0, width, width1);
            addLine(l, "Debit Card Gratuity: ", deposit.getDebitGratuity(), 6, width, width1);
            addLine(l, "Debit Card Tips: ", deposit.getDebitTip(), 6, width, width1);
            addLine(l, "Debit Card Gratuity + Tips: ", deposit.getDebitGratuity() + deposit.getDebitTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Debit Card Deposit: ", deposit.getDebitTotal(), 0, width, width1);
        }
        if(deposit.getExtDebitSubTotal() != 0 || deposit.getExtDebitGratuity() != 0 || deposit.getExtDebitTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Ext Debit Card Sales: ", deposit.getExtDebitSubTotal(), 0, width, width1);
            addLine(l, "Ext Debit Card Gratuity: ", deposit.getExtDebitGratuity(), 6, width, width1);
            addLine(l, "Ext Debit Card Tips: ", deposit.getExtDebitTip(), 6, width, width1);
            addLine(l, "Ext Debit Card Gratuity + Tips: ", deposit.getExtDebitGratuity() + deposit.getExtDebitTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Ext Debit Card Deposit: ", deposit.getExtDebitTotal(), 0, width, width1);
        }
        if(deposit.getCouponSubTotal() != 0 || deposit.getCouponGratuity() != 0 || deposit.getCouponTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Coupon Sales: ", deposit.getCouponSubTotal(), 0, width, width1);
            addLine(l, "Coupon Gratuity: ", deposit.getCouponGratuity(), 6, width, width1);
            addLine(l, "Coupon Tips: ", deposit.getCouponTip(), 6, width, width1);
            addLine(l, "Coupon Gratuity + Tips: ", deposit.getCouponGratuity() + deposit.getCouponTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Coupon Deposit: ", deposit.getCouponTotal(), 0, width, width1);
        }
        if(deposit.getCheckSubTotal() != 0 || deposit.getCheckGratuity() != 0 || deposit.getCheckTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Check Sales: ", deposit.getCheckSubTotal(), 0, width, width1);
            addLine(l, "Check Gratuity: ", deposit.getCheckGratuity(), 6, width, width1);
            addLine(l, "Check Tips: ", deposit.getCheckTip(), 6, width, width1);
            addLine(l, "Check Gratuity + Tips: ", deposit.getCheckGratuity() + deposit.getCheckTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Check Deposit: ", deposit.getCheckTotal(), 0, width, width1);
        }
        if(deposit.getGiftSubTotal() != 0 || deposit.getGiftGratuity() != 0 || deposit.getGiftTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Gift Card Sales: ", deposit.getGiftSubTotal(), 0, width, width1);
            addLine(l, "Gift Card Gratuity: ", deposit.getGiftGratuity(), 6, width, width1);
            addLine(l, "Gift Card Tips: ", deposit.getGiftTip(), 6, width, width1);
            addLine(l, "Gift Card Gratuity + Tips: ", deposit.getGiftGratuity() + deposit.getGiftTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Gift Card Deposit: ", deposit.getGiftTotal(), 0, width, width1);
        }
        if(deposit.getExtGiftSubTotal() != 0 || deposit.getExtGiftGratuity() != 0 || deposit.getExtGiftTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Ext Gift Card Sales: ", deposit.getExtGiftSubTotal(), 0, width, width1);
            addLine(l, "Ext Gift Card Gratuity: ", deposit.getExtGiftGratuity(), 6, width, width1);
            addLine(l, "Ext Gift Card Tips: ", deposit.getExtGiftTip(), 6, width, width1);
            addLine(l, "Ext Gift Card Gratuity + Tips: ", deposit.getExtGiftGratuity() + deposit.getExtGiftTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Ext Gift Card Deposit: ", deposit.getExtGiftTotal(), 0, width, width1);
        }
        if(deposit.getBillSubTotal() != 0 || deposit.getBillGratuity() != 0 || deposit.getBillTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Bill Sales: ", deposit.getBillSubTotal(), 0, width, width1);
            addLine(l, "Bill Gratuity: ", deposit.getBillGratuity(), 6, width, width1);
            addLine(l, "Bill Tips: ", deposit.getBillTip(), 6, width, width1);
            addLine(l, "Bill Gratuity + Tips: ", deposit.getBillGratuity() + deposit.getBillTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Bill Deposit: ", deposit.getBillTotal(), 0, width, width1);
        }
        if(deposit.getRoomChargeSubTotal() != 0 || deposit.getRoomChargeGratuity() != 0 || deposit.getRoomChargeTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Room Charge Sales: ", deposit.getRoomChargeSubTotal(), 0, width, width1);
            addLine(l, "Room Charge Gratuity: ", deposit.getRoomChargeGratuity(), 6, width, width1);
            addLine(l, "Room Charge Tips: ", deposit.getRoomChargeTip(), 6, width, width1);
            addLine(l, "Room Charge Gratuity + Tips: ", deposit.getRoomChargeGratuity() + deposit.getRoomChargeTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Room Charge Deposit: ", deposit.getRoomChargeTotal(), 0, width, width1);
        }
        if(deposit.getOnlineCreditSubTotal() != 0 || deposit.getOnlineCreditGratuity() != 0 || deposit.getOnlineCreditTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Online Credit Sales: ", deposit.getOnlineCreditSubTotal(), 0, width, width1);
            addLine(l, "Online Credit Gratuity: ", deposit.getOnlineCreditGratuity(), 6, width, width1);
            addLine(l, "Online Credit Tips: ", deposit.getOnlineCreditTip(), 6, width, width1);
            addLine(l, "Online Credit Gratuity + Tips: ", deposit.getOnlineCreditGratuity() + deposit.getOnlineCreditTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Online Credit Deposit: ", deposit.getOnlineCreditTotal(), 0, width, width1);
        }
        if(deposit.getOtherSubTotal() != 0 || deposit.getOtherGratuity() != 0 || deposit.getOtherTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Other Sales: ", deposit.getOtherSubTotal(), 0, width, width1);
            addLine(l, "Other Gratuity: ", deposit.getOtherGratuity(), 6, width, width1);
            addLine(l, "Other Tips: ", deposit.getOtherTip(), 6, width, width1);
            addLine(l, "Other Gratuity + Tips: ", deposit.getOtherGratuity() + deposit.getOtherTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Other Deposit: ", deposit.getOtherTotal(), 0, width, width1);
        }
        // The combined non-cash block prints only when every per-type section above was skipped.
        // That happens when each of them had zero sales, gratuity and tip.
        if(none) {
            l.add("");
            addLine(l, "Non Cash Sales: ", deposit.getNonCashSubTotal(), 0, width, width1);
            addLine(l, "Non Cash Gratuity: ", deposit.getNonCashGratuity(), 6, width, width1);
            addLine(l, "Non Cash Tips: ", deposit.getNonCashTip(), 6, width, width1);
            addLine(l, "Non Cash Gratuity + Tips: ", deposit.getNonCashGratuity() + deposit.getNonCashTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Non Cash Deposit: ", deposit.getNonCashTotal(), 0, width, width1);
        }
        // Each foreign currency gets its own block. Its activity is cash tendered plus petty cash,
        // with no user cash outs. Its deposit adds the overage/shortage under the same rule as the
        // main cash block.
        if(deposit.getCurrencyCodeCount() > 0) {
            for(String currencyCode : deposit.getCurrencyCodes()) {
                CashInOutDeposit.ForeignCurrencyDeposit deposit1 = deposit.getForeignCurrencyDeposit(currencyCode);
                l.add("");
                l.add("");
                addLabel(l, "FOREIGN CURRENCY: " + currencyCode, width, width1);
                l.add("");
                addLine(l, "Cash Tendered: ", deposit1.getCashTendered(), 0, width, width1);
                addLine(l, "Petty Cash: ", deposit1.getPettyCash(), 0, width, width1);
                addTotalLine(l, width, width1);
                addLine(l, "Cash Activity/Deposit: ", deposit1.getCashTendered() + deposit1.getPettyCash(), 0, width, width1);
                if(cashOutMismatchAllowed || deposit1.getOverageShortage() != 0) {
                    addLine(l, "Overage/Shortage: ", deposit1.getOverageShortage(), 0, width, width1);
                    addTotalLine(l, width, width1);
                    addLine(l, "Cash Deposit: ", deposit1.getCashTendered() + deposit1.getPettyCash() + deposit1.getOverageShortage(), 0, width, width1);
                    addLabel(l, "(inc. Overage/Shortage)", width, width1);
                }
            }    
        }
        return l;        
    }
        
    /**
     * A named shift covering the hours from start up to end on the 24-hour clock.
     */
    public static class Shift implements Comparable {
        public String name;
        public int start;
        public int end;
        public Vector details = new Vector();
         
        public String toString() {
            return name;
        }
        
        /**
         * Only the hour counts, read in the default time zone. The end hour is exclusive, so with
         * end 6 a time of 6:15 is outside the shift.
         */
        public boolean isInShift(Date time) {
            Calendar c = Calendar.getInstance();
            c.setTime(time);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            // a shift whose start is not before its end runs past midnight
            if(start >= end) {
                // Example: start 22 and end 6 match hours 22, 23 and 0 to 5. Equal start and end
                // match every hour of the day.
                return hour >= start || hour < end;
            }
            return hour >= start && hour < end;
        }

        /**
         * Shifts are ordered by start hour only. Two different shifts with the same start compare
         * as 0, so a sorted set or map keyed by Shift keeps just one of them. The argument must be
         * a Shift, or the cast throws.
         */
        public int compareTo(Object o) {
            if(!equals(o)) {
                if(start < ((Shift) o).start) {
                    return -1;
                }
                if(start > ((Shift) o).start) {
                    return 1;
                }
            } 
            return 0;
        }
    }    

    public static ArrayList<String> getTipPoolCashDueTotalReport(Store store, String tipPoolId, int width, int width1) {
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        ArrayList<String> l = new ArrayList<String>();
        String tipPoolName = "";
        
        boolean payOutNonCashTips = Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS"));
        boolean payOutDeliveryCharges = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));
        TreeMap<String, Long> tipPoolsDues = store.getTipPoolCashDueTotal(tipPoolId, payOutNonCashTips, payOutDeliveryCharges);
        Iterator<String> iterator = tipPoolsDues.keySet().iterator();
        
        // The pool name comes from the first cash entry. It stays empty when the pool has no
        // entries.
        Enumeration e = store.getTipPoolCashInOut(tipPoolId).elements();
        if (e.hasMoreElements()) {
            CashInOut cash1 = (CashInOut)e.nextElement();
            tipPoolName = cash1.getTipPoolName();
        }

        l.add("--- " + "TIP POOL TOTAL DUES" + " ---");
        l.add("");
        // The report is stamped with the current time, not a batch time.
        l.add(Formatter.formatDate(new Date()));
        l.add("");
        l.add(resourceBundle.getString("TIP_POOL") + ": " + tipPoolName);
        l.add("");
        // The dues come from a TreeMap, so lines print in cash-type order.
        while(iterator.hasNext()) {
            String cashType = iterator.next();
            long am = tipPoolsDues.get(cashType).longValue();
            addLine(l, "TOTAL CASH DUE" + " (" + cashType + "): ", am, 0, 32, width, width1);
        }
        l.add("");
        l.add("");
        l.add("------ END OF REPORT ------");
        return l;
    }
    
    /**
     * Tallies qualifying orders into a new StoreLoyaltyHistory for the current batch, then prints
     * the totals.
     */
    public static ArrayList<String> getLoyaltyReport(Store store, OrderManager om, Shift shift, int width, int width1) {
        ArrayList<String> l = new ArrayList<String>();
        StoreLoyaltyHistory storeLoyaltyHistory = new StoreLoyaltyHistory(store, store.getBatchId());
        for (Enumeration e = om.getOrders(); e.hasMoreElements();) {
            CustomerOrder o = (CustomerOrder)e.nextElement();
            // Future orders and orders without a customer are skipped. A null shift takes every
            // order; otherwise the hour of the order's local creation time decides.
            if(!o.isFutureOrder() && o.getCustomer() != null && (shift == null || shift.isInShift(new Date(o.getLocalCreated())))) {
                // This counts orders, not distinct customers. A customer with three orders adds
                // three visits.
                storeLoyaltyHistory.setCustomerVisits(storeLoyaltyHistory.getCustomerVisits() + 1);
                storeLoyaltyHistory.setPointsEarned(storeLoyaltyHistory.getPointsEarned() + store.getLoyalty().getPoints(o));
                storeLoyaltyHistory.setPointsRedeemed(storeLoyaltyHistory.getPointsRedeemed() + store.getLoyalty().getPointsRedeemed(o));
                storeLoyaltyHistory.setRedemptionAmount(storeLoyaltyHistory.getRedemptionAmount() + store.getLoyalty().getRedemptionAmount(o));
                storeLoyaltyHistory.setCustomerGrossSales(storeLoyaltyHistory.getCustomerGrossSales() + o.getTotalExcludingOtherIncome());
                // Net sales is the same order's gross figure minus its tax.
                storeLoyaltyHistory.setCustomerNetSales(storeLoyaltyHistory.getCustomerNetSales() + o.getTotalExcludingOtherIncome() - o.getTax());
            }
        }
        addLabel(l, "LOYALTY SUMMARY:", width, width1);
        l.add("");
        addLine(l, "Customer Visits: ", Long.toString(storeLoyaltyHistory.getCustomerVisits()), 0, 33, width, width1);
        addLine(l, "Total Points Earned: ", Long.toString(storeLoyaltyHistory.getPointsEarned()), 0, 33, width, width1);
        addLine(l, "Total Points Redeemed: ", Long.toString(storeLoyaltyHistory.getPointsRedeemed()), 0, 33, width, width1);
        addLine(l, "Total Points Amount: ", storeLoyaltyHistory.getRedemptionAmount(), 0, 33, width, width1);
        addLine(l, "Customer Gross Sales: ", storeLoyaltyHistory.getCustomerGrossSales(), 0, 33, width, width1);
        addLine(l, "Customer Net Sales: ", storeLoyaltyHistory.getCustomerNetSales(), 0, 33, width, width1);
        return l;
    }
}
