/*
 * Turns a store's in-memory orders, payments, cash records and parameters into plain-text report
 * lines sized to a given character width; one method instead builds an HTML hourly sales page. The
 * close report is the centre: getTotals makes one pass over the non-future orders, optionally
 * limited to a Shift's hour window, and returns a Hashtable of TreeMaps and Long totals under
 * string keys. getCloseReport reads those keys back and prints the sections that the
 * REPORT_SUMMARY_* store parameters switch on. Refund-type orders are folded in with their amounts
 * negated where each figure is built. Shifts come from SHIFT_* parameters through getShifts, and
 * the Items Sold tables come from getItemsSold, whose populate helpers merge ItemTotal rows keyed
 * by group, name and price.
 */
package com.selnoto.touchscreen;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import com.selnoto.CashInOutDeposit;
import com.selnoto.StoreLoyaltyHistory;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;
import com.selnoto.Selection;
import java.util.TreeSet;
import java.util.Collection;

public abstract class Reports extends com.selnoto.Reports {

    /**
     * Returns the heading lines of a close report: the title, an optional FROM line, the TO line,
     * an optional closed-store banner and blank spacing. The Store argument is not read. A null
     * from simply drops the FROM line, but to is formatted without a check, so callers must pass a
     * date for it.
     */
    public static ArrayList<String> getCloseReportHeader(Store s, Date from, Date to, boolean storeClosed) {
        
        // One formatter serves both date lines, so FROM and TO share the same month, day, year and
        // 24-hour time layout and line up under each other.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> report = new ArrayList<String>();

        report.add("--- CLOSE REPORT ---");
        report.add("");

        if(from != null) {
            report.add("FROM: " + sdf.format(from));
        }
        report.add("  TO: " + sdf.format(to));

        // The banner is driven only by the flag passed in; nothing here inspects the store to
        // decide whether it is closed.
        if(storeClosed) {
            report.add("**** STORE IS CLOSED ****");
        }
        
        report.add("");
        
        return report; 
    }

    /**
     * Returns one close report per filter. The first is built with a null Shift and covers every
     * order; then comes one report per configured shift, in the start-hour order getShifts
     * returns. Each inner list is computed independently, so getTotals runs once per entry and an
     * order can appear both in the unfiltered report and in a shift report. With no shifts
     * configured the outer list has exactly one element.
     */
    public static ArrayList<ArrayList<String>> getCloseReport(Store s, OrderManager om, int reportWidth, int summaryWidth) {

        ArrayList<ArrayList<String>> report = new ArrayList<ArrayList<String>>();
        // A null shift turns off the hour filter in getTotals and makes the report heading read
        // FILTER: ALL.
        report.add(getCloseReport(s, om, (Shift)null, reportWidth, summaryWidth));
        Enumeration<Shift> e = getShifts(s).elements();
        while(e.hasMoreElements()) {
            report.add(getCloseReport(s, om, e.nextElement(), reportWidth, summaryWidth));
        }

        return report;
    }

    /**
     * A named hour-of-day window built by getShifts from store parameters and used to filter
     * orders by creation time. Ordering compares the start hour alone, so in a TreeSet two shifts
     * with the same start hour count as duplicates and only the first one added is kept.
     */
    public static class Shift implements Comparable {
        public Vector details = new Vector();
        /**
         * Label printed in the FILTER heading of the close report and as the title of the
         * per-shift PPA tables; getShifts sets it to "?" when the name parameter is missing.
         */
        public String name;
        /**
         * Opening hour, inclusive, compared against the 0-23 HOUR_OF_DAY value of the order time;
         * getShifts parses it with Integer.parseInt and applies no range check.
         */
        public int start;
        /**
         * Closing hour, exclusive. When it is not greater than start the window wraps past
         * midnight, which isInShift handles with its OR branch.
         */
        public int end;

        public String toString() {
            return name;
        }
        
        /**
         * Tests only the hour of the given time in the default time zone; minutes and the calendar
         * date are ignored. Example: start 22, end 6 takes the wrap branch, so hours 23 and 3
         * match and hour 6 does not; start 11, end 15 matches hours 11 through 14.
         */
        public boolean isInShift(Date orderDate) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(orderDate);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // When start equals end the wrap test hour >= start || hour < start is true for every
            // hour, so such a shift accepts all orders.
            if(start >= end) {
                return (hour >= start || hour < end);
            } else {
                return (hour >= start && hour < end);
            }
        }

        /**
         * Sorts shifts by start hour alone. Shift does not override equals, so the first check is
         * object identity; different shifts with the same start also return 0. The argument is
         * cast to Shift, so comparing with another type throws ClassCastException.
         */
        public int compareTo(Object o) {
            if(!equals(o)) {
                Shift s = (Shift)o;
                if(start < s.start) {
                    return -1;
                } else {
                    if(start > s.start) {
                        return 1;
                    }
                }
            }

            return 0;
        }
    }

    /**
     * Per-area accumulator filled by getTotals from non-void payments and read by the Sales by
     * Area section. Payments of refund-type orders subtract from every field, count included, so
     * count can drop to zero or below; getCloseReport prints an area only while its count is
     * positive.
     */
    public static class AreaTotal {
        protected int count;
        protected String name;
        /**
         * Sum of payment subtotals for the area; printed as the area's Gross Sales, from which its
         * tax is then subtracted to give Net Sales.
         */
        protected long subTotal;
        /**
         * Payment surcharges for the area, printed in parentheses only when nonzero.
         */
        protected long surcharge;
        protected long gratuity;
        protected long tip;
        /**
         * Sum of payment totals for the area, printed as the area's Payments line.
         */
        protected long total;

        public int getCount() {
            return count;
        }

        public long getSubTotal() {
            return subTotal;
        }

        public long getSurcharge() {
            return surcharge;
        }

        public long getGratuity() {
            return gratuity;
        }

        public long getTip() {
            return tip;
        }

        public long getTotal() {
            return total;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Accumulator for one payment type and card type, created by getTotals and by
     * getPaymentListReport. type holds the printed label rather than a code, and getCloseReport
     * later merges PaymentTotals that share a label across different order types.
     */
    public static class PaymentTotal {
        /**
         * Printed label: the payment label, with ": " and the card type label appended for credit,
         * external credit and online credit payments whose card type is nonzero.
         */
        protected String type;
        protected int count;
        protected long subTotal;
        protected long surcharge;
        protected long gratuity;
        protected long tip;
        /**
         * Change given on non-cash payments. getTotals adds it here and into total at the same
         * time, so total already includes cash back.
         */
        protected long cashBack;
        /**
         * Payment total plus, for non-cash payments, their change; getCloseReport prints it as
         * each label's Total line.
         */
        protected long total;

        public int getCount() {
            return count;
        }

        public long getSubTotal() {
            return subTotal;
        }

        public long getSurcharge() {
            return surcharge;
        }

        public long getGratuity() {
            return gratuity;
        }

        public long getTip() {
            return tip;
        }

        public long getCashBack() {
            return cashBack;
        }

        public long getTotal() {
            return total;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Per order type: its label and how many filtered orders had that type. getCloseReport reads
     * quantity for the "N Orders" header above each order type's payment list.
     */
    public static class OrderTotal {
        protected String name;
        /**
         * Incremented once per order, including refund-type orders, so it counts orders rather
         * than netting them.
         */
        protected int quantity;

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    /**
     * Per discount name, filled by getTotals: quantity counts order discount entries with that
     * name, one per entry, and total sums their amounts as the order reports them.
     */
    public static class DiscountTotal {
        private String name;
        private int quantity;
        private long total;

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }

        public long getTotal() {
            return total;
        }
    }

    /**
     * Per complimentary name, filled by getTotals: quantity sums selection quantities and total
     * sums complimentary amounts, both added without a sign change for the order type.
     */
    public static class CompTotal {
        private String name;
        private int quantity;
        private long total;

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }

        public long getTotal() {
            return total;
        }
    }
    
    /**
     * Per tax name: orderCount counts orders holding at least one exempt item, itemCount sums
     * exempt item quantities, and total sums their charges. getTotals builds a fresh set per order
     * and merges it through addOrderTaxExemptTotals, so each order adds at most one to orderCount
     * per tax.
     */
    public static class TaxExemptTotal {
        protected String name;
        protected int orderCount;
        protected int itemCount;
        protected long total;

        public String getName() {
            return name;
        }

        public int getOrderCount() {
            return orderCount;
        }

        public int getItemCount() {
            return itemCount;
        }

        public long getTotal() {
            return total;
        }
    }

    /**
     * Builds one close report for a shift or, with null, for all orders. It calls getTotals once,
     * reads the results back by string key, then appends each section whose REPORT_SUMMARY_*
     * parameter parses as true. reportWidth sizes most lines and summaryWidth the tabular
     * summaries; below 56 several tables switch to a two-line layout. The order loop runs even
     * when the Orders section is hidden, because it fills the per-label maps and grand totals that
     * later sections print.
     */
    public static ArrayList<String> getCloseReport(Store s, OrderManager om, Shift shift, int reportWidth, int summaryWidth) {

        // Locale used for order-type and payment labels; the cash-label comparison in the order
        // loop builds its label with the same locale and store, so it matches the labels getTotals
        // stored.
        String lang = Selnoto.getResourceBundleLocale();
        ArrayList<String> report = new ArrayList<String>();
        // The FILTER line is what tells the reports apart when the overload above returns one
        // report per shift.
        if(shift == null) {
            report.add("");
            report.add(Formatter.rpad("FILTER: ALL", ' ', reportWidth));
            report.add("");
        } else {
            report.add("");
            report.add(Formatter.rpad("FILTER: " + shift.name, ' ', reportWidth));
            report.add("");
        }
        // Per-label accumulators keyed by the printed payment label, so the same payment type
        // merges across all order types and sorts alphabetically. They are filled only by the
        // order loop below and read by the Payments, Payments Summary and related sections.
        TreeMap paymentTypeSubTotals = new TreeMap();
        TreeMap paymentTypeCounts = new TreeMap();
        TreeMap paymentTypeSurcharge = new TreeMap();
        TreeMap paymentTypeGratuity = new TreeMap();
        TreeMap paymentTypeTips = new TreeMap();
        TreeMap paymentTypeCashBack = new TreeMap();
        TreeMap paymentTypeTotals = new TreeMap();


        // Single pass over the orders; every map and Long read below comes from this Hashtable.
        Hashtable result = getTotals(s, om, shift);

        TreeMap orderTypes = (TreeMap)result.get("ORDER_TOTALS");
        TreeMap payments = (TreeMap)result.get("PAYMENT_TOTALS");
        TreeMap taxes = (TreeMap)result.get("TAX_TOTALS");
        TreeMap recipeGroups = (TreeMap)result.get("RECIPE_GROUP_TOTALS");
        TreeMap areas = (TreeMap)result.get("AREA_TOTALS");
        TreeMap areaRecipeGroups = (TreeMap)result.get("AREA_RECIPE_GROUPS");
        TreeMap areaCompItems = (TreeMap)result.get("AREA_COMP_TOTALS"); 
        TreeMap areaDiscountItems = (TreeMap)result.get("AREA_DISCOUNT_TOTALS"); 
        TreeMap areaNet = (TreeMap)result.get("AREA_NET_TOTALS");
        TreeMap areaTax = (TreeMap)result.get("TAX_BY_AREA_TOTALS");
        TreeMap discounts = (TreeMap)result.get("DISCOUNT_TOTALS");
        TreeMap comps = (TreeMap)result.get("COMP_TOTALS");
        TreeMap taxExempts = (TreeMap)result.get("TAX_EXEMPT_TOTALS");

        // These Long keys are all seeded with 0 by getTotals before its loop, so the unboxing
        // arithmetic in later sections does not meet null for them.
        Long subTotal = (Long)result.get("SUB_TOTAL");
        Long subTotalDineIn = (Long)result.get("SUB_TOTAL_DINE_IN");
        Long taxTotal = (Long)result.get("TAX_TOTAL");
        Long taxTotalDineIn = (Long)result.get("TAX_TOTAL_DINE_IN");
        Long compTotal = (Long)result.get("COMP_TOTAL");
        Long compTotalDineIn = (Long)result.get("COMP_TOTAL_DINE_IN");
        Long discountTotal = (Long)result.get("DISCOUNT_TOTAL");
        Long discountTotalDineIn = (Long)result.get("DISCOUNT_TOTAL_DINE_IN");
        Long otherIncomeTotal = (Long)result.get("OTHER_INCOME_TOTAL");
        Long seats = (Long)result.get("SEAT_COUNT");
        Long orders = (Long)result.get("ORDER_COUNT");
        Long creditCardDiscountAmount= (Long)result.get("CREDIT_DISCOUNT_AMOUNT");
        Long onlineCreditCardDiscountAmount= (Long)result.get("ONLINE_CREDIT_DISCOUNT_AMOUNT");
        Long debitCardDiscountAmount= (Long)result.get("DEBIT_DISCOUNT_AMOUNT");
        Long depositsTotal = (Long)result.get("DEPOSIT_TOTALS");
        Long depositsComps = (Long)result.get("DEPOSIT_COMP_TOTALS");
        Long depositDiscounts= (Long)result.get("DEPOSIT_DISCOUNT_TOTALS");
        Long giftCardsTotal = (Long)result.get("GIFT_CARD_TOTALS");
        Long giftCardComps = (Long)result.get("GIFT_CARD_COMP_TOTALS");
        Long giftCardDiscounts= (Long)result.get("GIFT_CARD_DISCOUNT_TOTALS");
        Long deliveryChargeTotal = (Long)result.get("DELIVERY_CHARGE_TOTALS");
        Long deliveryChargeComps = (Long)result.get("DELIVERY_CHARGE_COMP_TOTALS");
        Long deliveryChargeDiscounts= (Long)result.get("DELIVERY_CHARGE_DISCOUNT_TOTALS");
        // The three donation maps exist only if some filtered order held a donation selection;
        // otherwise these stay null.
        TreeMap donationTotal = (TreeMap)result.get("DONATION_TOTALS");
        TreeMap donationComps = (TreeMap)result.get("DONATION_COMP_TOTALS");
        TreeMap donationDiscounts = (TreeMap)result.get("DONATION_DISCOUNT_TOTALS");
        // The variable named donationTotals holds PERCENTAGE_TOTALS, the per-name totals of
        // percentage selections; getTotals always stores that map, possibly empty.
        TreeMap donationTotals = (TreeMap)result.get("PERCENTAGE_TOTALS");

        
        // Boolean.parseBoolean returns true only for "true" in any case, and false for null, so a
        // missing parameter turns its section off.
        boolean Orders_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_ORDERS_SECTION"));
        boolean Payments_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_PAYMENTS_SECTION"));
        boolean Payments_Summary_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_PAYMENTS_SUMMARY_SECTION"));
        boolean Taxes_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_TAXES_SECTION"));
        boolean Tax_Exemption_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_TAX_EXEMPTIONS_SECTION"));
        boolean Sales_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_SALES_SECTION"));
        boolean Stats_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_STATS_SECTION"));
        boolean Discount_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_DISCOUNTS_SECTION"));
        boolean Comp_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_COMP_SECTION")); 
        boolean Sales_By_Group_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_SALES_BY_GROUP_SECTION")); 
        boolean Sales_By_Group_After_Comp_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_SALES_BY_GROUP_AFTER_COMP_SECTION"));
        boolean Sales_By_Area_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_SALES_BY_AREA_SECTION"));
        boolean Group_Sales_By_Area_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_GROUP_SALES_BY_AREA_SECTION")); 
        boolean Cash_Out_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_CASH_OUT_SECTION")); 
        boolean Items_Sold_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_ITEMS_SOLD_SECTION")); 
        boolean Misc_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_MISC_SECTION")); 
        boolean Loyalty_Section = Boolean.parseBoolean(s.getParam("REPORT_SUMMARY_LOYALTY_SECTION")); 

        // Falling back to empty maps lets the loops below iterate nothing instead of throwing when
        // a key is absent from the results.
        if(orderTypes == null) {
            orderTypes = new TreeMap();
        }
        if(payments == null) {
            payments = new TreeMap();
        }
        if(taxes == null) {
            taxes = new TreeMap();
        }
        if(recipeGroups == null) {
            recipeGroups = new TreeMap();
        }
        if(areas == null) {
            areas = new TreeMap();
        }
        if(areaTax == null) {
            areaTax = new TreeMap();
        }
        // compTotal and discountTotal default to 0 here, while subTotal, taxTotal, seats, orders
        // and the dine-in values are unboxed later without such a guard and depend on getTotals
        // seeding them.
        if(compTotal == null) {
            compTotal = 0L;
        }
        if(discountTotal == null) {
            discountTotal = 0L;
        }
        if(discounts == null) {
            discounts = new TreeMap();
        }
        if(comps == null) {
            comps = new TreeMap();
        }


        // ###################################################################
        // # Order Section
        // ###################################################################
        if(Orders_Section) {
            // Each section opens the same way: an '=' rule of reportWidth, a blank line, a centred
            // title and a '-' rule.
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("ORDERS", ' ', reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth));
        }

        // Grand totals across every order type, later printed by the Payments totals, Payments
        // Summary and Misc sections; they accumulate whether or not the Orders section is shown.
        long orderSubTotals = 0;
        long orderTotals = 0;
        long orderSurcharge = 0;
        long orderGratuity = 0;
        long orderNonCashGratuity = 0;
        long orderTips = 0;
        long orderCashBack = 0;
        // Per-order-type totals, reset at the top of each order type in the loop below and printed
        // as that type's TOTALS block.
        long sectionSubTotal = 0;
        long sectionTotal = 0;
        long sectionSurcharge = 0;
        long sectionGratuity = 0;
        long sectionNonCashGratuity = 0;
        long sectionTip = 0;
        long sectionCashBack = 0;
        // Sums the totals of payments whose label equals the cash label, with refund orders
        // subtracting; the Misc section subtracts all gratuity and tips from it.
        long cashBackTotal = 0;
        // payments maps order type code to payment type code to card type to PaymentTotal; the
        // TreeMap prints order types in ascending code order.
        for(Object orderType : payments.keySet()) {
            TreeMap sectionPayments = (TreeMap)payments.get(orderType);
            sectionSubTotal = 0;
            sectionTotal = 0;
            sectionSurcharge = 0;
            sectionGratuity = 0;
            sectionNonCashGratuity = 0;
            sectionTip = 0;
            sectionCashBack = 0;
            if(Orders_Section) {
                report.add("");
                // getTotals creates the OrderTotal and the payment map for an order type together,
                // so the lookup here finds an entry for every key of payments.
                String header = CustomerOrder.getLabel(((Integer)orderType).intValue(), lang) + ": " + ((OrderTotal)orderTypes.get(orderType)).getQuantity() + " Orders";
                header = "----- " +  header + " -----";
                // Centres the header by left-padding it to its own length plus half the spare
                // width, then right-padding to reportWidth. Example: reportWidth 42 and a
                // 30-character header give j = 6, so six leading and six trailing spaces.
                int j = (reportWidth - header.length()) / 2;
                header = Formatter.lpad(header, ' ', header.length() + j);
                report.add(Formatter.rpad(header, ' ', reportWidth));
                report.add("");
            }
            for(Object paymentTypeId : sectionPayments.keySet()) {
                TreeMap paymentId = (TreeMap)sectionPayments.get(paymentTypeId);
                for(Object paymentTypeObj : paymentId.keySet()) {
                    PaymentTotal paymentTypeTotal = (PaymentTotal)paymentId.get(paymentTypeObj);

                    // The key is the printed label, so card types with distinct labels stay
                    // separate while identical labels from different order types merge into one
                    // Payments entry.
                    String key = paymentTypeTotal.getType();
                    // The first sight of a label seeds all seven maps together, so the casts and
                    // additions below never unbox a missing value.
                    if(!paymentTypeSubTotals.containsKey(key)) {
                        paymentTypeSubTotals.put(key, 0L);
                        paymentTypeCounts.put(key, 0);
                        paymentTypeSurcharge.put(key, 0L);
                        paymentTypeGratuity.put(key, 0L);
                        paymentTypeTips.put(key, 0L);
                        paymentTypeCashBack.put(key, 0L);
                        paymentTypeTotals.put(key, 0L);
                    }

                    // order type -9 is subtracted from the totals
                    if(((Integer)orderType) == CustomerOrder.TYPE_REFUND) {
                        // Refund amounts come off the section, grand and per-label totals alike.
                        // Example: a sale of 5000 and a refund of 1000 on the same label leave
                        // 4000 in each.
                        sectionSubTotal -= paymentTypeTotal.getSubTotal();
                        sectionTotal -= paymentTypeTotal.getTotal();
                        sectionSurcharge -= paymentTypeTotal.getSurcharge();
                        sectionGratuity -= paymentTypeTotal.getGratuity();
                        sectionTip -= paymentTypeTotal.getTip();
                        sectionCashBack -= paymentTypeTotal.getCashBack();
                        orderSubTotals -= paymentTypeTotal.getSubTotal();
                        orderTotals -= paymentTypeTotal.getTotal();
                        orderSurcharge -= paymentTypeTotal.getSurcharge();
                        orderGratuity -= paymentTypeTotal.getGratuity();
                        orderTips -= paymentTypeTotal.getTip();
                        orderCashBack -= paymentTypeTotal.getCashBack();
                        // Gratuity on any label other than the cash label counts as non-cash; a
                        // cash-label payment instead adds its total to cashBackTotal.
                        if(!key.equals(Payment.getLabel(s, Payment.PAYMENT_CASH, lang))) {
                            sectionNonCashGratuity -= paymentTypeTotal.getGratuity();
                            orderNonCashGratuity -= paymentTypeTotal.getGratuity();
                        } else {
                            cashBackTotal -= paymentTypeTotal.getTotal();
                        }
                        paymentTypeSubTotals.put(key, (Long)paymentTypeSubTotals.get(key)-paymentTypeTotal.getSubTotal());
                        paymentTypeSurcharge.put(key, (Long)paymentTypeSurcharge.get(key)-paymentTypeTotal.getSurcharge());
                        paymentTypeGratuity.put(key, (Long)paymentTypeGratuity.get(key)-paymentTypeTotal.getGratuity());
                        paymentTypeTips.put(key, (Long)paymentTypeTips.get(key)-paymentTypeTotal.getTip());
                        paymentTypeCashBack.put(key, (Long)paymentTypeCashBack.get(key)-paymentTypeTotal.getCashBack());
                        paymentTypeTotals.put(key, (Long)paymentTypeTotals.get(key)-paymentTypeTotal.getTotal());
                    } else {
                        sectionSubTotal += paymentTypeTotal.getSubTotal();
                        sectionTotal += paymentTypeTotal.getTotal();
                        sectionSurcharge += paymentTypeTotal.getSurcharge();
                        sectionGratuity += paymentTypeTotal.getGratuity();
                        sectionTip += paymentTypeTotal.getTip();
                        sectionCashBack += paymentTypeTotal.getCashBack();
                        orderSubTotals += paymentTypeTotal.getSubTotal();
                        orderTotals += paymentTypeTotal.getTotal();
                        orderSurcharge += paymentTypeTotal.getSurcharge();
                        orderGratuity += paymentTypeTotal.getGratuity();
                        orderTips += paymentTypeTotal.getTip();
                        orderCashBack += paymentTypeTotal.getCashBack();
                        if(!key.equals(Payment.getLabel(s, Payment.PAYMENT_CASH, lang))) {
                            sectionNonCashGratuity += paymentTypeTotal.getGratuity();
                            orderNonCashGratuity += paymentTypeTotal.getGratuity();
                        } else {
                            cashBackTotal += paymentTypeTotal.getTotal();
                        }
                        paymentTypeSubTotals.put(key, (Long)paymentTypeSubTotals.get(key)+paymentTypeTotal.getSubTotal());
                        paymentTypeSurcharge.put(key, (Long)paymentTypeSurcharge.get(key)+paymentTypeTotal.getSurcharge());
                        paymentTypeGratuity.put(key, (Long)paymentTypeGratuity.get(key)+paymentTypeTotal.getGratuity());
                        paymentTypeTips.put(key, (Long)paymentTypeTips.get(key)+paymentTypeTotal.getTip());
                        paymentTypeCashBack.put(key, (Long)paymentTypeCashBack.get(key)+paymentTypeTotal.getCashBack());
                        paymentTypeTotals.put(key, (Long)paymentTypeTotals.get(key)+paymentTypeTotal.getTotal());
                    }
                    // Counts are always added, so a refund order's payments raise the count while
                    // lowering the amounts.
                    paymentTypeCounts.put(key,  ((Integer)paymentTypeCounts.get(key))+paymentTypeTotal.getCount());
                    if(Orders_Section) {
                        report.add(Formatter.rpad(paymentTypeTotal.getType() + ": " + paymentTypeTotal.getCount(), ' ', reportWidth));
                        // The printed amount is negated for refund orders to match the signs used
                        // in the totals above; the PaymentTotal keeps the values getTotals
                        // accumulated.
                        long n = paymentTypeTotal.getSubTotal();
                        if(((Integer)orderType) == CustomerOrder.TYPE_REFUND) {
                            n = -paymentTypeTotal.getSubTotal();
                        }
                        // The 13 subtracted from reportWidth is the length of the "  Sub Total: "
                        // prefix; the other lines subtract their own prefix lengths, 13 for
                        // Surcharge and Cash Back, 12 for Gratuity, 7 for Tip and 9 for Total.
                        report.add("  Sub Total: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-13));
                        // Surcharge, gratuity and cash back lines appear only when nonzero; sub
                        // total, tip and total always print, even at zero.
                        if(paymentTypeTotal.getSurcharge() != 0) {
                            n = paymentTypeTotal.getSurcharge();
                            if(((Integer)orderType) == CustomerOrder.TYPE_REFUND) {
                                n = -paymentTypeTotal.getSurcharge();
                            }
                            report.add("  Surcharge: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-13));
                        }
                        if(paymentTypeTotal.getGratuity() != 0) {
                            n = paymentTypeTotal.getGratuity();
                            if(((Integer)orderType) == CustomerOrder.TYPE_REFUND) {
                                n = -paymentTypeTotal.getGratuity();
                            }
                            report.add("  Gratuity: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-12));
                        }
                        n = paymentTypeTotal.getTip();
                        if(((Integer)orderType) == CustomerOrder.TYPE_REFUND) {
                            n = -paymentTypeTotal.getTip();
                        }
                        report.add("  Tip: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-7));
                        if(paymentTypeTotal.getCashBack() != 0) {
                            n = paymentTypeTotal.getCashBack();
                            if(((Integer)orderType) == CustomerOrder.TYPE_REFUND) {
                                n = -paymentTypeTotal.getCashBack();
                            }
                            report.add("  Cash Back: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-13));
                        }
                        n = paymentTypeTotal.getTotal();
                        if(((Integer)orderType) == CustomerOrder.TYPE_REFUND) {
                            n = -paymentTypeTotal.getTotal();
                        }
                        report.add("  Total: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-9));
                        report.add("");
                    }
                }
            }
            // Per-order-type TOTALS block; the Non Cash gratuity line appears under Gratuity and
            // only when the section's gratuity is nonzero.
            if(Orders_Section) {
                report.add(Formatter.rpad("TOTALS:", ' ', reportWidth));
                report.add("  Sub Total: " + Formatter.lpad(Formatter.formatAmount(sectionSubTotal), ' ', reportWidth-13));
                if(sectionSurcharge != 0) {
                    report.add("  Surcharge: " + Formatter.lpad(Formatter.formatAmount(sectionSurcharge), ' ', reportWidth-13));
                }
                if(sectionGratuity != 0) {
                    report.add("  Gratuity: " + Formatter.lpad(Formatter.formatAmount(sectionGratuity), ' ', reportWidth-12));
                    report.add(Formatter.rpad("    Non Cash: " + Formatter.formatAmount(sectionNonCashGratuity), ' ', reportWidth));
                }
                report.add("  Tip: " + Formatter.lpad(Formatter.formatAmount(sectionTip), ' ', reportWidth-7));
                if(sectionCashBack != 0) {
                    report.add("  Cash Back: " + Formatter.lpad(Formatter.formatAmount(sectionCashBack), ' ', reportWidth-13));
                }
                report.add("  Total: " + Formatter.lpad(Formatter.formatAmount(sectionTotal), ' ', reportWidth-9));
            }
        }

        // ###################################################################
        // # Payment Section
        // ###################################################################
        if(Payments_Section) {
            // Prints the label-merged totals from the order loop, so it relies on that loop having
            // already run over every order type.
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("PAYMENTS", ' ', reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth));
            
            // Credit summary accumulators; any label containing "CREDIT" in any letter case
            // contributes, whatever its payment type code.
            int creditCardCount = 0;
            long creditCardSubtotal = 0;
            long creditSurcharge = 0;
            long creditGratuity = 0;
            long creditTips = 0;
            long creditCashBack = 0;
            // Keys are label strings, so payment types print in alphabetical order of their
            // labels.
            for(Object paymentType : paymentTypeSubTotals.keySet()) {
                
                if(((String)paymentType).toUpperCase().contains("CREDIT")) {
                    creditCardCount += (Integer)paymentTypeCounts.get(paymentType);
                    creditCardSubtotal += (Long)paymentTypeSubTotals.get(paymentType);
                    creditSurcharge += (Long)paymentTypeSurcharge.get(paymentType);
                    creditGratuity += (Long)paymentTypeGratuity.get(paymentType);
                    creditTips += (Long)paymentTypeTips.get(paymentType);
                    creditCashBack += (Long)paymentTypeCashBack.get(paymentType);
                }
                
                // Count is the number of non-void payments under this label across all order
                // types, refunds included.
                report.add(Formatter.rpad(paymentType + ": " + (Integer)paymentTypeCounts.get(paymentType), ' ', reportWidth));
                report.add("  Sub Total: " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeSubTotals.get(paymentType)), ' ', reportWidth-13));
                if(((Long)paymentTypeSurcharge.get(paymentType)) != 0) {
                    report.add("  Surcharge: " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeSurcharge.get(paymentType)), ' ', reportWidth-13));
                }
                if(((Long)paymentTypeGratuity.get(paymentType)) != 0) {
                    report.add("  Gratuity: " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeGratuity.get(paymentType)), ' ', reportWidth-12));
                }
                report.add("  Tip: " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeTips.get(paymentType)), ' ', reportWidth-7));
                if(((Long)paymentTypeCashBack.get(paymentType)) != 0) {
                    report.add("  Cash Back: " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeCashBack.get(paymentType)), ' ', reportWidth-13));
                }
                report.add("  Total: " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeTotals.get(paymentType)), ' ', reportWidth-9));
                report.add("");
            }
            report.add(Formatter.rpad("TOTALS:", ' ', reportWidth));
            report.add("  Sub Total: " + Formatter.lpad(Formatter.formatAmount(orderSubTotals), ' ', reportWidth-13));
            if(orderSurcharge != 0) {
                report.add("  Surcharge: " + Formatter.lpad(Formatter.formatAmount(orderSurcharge), ' ', reportWidth-13));
            }
            if(orderGratuity != 0) {
                report.add("  Gratuity: " + Formatter.lpad(Formatter.formatAmount(orderGratuity), ' ', reportWidth-12));
                report.add(Formatter.rpad("    Non Cash: " + Formatter.formatAmount(orderNonCashGratuity), ' ', reportWidth));
            }
            report.add("  Tip: " + Formatter.lpad(Formatter.formatAmount(orderTips), ' ', reportWidth-7));
            if(orderCashBack != 0) {
                report.add("  Cash Back: " + Formatter.lpad(Formatter.formatAmount(orderCashBack), ' ', reportWidth-13));
            }
            report.add("  Total: " + Formatter.lpad(Formatter.formatAmount(orderTotals), ' ', reportWidth-9));
            
            
            // The credit summary appears only when some credit-labelled payment was counted.
            if(creditCardCount > 0) {
                report.add("");
                report.add(Formatter.rpad("Credit Card SUMMARY:", ' ', reportWidth));
                report.add("  Cards: " + Formatter.lpad(Integer.toString(creditCardCount), ' ', reportWidth-9));
                report.add("  Sub Total: " + Formatter.lpad(Formatter.formatAmount(creditCardSubtotal), ' ', reportWidth-13));
                if(creditSurcharge != 0) {
                    report.add("  Surcharge: " + Formatter.lpad(Formatter.formatAmount(creditSurcharge), ' ', reportWidth-13));
                }
                if(creditGratuity != 0) {
                    report.add("  Gratuity: " + Formatter.lpad(Formatter.formatAmount(creditGratuity), ' ', reportWidth-12));
                }
                report.add("  Tip: " + Formatter.lpad(Formatter.formatAmount(creditTips), ' ', reportWidth-7));
                if(creditCashBack != 0) {
                    report.add("  Cash Back: " + Formatter.lpad(Formatter.formatAmount(creditCashBack), ' ', reportWidth-13));
                }
                // The credit total is rebuilt from subtotal, gratuity, tips and cash back instead
                // of summing the per-label totals.
                long creditCardTotal = creditCardSubtotal + creditGratuity + creditTips + creditCashBack;
                report.add("  Total: " + Formatter.lpad(Formatter.formatAmount(creditCardTotal), ' ', reportWidth-9));
            }
            
            // One blank separator precedes the card discount lines, and only when at least one of
            // the three amounts is positive; a null amount counts as absent.
            if((creditCardDiscountAmount != null && creditCardDiscountAmount > 0) || (onlineCreditCardDiscountAmount != null && onlineCreditCardDiscountAmount > 0) || (debitCardDiscountAmount != null && debitCardDiscountAmount > 0)) {
                report.add("");
            }
            if(creditCardDiscountAmount != null && creditCardDiscountAmount > 0) {
                String text = null;
                // Below 56 columns of summary width the abbreviated label is used. The rate shown
                // is read from the store now, while the amount was summed per payment in
                // getTotals.
                if(summaryWidth < 56) {
                    text = "Credit Disc Amt" + " (" + Formatter.formatPercentage(s.getCreditCardDiscountRate()) + "%): ";
                } else {
                    text = "Credit Discount Amount" + " (" + Formatter.formatPercentage(s.getCreditCardDiscountRate()) + "%): ";
                }
                // The amount prints in parentheses, padded to reportWidth minus the label length.
                report.add(text + Formatter.lpad("(" + Formatter.formatAmount(creditCardDiscountAmount) + ")", ' ', reportWidth - text.length()));
            }

            if(onlineCreditCardDiscountAmount != null && onlineCreditCardDiscountAmount > 0) {
                String text = null;
                if(summaryWidth < 56) {
                    text = "Online Credit Disc Amt" + " (" + Formatter.formatPercentage(s.getOnlineCreditCardDiscountRate()) + "%): ";
                } else {
                    text = "Online Credit Discount Amount" + " (" + Formatter.formatPercentage(s.getOnlineCreditCardDiscountRate()) + "%): ";
                }
                report.add(text + Formatter.lpad("(" + Formatter.formatAmount(onlineCreditCardDiscountAmount) + ")", ' ', reportWidth - text.length()));
            }

            if(debitCardDiscountAmount != null && debitCardDiscountAmount > 0) {
                String text = null;
                if(summaryWidth < 56) {
                    text = "Debit Disc Amt" + " (" + Formatter.formatPercentage(s.getDebitCardDiscountRate()) + "%): ";
                } else {
                    text = "Debit Discount Amount" + " (" + Formatter.formatPercentage(s.getDebitCardDiscountRate()) + "%): ";
                }
                report.add(text + Formatter.lpad("(" + Formatter.formatAmount(debitCardDiscountAmount) + ")", ' ', reportWidth - text.length()));
            }
        }

        // ###################################################################
        // # Payments Summary Section
        // ###################################################################
        if(Payments_Summary_Section) {
            // Compact table of count, total and gratuity plus tip per label. Under 56 columns each
            // label takes two lines (count and label, then the amounts); otherwise one
            // fixed-layout row of 56 characters.
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("PAYMENTS SUMMARY", ' ', summaryWidth));

            // Iterates the same label keys that every other per-label map was seeded with, so each
            // get below finds a value.
            Iterator iterator = paymentTypeSubTotals.keySet().iterator();
            if(summaryWidth < 56) {
                report.add(Formatter.rpad("", '-', summaryWidth));
                report.add(Formatter.rpad(" Qty Payment Type", ' ', summaryWidth));
                report.add(Formatter.lpad("Total Gratuity+Tip", ' ', summaryWidth));
                report.add(Formatter.rpad("", '-', summaryWidth));
            } else {
                report.add("--------------------------------------------------------");
                report.add(" Qty Payment Type" + "                     Total Gratuity+Tip");
                report.add("--------------------------------------------------------");
            }
            
            // Sum of the per-label counts, printed in the quantity column of the final total row.
            int paymentsTotalQty = 0;
            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                paymentsTotalQty = paymentsTotalQty + (Integer)paymentTypeCounts.get(key);
                String label = key;
                // Labels that start with "CREDIT" in any case and are longer than 8 characters
                // lose their first 8 characters. Example: a label "Credit: Gold" prints as "Gold".
                if(key.toUpperCase().indexOf("CREDIT") == 0 && key.length() > 8) {
                    label = key.substring(8);
                }
                // Count right-aligned in 4 columns, a space, then the label padded to the full
                // summary width in narrow layout or to 25 columns in wide layout.
                String k = Formatter.lpad(((Integer)paymentTypeCounts.get(key)).toString(), ' ', 4) + " " + Formatter.rpad(label, ' ', summaryWidth < 56 ? summaryWidth : 25);
                if(summaryWidth < 56) {
                    report.add(k);
                    // Narrow second line: the total, a space, and gratuity plus tip in 12 columns,
                    // the pair right-aligned to summaryWidth.
                    report.add(Formatter.lpad(Formatter.formatAmount((Long)paymentTypeTotals.get(key)) + " " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeGratuity.get(key)+(Long)paymentTypeTips.get(key)), ' ', 12), ' ', summaryWidth));
                } else {
                    // Wide row: the count and label, then total and gratuity plus tip, each in 12
                    // columns after a space, which is the 26-column tail the total row below
                    // reuses.
                    report.add(k + " " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeTotals.get(key)), ' ', 12) + " " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeGratuity.get(key)+(Long)paymentTypeTips.get(key)), ' ', 12));
                }
            }

            // orderCashBack is the sum over all order types from the order loop. The total row
            // below subtracts that same value from orderTotals.
            if(orderCashBack != 0) {
                // Cash back is printed in parentheses in the total column; the wide form pads the
                // label to summaryWidth minus 26 so the amount lands in the same 26-column tail as
                // the rows.
                if (summaryWidth < 56) {
                    report.add(Formatter.rpad("     CASH BACK", ' ', summaryWidth));
        			report.add(Formatter.lpad(Formatter.rpad(" " + Formatter.lpad("("+Formatter.formatAmount(orderCashBack)+")", ' ', 13 ), ' ', 26), ' ', summaryWidth));
                } else {
                    report.add(Formatter.rpad("     CASH BACK", ' ', summaryWidth-26) + Formatter.rpad(" " + Formatter.lpad("("+Formatter.formatAmount(orderCashBack)+")", ' ', 13 ), ' ', 26));
        		}
            }

            
            report.add(Formatter.rpad("", '-', summaryWidth));
            // Total row: the quantity, then the grand total net of cash back, then gratuity plus
            // tips. Example: orderTotals 10500 with orderCashBack 500 prints 10000 in the total
            // column.
            String total = Formatter.rpad(Formatter.lpad(Integer.toString(paymentsTotalQty), ' ', 4), ' ', summaryWidth-26) + " " + Formatter.lpad(Formatter.formatAmount(orderTotals - orderCashBack), ' ', 12);
            report.add(total + " " + Formatter.lpad(Formatter.formatAmount(orderGratuity + orderTips), ' ', 12));
        }

        // ###################################################################
        // # Taxes Section
        // ###################################################################
        if(Taxes_Section || Sales_Section) {
            // Taxes and Sales share this block, and each part prints only under its own flag.
            if(Taxes_Section) {
            	report.add(Formatter.rpad("", '=', reportWidth));
                report.add("");
                report.add(Formatter.center("TAXES", ' ', reportWidth));
                report.add(Formatter.rpad("", '-', reportWidth));
            }

            // Keys are "name (rate%)" strings built in getTotals, so the same tax name at two
            // rates lists as two lines.
            for(Object key : taxes.keySet()) {
                Long tax = (Long)taxes.get(key);
                if(Taxes_Section) {
                    String text = "  " + key + ": ";
                    report.add(text + Formatter.lpad(Formatter.formatAmount(tax), ' ', reportWidth - text.length()));
                }
            }

            if(Taxes_Section) {
                // taxTotal is the sum of each order's getTax, kept separately from the per-name
                // map, so the two can be compared on the printout.
                report.add("  Total: " + Formatter.lpad(Formatter.formatAmount(taxTotal), ' ', reportWidth-9));
            }

            if(Sales_Section) {
                report.add(Formatter.rpad("", '=', reportWidth));
                report.add("");
                report.add(Formatter.center("SALES", ' ', reportWidth));
                report.add(Formatter.rpad("", '-', reportWidth));
                // The seat count includes every filtered order, whatever its order type.
                report.add(Formatter.rpad("  Total Seats: " + seats.toString(), ' ', reportWidth));
                report.add("");
                // Gross Sales = net subtotal + comp total + discount total + tax, and Net Sales
                // drops the tax. Example: subtotal 9000, comp 500, discount 300 and tax 700 give
                // gross 10500 and net 9800. The trailing space keeps digits aligned with the
                // parenthesized Taxes line.
                report.add("  Gross Sales: " + Formatter.lpad(Formatter.formatAmount(subTotal + compTotal+ discountTotal + taxTotal) + " ", ' ', reportWidth-15));
                report.add("  Taxes: " + Formatter.lpad("(" + Formatter.formatAmount(taxTotal) + ")", ' ', reportWidth-9));
                report.add("  Net Sales: " + Formatter.lpad(Formatter.formatAmount(subTotal + compTotal+ discountTotal) + " ", ' ', reportWidth-13));
            }
        }

        // ###################################################################
        // # Tax Exempts Section
        // ###################################################################
        if(Tax_Exemption_Section && !taxExempts.isEmpty()) {
            report.add(Formatter.rpad("", '=', reportWidth < 30 ? summaryWidth : reportWidth));
            report.add("");
            report.add(Formatter.center("TAX EXEMPTIONS", ' ', reportWidth < 30 ? summaryWidth : reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth < 30 ? summaryWidth : reportWidth));
        	// The header text lists the Orders, Items and Total columns right-aligned after the
        	// "Name " label.
        	report.add("Name " + Formatter.lpad("Orders Items    Total", ' ', reportWidth < 30 ? summaryWidth-5: reportWidth-5));
        	report.add(Formatter.rpad("", '-', reportWidth < 30 ? summaryWidth : reportWidth));

        	Iterator iterator = taxExempts.keySet().iterator();
            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                TaxExemptTotal et = (TaxExemptTotal)taxExempts.get(key);
                // Tax name followed by orders in 6 columns, items in 5 and total in 8, the group
                // right-aligned to the width left after the name.
                String n = key + Formatter.lpad(" " + Formatter.lpad(Integer.toString(et.orderCount), ' ', 6) + 
                		" " + Formatter.lpad(Integer.toString(et.itemCount), ' ', 5) + " " + Formatter.lpad(
                		Formatter.formatAmount(et.total), ' ', 8), ' ', (reportWidth < 30 ? summaryWidth : reportWidth) - key.length());
                report.add(n);
            }
        }
        
        // ###################################################################
        // # Statistics Section
        // ###################################################################
        if(Stats_Section) {

            // Net and gross mirror the Sales section formulas; the dine-in variants sum only
            // TYPE_DINE_IN orders.
            long netSales = subTotal + compTotal + discountTotal;
            long netSalesDineIn = subTotalDineIn + compTotalDineIn + discountTotalDineIn;

            // Gross adds the tax total to net; the dine-in version adds only tax from dine-in
            // orders.
            long grossSales = subTotal + compTotal + discountTotal + taxTotal;
            long grossSalesDineIn = subTotalDineIn + compTotalDineIn + discountTotalDineIn + taxTotalDineIn;

            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("STATISTICS", ' ', reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth));

            addLine(report, "Orders", Long.toString(orders), 0, 30, reportWidth, summaryWidth);

            // Zero orders gives an average of 0 instead of dividing; the double is rounded to the
            // nearest whole unit before printing. Example: net 10000 over 3 orders is 3333.33,
            // printed from 3333.
            double n = orders == 0 ? 0 : netSales/(double)orders;
            addLine(report, "Avg/Order (Net)", Math.round(n), 0, 30, reportWidth, summaryWidth);

            n = orders == 0 ? 0 : grossSales/(double)orders;
            addLine(report, "Avg/Order (Gross)", Math.round(n), 0, 30, reportWidth, summaryWidth);

            // Seats are counted for every filtered order type, as getTotals adds each order's
            // seats.
            addLine(report, "Seats", Long.toString(seats), 0, 30, reportWidth, summaryWidth);

            // Per-seat averages divide the dine-in sums by the seat count of all filtered orders,
            // with zero seats giving 0.
            n = seats == 0 ? 0 : netSalesDineIn/(double)seats;
            addLine(report, "Avg/Seat (Net)", Math.round(n), 0, 30, reportWidth, summaryWidth);

            n = seats == 0 ? 0 : grossSalesDineIn/(double)seats;
            addLine(report, "Avg/Seat (Gross)", Math.round(n), 0, 30, reportWidth, summaryWidth);

            report.add("");
        }

        // ###################################################################
        // # Discount Section
        // ###################################################################
        if(Discount_Section) {
            // Printed only when some discount entry exists; the total row shows -discountTotal,
            // the sum of getNetDiscountTotal values, rather than adding up the rows above.
            if(discounts.size() > 0) {
                report.add(Formatter.rpad("", '=', reportWidth));
                report.add("");
                report.add(Formatter.center("DISCOUNT SUMMARY", ' ', summaryWidth));
                // The heading notes the deposit discount amount whenever getTotals recorded a
                // nonzero one.
                if(depositDiscounts != null && depositDiscounts != 0) {
                    report.add(Formatter.center("(INC. DEPOSITS DISCOUNT OF " + Formatter.formatAmount(depositDiscounts) + ")", ' ', summaryWidth));
                }
                report.add(Formatter.rpad("", '-', summaryWidth));
                // Name column is summaryWidth minus 18, leaving a space plus 4 columns for
                // quantity and a space plus 12 for the total; the header's "  Qty        Total"
                // spans those 18 columns.
                report.add(Formatter.rpad("Discount", ' ', summaryWidth - 18) + "  Qty        Total");
                report.add(Formatter.rpad("", '-', summaryWidth));
                Iterator iterator = discounts.keySet().iterator();
                int totalQty = 0;
                while(iterator.hasNext()) {
                    String key = (String)iterator.next();
                    DiscountTotal et = (DiscountTotal)discounts.get(key);
                    totalQty = totalQty + et.getQuantity();

                    String n = Formatter.rpad(key, ' ', summaryWidth-18) + " " + 
                    Formatter.lpad(Long.toString(et.getQuantity()), ' ', 4);
                    report.add(n + " " + Formatter.lpad(Formatter.formatAmount(et.getTotal()), ' ', 12));
                }

                report.add(Formatter.rpad("", '-', summaryWidth));
                String n = Formatter.rpad("Total", ' ', summaryWidth-18) + " " + Formatter.lpad(Long.toString(totalQty), ' ', 4);
                // discountTotal is negated for display; a table whose rows add up to one figure
                // can show another here because the sources differ.
                report.add(n + " " + Formatter.lpad(Formatter.formatAmount(-discountTotal), ' ', 12));
                report.add("");
            }
        }

        // ###################################################################
        // # Comp Section
        // ###################################################################
        if(Comp_Section) {
            // Printed only when some complimentary entry exists; the layout matches the discount
            // table and the total row shows -compTotal, the sum of getNetCompTotal values.
            if(comps.size() > 0) {
                report.add(Formatter.rpad("", '=', reportWidth));
                report.add("");
                report.add(Formatter.center("COMPLIMENTARY SUMMARY", ' ', summaryWidth));
                report.add(Formatter.rpad("", '-', summaryWidth));
                report.add(Formatter.rpad("Complimentary", ' ', summaryWidth - 18) + "  Qty        Total");
                report.add(Formatter.rpad("", '-', summaryWidth));


                Iterator iterator = comps.keySet().iterator();
                int totalQty = 0;
                while(iterator.hasNext()) {
                    String key = (String)iterator.next();
                    CompTotal et = (CompTotal)comps.get(key);
                    totalQty = totalQty + et.getQuantity();

                    String n = Formatter.rpad(key, ' ', summaryWidth-18) + " " + 
                    Formatter.lpad(Long.toString(et.getQuantity()), ' ', 4);
                    report.add(n + " " + Formatter.lpad(Formatter.formatAmount(et.getTotal()), ' ', 12));
                }

                report.add(Formatter.rpad("", '-', summaryWidth));
                String n = Formatter.rpad("Total", ' ', summaryWidth-18) + " " + Formatter.lpad(Long.toString(totalQty), ' ', 4);
                report.add(n + " " + Formatter.lpad(Formatter.formatAmount(-compTotal), ' ', 12));
                report.add("");
            }
        }

        // The plain and after-comp group tables are controlled separately, so both can print one
        // after the other.
        if(Sales_By_Group_Section) {
            if(recipeGroups.size() > 0) {
                report.addAll(getSalesByGroupReport(recipeGroups, compTotal, discountTotal, reportWidth, summaryWidth, false));
            }
        }

        if(Sales_By_Group_After_Comp_Section) {
            if(recipeGroups.size() > 0) {
                report.addAll(getSalesByGroupReport(recipeGroups, compTotal, discountTotal, reportWidth, summaryWidth, true));
            }
        }

        // The Other Income block prints under either group flag, only when recipe groups exist,
        // and only when some other-income figure is nonzero or a donation or percentage map has
        // entries.
        if(Sales_By_Group_Section || Sales_By_Group_After_Comp_Section) {
            if(recipeGroups.size() > 0) {
                // The Long values unbox here and are non-null because getTotals seeds them with 0;
                // the last clause is true whenever any donation map exists.
                if(depositsTotal != 0 || depositsComps != 0 || depositDiscounts != 0 || 
                      (donationTotals != null && !donationTotals.isEmpty()) || 
                      giftCardsTotal != 0 || giftCardComps != 0 || giftCardDiscounts != 0 || 
                      deliveryChargeTotal != 0 || deliveryChargeComps != 0 || deliveryChargeDiscounts != 0 ||
                      (donationTotal != null || donationComps != null || donationDiscounts != null)) {
                    report.add(Formatter.rpad("", '=', reportWidth));
                    report.add("");
                    report.add(Formatter.center("OTHER INCOME", ' ', summaryWidth));
                    report.add(Formatter.rpad("", '-', summaryWidth));
                    // topSize marks where the body rows start, so the total line below can tell
                    // how many rows were added.
                    int topSize = report.size();
                    if(depositsTotal != 0 || depositsComps != 0 || depositDiscounts != 0) {
                        // Label column is summaryWidth minus 20; the amount gets a leading space
                        // and 12 columns, then right padding to 19, so rows end at summaryWidth
                        // minus 1.
                        int j = summaryWidth  - 20;
                        report.add(Formatter.rpad("Deposits", ' ', j) + 
                        Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(depositsTotal), ' ', 12), ' ', 19));
                        if(depositsComps != 0) {
                            report.add(Formatter.rpad("Deposits Comps", ' ', j) + 
                            Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(depositsComps), ' ', 12), ' ', 19));
                        }
                        if(depositDiscounts != 0) {
                            report.add(Formatter.rpad("Deposits Discounts", ' ', j) + 
                            Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(depositDiscounts), ' ', 12), ' ', 19));
                        }
                    }
                    // One row per percentage-selection name, with its signed total from getTotals.
                    Iterator donationIterator = donationTotals.entrySet().iterator();
                    while(donationIterator.hasNext()) {
                        Map.Entry e = (Map.Entry)donationIterator.next();
                        final Long total = (Long)e.getValue();
                        report.add(Formatter.rpad(((String)e.getKey()), ' ', summaryWidth - 20) + 
                            Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(total), ' ', 12), ' ', 19));
                    }
                    // Gift card figures come from gift card selections only, negated for refund
                    // orders in the main total; comp and discount rows appear only when nonzero.
                    if(giftCardsTotal != 0 || giftCardComps != 0 || giftCardDiscounts != 0) {
                        int j = summaryWidth  - 20;
                        report.add(Formatter.rpad("Gift Card", ' ', j) + 
                        Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(giftCardsTotal), ' ', 12), ' ', 19));
                        if(giftCardComps != 0) {
                            report.add(Formatter.rpad("Gift Card Comps", ' ', j) + 
                            Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(giftCardComps), ' ', 12), ' ', 19));
                        }
                        if(giftCardDiscounts != 0) {
                            report.add(Formatter.rpad("Gift Card Discounts", ' ', j) + 
                            Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(giftCardDiscounts), ' ', 12), ' ', 19));
                        }
                    }
                    if(deliveryChargeTotal != 0 || deliveryChargeComps != 0 || deliveryChargeDiscounts != 0) {
                        int j = summaryWidth  - 20;
                        report.add(Formatter.rpad("Delivery Charge", ' ', j) + 
                        Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(deliveryChargeTotal), ' ', 12), ' ', 19));
                        if(deliveryChargeComps != 0) {
                            report.add(Formatter.rpad("Delivery Charge Comps", ' ', j) + 
                            Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(deliveryChargeComps), ' ', 12), ' ', 19));
                        }
                        if(deliveryChargeDiscounts != 0) {
                            report.add(Formatter.rpad("Delivery Charge Discounts", ' ', j) + 
                            Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(deliveryChargeDiscounts), ' ', 12), ' ', 19));
                        }
                    }
                    
                    // Donation rows are keyed by selection name; getTotals fills the comp and
                    // discount maps under the same names in the same step as the totals map.
                    if(donationTotal != null || donationComps != null || donationDiscounts != null) {
                        for(String key : (Set<String>)donationTotal.keySet()) {
                            final Long dTotal = (Long)donationTotal.get(key);
                            int j = summaryWidth  - 20;
                            report.add(Formatter.rpad(key, ' ', j) + 
                            Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(dTotal), ' ', 12), ' ', 19));
                            if(deliveryChargeComps != 0) {
                                report.add(Formatter.rpad(key + " Comps", ' ', j) + 
                                Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount((Long)donationComps.get(key)), ' ', 12), ' ', 19));
                            }
                            if(deliveryChargeDiscounts != 0) {
                                report.add(Formatter.rpad(key + " Discounts", ' ', j) + 
                                Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount((Long)donationDiscounts.get(key)), ' ', 12), ' ', 19));
                            }
                        }
                    }
                    
                    // Only a block of at least two rows gets the separator and the Other Income
                    // Total, which is otherIncomeTotal from getTotals rather than a sum of the
                    // rows shown.
                    int bottomSize = report.size();
                    if(bottomSize-topSize > 1) {
                        // The rule is right-aligned so it sits above the amount column of the
                        // rows.
                        report.add(Formatter.lpad("--------------       ", ' ', summaryWidth));
                        report.add(Formatter.rpad("Other Income Total", ' ', summaryWidth - 20) + 
                        Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(otherIncomeTotal), ' ', 12), ' ', 19));
                    }
                }
            }
        }

        // ###################################################################
        // # Sales by Area Section
        // ###################################################################
        if(Sales_By_Area_Section) {
            // Areas print sorted by name; an area whose refunds brought its payment count to zero
            // or below is skipped.
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("SALES BY AREA", ' ', reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth));
            for(Object key : areas.keySet()) {
                AreaTotal et = (AreaTotal)areas.get(key);
                // count is net of refunds, so an area with one sale and one refund is hidden even
                // if its amounts differ.
                if(et.count > 0) {
                    report.add(Formatter.rpad(key + ":", ' ', reportWidth));
                    // Payments is the area's payment total; surcharge, tip and gratuity follow in
                    // parentheses, and Gross Sales is the payment subtotal.
                    report.add("  Payments: " + Formatter.lpad(Formatter.formatAmount(et.getTotal()), ' ', reportWidth-12-1));
                    if(et.getSurcharge() != 0) {
                        report.add("  Surcharge: " + Formatter.lpad("(" + Formatter.formatAmount(et.getSurcharge()) + ")", ' ', reportWidth-12-1));
                    }
                    report.add("  Tip: " + Formatter.lpad("(" + Formatter.formatAmount(et.getTip()) + ")", ' ', reportWidth-7));
                    if(et.getGratuity() != 0) {
                        report.add("  Gratuity: " + Formatter.lpad("(" + Formatter.formatAmount(et.getGratuity()) + ")", ' ', reportWidth-12));
                    }
                    report.add("  Gross Sales: " + Formatter.lpad(Formatter.formatAmount(et.getSubTotal()), ' ', reportWidth-12-3-1));
                    // A missing area tax counts as 0. Net Sales = gross subtotal minus tax.
                    // Example: subtotal 5000 and tax 350 give 4650.
                    Long tax = (Long)areaTax.get(key);
                    report.add("  Taxes: " + Formatter.lpad("(" + Formatter.formatAmount(tax == null ? 0 : tax) + ")", ' ', reportWidth-9));
                    report.add("  Net Sales: " + Formatter.lpad(Formatter.formatAmount(et.getSubTotal() - (tax == null ? 0 : tax)), ' ', reportWidth-13-1));
                    report.add("");
                }
            }
        }

        // ###################################################################
        // # Group Sales by Area Section
        // ###################################################################
        if(Group_Sales_By_Area_Section) {
            // Lists every area that had a filtered order, with each recipe group's signed net,
            // then the area's comp and discount totals and net sales.
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("GROUP SALES BY AREA", ' ', reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth));
            for(Object key : areaRecipeGroups.keySet()) {
                TreeMap recipeGroupNets = (TreeMap)areaRecipeGroups.get(key);
                // getTotals writes comp and discount entries for every area it creates a group map
                // for, so these lookups find values.
                Long areaCompItemTotalValue = (Long)areaCompItems.get(key);  
                Long areaDiscountItemTotalValue = (Long)areaDiscountItems.get(key);  
                Long areaNetTotalValue = (Long)areaNet.get(key);
                
                report.add(Formatter.rpad(key + "", ' ', reportWidth));
                long areaSubTotal = 0;
                for(Object name : recipeGroupNets.keySet()) {
                    Long n = (Long)recipeGroupNets.get(name);
                    areaSubTotal += n;
                    // Negative values print as (x) right-aligned in 13 columns; non-negative ones
                    // use 12 columns plus a trailing space so digits line up. Names are truncated
                    // to reportWidth minus 14.
                    report.add(Formatter.rpad(Formatter.trunc("  " + name + ":", reportWidth-14), ' ', reportWidth-14) + " " + (n < 0 ? Formatter.lpad("(" + Formatter.formatAmount(-n) + ")", ' ', 13) : Formatter.lpad(Formatter.formatAmount(n), ' ', 12) + " "));
                }
                report.add(Formatter.lpad("--------------", ' ', reportWidth));
                report.add(Formatter.rpad(Formatter.trunc("  Sub Total:", reportWidth-14), ' ', reportWidth-14) + " " + Formatter.lpad(Formatter.formatAmount(areaSubTotal), ' ', 12) + " ");
                // Comp and discount totals are negated inside the parentheses, so a comp total of
                // -500 prints as a parenthesized 500.
                report.add(Formatter.rpad(Formatter.trunc("  Comp Total:", reportWidth-15), ' ', reportWidth-15) + " " + Formatter.lpad("(" + Formatter.formatAmount(-areaCompItemTotalValue) + ")", ' ', 14));
                report.add(Formatter.rpad(Formatter.trunc("  Discount Total:", reportWidth-15), ' ', reportWidth-15) + " " + Formatter.lpad("(" + Formatter.formatAmount(-areaDiscountItemTotalValue) + ")", ' ', 14));
                report.add(Formatter.lpad("--------------", ' ', reportWidth));
                // Net = group subtotal + comp total + discount total, using their stored signs.
                // Example: groups 6000, comp -500 and discount -200 give net 5300.
                report.add(Formatter.rpad(Formatter.trunc("  Net Sales:", reportWidth-14), ' ', reportWidth-14) + " " + Formatter.lpad(Formatter.formatAmount(areaSubTotal+areaCompItemTotalValue+areaDiscountItemTotalValue), ' ', 12) + " ");
                report.add("");
            }
        }

        // ###################################################################
        // # Items Sold
        // ###################################################################
        if(Items_Sold_Section) {
            // Items Sold makes a second pass over the orders with the same shift filter; each
            // subsection prints its heading only when its map has entries.
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            // getItemsSold returns all eleven maps, so each key read below is present.
            Hashtable itemData = getItemsSold(s, om, shift);

            populateItemsSold((TreeMap)itemData.get("ITEMS_SOLD"), 
                Formatter.center("ITEMS SOLD", ' ', summaryWidth), report, summaryWidth, true);            
            populateItemsSold((TreeMap)itemData.get("SIDES_SOLD"), 
                Formatter.center("SIDES", ' ', summaryWidth), report, summaryWidth, true);            
            populateItemsSold((TreeMap)itemData.get("ADDL_INGREDIENTS_SOLD"), 
                Formatter.center("ADDITIONAL INGREDIENTS", ' ', summaryWidth), report, summaryWidth, true);            
            populateItemsSold((TreeMap)itemData.get("PREPARATIONS_SOLD"), 
                Formatter.center("PREPARATIONS", ' ', summaryWidth), report, summaryWidth, true);            
            populateItemsSold((TreeMap)itemData.get("SIDE_PREPARATIONS_SOLD"), 
                Formatter.center("SIDE PREPARATIONS", ' ', summaryWidth), report, summaryWidth, true);            
            populateItemsSold((TreeMap)itemData.get("COMBOS_SOLD"), 
                Formatter.center("COMBOS SOLD", ' ', summaryWidth), report, summaryWidth, true);            
            // Combo items are listed without price and amount, the only call that passes false for
            // costs.
            populateItemsSold((TreeMap)itemData.get("COMBO_ITEMS_SOLD"), 
                Formatter.center("COMBO ITEMS SOLD", ' ', summaryWidth), report, summaryWidth, false);            
            populateItemsSold((TreeMap)itemData.get("COMBO_SIDES_SOLD"), 
                Formatter.center("COMBO ITEM SIDES", ' ', summaryWidth), report, summaryWidth, true);            
            populateItemsSold((TreeMap)itemData.get("COMBO_ADDL_INGREDIENTS_SOLD"), 
                Formatter.center("COMBO ITEM ADDITIONAL INGREDIENTS", ' ', summaryWidth), report, summaryWidth, true);            
            populateItemsSold((TreeMap)itemData.get("COMBO_PREPARATIONS_SOLD"), 
                Formatter.center("COMBO ITEM PREPARATIONS", ' ', summaryWidth), report, summaryWidth, true);            
            populateItemsSold((TreeMap)itemData.get("COMBO_SIDE_PREPARATIONS_SOLD"), 
                Formatter.center("COMBO ITEM SIDE PREPARATIONS", ' ', summaryWidth), report, summaryWidth, true);            
        }

        // ###################################################################
        // # Misc Section
        // ###################################################################
        if(Misc_Section) {
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("MISCELLANEOUS", ' ', reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth));
    		// cashTips = cash-label payment totals minus all gratuity and tips across every label.
    		// Example: cash totals 20000, gratuity 1000 and tips 3000 give 16000.
    		long cashTips = cashBackTotal - orderGratuity - orderTips;
            report.add("Cash - Non Cash Tips: " + Formatter.lpad(Formatter.formatAmount(cashTips), ' ', reportWidth - 22 - 1));
            report.add("");
        }

        // ###################################################################
        // # Loyalty Report
        // ###################################################################
        if(Boolean.parseBoolean(s.getParam("MODULE_LOYALTY"))) {
            if(Loyalty_Section) {
                report.add(Formatter.rpad("", '=', reportWidth));
                report.add("");
                report.addAll(getLoyaltyReport(s, Manager.getOrderManager(), shift, reportWidth, summaryWidth));
                report.add("");
            }
        } 

        return report;
    }

    /**
     * Per recipe group, filled by getTotals: quantity sums selection quantities without a sign
     * change, total sums charges negated for refund orders, and compTotal sums complimentary
     * amounts with the same sign rule.
     */
    public static class RecipeGroupTotal {
        protected String name;
        protected int quantity;
        protected long total;
        /**
         * Subtracted from total per group in the after-comp table of getSalesByGroupReport.
         */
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
     * Formats a recipe-group table from a map of RecipeGroupTotal values. width sizes only the top
     * rule and width1 everything else. With total true each group shows its amount less its comp
     * total and the Comp Total line is dropped; otherwise comps and discounts follow as
     * adjustments. The final Total always adds compTotal and discountsTotal to the items total.
     */
    public static ArrayList<String> getSalesByGroupReport(TreeMap break1, Long compTotal,
                                                          Long discountsTotal, int width, int width1, boolean total) {
        ArrayList<String> l = new ArrayList<String>();
        l.add(Formatter.rpad("", '=', width));
        l.add("");
        // The title gains " AFTER COMP" when total is set, which distinguishes the two tables when
        // both print.
        l.add(Formatter.center("SALES BY GROUP" + (total ? " AFTER COMP" : ""), ' ', width1));
        int count = 0;
        long itemsTotal = 0;
        // First pass sums amounts and quantities so the second pass can compute each group's
        // share.
        for(Iterator it = break1.values().iterator(); it.hasNext();) {
            RecipeGroupTotal v = (RecipeGroupTotal) it.next();
            itemsTotal += v.getTotal();
            count += v.getQuantity();
        }
        // Below 56 columns the header splits into a name line and a right-aligned figures line,
        // matching the two-line rows below.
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
        // Groups print in key order of the map, which is alphabetical by group name for a TreeMap
        // of strings.
        for(Iterator it = break1.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            RecipeGroupTotal v = (RecipeGroupTotal) break1.get(name);
            String t;
            if(width1 < 56) {
                // narrow layout: group name on its own line, figures on the next
                l.add(Formatter.rpad(name, ' ', width1));
                // Narrow quantity column ends at width1 minus 20, leaving room for a space plus 12
                // for the amount and a space plus 6 for the share.
                t = Formatter.lpad(Long.toString(v.getQuantity()), ' ', width1 - 20);
            } else {
                // Wide row: name in width1 minus 27, a space and 6 for quantity, then a space and
                // 12 for the amount and a space and 6 for the share, for exactly width1 columns.
                t = Formatter.rpad(name, ' ', width1 - 27) + " " +
                        Formatter.lpad(Long.toString(v.getQuantity()), ' ', 6);
            }
            // In the after-comp view the group's comp total is subtracted. Example: a group with
            // charges 5000 and compTotal 500 shows 4500.
            t += " " + Formatter.lpad(Formatter.formatAmount(v.getTotal() - (total ? v.getCompTotal() : 0)), ' ', 12);
            // Share = amount times 10000 divided by itemsTotal with integer division, then parsed
            // and reformatted; a zero itemsTotal prints 0. Example: 2500 of 10000 yields 2500
            // before formatting. The divisor is the uncomped total in both modes.
            t += " " + Formatter.lpad(Formatter.formatAmount(itemsTotal == 0 ? 0 : Formatter.parseAmount(Long.toString((v.getTotal() - (total ? v.getCompTotal() : 0)) * 10000 / itemsTotal))), ' ', 6);
            l.add(t);
        }
        l.add(Formatter.rpad("", '-', width1));
        // The total row reuses the wide column split for name and quantity, even in narrow layout.
        String t = Formatter.rpad("Total", ' ', width1 - 27) + " " + Formatter.lpad(Long.toString(count), ' ', 6);
        // In the after-comp mode compTotal is added back to the items total on this row.
        t += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(itemsTotal + (total ? compTotal.longValue() : 0)), ' ', 12), ' ', 20);
        l.add(t);
        l.add(Formatter.rpad("", '-', width1));
        // The Comp Total line appears only in the plain table, since the after-comp table has
        // already taken comps out per group.
        if(!total) {
            t = Formatter.rpad("Comp Total", ' ', width1 - 20);
            // A zero or negative comp total prints as a parenthesized positive amount; a positive
            // one prints negated without parentheses.
            if(compTotal.longValue() <= 0) {
                t += Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(-compTotal.longValue()), ' ', 12) + ")",
                        ' ', 20);
            } else {
                t += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(-compTotal.longValue()), ' ', 12), ' ', 20);
            }
            l.add(t);
        }
        // Narrow widths use "Disc Total"; the sign rule matches the comp line above.
        t = Formatter.rpad(width1 < 56 ? "Disc Total" : "Discount Total", ' ', width1 - 20);
        if(discountsTotal.longValue() <= 0) {
            t += Formatter.rpad(" " + Formatter.lpad("(" + Formatter.formatAmount(-discountsTotal.longValue()), ' ', 12) + ")",
                    ' ', 20);
        } else {
            t += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(-discountsTotal.longValue()), ' ', 12), ' ', 20);
        }
        l.add(t);
        // Final total = items total + comp total + discount total, using their stored signs.
        t = Formatter.rpad("Total", ' ', width1 - 20);
        t += Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(itemsTotal + compTotal.longValue() + discountsTotal.longValue() ),
                ' ', 12), ' ', 20);
        l.add(t);
        l.add("");
        return l;
    }

    /**
     * Builds the deposit summary of a cash-out: every cash-in/out record of the store feeds a
     * CashInOutDeposit for the current batch, whose getters then drive the lines. Cash comes
     * first, then one block per non-cash payment kind with nonzero sales, gratuity or tip, then
     * one block per foreign currency. The combined Non Cash block prints only when none of the
     * individual blocks did.
     */
    public static ArrayList<String> getDepositReport(Store store, int width, int width1) {
        ArrayList<String> l = new ArrayList<String>();
        // When mismatches are allowed the overage line always prints, even at zero; otherwise only
        // a nonzero difference shows it.
        boolean cashOutMismatchAllowed = Boolean.parseBoolean(store.getParam("CASH_OUT_MISMATCH_ALLOWED"));
        // The deposit is tied to the store's current batch id.
        CashInOutDeposit deposit = new CashInOutDeposit(store, store.getBatchId());
        for (Enumeration e = store.getCashInOut(); e.hasMoreElements();) {
            // All records are added before any getter is read, because the figures below come from
            // what was accumulated.
            deposit.add((CashInOut)e.nextElement());
        }        
        l.add(Formatter.rpad("DEPOSIT:", ' ', width));
        l.add("");
        addLine(l, "Payments in Cash Drawer(s): ", deposit.getCashTotal(), 0, width, width1);
        addLine(l, "Petty Cash: ", deposit.getPettyCash(), 0, width, width1);
        // A null user cash-out total omits the line; a zero total still prints.
        if(deposit.getUserCashOutTotal() != null) {
            addLine(l, "User Cash Outs: ", deposit.getUserCashOutTotal(), 0, width, width1);
        }
        addTotalLine(l, width, width1);
        addLine(l, "Cash Activity/Deposit: ", deposit.getCashTotalActivity(), 0, width, width1);
        // The Cash Deposit line and its "(inc. Overage/Shortage)" note appear together with the
        // overage line.
        if(cashOutMismatchAllowed || deposit.getOverageShortage() != 0) {
            addLine(l, "Overage/Shortage: ", deposit.getOverageShortage(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Cash Deposit: ", deposit.getCashTotalDeposit(), 0, width, width1);
            addLabel(l, "(inc. Overage/Shortage)", width, width1);
        }
        // true while no individual non-cash section has been printed
        boolean none;
        // A block appears when sales, gratuity or tip is nonzero; a surcharge alone does not bring
        // a block in.
        if(deposit.getCreditSubTotal() != 0 || deposit.getCreditGratuity() != 0 || deposit.getCreditTip() != 0) {
            l.add("");
            none = false;
            addLine(l, "Credit Card Sales: ", deposit.getCreditSubTotal(), 0, width, width1);
            if(deposit.getCreditSurcharge() != 0) {
                addLine(l, "Credit Card Surcharge: ", deposit.getCreditSurcharge(), 6, width, width1);
            }
            addLine(l, "Credit Card Gratuity: ", deposit.getCreditGratuity(), 6, width, width1);
            addLine(l, "Credit Card Tips: ", deposit.getCreditTip(), 6, width, width1);
            addLine(l, "Credit Card Gratuity + Tips: ", deposit.getCreditGratuity() + deposit.getCreditTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Credit Card Deposit: ", deposit.getCreditTotal(), 0, width, width1);
        } else {
            none = true;
        }
        // Each later block only clears none; it is set true solely in the credit branch's else, so
        // it ends true only if no non-cash block printed.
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
        // Fallback: when no per-type block printed, the combined non-cash figures print, so a
        // deposit with no non-cash activity still shows a Non Cash block.
        if(none) {
            l.add("");
            addLine(l, "Non Cash Sales: ", deposit.getNonCashSubTotal(), 0, width, width1);
            addLine(l, "Non Cash Gratuity: ", deposit.getNonCashGratuity(), 6, width, width1);
            addLine(l, "Non Cash Tips: ", deposit.getNonCashTip(), 6, width, width1);
            addLine(l, "Non Cash Gratuity + Tips: ", deposit.getNonCashGratuity() + deposit.getNonCashTip(), 0, width, width1);
            addTotalLine(l, width, width1);
            addLine(l, "Total Non Cash Deposit: ", deposit.getNonCashTotal(), 0, width, width1);
        }
        // Each foreign currency code gets its own cash block, in the order getCurrencyCodes
        // returns.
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
                // Foreign activity is computed here as tendered plus petty cash. Example: 5000
                // tendered and -500 petty cash give 4500; an overage of 20 then makes the deposit
                // 4520.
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
     * Prints the amount due per cash type for one tip pool. The dues come from the store, computed
     * with the PAY_OUT_NON_CASH_TIPS and PAY_OUT_DELIVERY_CHARGES flags; the pool's display name
     * is taken from its first cash-in/out record and stays empty when there is none.
     */
    public static ArrayList<String> getTipPoolCashDueTotalReport(Store store, String tipPoolId, int width, int width1) {
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        ArrayList<String> l = new ArrayList<String>();
        String tipPoolName = "";
        
        boolean payOutNonCashTips = Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS"));
        boolean payOutDeliveryCharges = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));
        // Keys are cash type names in a TreeMap, so the due lines print alphabetically.
        TreeMap<String, Long> tipPoolsDues = store.getTipPoolCashDueTotal(tipPoolId, payOutNonCashTips, payOutDeliveryCharges);
        Iterator<String> iterator = tipPoolsDues.keySet().iterator();
        
        // Only the first record is read, for its pool name.
        Enumeration e = store.getTipPoolCashInOut(tipPoolId).elements();
        if (e.hasMoreElements()) {
            CashInOut cash1 = (CashInOut)e.nextElement();
            tipPoolName = cash1.getTipPoolName();
        }

        l.add("--- " + "TIP POOL TOTAL DUES" + " ---");
        l.add("");
        // The report shows the current time as a single date rather than a range.
        l.add(Formatter.formatDate(new Date()));
        l.add("");
        l.add(resourceBundle.getString("TIP_POOL") + ": " + tipPoolName);
        l.add("");
        // One line per cash type, in key order.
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
     * Totals loyalty activity for non-future orders that have a customer and fall in the shift, or
     * any time when shift is null. Each order adds one visit, its earned and redeemed points and
     * redemption amount from the store's loyalty rules, its total without other income as gross
     * and that total less tax as net. The sums are gathered in a StoreLoyaltyHistory for the
     * current batch and printed.
     */
    public static ArrayList<String> getLoyaltyReport(Store store, OrderManager om, Shift shift, int width, int width1) {
        ArrayList<String> l = new ArrayList<String>();
        StoreLoyaltyHistory storeLoyaltyHistory = new StoreLoyaltyHistory(store, store.getBatchId());
        // Iterates the given order manager; getCloseReport passes the one from Manager.
        for (Enumeration e = om.getOrders(); e.hasMoreElements();) {
            CustomerOrder o = (CustomerOrder)e.nextElement();
            // Visits count orders, not distinct customers, so one customer with three orders adds
            // three.
            if(!o.isFutureOrder() && o.getCustomer() != null && (shift == null || shift.isInShift(new Date(o.getLocalCreated())))) {
                storeLoyaltyHistory.setCustomerVisits(storeLoyaltyHistory.getCustomerVisits() + 1);
                storeLoyaltyHistory.setPointsEarned(storeLoyaltyHistory.getPointsEarned() + store.getLoyalty().getPoints(o));
                storeLoyaltyHistory.setPointsRedeemed(storeLoyaltyHistory.getPointsRedeemed() + store.getLoyalty().getPointsRedeemed(o));
                storeLoyaltyHistory.setRedemptionAmount(storeLoyaltyHistory.getRedemptionAmount() + store.getLoyalty().getRedemptionAmount(o));
                // Gross sales leave out other income; net subtracts the order's tax from that
                // figure.
                storeLoyaltyHistory.setCustomerGrossSales(storeLoyaltyHistory.getCustomerGrossSales() + o.getTotalExcludingOtherIncome());
                storeLoyaltyHistory.setCustomerNetSales(storeLoyaltyHistory.getCustomerNetSales() + o.getTotalExcludingOtherIncome() - o.getTax());
            }
        }
        addLabel(l, "LOYALTY SUMMARY:", width, width1);
        l.add("");
        // Counts print through Long.toString, amounts through the numeric overload of addLine.
        addLine(l, "Customer Visits: ", Long.toString(storeLoyaltyHistory.getCustomerVisits()), 0, 33, width, width1);
        addLine(l, "Total Points Earned: ", Long.toString(storeLoyaltyHistory.getPointsEarned()), 0, 33, width, width1);
        addLine(l, "Total Points Redeemed: ", Long.toString(storeLoyaltyHistory.getPointsRedeemed()), 0, 33, width, width1);
        addLine(l, "Total Points Amount: ", storeLoyaltyHistory.getRedemptionAmount(), 0, 33, width, width1);
        addLine(l, "Customer Gross Sales: ", storeLoyaltyHistory.getCustomerGrossSales(), 0, 33, width, width1);
        addLine(l, "Customer Net Sales: ", storeLoyaltyHistory.getCustomerNetSales(), 0, 33, width, width1);
        return l;
    }

    /**
     * Gross, per-tax and net totals of every non-future order. from is used only for the FROM
     * heading; orders are not filtered by it.
     */
    public static ArrayList<String> getSalesStatusReport(Store store, OrderManager orderManager, Date from, int paddingSize, int screenCharSize) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> reportSB = new ArrayList<String>();
        TreeMap<String, Long> tax = new TreeMap<String, Long>();
        // The 23 passed with the title matches the length of " SALES STATUS REPORT ".
        addTitle(reportSB, " SALES STATUS REPORT ", '-', 23, paddingSize, screenCharSize);
        reportSB.add("");
        if (from != null) {
            reportSB.add("FROM: " + dateFormat.format(from));
        }
        reportSB.add("  TO: " + dateFormat.format(new Date()));
        reportSB.add("");
        long total = 0;
        long netTotal = 0;
        // The label column starts at 30 and widens to the longest tax label so amounts stay
        // aligned.
        int columnSize = 30;
        Enumeration menuItemes = orderManager.getOrders();
        while (menuItemes.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) menuItemes.nextElement();
            if (!order.isFutureOrder()) {
                // Gross adds each order's tax to its net total. Example: net 9000 and tax 630 give
                // 9630 gross.
                total += order.getNetTotal() + order.getTax();

                netTotal += order.getNetTotal();

                for (com.selnoto.CustomerOrderTax customerOrderTax : order.getTaxes()) {
                    // Taxes group by name plus formatted rate, so one tax at two rates gives two
                    // lines.
                    String taxName = customerOrderTax.getName() + " (" + Formatter.formatPercentage(customerOrderTax.getPercentage()) + "%)";
                    Long taxAmt = tax.get(taxName);
                    taxAmt = (taxAmt == null ? 0 : taxAmt) + order.getTax(customerOrderTax);
                    tax.put(taxName, taxAmt);
                    columnSize = Math.max(columnSize, taxName.length());
                }
            }
        }
        // The amount carries a trailing space to align with the parenthesized tax lines.
        addLine(reportSB, "GROSS SALES TOTAL", Formatter.lpad(Formatter.formatAmount(total), ' ', 12) + " ", 0, columnSize, paddingSize, screenCharSize);
        for (Iterator iter = tax.keySet().iterator(); iter.hasNext(); ) {
            String name = (String) iter.next();
            Long taxAmt = tax.get(name);
            addLine(reportSB, name, "(" + Formatter.formatAmount(taxAmt) + ")", 0, columnSize, paddingSize, screenCharSize);
        }
        // The rule before NET SALES appears only when the summed tax is nonzero, which is when
        // gross and net differ.
        if (total != netTotal) {
            addTotalLine(reportSB, columnSize, paddingSize, screenCharSize);
        }
        addLine(reportSB, "NET SALES TOTAL", Formatter.lpad(Formatter.formatAmount(netTotal), ' ', 12) + " ", 0, columnSize, paddingSize, screenCharSize);
        reportSB.add("");
        reportSB.add("------ END OF REPORT ------");
        return reportSB;
    }

    /**
     * Sums, per order owner, the charges and quantities of selections in the requested recipe
     * group, across all non-future orders. recipeGroup may be the group itself or a String
     * compared with the group's getGroup value. Deposits, delivery charges, and selections without
     * a recipe or group are skipped. Rows show each server's clock-in time when the attendance
     * module is on.
     */
    public static ArrayList<String> getSalesByServerByGroupReport(Store store, OrderManager orderManager, Date from, Object recipeGroup, int paddingSize, int screenCharSize) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        ArrayList<String> reportSB = new ArrayList<String>();
        // Keyed by User in TreeMaps, so servers print in the User ordering.
        TreeMap<User, Long> serverTotal = new TreeMap<User, Long>();
        TreeMap<User, Integer> serverQuantity = new TreeMap<User, Integer>();
        boolean hasClockIn = Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE"));    	
        addTitle(reportSB, " SALES BY SERVER BY GROUP REPORT ", '-', 35, paddingSize, screenCharSize);
        reportSB.add("");
        if (from != null) {
            reportSB.add("FROM: " + dateFormat.format(from));
        }
        reportSB.add("  TO: " + dateFormat.format(new Date()));
        reportSB.add("");
        Enumeration menuItemes = orderManager.getOrders();
        while (menuItemes.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) menuItemes.nextElement();
            if (!order.isFutureOrder()) {
                // The owner is cast to User for use as a map key.
                User server = (User) order.getOwner();
                for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    // Deposits and delivery charges never count toward group sales.
                    if(!(selection instanceof com.selnoto.DepositSelection) && !(selection instanceof com.selnoto.DeliveryChargeSelection)) {
                        if (selection.getRecipe() != null) {
                            RecipeGroup group = (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
                            if (group != null) {
                                // equals handles a RecipeGroup argument; the String branch matches
                                // by the group's getGroup value.
                                if (recipeGroup.equals(group) || recipeGroup instanceof String && ((String)recipeGroup).equals(group.getGroup())) {
                                    Long serverTotalCount = serverTotal.get(server);
                                    Integer serverQuantityCount = serverQuantity.get(server);
                                    // The first match stores the charge directly; later matches
                                    // add to it.
                                    serverTotal.put(server, (serverTotalCount == null ? selection.getCharge() : serverTotalCount + selection.getCharge()));
                                    serverQuantity.put(server, (serverQuantityCount == null ? selection.getQuantity() : serverQuantityCount + selection.getQuantity()));
                                }
                            }
                        }
                    }
                }
            }
        }
        int columnSize = 0;
        String headerRow1 = "";
        // Under 56 columns the server line and the figures line are separate, with the CLOCK IN
        // label on the server header line.
        if(screenCharSize < 56) {
        	if(hasClockIn) {
                reportSB.add(Formatter.rpad("SERVER", ' ', screenCharSize - 9) + " CLOCK IN");
        	} else {
        		reportSB.add(Formatter.rpad("SERVER", ' ', screenCharSize));
        	}
            headerRow1 	+= " QTY ";        
        } else {
        	headerRow1 = hasClockIn ? "SERVER               CLOCK IN QTY " : "SERVER               QTY ";
        }
        // The amount column gets whatever width remains after the fixed header text. Example:
        // screenCharSize 42 in narrow mode leaves 42 - 5 = 37 columns after " QTY ".
        columnSize = screenCharSize - headerRow1.length();
        // Any other type of recipeGroup adds no column title.
        if (recipeGroup instanceof RecipeGroup) {
            headerRow1 += Formatter.lpad(((RecipeGroup)recipeGroup).getName(), ' ', columnSize);
        } else if (recipeGroup instanceof String) {
            headerRow1 += Formatter.lpad((String)recipeGroup, ' ', columnSize);
        }
        reportSB.add(headerRow1);
        reportSB.add(Formatter.rpad("", '-', screenCharSize));
        // Only servers with at least one matching selection have a row.
        for (Iterator iter = serverTotal.keySet().iterator(); iter.hasNext(); ) {
            User stew = (User) iter.next();
			Attendance attendance = hasClockIn ? store.getClockedInAttendance(stew) : null;
			// not clocked in: fall back to the latest attendance
			if(attendance == null && hasClockIn) {
        		Vector<com.selnoto.Attendance> attendanceVector = store.getAttendanceVector(stew);
        		for (Iterator<com.selnoto.Attendance> atts = attendanceVector.iterator(); atts.hasNext();) {
        			Attendance att = (Attendance) atts.next();
        			// Strict comparison keeps the first of several records with equal start times.
        			if(attendance == null || attendance.getFinalStart().getTime() < att.getFinalStart().getTime()) {
        				attendance = att;
        			}
    			}				
			}
            if(screenCharSize < 56) {
            	if(hasClockIn) {
    				// Without an attendance record the clock-in column is eight spaces wide,
    				// keeping the layout fixed.
    				reportSB.add(Formatter.rpad(stew.getName(), ' ', screenCharSize - 9) + " " + (attendance == null ? "        " : timeFormat.format(attendance.getFinalStart()))); 
            	} else {
    				reportSB.add(Formatter.rpad(stew.getName(), ' ', screenCharSize)); 
            	}
                // Quantity in 4 columns, then the amount in the column width computed from the
                // header.
                reportSB.add(Formatter.lpad(serverQuantity.get(stew).toString(), ' ', 4) + " " +  
                			 Formatter.lpad(Formatter.formatAmount(serverTotal.get(stew)), ' ', columnSize));
            } else {
            	// In wide layout a missing record prints eight spaces only when clock-in is on;
            	// without the module the time column is empty.
            	reportSB.add(Formatter.rpad(stew.getName(), ' ', 20) + " " + 
            					(attendance == null ? hasClockIn ? "        " : "" : timeFormat.format(attendance.getFinalStart())) + " " +
            					Formatter.lpad(serverQuantity.get(stew).toString(), ' ', 3) + " " + 
            					Formatter.lpad(Formatter.formatAmount(serverTotal.get(stew)), ' ', columnSize));
            }
        }
        reportSB.add("");
        reportSB.add("------ END OF REPORT ------");
        return reportSB;
    }

    /**
     * Per-server net sales per seat, overall and per shift. Only non-future orders with seats
     * count; each adds its matching selection charges and its seats to the server totals, and to
     * the first shift whose hours contain the order's creation time. filter limits selections to a
     * recipe group as in the group report, while null or the localized ALL string keeps every
     * selection.
     */
    public static ArrayList<String> getPPAReport(Store store, OrderManager orderManager, Date from, Object filter, int paddingSize, int screenCharSize) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        ArrayList<String> reportSB = new ArrayList<String>();
        TreeMap<User, Long> serverTotal = new TreeMap<User, Long>();
        TreeMap<User, Integer> serverSeats = new TreeMap<User, Integer>();
        TreeMap<Shift,  TreeMap<User, Long>>  shiftServerTotal = new TreeMap<Shift, TreeMap<User, Long>>();
        TreeMap<Shift,  TreeMap<User, Integer>>  shiftServerSeats = new TreeMap<Shift, TreeMap<User, Integer>>();
        // Shifts come sorted by start hour, which decides both the table order and which shift
        // wins when windows overlap.
        Vector<Shift> shifts = getShifts(store);
        boolean hasClockIn = Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE"));
        // The localized ALL string is compared with filter to recognise the unfiltered case.
        String the_all = Selnoto.getResourceBundle().getString("ALL");
        addTitle(reportSB, " PPA REPORT ", '-', 14, paddingSize, screenCharSize);
        reportSB.add("");
        if (from != null) {
            reportSB.add("FROM: " + dateFormat.format(from));
        }
        reportSB.add("  TO: " + dateFormat.format(new Date()));
        reportSB.add("");
        // A specific filter is echoed under the dates.
        if (filter != null && !filter.equals(the_all)) {
            reportSB.add(filter.toString());
            reportSB.add("");
        }
        Enumeration menuItemes = orderManager.getOrders();
        while (menuItemes.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) menuItemes.nextElement();
            if (!order.isFutureOrder()) {
                User server = (User) order.getOwner();
                // Read before the order is processed, then updated after its selections.
                Integer serverSeatCount = serverSeats.get(server);
                // Orders without seats are skipped, so their sales never enter any per-seat total.
                if (order.getSeats() > 0) {
                    long orderTotal = 0;
                    for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    	if(!(selection instanceof com.selnoto.DepositSelection) && !(selection instanceof com.selnoto.DeliveryChargeSelection)) {
                            // Without a filter every selection is added; otherwise only selections
                            // whose recipe group matches.
                            boolean add = filter == null || filter.equals(the_all);
                            if(!add && selection.getRecipe() != null) {
                            	RecipeGroup group = (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
                            	if(group != null) {
                                    add = filter.equals(group) || filter instanceof String && ((String)filter).equals(group.getGroup());
                            	}
                            }
                            if(add) {
	                            Long serverTotalCount = serverTotal.get(server);
	                            serverTotal.put(server, (serverTotalCount == null ? selection.getCharge() : serverTotalCount + selection.getCharge()));
	                            orderTotal += selection.getCharge();
	                            // continue skips the zero-seeding below for selections already
	                            // added.
	                            continue;
                        	} 
	                        // Seeds the server with 0 so a server whose seated orders held no
	                        // matching items still gets a row with seats and zero sales.
	                        if(serverTotal.get(server) == null) {
	                            serverTotal.put(server, (new Long(0)));
	                        }    	                        
                    	}
                    }
                    // Seats are added once per order, after its selections.
                    serverSeats.put(server, (serverSeatCount == null ? order.getSeats() : serverSeatCount + order.getSeats()));
                    // The break sends each order to the first matching shift only.
                    for(Enumeration<Shift> s = shifts.elements(); s.hasMoreElements();) {
                    	Shift shift = s.nextElement();
                    	if(shift.isInShift(new Date(order.getLocalCreated()))) {
                        	TreeMap<User, Long> 	sServerTotal = shiftServerTotal.get(shift);
                        	TreeMap<User, Integer> 	sServerSeats = shiftServerSeats.get(shift);
                        	if(sServerTotal == null) {
                        		sServerTotal = new TreeMap<User, Long>();
                        		shiftServerTotal.put(shift, sServerTotal);
                        	}
                        	if(sServerSeats == null) {
                        		sServerSeats = new TreeMap<User, Integer>();
                        		shiftServerSeats.put(shift, sServerSeats);
                        	}
    	                    Long serverTotalCount = sServerTotal.get(server);
    	                    Integer serverSeatCountTmp = sServerSeats.get(server);
    	                    // orderTotal becomes the running shift total: the server's earlier sum
    	                    // for this shift is added to this order's matching charges before
    	                    // storing.
    	                    if(serverTotalCount != null) {
        	                    orderTotal += serverTotalCount;
    	                    }
                            sServerTotal.put(server, orderTotal);
                            int seats = order.getSeats();	
                            if(serverSeatCountTmp != null) {
                            	seats += serverSeatCountTmp;
                            }
                            sServerSeats.put(server, seats);
                            // Stops after the first matching shift, so overlapping shifts do not
                            // share an order.
                            break;
                    	}
                    }
                }
            }
        }
        int columnSize = 0;
        String headerRow1 = "";
        if(screenCharSize < 56) {
        	if(hasClockIn) {
                reportSB.add(Formatter.rpad("SERVER", ' ', screenCharSize - 9) + " CLOCK IN");
        	} else {
        		reportSB.add(Formatter.rpad("SERVER", ' ', screenCharSize));
        	}
            // In narrow layout the server line sits above the SEATS, NET SALES and PPA figures.
            headerRow1 = "SEATS   NET SALES ";
        } else {
        	headerRow1 = hasClockIn ? "SERVER               CLOCK IN SEATS   NET SALES " : "SERVER                        SEATS   NET SALES ";
        }
        // The PPA column takes the width left after the fixed headers.
        columnSize = screenCharSize - headerRow1.length();
        headerRow1 += Formatter.lpad("PPA", ' ', columnSize);
        reportSB.add(headerRow1);
        reportSB.add(Formatter.rpad("", '-', screenCharSize));
        for (Iterator iter = serverTotal.keySet().iterator(); iter.hasNext(); ) {
            User stew = (User) iter.next();
			Attendance attendance = hasClockIn ? store.getClockedInAttendance(stew) : null;
			// not clocked in: fall back to the latest attendance
			if(attendance == null && hasClockIn) {
        		Vector<com.selnoto.Attendance> attendanceVector = store.getAttendanceVector(stew);
        		for (Iterator<com.selnoto.Attendance> atts = attendanceVector.iterator(); atts.hasNext();) {
        			Attendance att = (Attendance) atts.next();
        			if(attendance == null || attendance.getFinalStart().getTime() < att.getFinalStart().getTime()) {
        				attendance = att;
        			}
    			}				
			}
            // Servers with zero seats are not printed, so the division below always has a positive
            // divisor.
            int serverSeat = serverSeats.get(stew).intValue();
            if (serverSeat > 0) {
                long total = serverTotal.get(stew).longValue();
                if(screenCharSize < 56) {
                	if(hasClockIn) {
        				reportSB.add(Formatter.rpad(stew.getName(), ' ', screenCharSize - 9) + " " + (attendance == null ? "        " : timeFormat.format(attendance.getFinalStart()))); 
                	} else {
        				reportSB.add(Formatter.rpad(stew.getName(), ' ', screenCharSize)); 
                	}	
                	// PPA = total divided by seats, rounded to nearest. Example: 12500 over 4
                	// seats gives 3125.
                	reportSB.add(Formatter.lpad(Integer.toString(serverSeat), ' ', 5) + " " +                           
                                       	 Formatter.lpad(Formatter.formatAmount(total), ' ', 11) + " " +                                        
                                       	 Formatter.lpad(Formatter.formatAmount(Math.round(((double)total) / (double)serverSeat)), ' ', columnSize));
                } else {
                    reportSB.add(Formatter.rpad(stew.getName(), ' ', 20) + " " + 
                    				(attendance == null ? "        " : timeFormat.format(attendance.getFinalStart())) + " " +   
        		                    Formatter.lpad(Integer.toString(serverSeat), ' ', 5) + " " +                           
                                    Formatter.lpad(Formatter.formatAmount(total), ' ', 11) + " " +                                        
                                    Formatter.lpad(Formatter.formatAmount(Math.round(((double)total) / (double)serverSeat)), ' ', columnSize));
                }
            }
        }
        
        // Per-shift tables repeat the layout without the clock-in column; shifts without orders
        // are skipped.
        for(Iterator<Shift> shifts1 = shifts.iterator(); shifts1.hasNext();) {
        	Shift shift = shifts1.next();
        	if(shiftServerTotal.get(shift) != null) {
                reportSB.add("");
                reportSB.add("");
                // The title length is the shift name's own length.
                addTitle(reportSB, shift.name, ' ', shift.name.length(), paddingSize, screenCharSize);
                reportSB.add("");
        		String headerString = "";
	        	if(screenCharSize < 56) {
            		reportSB.add(Formatter.rpad("SERVER", ' ', screenCharSize));	
            		headerString += "SEATS   NET SALES ";
	            } else {
            		headerString += "SERVER                        SEATS   NET SALES "; 	
	            }
                int ppaColumnSize = screenCharSize - headerString.length();
	        	headerString += Formatter.lpad("PPA", ' ', ppaColumnSize);  
                reportSB.add(headerString);
                reportSB.add(Formatter.rpad("", '-', screenCharSize));
                // Servers appear in User order within each shift.
                for(Iterator<User> iter1 = shiftServerTotal.get(shift).keySet().iterator(); iter1.hasNext(); ) {
                    User stew = iter1.next();    
                    int serverSeat = shiftServerSeats.get(shift).get(stew).intValue();
                    if (serverSeat > 0) {
                        Long tmp = shiftServerTotal.get(shift).get(stew);
                        if(tmp == null) {
                        	continue;
                        }
                        long total = tmp.longValue();
    		        	if(screenCharSize < 56) {
                            reportSB.add(Formatter.rpad(stew.getName(), ' ', screenCharSize)); 
                        	reportSB.add(Formatter.lpad(Integer.toString(serverSeat), ' ', 5) + " " +                           
                                               	 Formatter.lpad(Formatter.formatAmount(total), ' ', 11) + " " +                                        
                                               	 Formatter.lpad(Formatter.formatAmount(Math.round(((double)total) / (double)serverSeat)), ' ', ppaColumnSize));
	            	} else {
                        reportSB.add(Formatter.rpad(stew.getName(), ' ', 29) + " " +                               
                				         Formatter.lpad(Integer.toString(serverSeat), ' ', 5) + " " +                           
                                         Formatter.lpad(Formatter.formatAmount(total), ' ', 11) + " " +                                        
                                         Formatter.lpad(Formatter.formatAmount(Math.round(((double)total) / (double)serverSeat)), ' ', ppaColumnSize));
	            	}    
                    }
                }
        	}
        }
        reportSB.add("");
        reportSB.add("------ END OF REPORT ------");
        return reportSB;
    }

    /**
     * Per area, signed charge totals by recipe group for selections other than deposits and
     * delivery charges, followed by subtotal, comp and discount totals and net sales. Areas and
     * groups sort by name, orders without an area go under "No Area Assigned", and refund orders
     * subtract their charges.
     */
    public static ArrayList<String> getSalesByAreaReport(Store store, OrderManager orderManager, Date from, int paddingSize, int screenCharSize) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> reportSB = new ArrayList<String>();
        TreeMap<String, TreeMap<String, Long>> areaTotals = new TreeMap<String, TreeMap<String, Long>>();
        TreeMap<String, Long> areaCompTotals = new TreeMap<String, Long>();
        TreeMap<String, Long> areaDiscountTotals = new TreeMap<String, Long>();
        TreeMap<String, Long> areaSalesTotals = new TreeMap<String, Long>();
        addTitle(reportSB, " AREA REPORT ", '-', 15, paddingSize, screenCharSize);
        reportSB.add("");
        if (from != null) {
            reportSB.add("FROM: " + dateFormat.format(from));
        }
        reportSB.add("  TO: " + dateFormat.format(new Date()));
        reportSB.add("");
        int columnSize = 30;
        Enumeration menuItemes = orderManager.getOrders();
        while (menuItemes.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) menuItemes.nextElement();
            if (!order.isFutureOrder()) {
                // Orders without an area share the "No Area Assigned" bucket.
                String area = order.getArea() == null ? "No Area Assigned" : order.getArea().getName();
                TreeMap<String, Long> groups = areaTotals.get(area);
                Long compTotal = areaCompTotals.get(area);
                Long discountTotal = areaDiscountTotals.get(area);
                Long areaTotal = areaSalesTotals.get(area);
                if (groups == null) {
                    groups = new TreeMap<String, Long>();
                    areaTotals.put(area, groups);
                }
                for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    if(!(selection instanceof com.selnoto.DepositSelection) && !(selection instanceof com.selnoto.DeliveryChargeSelection)) {
                        String group = CustomerOrder.getGroupName(store, selection);
                        Long total = groups.get(group);
                        long charge;
                        // Refund orders subtract their charges from the group totals.
                        if (order.getType() == CustomerOrder.TYPE_REFUND) {
                            charge = -selection.getCharge();
                        } else {
                            charge = selection.getCharge();
                        }
                        areaTotal = (areaTotal == null ? charge : areaTotal.longValue()) + charge;
                        areaSalesTotals.put(area, areaTotal);
                        groups.put(group, total == null ? new Long(charge) : new Long(total.longValue() + charge));
                        // The label column widens to the longest group name seen.
                        columnSize = Math.max(columnSize, group.length());
                    }
                }
                // Comp and discount totals use the order-level net figures, added for every
                // non-future order in the area.
                compTotal = (compTotal == null ? 0 : compTotal) + order.getNetCompTotal();
                discountTotal = (discountTotal == null ? 0 : discountTotal) + order.getNetDiscountTotal();
                areaCompTotals.put(area, compTotal);
                areaDiscountTotals.put(area, discountTotal);
            }
        }
        // Areas print in name order.
        for (Iterator iterator = areaTotals.keySet().iterator(); iterator.hasNext(); ) {
            String area = (String) iterator.next();
            TreeMap<String, Long> groups = areaTotals.get(area);
            Long compTotal = areaCompTotals.get(area);
            Long discountTotal = areaDiscountTotals.get(area);
            Long salesTotal = areaSalesTotals.get(area);
            reportSB.add(Formatter.rpad(area, ' ', paddingSize));
            long totals = 0;
            for (Iterator iterator2 = groups.keySet().iterator(); iterator2.hasNext(); ) {
                String group = (String) iterator2.next();
                Long total = groups.get(group);
                totals += total;
                // Negatives print as (x); non-negatives are wrapped in spaces so digits align with
                // the parenthesized ones.
                addLine(reportSB, "  " + group + ":",
                        (total < 0 ? "(" : " ") + Formatter.formatAmount(Math.abs(total)) + (total >= 0 ? " " : ")"),
                        0, columnSize, paddingSize, screenCharSize);
            }
            // Separator before the subtotal of the group rows.
            addTotalLine(reportSB, columnSize, paddingSize, screenCharSize);
            addLine(reportSB, "  Sub Total:", " " + Formatter.formatAmount(totals) + " ", 0, columnSize, paddingSize, screenCharSize);
            // Comp and discount lines print the absolute value in parentheses, while net adds the
            // signed totals.
            addLine(reportSB, "  Comp Total:", "(" + Formatter.formatAmount(Math.abs(compTotal)) + ")", 0, columnSize, paddingSize, screenCharSize);
            addLine(reportSB, "  Discount Total:", "(" + Formatter.formatAmount(Math.abs(discountTotal)) + ")", 0, columnSize, paddingSize, screenCharSize);
            addTotalLine(reportSB, columnSize, paddingSize, screenCharSize);
            // Example: groups 6000, comp -500 and discount -200 give net 5300.
            addLine(reportSB, "  Net Sales:", " " + Formatter.formatAmount(totals + compTotal + discountTotal) + " ", 0, columnSize, paddingSize, screenCharSize);
            reportSB.add("");
        }
        reportSB.add("");
        reportSB.add("------ END OF REPORT ------");
        return reportSB;
    }

    /**
     * Lists every credit, external credit, debit, external debit and bill payment of non-future
     * orders, then grand totals per payment type and card type. The column header block is
     * inserted afterwards at the remembered index p, because whether CASH BACK or SURCHARGE
     * headers are needed is known only after all rows are seen. Three layouts exist: under 47
     * columns, under 56, and wider.
     */
    public static ArrayList<String> getPaymentListReport(Store store, OrderManager manager, Date date, int headerStyle, int width) {
        String locale = Selnoto.getResourceBundleLocale();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> a = new ArrayList<>();
        TreeMap<Integer, TreeMap<Integer, PaymentTotal>> types = new TreeMap<>();
        addTitle(a, " PAYMENT LIST REPORT ", '-', 23, headerStyle, width);
        a.add("");
        if (date != null) {
            a.add("FROM: " + sdf.format(date));
        }
        a.add("  TO: " + sdf.format(new Date()));
        a.add("");
        // Open orders are marked with (*) after their names in the rows.
        a.add("OPEN (*) AND CLOSED ORDERS");
        a.add("");
        // p marks where the header block goes; each a.add(p++, ...) below inserts before the
        // payment rows, keeping header lines in order.
        int p = a.size();
        // cashBackSeq starts at 1 and rises per row with cash back, so a value above 1 means at
        // least one such row.
        int cashBackSeq = 1;
        boolean surcharge = false;
        for (Enumeration e = manager.getOrders(); e.hasMoreElements(); ) {
            CustomerOrder order = (CustomerOrder) e.nextElement();
            if (!order.isFutureOrder()) {
                for (com.selnoto.Payment payment : order.getPayments()) {
                    // Only these five payment types are listed; cash and other types are left out.
                    if (payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_EXT_CREDIT || payment.getType() == Payment.PAYMENT_DEBIT || payment.getType() == Payment.PAYMENT_EXT_DEBIT || payment.getType() == Payment.PAYMENT_BILL) {
                        // Open orders get (*) after an 11-character name so the column stays 14
                        // wide.
                        String orderName = order.isClosed() ? Formatter.trunc(order.getName(), 14) : Formatter.trunc(order.getName(), 11) + "(*)";
                        // amounts of refund orders are shown negated
                        boolean negate = order.getType() == CustomerOrder.TYPE_REFUND;
                        long subTotal = negate ? -payment.getSubTotal() : payment.getSubTotal();
                        long surchargeAmount = negate ? -payment.getSurcharge() : payment.getSurcharge();
                        long gratuity = negate ? -payment.getGratuity() : payment.getGratuity();
                        long tip = negate ? -payment.getTip() : payment.getTip();
                        long cashBackAmount = negate ?  -payment.getChange() : payment.getChange();
                        // Cash back is added to the shown total. Example: total 2000 with change
                        // 500 shows 2500.
                        long total = (negate ? -payment.getTotal(): payment.getTotal()) + cashBackAmount;
                        String type;
                        // The label gains the card type only for credit or external credit with a
                        // nonzero card type; by operator precedence the test reads (not credit and
                        // not external credit) or card type 0.
                        if (payment.getType() != Payment.PAYMENT_CREDIT && payment.getType() != Payment.PAYMENT_EXT_CREDIT || payment.getCardType() == 0) {
                            type = Payment.getLabel(store, payment.getType(), locale);
                        } else {
                            type = Payment.getLabel(store, payment.getType(), locale) + ": " + Payment.getCardTypeLabel(payment.getCardType());
                        }
                        String subTotalStr = Formatter.formatAmount(subTotal);
                        String surchargeStr = Formatter.formatAmount(surchargeAmount);
                        String tipStr = Formatter.formatAmount(tip);
                        String gratuityStr = Formatter.formatAmount(gratuity);
                        String totalStr = Formatter.formatAmount(cashBackAmount);
                        // Voided payments are still listed, showing **VOIDED** as the balance, and
                        // are left out of the totals below.
                        String balanceStr = payment.isVoid() ? "**VOIDED**" : Formatter.formatAmount(total);
                        // Under 47 columns each payment takes four or five short lines; the
                        // reference line appears only when there is cash back or a non-empty
                        // reference.
                        if (width < 47) {
                            a.add(Formatter.rpad(Formatter.rpad(orderName, ' ', 14) + " " + Formatter.rpad(Long.toString(order.getId()), ' ', 13), ' ', width));
                            if (cashBackAmount != 0) {
                                a.add(Formatter.rpad(Formatter.rpad(payment.getReferenceNumber(), ' ', 13) + " " + Formatter.lpad(totalStr, ' ', 10), ' ', width));
                                cashBackSeq++;
                            } else if (payment.getReferenceNumber() != null && !payment.getReferenceNumber().isEmpty()){
                                a.add(Formatter.rpad(payment.getReferenceNumber(), ' ', width));
                            }
                            a.add(Formatter.rpad(Formatter.rpad(type, ' ', 12) + " " + Formatter.lpad(subTotalStr, ' ', 10), ' ', width));
                            // Any surcharge sets the flag that later adds the SURCHARGE header and
                            // a surcharge line per total bucket.
                            if (surchargeAmount != 0) {
                                a.add(Formatter.rpad(Formatter.lpad(surchargeStr, ' ', 14), ' ', width));
                                surcharge = true;
                            }
                            a.add(Formatter.rpad(Formatter.lpad(gratuityStr, ' ', 9) + " " + Formatter.lpad(tipStr, ' ', 9) + " " + Formatter.lpad(balanceStr, ' ', 11), ' ', width));
                        } else if (width < 56) {
                            if (cashBackAmount != 0) {
                                a.add(Formatter.rpad(orderName, ' ', 14) + " " +
                                        Formatter.rpad(Long.toString(order.getId()), ' ', 10) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 7) + " " +
                                        Formatter.lpad(totalStr, ' ', 10) + "   ");
                                cashBackSeq++;
                            } else {
                                a.add(Formatter.rpad(orderName, ' ', 14) + " " +
                                        Formatter.rpad(Long.toString(order.getId()), ' ', 13) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 18));
                            }
                            a.add(Formatter.rpad(type, ' ', 12) + " " +
                                    Formatter.lpad(subTotalStr, ' ', 8) + " " +
                                    Formatter.lpad(gratuityStr, ' ', 7) + " " +
                                    Formatter.lpad(tipStr, ' ', 7) + " " +
                                    Formatter.lpad(balanceStr, ' ', 8) + " ");
                            if (surchargeAmount != 0) {
                                a.add(Formatter.rpad(Formatter.lpad(surchargeStr, ' ', 14), ' ', width));
                                surcharge = true;
                            }
                        } else {
                            if (cashBackAmount != 0) {
                                a.add(Formatter.rpad(orderName, ' ', 14) + " " +
                                        Formatter.rpad(Long.toString(order.getId()), ' ', 13) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 13) + " " +
                                        Formatter.lpad(totalStr, ' ', 10) + "   ");
                                cashBackSeq++;
                            } else {
                                a.add(Formatter.rpad(orderName, ' ', 14) + " " +
                                        Formatter.rpad(Long.toString(order.getId()), ' ', 13) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 27));
                            }
                            a.add(Formatter.rpad(type, ' ', 12) + " " +
                                    Formatter.lpad(subTotalStr, ' ', 10) + " " +
                                    Formatter.lpad(gratuityStr, ' ', 9) + " " +
                                    Formatter.lpad(tipStr, ' ', 9) + " " +
                                    Formatter.lpad(balanceStr, ' ', 11) + " ");
                            if (surchargeAmount != 0) {
                                a.add(Formatter.rpad(Formatter.lpad(surchargeStr, ' ', 14), ' ', width));
                                surcharge = true;
                            }
                        }

                        // Totals use the raw payment amounts, not the negated refund values
                        // printed in the rows, and add no change.
                        if (!payment.isVoid()) {
                            int paymentType = payment.getType();
                            TreeMap<Integer, PaymentTotal> cardTypes = types.get(paymentType);
                            if (cardTypes == null) {
                                cardTypes = new TreeMap<>();
                                types.put(paymentType, cardTypes);
                            }
                            // Buckets nest by payment type, then card type, so the grand totals
                            // list in numeric order of both.
                            int cardType = payment.getCardType();
                            PaymentTotal paymentTotal = cardTypes.get(cardType);
                            if (paymentTotal == null) {
                                if ((paymentType == Payment.PAYMENT_CREDIT || paymentType == Payment.PAYMENT_EXT_CREDIT || paymentType == Payment.PAYMENT_ONLINE_CREDIT) && cardType != 0) {
                                    type = Payment.getLabel(store, paymentType, locale) + ": " + Payment.getCardTypeLabel(cardType);
                                } else {
                                    type = Payment.getLabel(store, paymentType, locale);
                                }
                                paymentTotal = new PaymentTotal();
                                paymentTotal.type = type;
                                cardTypes.put(cardType, paymentTotal);
                            }

                            paymentTotal.count++;
                            paymentTotal.subTotal += payment.getSubTotal();
                            paymentTotal.surcharge += payment.getSurcharge();
                            paymentTotal.total += payment.getTotal();
                            paymentTotal.gratuity += payment.getGratuity();
                            paymentTotal.tip += payment.getTip();
                        }
                        a.add("");
                    }
                }
            }
        }
        // The first inserted line is a rule; everything inserted at p lands below "OPEN (*) AND
        // CLOSED ORDERS" and above the first payment row.
        a.add(p++, Formatter.rpad("", '-', width));

        // Header lines match the row layouts chosen above for the same width bands.
        if (width < 47) {
            if (cashBackSeq > 1) {
                a.add(p++, Formatter.rpad("NAME           ORDER ID", ' ', width));
                a.add(p++, Formatter.rpad("REF NUM        CASH BACK", ' ', width));
            } else {
                a.add(p++, Formatter.rpad("NAME           ORDER ID", ' ', width));
                a.add(p++, Formatter.rpad("REF NUM", ' ', width));
            }
            a.add(p++, Formatter.rpad("TYPE          SUB TOTAL", ' ', width));

            if (surcharge) {
                a.add(p++, Formatter.rpad("     SURCHARGE         ", ' ', width));
            }

            a.add(p++, Formatter.rpad(" GRATUITY       TIP       TOTAL", ' ', width));
        } else if (width < 56) {
            if (cashBackSeq > 1) {
                a.add(p++, "NAME           ORDER ID   REF NUM  CASH BACK   ");
            } else {
                a.add(p++, "NAME           ORDER ID      REF NUM           ");
            }
            a.add(p++, "TYPE        SUB TOTAL GRATUITY    TIP    TOTAL ");
            if (surcharge) {
                a.add(p++, "     SURCHARGE                                          ");
            }

        } else {
            if (cashBackSeq > 1) {
                a.add(p++, "NAME           ORDER ID      REF NUM        CASH BACK   ");
            } else {
                a.add(p++, "NAME           ORDER ID      REF NUM                    ");
            }
            a.add(p++, "TYPE          SUB TOTAL  GRATUITY       TIP       TOTAL ");
            if (surcharge) {
                a.add(p++, "     SURCHARGE                                          ");
            }
        }

        // The closing header rule is inserted last, just above the first row.
        a.add(p++, Formatter.rpad("", '-', width));
        // Grand totals appear only when at least one non-void payment was counted.
        if (!types.isEmpty()) {
            long totalCount = 0;
            long totalSubTotal = 0;
            long totalGratuity = 0;
            long totalTip = 0;
            long totalPayment = 0;
            long totalSurchargeAmount = 0;
            long creditCardCount = 0;
            long creditCardSubTotal = 0;
            long creditCardGratuity = 0;
            long creditCardTip = 0;
            long creditCardPayment = 0;
            long creditCardSurchargeAmount = 0;

            a.add("");
            addTitle(a, "GRAND TOTALS", '-', 14, headerStyle, width);
            a.add(Formatter.rpad("", '-', width));
            if (width < 47) {
                a.add(Formatter.rpad("TYPE                      COUNT", ' ', width));
                a.add(Formatter.rpad("SUB TOTAL GRAT+TIP        TOTAL", ' ', width));
                if (surcharge) {
                    a.add(Formatter.rpad("     SURCHARGE                 ", ' ', width));
                }
            } else if (width < 56) {
                a.add(Formatter.rpad("TYPE             COUNT               SUB TOTAL ", ' ', width));
                a.add(Formatter.rpad(" GRATUITY              TIP         TOTAL   ", ' ', width));
                if (surcharge) {
                    a.add(Formatter.rpad("     SURCHARGE                  ", ' ', width));
                }
            } else {
                a.add(Formatter.rpad("TYPE                   COUNT                  SUB TOTAL ", ' ', width));
                a.add(Formatter.rpad("    GRATUITY              TIP            TOTAL   ", ' ', width));
                if (surcharge) {
                    a.add(Formatter.rpad("     SURCHARGE                           ", ' ', width));
                }
            }

            a.add(Formatter.rpad("", '-', width));
            for(Integer paymentType : types.keySet()) {
                TreeMap<Integer, PaymentTotal> cardTypes = types.get(paymentType);
                for(Integer cardType : cardTypes.keySet()) {
                    PaymentTotal paymentTotal = cardTypes.get(cardType);

                    // CREDIT TOTAL gathers every bucket with a positive card type, whatever its
                    // payment type.
                    if(cardType > 0) {
                        creditCardCount += paymentTotal.getCount();
                        creditCardSubTotal += paymentTotal.getSubTotal();
                        creditCardSurchargeAmount += paymentTotal.getSurcharge();
                        creditCardGratuity += paymentTotal.getGratuity();
                        creditCardTip += paymentTotal.getTip();
                        paymentTotal.getCashBack();
                        creditCardPayment +=  paymentTotal.getTotal();
                    }

                    // Every bucket feeds the overall TOTAL line.
                    totalCount += paymentTotal.getCount();
                    totalSubTotal += paymentTotal.getSubTotal();
                    totalSurchargeAmount += paymentTotal.getSurcharge();
                    totalGratuity += paymentTotal.getGratuity();
                    totalTip += paymentTotal.getTip();
                    paymentTotal.getCashBack();
                    totalPayment += paymentTotal.getTotal();

                    if (width < 47) {
                        a.add(Formatter.rpad(Formatter.rpad(paymentTotal.getType(), ' ', 20) + " " +
                                Formatter.lpad(Integer.toString(paymentTotal.getCount()), ' ', 10), ' ', width));
                        a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getSubTotal()), ' ', 9) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getGratuity() + paymentTotal.getTip()), ' ', 9) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTotal()), ' ', 11), ' ', width));
                    } else if (width < 56) {
                        a.add(Formatter.rpad(Formatter.rpad(paymentTotal.getType(), ' ', 16) + " " +
                                Formatter.lpad(Integer.toString(paymentTotal.getCount()), ' ', 5) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getSubTotal()), ' ', 23), ' ', width));
                        a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getGratuity()), ' ', 12) + "   " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTip()), ' ', 12) + "   " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTotal()), ' ', 12) + "   ", ' ', width));
                    } else {
                        a.add(Formatter.rpad(Formatter.rpad(paymentTotal.getType(), ' ', 22) + " " +
                                Formatter.lpad(Integer.toString(paymentTotal.getCount()), ' ', 5) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getSubTotal()), ' ', 26), ' ', width));
                        a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getGratuity()), ' ', 12) + "    " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTip()), ' ', 12) + "    " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTotal()), ' ', 12) + "   ", ' ', width));
                    }

                    // The per-bucket surcharge line prints whenever any row had a surcharge, even
                    // if this bucket's is zero.
                    if (surcharge) {
                        a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getSurcharge()), ' ', 14), ' ', width));
                    }
                    a.add("");
                }
            }

            // Rule before the TOTAL and CREDIT TOTAL lines.
            a.add(Formatter.rpad("", '-', width));

            if (width < 47) {
                a.add(Formatter.rpad(
                        Formatter.rpad("TOTAL", ' ', 20) + " " +
                                Formatter.lpad(Long.toString(totalCount), ' ', 10),
                        ' ', width));
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalSubTotal), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(totalGratuity + totalTip), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(totalPayment), ' ', 11), ' ', width));

            } else if (width < 56) {
                a.add(Formatter.rpad(Formatter.rpad("TOTAL", ' ', 16) + " " +
                        Formatter.lpad(Long.toString(totalCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(totalSubTotal), ' ', 23), ' ', width));
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalGratuity), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(totalTip), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(totalPayment), ' ', 12) + "   ", ' ', width));

            } else {
                a.add(Formatter.rpad(Formatter.rpad("TOTAL", ' ', 22) + " " +
                        Formatter.lpad(Long.toString(totalCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(totalSubTotal), ' ', 26), ' ', width));
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalGratuity), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(totalTip), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(totalPayment), ' ', 12) + "   ", ' ', width));
            }

            // The overall surcharge prints under the same flag as the per-bucket lines.
            if (surcharge) {
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalSurchargeAmount), ' ', 14), ' ', width));
            }

            // CREDIT TOTAL uses the same layout as TOTAL for each width band.
            if (width < 47) {
                a.add(Formatter.rpad(
                        Formatter.rpad("CREDIT TOTAL", ' ', 20) + " " +
                                Formatter.lpad(Long.toString(creditCardCount), ' ', 10),
                        ' ', width));
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(creditCardSubTotal), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(creditCardGratuity + creditCardTip), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(creditCardPayment), ' ', 11), ' ', width));

            } else if (width < 56) {
                a.add(Formatter.rpad(Formatter.rpad("CREDIT TOTAL", ' ', 16) + " " +
                        Formatter.lpad(Long.toString(creditCardCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(creditCardSubTotal), ' ', 23), ' ', width));
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(creditCardGratuity), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(creditCardTip), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(creditCardPayment), ' ', 12) + "   ", ' ', width));

            } else {
                a.add(Formatter.rpad(Formatter.rpad("CREDIT TOTAL", ' ', 22) + " " +
                        Formatter.lpad(Long.toString(creditCardCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(creditCardSubTotal), ' ', 26), ' ', width));
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(creditCardGratuity), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(creditCardTip), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(creditCardPayment), ' ', 12) + "   ", ' ', width));
            }

            if (surcharge) {
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(creditCardSurchargeAmount), ' ', 14), ' ', width));
            }

        }
        a.add("");
        a.add("------ END OF REPORT ------");
        return a;
    }

    /**
     * Lists one server's non-future orders created at or after since, or all of them when since is
     * null, then their non-void payments with gratuity, tip, total and cash back, then totals. The
     * subtitle names the window: since null or equal to the store's open date gives SINCE LAST
     * OPEN, equal to the first attendance start gives SINCE LAST CLOCKIN, anything else SINCE
     * CUSTOM DATE.
     */
    public static ArrayList<String> getServerDetailReport(Store store, OrderManager orderManager, User server, Date since, int offset, int width) {
        String localeCountry = Selnoto.getResourceBundleLocale();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mma");
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> lines = new ArrayList<String>();
        Vector<com.selnoto.Payment> payments = new Vector<com.selnoto.Payment>();

        Vector<com.selnoto.Attendance> attendance = store.getAttendanceVector(server);
        // Uses the first element of the server's attendance vector; an empty vector leaves no
        // clock-in date to match.
        Date clockInDate = attendance.size() > 0 ? ((Attendance) attendance.elementAt(0)).getFinalStart() : null;

        addTitle(lines, " SERVER DETAIL REPORT ", '-', 24, offset, width);
        // A since equal to the store's open date is reported as the default window, not as a
        // custom date.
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
        if(width < 56) {
            // Under 56 columns the order name and id share a line and the time and total go on the
            // next.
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
            // Orders without an owner are skipped; the since bound is inclusive and compares local
            // creation time in milliseconds.
            if(!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(server) && (since == null || since.getTime() <= order.getLocalCreated())) {
                if(width < 56) {
                    addLine(lines, order.getName(), Long.toString(order.getId()), 0, width, offset, width);                    
                    addLine(lines, "  " + sdf.format(new Date(order.getLocalCreated())), order.getTotal(), 2, width, offset, width);
                } else {
                    lines.add(Formatter.rpad(Formatter.rpad(order.getName(), ' ', 14) + " " + Formatter.rpad(Long.toString(order.getId()), ' ', 10) + " " +
                            sdf.format(new Date(order.getLocalCreated())) + " " +
                            Formatter.lpad(Formatter.formatAmount(order.getTotal()), ' ', 9), ' ', 52));
                }
                // Payments are collected first so the CASH BACK header can appear only when
                // needed.
                for(com.selnoto.Payment p : order.getPayments()) {
                    if(!p.isVoid()) {
                        payments.add(p);
                        // payment type 1 carries no cash back
                        if(p.getType() != Payment.PAYMENT_CASH && p.getChange() != 0) {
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
        // The payment header mirrors the two-line narrow layout used for the rows.
        if(width < 56) {
            addLine(lines, "ORDER ID", "TYPE", 0, width, offset, width);
            lines.add(Formatter.lpad("GRATUITY       TIP     TOTAL  ", ' ', width));
        } else {
            lines.add("ORDER ID   TYPE         GRATUITY       TIP     TOTAL");
        }
        // The CASH BACK header line is added only when some collected non-cash payment had change.
        if(cashBack) {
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
            boolean voidOrder = p.getOrder().getType() == CustomerOrder.TYPE_REFUND;
            long gratuity = p.getGratuity();
            if(voidOrder) {
                gratuity = -gratuity;
            }
            long tip = p.getTip();
            if(voidOrder) {
                tip = -tip;
            }
            // Cash payments contribute no change, so cash back here is the change on non-cash
            // payments.
            long change = p.getType() == Payment.PAYMENT_CASH ? 0 : p.getChange();
            if(voidOrder) {
                change = -change;
            }
            long paymentTotal = p.getTotal();
            if(voidOrder) {
                paymentTotal = -paymentTotal;
            }
            
            // Add cash back to the payment total
            paymentTotal += change;
            
            // Totals use the signed values. Example: a refund order with tip 300 lowers totalTip
            // by 300.
            totalTip += tip;
            totalGratuity += gratuity;
            totalGratuityPlusTip += tip + gratuity;
            totalCashBack += change;
            total += paymentTotal;

            // Narrow rows put order id and payment label on one line and the amounts on the next.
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
            // Cash back gets its own line, right-aligned in 49 columns plus three spaces.
            if(change != 0) {
                lines.add(Formatter.lpad(Formatter.formatAmount(change), ' ', 49) + "   ");
            }
        }
        
        lines.add("");
        // Five summary lines follow: gratuity, tip, their sum, cash back and the payment total
        // including cash back.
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
     * Lists the server's non-future orders whose total is exactly 0, with creation and close
     * times. Returns an empty list when there are none, so callers can tell there is nothing to
     * print. There is no date window; every order the manager holds is checked.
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
        // The two header lines pair NAME with OPENED and ID with CLOSED, matching the two lines
        // printed per order.
        addLine(lines, "NAME", "OPENED", 0, width, offset, width);
        addLine(lines, "  ID", "CLOSED  ", 0, width, offset, width);
        lines.add(Formatter.rpad("", '-', width));
        
        Enumeration e = orderManager.getOrders();
        boolean empty = true;
        while(e.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) e.nextElement();
            // Only an exact zero total qualifies; orders without an owner are skipped.
            if(!order.isFutureOrder() && order.getOwner() != null && order.getOwner().equals(server) && order.getTotal() == 0) {
                addLine(lines, order.getName(), sdf.format(new Date(order.getLocalCreated())), 0, width, offset, width);    
                // A null close date leaves the CLOSED column empty.
                addLine(lines, "  " + Long.toString(order.getId()), order.getCloseDate() == null ? "" : sdf.format(order.getCloseDate()), 2, width, offset, width);                    
                empty = false;
            }
        }

        lines.add("");
        lines.add("------ END OF REPORT ------");
        
        // Clearing the list after building it signals no zeroed orders with an empty result.
        if(empty) {
            lines.clear();
        }
        return lines;
    }

    /**
     * Same window logic and totals as the server detail report, restricted to non-void payments of
     * the credit type. Each row shows the reference number, last four digits and card type label,
     * with cash back on a separate line when the payment had change.
     */
    public static ArrayList<String> getServerCreditCardReport(Store store, OrderManager orderManager, User server, Date since, int offset, int width) {
        String localeCountry = Selnoto.getResourceBundleLocale();
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> lines = new ArrayList<String>();
        Vector<com.selnoto.Payment> payments = new Vector<com.selnoto.Payment>();

        // The first attendance record's start decides whether since counts as the last clock-in.
        Date clockInDate = null;
        Vector<com.selnoto.Attendance> attendance = store.getAttendanceVector(server);
        if(attendance.size() > 0) {
            clockInDate = ((Attendance) attendance.elementAt(0)).getFinalStart();
        }
        
        // The headings here are fixed strings rather than addTitle calls.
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
                    if(p.getType() == Payment.PAYMENT_CREDIT && !p.isVoid()) {
                        payments.add(p);
                        // Any nonzero change on these payments turns on the CASH BACK header.
                        if(p.getType() != Payment.PAYMENT_CASH && p.getChange() != 0) {
                            cashBack = true;
                        }
                    }
                }
            }
        }

        // Headers follow the same narrow and wide split as the rows below.
        if(width < 56) {
            lines.add(Formatter.rpad("REF#    LAST4 TYPE", ' ', width));
            lines.add(Formatter.lpad("GRATUITY       TIP     TOTAL", ' ', width));
            if(cashBack) {
                lines.add(Formatter.lpad("CASH BACK      ", ' ', width));
            }
            lines.add(Formatter.rpad("", '-', width));
        } else {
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
            // Refund-type orders flip the sign of every amount for this payment.
            boolean voidOrder = p.getOrder().getType() == CustomerOrder.TYPE_REFUND;
            long gratuity = p.getGratuity();
            if(voidOrder) {
                gratuity = -gratuity;
            }
            long tip = p.getTip();
            if(voidOrder) {
                tip = -tip;
            }
            long change = p.getType() == Payment.PAYMENT_CASH ? 0 : p.getChange();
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
                // Width minus 6 plus six spaces keeps the cash back line exactly width columns.
                lines.add(Formatter.lpad(Formatter.formatAmount(change), ' ', width - 6) + "      ");
            }
        }

        lines.add("");
        // Totals are signed, as in the server detail report.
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
     * One pass over the non-future orders in the shift, or all of them when shift is null,
     * produces every figure the close report prints. Results go into a Hashtable under string
     * keys: TreeMaps for per-type, per-area, per-group, per-discount and per-tax breakdowns, and
     * Longs for totals. Most Long keys are seeded with 0 first so callers can unbox them, while
     * the DONATION_* maps appear only once a donation selection is seen.
     */
    private static Hashtable getTotals(Store store, OrderManager orderManager, Shift shift) {
        String locale = Selnoto.getResourceBundleLocale();
        // The Hashtable is both the return value and the store for the running Long totals, which
        // are read, updated and put back for each order.
        Hashtable totals = new Hashtable();
        TreeMap orderTypeTotals = new TreeMap();
        TreeMap orderPaymentTotals = new TreeMap();
        TreeMap orderTaxTotals = new TreeMap();
        TreeMap recipeGroupTotals = new TreeMap();
        TreeMap areaTotals = new TreeMap();
        TreeMap areaRecipeGroupTotals = new TreeMap();
        TreeMap areaCompTotals = new TreeMap();
        TreeMap areaDiscountTotals = new TreeMap();
        TreeMap areaNetTotals = new TreeMap();
        TreeMap taxByAreaTotals = new TreeMap();
        TreeMap discountTotals = new TreeMap();
        TreeMap percentageTotals = new TreeMap();
        TreeMap compTotals = new TreeMap();
        TreeMap<String, TaxExemptTotal> taxExemptTotals = new TreeMap();
        totals.put("ORDER_TOTALS", orderTypeTotals);
        totals.put("PAYMENT_TOTALS", orderPaymentTotals);
        totals.put("TAX_TOTALS", orderTaxTotals);
        totals.put("RECIPE_GROUP_TOTALS", recipeGroupTotals);
        totals.put("AREA_TOTALS", areaTotals);
        totals.put("AREA_RECIPE_GROUPS", areaRecipeGroupTotals);
        totals.put("AREA_COMP_TOTALS", areaCompTotals);
        totals.put("AREA_DISCOUNT_TOTALS", areaDiscountTotals);
        totals.put("AREA_NET_TOTALS", areaNetTotals);
        totals.put("TAX_BY_AREA_TOTALS", taxByAreaTotals);
        totals.put("DISCOUNT_TOTALS", discountTotals);
        totals.put("PERCENTAGE_TOTALS", percentageTotals);
        totals.put("COMP_TOTALS", compTotals);
        totals.put("TAX_EXEMPT_TOTALS", taxExemptTotals);
        // Seeding these keys with 0 lets getCloseReport unbox and compare them without null checks
        // even when no matching selection exists.
        totals.put("DEPOSIT_TOTALS", 0l);
        totals.put("DEPOSIT_COMP_TOTALS", 0l);
        totals.put("DEPOSIT_DISCOUNT_TOTALS", 0l);
        totals.put("GIFT_CARD_TOTALS", 0l);
        totals.put("GIFT_CARD_COMP_TOTALS", 0l);
        totals.put("GIFT_CARD_DISCOUNT_TOTALS", 0l);
        totals.put("DELIVERY_CHARGE_TOTALS", 0l);
        totals.put("DELIVERY_CHARGE_COMP_TOTALS", 0l);
        totals.put("DELIVERY_CHARGE_DISCOUNT_TOTALS", 0l);
        // Main sales totals are seeded too; the per-order update below reads them back from this
        // table.
        totals.put("SUB_TOTAL", 0l);
        totals.put("SUB_TOTAL_DINE_IN", 0l);
        totals.put("TAX_TOTAL", 0l);
        totals.put("TAX_TOTAL_DINE_IN", 0l);
        totals.put("COMP_TOTAL", 0l);
        totals.put("COMP_TOTAL_DINE_IN", 0l);
        totals.put("DISCOUNT_TOTAL", 0l);
        totals.put("DISCOUNT_TOTAL_DINE_IN", 0l);
        // These counters live in locals and are written to the table after the loop.
        long activeSeatCount = 0;
        long activeOrderCount = 0;
        long otherIncomeTotal = 0;
        long cardDiscountTotal = 0;
        long onlineCardDiscountTotal = 0;
        long debitDiscountTotal = 0;
        // Orders come from the manager's enumeration; the order visited does not affect the sums.
        Enumeration orders = orderManager.getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)orders.nextElement();
            // Future orders are excluded from every figure.
            if (order.isFutureOrder()){
                continue;
            }
            // The shift test uses the order's local creation time, and isInShift compares only its
            // hour.
            if (shift == null || 
                 (shift != null && shift.isInShift(new Date(order.getLocalCreated())))){
                Integer orderType = order.getType();
                OrderTotal orderTypeTotal = (OrderTotal) orderTypeTotals.get(orderType);
                TreeMap paymentTypeTotals = (TreeMap) orderPaymentTotals.get(orderType);
                // Orders without an area share the "No Area Assigned" bucket, so an area actually
                // named that would merge with them.
                String area = order.getArea() == null ? "No Area Assigned" : order.getArea().getName();
                AreaTotal areaTotal = (AreaTotal) areaTotals.get(area);
                TreeMap areaRecipeGroups = (TreeMap) areaRecipeGroupTotals.get(area);
                Long areaCompTotal = (Long)  areaCompTotals.get(area);
                Long areaDiscountTotal = (Long)  areaDiscountTotals.get(area);
                Long areaNetTotal = (Long)  areaNetTotals.get(area);
                // A fresh map per order, so each tax counts an order at most once when merged.
                TreeMap<String, TaxExemptTotal> taxExemptOrderTotals = new TreeMap();
                order.getTotal();
                // Seats and the order count include every filtered order, refunds included.
                activeSeatCount += order.getSeats();
                activeOrderCount++;

                // The order-type total and the payment map are created for the same order, which
                // getCloseReport relies on when reading the header count for each payment map key.
                if (orderTypeTotal == null){
                    orderTypeTotal = new OrderTotal();
                    orderTypeTotal.name = CustomerOrder.getLabel(order.getType(), locale);
                    orderTypeTotals.put(orderType, orderTypeTotal);
                }
                orderTypeTotal.quantity++;
                if (areaTotal == null){
                    areaTotal = new AreaTotal();
                    areaTotal.name = area;
                    areaTotals.put(area, areaTotal);
                }
                if (areaRecipeGroups == null){
                    areaRecipeGroups = new TreeMap();
                    areaRecipeGroupTotals.put(area, areaRecipeGroups);
                }
                // Created even when the order has no payments, so an order type can appear with an
                // empty payment list.
                if (paymentTypeTotals == null){
                    paymentTypeTotals = new TreeMap();
                    orderPaymentTotals.put(orderType, paymentTypeTotals);
                }
                for (com.selnoto.Payment payment : order.getPayments()) {
                    // Void payments are left out of every figure in this loop.
                    if (payment.isVoid()){
                        continue;
                    }
                    int type = payment.getType();
                    // Buckets nest by payment type, then card type; the int keys autobox to
                    // Integer, matching the Integer casts in getCloseReport.
                    TreeMap cardTypes = (TreeMap) paymentTypeTotals.get(type);
                    if (cardTypes == null){
                        cardTypes = new TreeMap();
                        paymentTypeTotals.put(payment.getType(), cardTypes);
                    }
                    // Card type 0 shares one bucket per payment type and keeps the plain payment
                    // label.
                    int cardType = payment.getCardType();
                    
                    // The label is fixed when the bucket is created, from the first payment seen
                    // with this type and card type.
                    PaymentTotal paymentTotal = (PaymentTotal) cardTypes.get(cardType);
                    if (paymentTotal == null) {
                        // card-based payment types get the card type appended to their label
                        if ((type == Payment.PAYMENT_CREDIT || type == Payment.PAYMENT_EXT_CREDIT || type == Payment.PAYMENT_ONLINE_CREDIT) && cardType != 0) {
                            paymentTotal = new PaymentTotal();
                            paymentTotal.type = Payment.getLabel(store, type, locale) + ": " + Payment.getCardTypeLabel(cardType);
                            cardTypes.put(cardType, paymentTotal);
                        } else {
                            paymentTotal = new PaymentTotal();
                            paymentTotal.type = Payment.getLabel(store, type, locale);
                            cardTypes.put(cardType, paymentTotal);
                        }
                    }
                    // Count and amounts are added for every order type; only the area totals and
                    // cash back change sign for refunds.
                    paymentTotal.count++;
                    paymentTotal.subTotal += payment.getSubTotal();
                    paymentTotal.surcharge += payment.getSurcharge();
                    paymentTotal.total += payment.getTotal();
                    paymentTotal.gratuity += payment.getGratuity();
                    paymentTotal.tip += payment.getTip();

                    // Refund payments also decrement the area's count, which is how an area can
                    // end at zero and be hidden.
                    if (order.getType() == CustomerOrder.TYPE_REFUND) {
                        areaTotal.count--;
                        areaTotal.subTotal -= payment.getSubTotal();
                        areaTotal.surcharge -= payment.getSurcharge();
                        areaTotal.total -= payment.getTotal();
                        areaTotal.gratuity -= payment.getGratuity();
                        areaTotal.tip -= payment.getTip();
                        // Non-cash change is treated as cash back: it goes into both the bucket's
                        // total and cashBack, so the total includes it.
                        if (payment.getType() != Payment.PAYMENT_CASH) {
                            paymentTotal.total -= payment.getChange();
                            paymentTotal.cashBack -= payment.getChange();
                        }
                    } else {
                        areaTotal.count++;
                        areaTotal.subTotal += payment.getSubTotal();
                        areaTotal.surcharge += payment.getSurcharge();
                        areaTotal.total += payment.getTotal();
                        areaTotal.gratuity += payment.getGratuity();
                        areaTotal.tip += payment.getTip();
                        if (payment.getType() != Payment.PAYMENT_CASH) {
                            paymentTotal.total += payment.getChange();
                            paymentTotal.cashBack += payment.getChange();
                        }
                    }

                    // Rates are divided by 10000, so they are in hundredths of a percent: gratuity
                    // 400 plus tip 600 at rate 350 gives round(1000 * 350 / 10000) = 35. Rounding
                    // happens per payment, so the sum can differ from rounding the grand total.
                    // Each nonzero rate is applied only to the non-void payments of its own types,
                    // as the cash-out totals do: credit and external credit, online credit, and
                    // debit and external debit.
                    if (store.getCreditCardDiscountRate() != 0 && (type == Payment.PAYMENT_CREDIT || type == Payment.PAYMENT_EXT_CREDIT)) {
                        if (order.getType() == CustomerOrder.TYPE_REFUND) {
                            cardDiscountTotal -= Math.round((payment.getGratuity() + payment.getTip()) * store.getCreditCardDiscountRate() / 10000.0);
                        } else {
                            cardDiscountTotal += Math.round((payment.getGratuity() + payment.getTip()) * store.getCreditCardDiscountRate() / 10000.0);
                        }
                    }
                    
                    if (store.getOnlineCreditCardDiscountRate() != 0 && type == Payment.PAYMENT_ONLINE_CREDIT) {
                        if (order.getType() == CustomerOrder.TYPE_REFUND) {
                            onlineCardDiscountTotal -= Math.round((payment.getGratuity() + payment.getTip()) * store.getOnlineCreditCardDiscountRate() / 10000.0);
                        } else {
                            onlineCardDiscountTotal += Math.round((payment.getGratuity() + payment.getTip()) * store.getOnlineCreditCardDiscountRate() / 10000.0);
                        }
                    }

                    if (store.getDebitCardDiscountRate() != 0 && (type == Payment.PAYMENT_DEBIT || type == Payment.PAYMENT_EXT_DEBIT)) {
                        if (order.getType() == CustomerOrder.TYPE_REFUND) {
                            debitDiscountTotal -= Math.round((payment.getGratuity() + payment.getTip()) * store.getDebitCardDiscountRate() / 10000.0);
                        } else {
                            debitDiscountTotal += Math.round((payment.getGratuity() + payment.getTip()) * store.getDebitCardDiscountRate() / 10000.0);
                        }
                    }
                }

                // Tax keys combine name and formatted rate; each order adds its tax for that
                // entry.
                for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                    String name = tax.getName() + " (" + Formatter.formatPercentage(tax.getPercentage()) + "%)";
                    Long taxTotal = (Long) orderTaxTotals.get(name);
                    orderTaxTotals.put(name, (taxTotal == null ? 0 : taxTotal) + order.getTax(tax));
                }
                // Each active selection goes to exactly one bucket by class, tested in this order:
                // deposits, delivery charges, percentage selections, gift cards and donations feed
                // other income, and everything else feeds recipe group, comp and area figures.
                for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    long total;
                    // total is the signed charge: refund orders negate it.
                    if(order.getType() == CustomerOrder.TYPE_REFUND) {
                        total = -selection.getCharge();
                    }else {
                        total = selection.getCharge();
                    }
                    // Deposit comps and discounts are added unsigned, while the deposit total is
                    // signed.
                    if (selection instanceof com.selnoto.DepositSelection) {
                        totals.put("DEPOSIT_TOTALS", ((Long)totals.get("DEPOSIT_TOTALS")) + total);
                        totals.put("DEPOSIT_COMP_TOTALS", ((Long)totals.get("DEPOSIT_COMP_TOTALS")) + selection.getComplimentaryAmount());
                        totals.put("DEPOSIT_DISCOUNT_TOTALS", ((Long)totals.get("DEPOSIT_DISCOUNT_TOTALS")) + order.getSelectionDiscount(selection));
                        // Other income adds the signed charge less the complimentary amount and
                        // selection discount. Example: a deposit of 2000 with a 200 discount adds
                        // 1800.
                        otherIncomeTotal += total - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                    }else if (selection instanceof com.selnoto.DeliveryChargeSelection) {
                        totals.put("DELIVERY_CHARGE_TOTALS", ((Long)totals.get("DELIVERY_CHARGE_TOTALS")) + total);
                        totals.put("DELIVERY_CHARGE_COMP_TOTALS", ((Long)totals.get("DELIVERY_CHARGE_COMP_TOTALS")) + selection.getComplimentaryAmount());
                        totals.put("DELIVERY_CHARGE_DISCOUNT_TOTALS", ((Long)totals.get("DELIVERY_CHARGE_DISCOUNT_TOTALS")) + order.getSelectionDiscount(selection));
                        otherIncomeTotal += total - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                    }else if (selection instanceof com.selnoto.PercentageSelection) {
                        // Percentage selections are totalled per name, with no comp or discount
                        // deduction.
                        Long percentageTotal = (Long) percentageTotals.get(selection.getName());
                        percentageTotals.put(selection.getName(), total + (percentageTotal == null ? 0 : percentageTotal));
                        // Only the signed charge is added to other income for percentage
                        // selections.
                        otherIncomeTotal += total;
                    }else if (selection instanceof com.selnoto.GiftCardSelection) {
                        totals.put("GIFT_CARD_TOTALS", ((Long)totals.get("GIFT_CARD_TOTALS")) + total);
                        totals.put("GIFT_CARD_COMP_TOTALS", ((Long)totals.get("GIFT_CARD_COMP_TOTALS")) + selection.getComplimentaryAmount());
                        totals.put("GIFT_CARD_DISCOUNT_TOTALS", ((Long)totals.get("GIFT_CARD_DISCOUNT_TOTALS")) + order.getSelectionDiscount(selection));
                        otherIncomeTotal += total - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                    } else if (selection instanceof com.selnoto.DonationSelection) {
                        // Donation maps are created lazily inside the table, which is why
                        // getCloseReport can see them as null.
                        TreeMap donationTotals = (TreeMap) totals.get("DONATION_TOTALS");
                        if (donationTotals == null) {
                            donationTotals = new TreeMap();
                            totals.put("DONATION_TOTALS", donationTotals);
                        }
                        donationTotals.put(selection.getName(), (donationTotals.get(selection.getName()) == null ? 0L : ((Long) donationTotals.get(selection.getName()))) + total);
                        TreeMap donationCompTotals = (TreeMap) totals.get("DONATION_COMP_TOTALS");
                        if (donationCompTotals == null) {
                            donationCompTotals = new TreeMap();
                            totals.put("DONATION_COMP_TOTALS", donationCompTotals);
                        }
                        donationCompTotals.put(selection.getName(), (donationCompTotals.get(selection.getName()) == null ? 0L : ((Long) donationCompTotals.get(selection.getName()))) + selection.getComplimentaryAmount());
                        TreeMap donationDiscountTotals = (TreeMap) totals.get("DONATION_DISCOUNT_TOTALS");
                        if (donationDiscountTotals == null) {
                            donationDiscountTotals = new TreeMap();
                            totals.put("DONATION_DISCOUNT_TOTALS", donationDiscountTotals);
                        }
                        donationDiscountTotals.put(selection.getName(), (donationDiscountTotals.get(selection.getName()) == null ? 0L : ((Long) donationDiscountTotals.get(selection.getName()))) + order.getSelectionDiscount(selection));
                        otherIncomeTotal += total - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                    }else {
                        // Any other selection counts as a sale in its recipe group, named through
                        // CustomerOrder.getGroupName.
                        String recipeGroup = CustomerOrder.getGroupName(store, selection);
                        RecipeGroupTotal recipeGroupTotal = (RecipeGroupTotal) recipeGroupTotals.get(recipeGroup);
                        Long areaRecipeGroupTotal = (Long) areaRecipeGroups.get(recipeGroup);
                        if (recipeGroupTotal == null){
                            recipeGroupTotal = new RecipeGroupTotal();
                            recipeGroupTotal.name = recipeGroup;
                            recipeGroupTotals.put(recipeGroup, recipeGroupTotal);
                        }
                        // Comps are grouped by complimentary name across all recipe groups.
                        if (selection.isComplimentary()){
                            CompTotal compTotal = (CompTotal) compTotals.get(selection.getComplimentaryName());
                            if (compTotal == null) {
                                compTotal = new CompTotal();
                                compTotal.name = selection.getComplimentaryName();
                                compTotals.put(selection.getComplimentaryName(), compTotal);
                            }
                            compTotal.quantity += selection.getQuantity();
                            compTotal.total += selection.getComplimentaryAmount();
                        }
                        // Quantity is added unsigned, while total and compTotal are signed by
                        // order type.
                        recipeGroupTotal.quantity += selection.getQuantity();
                        recipeGroupTotal.total += total;
                        // The group comp total negates complimentary amounts of refund orders.
                        recipeGroupTotal.compTotal += order.getType() == CustomerOrder.TYPE_REFUND ?
                            (-selection.getComplimentaryAmount()) : selection.getComplimentaryAmount();
                        // Per-area net sums the signed charges of recipe-group items only.
                        areaNetTotal = (areaNetTotal == null ? 0L : areaNetTotal) + total;
                        areaNetTotals.put(area, areaNetTotal);
                        // total is reused as the running per-area group sum before it is stored.
                        if (areaRecipeGroupTotal != null){
                            total += areaRecipeGroupTotal;
                        }
                        areaRecipeGroups.put(recipeGroup, total);
                    }
                    // Exemptions skip system selections but include deposits, gift cards and other
                    // special selections, and use the unsigned charge.
                    if (!selection.isSystemSelection()){
                        for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            // Each tax of the order is checked separately, so one item can be
                            // exempt from several taxes.
                            if (selection.isExempt(tax)){
                                TaxExemptTotal totalExempTotal = taxExemptOrderTotals.get(tax.getName());
                                if (totalExempTotal == null){
                                    totalExempTotal = new TaxExemptTotal();
                                    totalExempTotal.name = tax.getName();
                                    // orderCount starts at 1 on a fresh per-order entry, so each
                                    // tax counts each order once; the merge adds these counts.
                                    totalExempTotal.orderCount = 1;
                                    taxExemptOrderTotals.put(tax.getName(), totalExempTotal);
                                }
                                totalExempTotal.itemCount += selection.getQuantity();
                                // The charge is added without the refund sign used elsewhere.
                                totalExempTotal.total += selection.getCharge();
                            }
                        }
                    }
                }

                // Quantity counts discount entries, one per order discount with that name.
                for (com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
                    DiscountTotal discountTotal = (DiscountTotal) discountTotals.get(discount.getName());
                    if (discountTotal == null){
                        discountTotal = new DiscountTotal();
                        discountTotal.name = discount.getName();
                        discountTotals.put(discount.getName(), discountTotal);
                    }
                    discountTotal.quantity++;
                    discountTotal.total += discount.getAmount();
                }
                
                // Running totals are read back from the table, updated with this order, and
                // written back below.
                Long subTotal = (Long) totals.get("SUB_TOTAL");
                Long subTotalDineIn = (Long) totals.get("SUB_TOTAL_DINE_IN");
                Long taxTotal = (Long) totals.get("TAX_TOTAL");
                Long taxTotalDineIn = (Long) totals.get("TAX_TOTAL_DINE_IN");
                Long compTotal = (Long) totals.get("COMP_TOTAL");
                Long compTotalDineIn = (Long) totals.get("COMP_TOTAL_DINE_IN");
                Long discountTotal = (Long) totals.get("DISCOUNT_TOTAL");
                Long discountTotalDineIn = (Long) totals.get("DISCOUNT_TOTAL_DINE_IN");
                Long areaTaxTotal = (Long) taxByAreaTotals.get(area);

                // Order-level net, tax, comp and discount values are added for every filtered
                // order type.
                subTotal = (subTotal == null ? 0l : subTotal) + order.getNetTotal();
                taxTotal = (taxTotal == null ? 0l : taxTotal) + order.getTax();
                compTotal = (compTotal == null ? 0l : compTotal) + order.getNetCompTotal();
                discountTotal = (discountTotal == null ? 0l : discountTotal) + order.getNetDiscountTotal();
                
                // Dine-in totals include only TYPE_DINE_IN orders and feed the per-seat
                // statistics.
                if (order.getType() == CustomerOrder.TYPE_DINE_IN){
                    subTotalDineIn = (subTotalDineIn == null ? 0l : subTotalDineIn) + order.getNetTotal();
                    taxTotalDineIn = (taxTotalDineIn == null ? 0l : taxTotalDineIn) + order.getTax();
                    compTotalDineIn = (compTotalDineIn == null ? 0l : compTotalDineIn) + order.getNetCompTotal();
                    discountTotalDineIn = (discountTotalDineIn == null ? 0l : discountTotalDineIn) + order.getNetDiscountTotal();
                }

                // Area tax, comp and discount use order-level values, so they count even orders
                // whose selections are all special ones.
                areaTaxTotal = (areaTaxTotal == null ? 0l : areaTaxTotal) + order.getTax();
                areaCompTotal = (areaCompTotal == null ? 0l : areaCompTotal) + order.getNetCompTotal();
                areaDiscountTotal = (areaDiscountTotal == null ? 0l : areaDiscountTotal) + order.getNetDiscountTotal();
                
                areaCompTotals.put(area, areaCompTotal);
                areaDiscountTotals.put(area, areaDiscountTotal);
                
                // The null fallbacks store 0 if an accumulated value were missing.
                totals.put("SUB_TOTAL", subTotal == null ? new Long(0) : subTotal);
                totals.put("SUB_TOTAL_DINE_IN", subTotalDineIn == null ? new Long(0) : subTotalDineIn);
                totals.put("TAX_TOTAL", taxTotal == null ? new Long(0) : taxTotal);
                totals.put("TAX_TOTAL_DINE_IN", taxTotalDineIn == null ? new Long(0) : taxTotalDineIn);
                totals.put("COMP_TOTAL", compTotal == null ? new Long(0) : compTotal);
                totals.put("COMP_TOTAL_DINE_IN", compTotalDineIn == null ? new Long(0) : compTotalDineIn);
                totals.put("DISCOUNT_TOTAL", discountTotal == null ? new Long(0) : discountTotal);
                totals.put("DISCOUNT_TOTAL_DINE_IN", discountTotalDineIn == null ? new Long(0) : discountTotalDineIn);
                taxByAreaTotals.put(area, areaTaxTotal);

                // Merges this order's exemption counts into the report totals.
                addOrderTaxExemptTotals(taxExemptTotals, taxExemptOrderTotals);
            }
        }
        // Values held in locals are stored only after the loop.
        totals.put("OTHER_INCOME_TOTAL", otherIncomeTotal);
        totals.put("SEAT_COUNT", activeSeatCount);
        totals.put("ORDER_COUNT", activeOrderCount);
        totals.put("CREDIT_DISCOUNT_AMOUNT", cardDiscountTotal);
        totals.put("ONLINE_CREDIT_DISCOUNT_AMOUNT", onlineCardDiscountTotal);
        totals.put("DEBIT_DISCOUNT_AMOUNT", debitDiscountTotal);
        return totals;
    }

    /**
     * Merges one order's exemption entries into the running map. A name seen for the first time is
     * stored by reference, and later merges add into that same object.
     */
    private static void addOrderTaxExemptTotals(TreeMap<String, TaxExemptTotal> taxExemptTotals, TreeMap<String, TaxExemptTotal> taxExemptOrderTotals) {
        Iterator<TaxExemptTotal> iterator = taxExemptOrderTotals.values().iterator();
        while (iterator.hasNext()) {
            TaxExemptTotal obj = iterator.next();
            
            // Entries match by tax name alone, ignoring rate.
            TaxExemptTotal total = taxExemptTotals.get(obj.getName());
            if (total == null){
                // The per-order object becomes the running total for that tax.
                taxExemptTotals.put(obj.getName(), obj);
            } else {
                total.orderCount += obj.orderCount;
                total.itemCount += obj.itemCount;
                total.total += obj.total;
            }
        }
    }

	/**
	 * One row of the Items Sold tables: a group and name, a unit price used as the map key, a
	 * signed quantity and a signed amount. The populate helpers create one per sale and merge it
	 * into an existing entry with the same name key and price.
	 */
	public static class ItemTotal {
		private String group;
		private String name;
		/**
		 * Unit price after the multiplier, rounded up; rows of the same item at different prices
		 * stay separate.
		 */
		private long price;
		/**
		 * Net quantity: refund orders subtract, so a fully refunded item can reach 0 and is then
		 * skipped when printing.
		 */
		private int quantity;
		private long amount;
		
		public String getGroup() {
			return group;
		}
		
		public String getName() {
			return name;
		}
		
		public long getPrice() {
			return price;
		}
		
		public int getQuantity() {
			return quantity;
		}
		
		public long getAmount() {
			return amount;
		}
	}
	
	/**
	 * Prints one Items Sold subsection. map keys are "group,name" strings mapping price to
	 * ItemTotal, so rows come out sorted by that key and then by price. A group heading with
	 * column headers prints whenever the group changes, rows with net quantity 0 are skipped, and
	 * costs false blanks the price and amount.
	 */
	private static void populateItemsSold(TreeMap map, String name, ArrayList<String> result, int width, boolean costs) {
		Iterator it = map.keySet().iterator();
		// The title prints whenever the map has a key, even if every row is later skipped for zero
		// quantity.
		if (it.hasNext()) {
			result.add(name);
		}
		String current = null;
		while(it.hasNext()) {
			String key = (String)it.next();
			TreeMap items = (TreeMap)map.get(key);
			for (Iterator is = items.keySet().iterator();is.hasNext();) {
				ItemTotal item = (ItemTotal)items.get(is.next());
				// A zero net quantity, such as a sale cancelled by a refund, hides the row.
				if (item.getQuantity() == 0) {
					continue;
				}
				// current holds the group of the last printed row; since keys begin with the group
				// name, a group's rows are normally contiguous.
				if (current == null || !current.equals(item.group)) {
					current = item.group;
					result.add("");
					result.add(item.group);
					result.add("");
					// Narrow headers use two lines when costs are shown, matching the two-line
					// rows.
					if (width < 56) {
						result.add(Formatter.rpad("ITEM", ' ', width - 7) + "     # ");
						if (costs) {
							result.add(Formatter.lpad("PRICE     AMOUNT", ' ', width));
						}
						result.add(Formatter.rpad("", '-', width));						
					} else {
						if (costs) {
							result.add("ITEM                              PRICE     #     AMOUNT");
						} else {
							result.add("ITEM                                        #           ");
						}
						result.add("--------------------------------------------------------");					
					}
				}
				if (width < 56) {
					// Narrow rows: the name plus a 7-character quantity field on one line, price
					// and amount right-aligned on the next.
					String qty = " " + Formatter.lpad(Integer.toString(item.getQuantity()), ' ', 5) + " ";
					result.add(Formatter.rpad(item.getName(), ' ', width - qty.length()) + qty);
					String amount = Formatter.lpad(costs ? Formatter.formatAmount(item.getAmount()) : "", ' ', 10);
					// Price is padded to width minus 11 and followed by a space and the 10-column
					// amount, filling width exactly.
					result.add(Formatter.lpad(costs ? Formatter.formatAmount(item.getPrice()) : "", ' ', width - 11) + " " + amount);
				} else {
					// Wide rows build the figures from the right: amount in 10, quantity in 5,
					// price in 10.
					String amount = Formatter.lpad(costs ? Formatter.formatAmount(item.getAmount()) : "", ' ', 10);
					String totals = Formatter.lpad(Integer.toString(item.getQuantity()), ' ', 5) + " " + amount;
					totals = Formatter.lpad(costs ? Formatter.formatAmount(item.getPrice()) : "", ' ', 10) + " " + totals;
					// The 27-column figure block plus a space leaves width minus 28 for the name.
					result.add(Formatter.rpad(item.getName(), ' ', width - totals.length() - 1) + " " + totals);
				}
			}
		}
		// A trailing blank line follows only if some row was printed.
		if (current != null) {
			result.add("");
		}
	}
	
	/**
	 * Collects item counts for the Items Sold section from non-future orders in the shift window.
	 * Combo selections go to combosSold and their inner selections to comboItemsSold, with sides,
	 * ingredients and preparations in the combo maps; other selections, except deposits and
	 * delivery charges, go to the plain maps. The result holds the eleven maps under the keys
	 * getCloseReport reads.
	 */
	public static Hashtable getItemsSold(Store store, OrderManager orderManager, Shift shift) {
		Hashtable result = new Hashtable();
		
		TreeMap itemsSold = new TreeMap();
		TreeMap combosSold = new TreeMap();
		TreeMap comboItemsSold = new TreeMap();
		TreeMap sidesSold = new TreeMap();
		TreeMap comboSidesSold = new TreeMap();
		TreeMap addlIngredientsSold = new TreeMap();
		TreeMap comboAddlIngredientsSold = new TreeMap();
		TreeMap preparationsSold = new TreeMap();
		TreeMap comboPreparationsSold = new TreeMap();
		TreeMap sidePreparationsSold = new TreeMap();
		TreeMap comboSidePreparationsSold = new TreeMap();
		Vector modifiedPrices = new Vector();
		
		result.put("ITEMS_SOLD", itemsSold);
		result.put("COMBOS_SOLD", combosSold);
		result.put("COMBO_ITEMS_SOLD", comboItemsSold);
		result.put("SIDES_SOLD", sidesSold);
		result.put("COMBO_SIDES_SOLD", comboSidesSold);
		result.put("ADDL_INGREDIENTS_SOLD", addlIngredientsSold);
		result.put("COMBO_ADDL_INGREDIENTS_SOLD", comboAddlIngredientsSold);
		result.put("PREPARATIONS_SOLD", preparationsSold);
		result.put("COMBO_PREPARATIONS_SOLD", comboPreparationsSold);
		result.put("SIDE_PREPARATIONS_SOLD", sidePreparationsSold);
		result.put("COMBO_SIDE_PREPARATIONS_SOLD", comboSidePreparationsSold);
				
		// Orders come from the given manager; the same shift rule as getTotals applies.
		for (Enumeration e = orderManager.getOrders();e.hasMoreElements();) {
			CustomerOrder co = (CustomerOrder)e.nextElement();
			
			if (!co.isFutureOrder()) {

				// A null shift takes every non-future order.
				if (shift == null || shift.isInShift(new Date(co.getLocalCreated()))) {
					for (Iterator i = co.getActiveSelections().iterator();i.hasNext();) {
						com.selnoto.MainSelection mi = (com.selnoto.MainSelection)i.next();
						 // Deposits and delivery charges never appear in Items Sold.
						 if (!(mi instanceof com.selnoto.DepositSelection) && !(mi instanceof com.selnoto.DeliveryChargeSelection)) {
							// Combos are recorded twice: once as the combo itself and once per
							// inner selection.
							if (mi instanceof com.selnoto.ComboSelection) {
								// The combo and its inner selections share the combo side,
								// ingredient and preparation maps, so their extras merge.
								populateMainSelectionInfo(mi, combosSold, comboSidesSold, comboAddlIngredientsSold, comboPreparationsSold, comboSidePreparationsSold, store);
								for (Iterator ci = ((ComboSelection)mi).getActiveSelections().iterator();ci.hasNext();) {
									populateMainSelectionInfo((com.selnoto.MainSelection)ci.next(), comboItemsSold, comboSidesSold, comboAddlIngredientsSold, comboPreparationsSold, comboSidePreparationsSold, store);
								}
							} else {
								// Non-combo selections, including gift cards and donations, are
								// recorded in the plain maps.
								populateMainSelectionInfo(mi, itemsSold, sidesSold, addlIngredientsSold, preparationsSold, sidePreparationsSold, store);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Lists attendance records sorted by their natural ordering through a TreeSet: name and start
	 * time on one line, then tips and end time, or a blank line while the record has no end.
	 * Records of disabled users are dropped unless includeDisabled is set.
	 */
	public static ArrayList<String> getAttendanceReport(Store store, boolean includeDisabled, int width) {
		ArrayList result = new ArrayList();		
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
	
		// Records that compare as equal collapse into one in the TreeSet.
		TreeSet attendance = new TreeSet(store.getAttendanceVector());		
		result.add("------ ATTENDANCE ------");
		result.add("");
		result.add("DATE: " + dateFormat.format(new Date()));

		result.add("");
		
		for (Iterator it = attendance.iterator();it.hasNext();) {
			Attendance a = (Attendance)it.next();
			// Disabled users are skipped only when includeDisabled is false.
			if (a.getUser().isDisabled() && !includeDisabled) {
				continue;
			}			
			// The start time is right-aligned against the user name.
			String start = " " + Formatter.formatDate(a.getFinalStart());
			result.add(Formatter.rpad(a.getUser().getName(), ' ', width - start.length()) + start);			
			// Records without an end time print a blank second line instead of tips.
			if (a.getFinalEnd() != null) {
				String tips = "  Tips: " + Formatter.formatAmount(a.getCashTips() + a.getNonCashTips());
				String end = Formatter.formatDate(a.getFinalEnd());
				result.add(Formatter.rpad(tips, ' ', width - end.length()) + end);			
			} else {
				result.add("");
			}			
		}
		result.add("");
		result.add("------ END ------");
		return result;
	}

	/**
	 * Prints a customer's balance, and with the loyalty module also the points balance. Labels
	 * come from the resource bundle; with loyalty the values are right-aligned against width,
	 * otherwise the balance is one unpadded line.
	 */
	public static ArrayList<String> getCustomerBalanceReport(Store store, Customer customer, long balance, int width) {
		ResourceBundle rb = Selnoto.getResourceBundle();
		ArrayList result = new ArrayList();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");

		// The loyalty module flag decides both whether points print and the layout of the balance
		// line.
		boolean loyaltyModule = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
		result.add("------ CUSTOMER BALANCE ------");
		result.add("");
		result.add("DATE: " + dateFormat.format(new Date()));

		result.add("");
		result.add(customer.getName());
		result.add("");
		// Points are read for this store through the customer object.
		if (loyaltyModule) {
			String pt = " " + customer.getLoyaltyPoints(store);
			result.add(Formatter.rpad(rb.getString("LOYALTY_POINTS_BALANCE") + ": ", ' ', width - pt.length()) + pt);			
			result.add("");
			String bl = " " + Formatter.formatAmount(balance);
			result.add(Formatter.rpad(rb.getString("BALANCE") + ": ", ' ', width - bl.length()) + bl);			
		} else {
			result.add(rb.getString("BALANCE") + ": " + Formatter.formatAmount(balance));
		}
		result.add("");
		result.add("------ END ------");
		return result;
	}
	
	/**
	 * Adds one selection to the item map and its sides, changes and preparations to their maps,
	 * returning the summed signed amount of all entries it added. Price is the multiplier times
	 * the base price rounded up, and the row amount is rounded up on the whole product rather than
	 * per unit.
	 */
	private static long populateMainSelectionInfo(com.selnoto.MainSelection mi, TreeMap attributeItemsSold, TreeMap attributeSidesSold,
			TreeMap attributeAddlIngredientsSold, TreeMap attributePreparationsSold, TreeMap attributeSidePreparationsSold, Store store) {

		// The group name comes from CustomerOrder.getGroupName, while the side and change helpers
		// look up the group from the recipe and use "Non Grouped".
		String groupName = CustomerOrder.getGroupName(store, mi);
		// A non-null multiplier label prefixes the item name, so modified items list separately.
		String modifiedPrice = mi.getMultiplierToString();
		ItemTotal newItem = new ItemTotal();
		newItem.group = groupName;
		newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + mi.getName();
		// Example: multiplier 0.5 on price 199 gives ceil(99.5) = 100; for quantity 3 the amount
		// is ceil(298.5) = 299, not 3 x 100.
		newItem.price = (long)Math.ceil(mi.getMultiplierForCalculation() * mi.getPrice());
		// orders of type -9 count negatively
		newItem.quantity = (mi.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * mi.getAbsoluteQuantity();
		// The amount uses the absolute quantity, then the refund sign is applied.
		newItem.amount = (mi.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * (long)Math.ceil(mi.getMultiplierForCalculation() * mi.getPrice() * mi.getAbsoluteQuantity());			

		long amount = newItem.amount;
		
		// Entries merge by "group,name" and then by rounded price, so one item sold at two prices
		// prints two rows.
		String key = groupName + "," + newItem.name;
		TreeMap items = (TreeMap)attributeItemsSold.get(key);
		if (items == null) {
			items = new TreeMap();
			attributeItemsSold.put(key, items);
		}
		// The inner map is keyed by the Long price; the first object stored becomes the running
		// total.
		ItemTotal item = (ItemTotal)items.get(newItem.price);
		if (item == null) {
			items.put(newItem.price, newItem);
		} else {
			item.quantity += newItem.quantity;
			item.amount += newItem.amount;
		}
		// Side, ingredient and preparation amounts are added to the returned amount.
		amount += populateSideInfo(mi, attributeSidesSold, attributeSidePreparationsSold, store);
		amount += populateAddlIngredientsSold(mi, attributeAddlIngredientsSold, store);	
		amount += populatePreparationsSold(mi, attributePreparationsSold, store);
		return amount;
		
	}	
	
	/**
	 * Splits each active side into up to three rows: Default at price 0 for the default count,
	 * Included for the quantity beyond default and extra at the addition price, and Extra at the
	 * full side price. Each count is multiplied by the parent's absolute quantity and negated for
	 * refund orders; side preparations go to their own map.
	 */
	private static long populateSideInfo(com.selnoto.MainSelection mi, TreeMap attributeSidesSold, TreeMap attributeSidePreparationsSold, Store store) {
		long amount = 0; 
		for (Iterator iter = mi.getActiveSides().iterator();iter.hasNext();) {
			com.selnoto.MainSelection.Side si = (com.selnoto.MainSelection.Side)iter.next();
			// Sides without a recipe or group go under "Non Grouped".
			RecipeGroup group = si.getSelection().getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(si.getSelection().getRecipe());
			String groupName = group == null ? "Non Grouped" : group.getName();
			String modifiedPrice = si.getSelection().getMultiplierToString();
			
			// Default rows carry price 0 and amount 0, so they add nothing to the returned amount.
			if (si.getDefaultCount() != 0) {
				ItemTotal newItem = new ItemTotal();
				newItem.group = groupName;
				newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + si.getSelection().getName() + " (Default)";
				newItem.price = 0;
				// Example: parent quantity 2 with a default count of 1 adds 2 to the Default row.
				newItem.quantity = (si.getSelection().getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * mi.getAbsoluteQuantity() * si.getDefaultCount();
				newItem.amount = 0;
				String key = groupName + "," + newItem.name;
				amount += newItem.amount;
				TreeMap items = (TreeMap)attributeSidesSold.get(key);
				if (items == null) {
					items = new TreeMap();
					attributeSidesSold.put(key, items);
				}
				ItemTotal item = (ItemTotal)items.get(newItem.price);
				if (item == null) {
					items.put(newItem.price, newItem);
				} else {
					item.quantity += newItem.quantity;
					item.amount += newItem.amount;
				}				
			}
			// Included count = side quantity minus default minus extra; a negative result still
			// creates a row because only 0 is skipped.
			if (si.getSelection().getQuantity() - si.getDefaultCount() - si.getExtraCount() != 0) {
				ItemTotal newItem = new ItemTotal();
				newItem.group = groupName;
				newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + si.getSelection().getName() + " (Included)";
				// Included rows are priced from the side's addition price times the parent's
				// multiplier, rounded up.
				newItem.price = (long)Math.ceil(mi.getMultiplierForCalculation() * si.getSelection().getAdditionPrice());
				newItem.quantity = (si.getSelection().getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * mi.getAbsoluteQuantity() * (si.getSelection().getQuantity() - si.getExtraCount() - si.getDefaultCount());
				// Example: addition price 50, parent quantity 2 and one included side give amount
				// 100.
				newItem.amount = (si.getSelection().getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * (long)Math.ceil(mi.getMultiplierForCalculation() * si.getSelection().getAdditionPrice() * mi.getAbsoluteQuantity() * (si.getSelection().getQuantity() - si.getExtraCount() - si.getDefaultCount()));
				String key = groupName + "," + newItem.name;
				amount += newItem.amount;
				TreeMap items = (TreeMap)attributeSidesSold.get(key);
				if (items == null) {
					items = new TreeMap();
					attributeSidesSold.put(key, items);
				}
				ItemTotal item = (ItemTotal)items.get(newItem.price);
				if (item == null) {
					items.put(newItem.price, newItem);
				} else {
					item.quantity += newItem.quantity;
					item.amount += newItem.amount;
				}				
			}
			// Extra rows use the side's full price scaled by the parent's multiplier.
			if (si.getExtraCount() != 0) {
				ItemTotal newItem = new ItemTotal();
				newItem.group = groupName;
				newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + si.getSelection().getName() + " (Extra)";
				// Extras and included portions of the same side differ in name suffix, so they
				// never merge.
				newItem.price = (long)Math.ceil(mi.getMultiplierForCalculation() * si.getSelection().getPrice());
				newItem.quantity = (si.getSelection().getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * mi.getAbsoluteQuantity() * si.getExtraCount();
				newItem.amount = (si.getSelection().getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * (long)Math.ceil(mi.getMultiplierForCalculation() * si.getSelection().getPrice() * mi.getAbsoluteQuantity() * si.getExtraCount());
				String key = groupName + "," + newItem.name;
				amount += newItem.amount;
				TreeMap items = (TreeMap)attributeSidesSold.get(key);
				if (items == null) {
					items = new TreeMap();
					attributeSidesSold.put(key, items);
				}
				ItemTotal item = (ItemTotal)items.get(newItem.price);
				if (item == null) {
					items.put(newItem.price, newItem);
				} else {
					item.quantity += newItem.quantity;
					item.amount += newItem.amount;
				}				
			}	
			// Preparations of each side go to the side preparation map.
			amount += populatePreparationsSold(si.getSelection(), attributeSidePreparationsSold, store);
		}
		return amount;
	}	

	/**
	 * One row per change on the selection, grouped by the parent's recipe group. Quantity is the
	 * parent's absolute quantity times the change quantity, and price is the change charge times
	 * the multiplier, rounded up.
	 */
	private static long populateAddlIngredientsSold(com.selnoto.MainSelection mi, TreeMap attributeAddlIngredientsSold, Store store) {
		long amount = 0L; 
		for (Iterator iter = mi.getChanges().iterator();iter.hasNext();) {
			Selection.Change ch = (Selection.Change)iter.next();
			// The group lookup is repeated per change but depends only on the selection.
			RecipeGroup group = mi.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(mi.getRecipe());
			String groupName = group == null ? "Non Grouped" : group.getName();
			String modifiedPrice = mi.getMultiplierToString();
			ItemTotal newItem = new ItemTotal();
			newItem.group = groupName;
			newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + ch.getIngredient().getName();
			// Example: charge 100 and multiplier 1.5 give price 150.
			newItem.price = (long)Math.ceil(mi.getMultiplierForCalculation() * ch.getCharge());
			// Example: parent quantity 2 and change quantity 3 give 6, or -6 for a refund order.
			newItem.quantity = (mi.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * mi.getAbsoluteQuantity() * ch.getQuantity();
			newItem.amount = (mi.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * (long)Math.ceil(mi.getMultiplierForCalculation() * ch.getCharge() * mi.getAbsoluteQuantity() * ch.getQuantity());			
			String key = groupName + "," + newItem.name;
			amount += newItem.amount;
			TreeMap items = (TreeMap)attributeAddlIngredientsSold.get(key);
			if (items == null) {
				items = new TreeMap();
				attributeAddlIngredientsSold.put(key, items);
			}
			ItemTotal item = (ItemTotal)items.get(newItem.price);
			if (item == null) {
				items.put(newItem.price, newItem);
			} else {
				item.quantity += newItem.quantity;
				item.amount += newItem.amount;
			}			
		}
		return amount;
	}	

	/**
	 * One row per preparation charge on the selection. Quantity is the selection's absolute
	 * quantity, not multiplied by any per-preparation count. It takes a Selection so sides can
	 * reuse it.
	 */
	private static long populatePreparationsSold(Selection mi, TreeMap attributePreparationsSold, Store store) {
		long amount = 0L;
		for (Iterator iter = mi.getPreparationCharges().iterator();iter.hasNext();) {
			Selection.PreparationCharge ch = (Selection.PreparationCharge)iter.next();
			RecipeGroup group = mi.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(mi.getRecipe());
			String groupName = group == null ? "Non Grouped" : group.getName();
			String modifiedPrice = mi.getMultiplierToString();
			ItemTotal newItem = new ItemTotal();
			newItem.group = groupName;
			newItem.name = (modifiedPrice == null ? "" : modifiedPrice + " ") + ch.getPreparation().getName();
			newItem.price = (long)Math.ceil(mi.getMultiplierForCalculation() * ch.getCharge());
			// Each preparation counts once per unit of the selection.
			newItem.quantity = (mi.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * mi.getAbsoluteQuantity();
			newItem.amount = (mi.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * (long)Math.ceil(mi.getMultiplierForCalculation() * ch.getCharge() * mi.getAbsoluteQuantity());			
			String key = groupName + "," + newItem.name;
			amount += newItem.amount;
			TreeMap items = (TreeMap)attributePreparationsSold.get(key);
			if (items == null) {
				items = new TreeMap();
				attributePreparationsSold.put(key, items);
			}
			ItemTotal item = (ItemTotal)items.get(newItem.price);
			if (item == null) {
				items.put(newItem.price, newItem);
			} else {
				item.quantity += newItem.quantity;
				item.amount += newItem.amount;
			}			
		}
		return amount;
	}	

	/**
	 * Return a collection of valid shifts defined per properties
	 */
	public static Vector<Shift> getShifts(com.selnoto.Store store) {
		// Each SHIFT_ID_* parameter value is an index; a shift needs both SHIFT_START_ and
		// SHIFT_END_ for that index. Non-numeric hours make parseInt throw NumberFormatException.
		TreeSet shifts = new TreeSet();
		// Parameter keys are matched by the SHIFT_ID_ prefix.
		for (String s : store.getParamKeys("SHIFT_ID_")) {
			String index = store.getParam(s);
			// Shifts missing either hour are silently left out.
			if (store.getParam("SHIFT_START_" + index) != null && store.getParam("SHIFT_END_" + index) != null) {
				Shift shift = new Shift();
				shift.name = store.getParam("SHIFT_NAME_" + index);
				shift.start = Integer.parseInt(store.getParam("SHIFT_START_" + index));
				shift.end = Integer.parseInt(store.getParam("SHIFT_END_" + index));
				// A missing name becomes "?", so every shift has a printable label.
				if (shift.name == null) {
					shift.name = "?";
				}
				shifts.add(shift);
			}
		}  
		// The TreeSet orders shifts by start hour and keeps only the first of several with the
		// same start.
		return new Vector(shifts);
	}

    /**
     * Returns a fixed sample cash-in/out report for demo mode; only the two date lines and the
     * current user's name are computed, the rest is literal text. Manager.getUser must return a
     * user, or the name call fails.
     */
    public static ArrayList<String> getDemoCashOutReport() {
        
        ArrayList<String> list = new ArrayList<String>();
        
        list.add("*********************************************");
        list.add("**************** DEMO MODE  *****************");
        list.add("*********************************************");
        list.add("");        
        list.add("--- CASH IN/OUT REPORT ---");
        list.add(""); 
        // FROM and TO both show the current time.
        list.add("FROM: " + Formatter.formatDate(new Date()));
        list.add("  TO: " + Formatter.formatDate(new Date()));
        list.add("");
        // The only live value besides the dates.
        list.add(Manager.getUser().getName());
        list.add("Cash Drawer: CD1");
        list.add("==========================================");
        list.add("");
        list.add("CASH IN BREAK DOWN:"); 
        list.add("");                
        list.add("10   x      0.01 =                    0.10");   
        list.add("5    x      0.05 =                    0.25"); 
        list.add("5    x      0.10 =                    0.50"); 
        list.add("14   x      0.25 =                    3.50"); 
        list.add("10   x      1.00 =                   10.00"); 
        list.add("2    x      5.00 =                   10.00"); 
        list.add("3    x     10.00 =                   30.00"); 
        list.add("5    x     20.00 =                  100.00"); 
        list.add(""); 
        list.add("                       Total:       154.35");
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("PAYMENTS:");
        list.add(""); 
        list.add("ORDER ID   TYPE        SUB TOTAL  GRATUITY       TIP ");
        list.add("-----------------------------------------------------");   
        list.add("28631      Cash            42.80*     0.00      0.00 ");   
        list.add("28637      Cash            64.20*     0.00      0.00 ");   
        list.add("28666      Cash             2.14*     0.00      0.00 ");   
        list.add("28679      Cash             5.35*     0.00      0.00 ");   
        list.add(""); 
        list.add("==========================================");            
        list.add("");                
        list.add("PETTY CASH:");
        list.add(""); 
        list.add("SERVER                                   DATE     AMOUNT");
        list.add("  TYPE: NOTE                                            ");
        list.add("--------------------------------------------------------");   
        list.add("Demo Corp              Jan 16 2009 - 11:32:43      -2.67");   
        list.add("  User Cash Out: Server 1                               ");
        list.add("Demo Corp              Jan 16 2009 - 11:33:07     -25.89");  
        list.add("  User Cash Out: Server 2                               ");
        list.add("                                              __________");        
        list.add("                                     Total:       -28.56");   
        list.add(""); 
        list.add("==========================================");  
        list.add(""); 
        list.add("        Total Order Payments:       114.49");    
        list.add("      Total Interim Deposits:         0.00");
        list.add("            Total Petty Cash:       -28.56");
        list.add("                                __________");
        list.add("              Total Activity:        85.93");
        list.add(""); 
        list.add("==========================================");  
        list.add(""); 
        list.add("Cash Out BREAK DOWN:                      ");
        list.add(""); 
        list.add("            Calculated Total:       240.28");
        list.add(""); 
        list.add("5    x      0.05 =                    0.25"); 
        list.add("10   x      0.10 =                    1.00"); 
        list.add("4    x      0.25 =                    1.00"); 
        list.add("8    x      1.00 =                    8.00"); 
        list.add("20   x      5.00 =                  100.00"); 
        list.add("9    x     10.00 =                   90.00"); 
        list.add("2    x     20.00 =                   40.00"); 
        list.add(""); 
        list.add("           Total (Counts: 4):       240.25");
        list.add("            Calculated Total:       240.28");                                
        list.add("                                __________");
        list.add("                    Shortage:         0.03");
        list.add(""); 
        list.add(""); 
        list.add("------ END OF REPORT ------");             
    
        return list;
    }
    
    /**
     * Preview variant of the demo cash-out report: the same literal body with an extra preview
     * banner, a single date line and no counted cash-out breakdown.
     */
    public static ArrayList<String> getDemoViewCashOutReport() {
        
        ArrayList<String> list = new ArrayList<String>();
        
        list.add("*********************************************");
        list.add("**************** DEMO MODE  *****************");
        list.add("*********************************************");
        list.add("");
        list.add("*********************************************");
        list.add("********* CASH IN/OUT PREVIEW ONLY  *********");
        list.add("*********************************************");
        list.add("");
        list.add("--- CASH IN/OUT REPORT ---");
        list.add(""); 
        // A single current date stands in for the range.
        list.add(Formatter.formatDate(new Date()));
        list.add("");
        list.add(Manager.getUser().getName());
        list.add("Cash Drawer: CD1");
        list.add("==========================================");
        list.add("");
        list.add("CASH IN BREAK DOWN:"); 
        list.add("");                
        list.add("10   x      0.01 =                    0.10");   
        list.add("5    x      0.05 =                    0.25"); 
        list.add("5    x      0.10 =                    0.50"); 
        list.add("14   x      0.25 =                    3.50"); 
        list.add("10   x      1.00 =                   10.00"); 
        list.add("2    x      5.00 =                   10.00"); 
        list.add("3    x     10.00 =                   30.00"); 
        list.add("5    x     20.00 =                  100.00"); 
        list.add(""); 
        list.add("                       Total:       154.35");
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("PAYMENTS:");
        list.add(""); 
        list.add("ORDER ID   TYPE        SUB TOTAL  GRATUITY       TIP ");
        list.add("-----------------------------------------------------");   
        list.add("28631      Cash            42.80*     0.00      0.00 ");   
        list.add("28637      Cash            64.20*     0.00      0.00 ");   
        list.add("28666      Cash             2.14*     0.00      0.00 ");   
        list.add("28679      Cash             5.35*     0.00      0.00 ");   
        list.add(""); 
        list.add("==========================================");            
        list.add("");                
        list.add("PETTY CASH:");
        list.add(""); 
        list.add("SERVER                                   DATE     AMOUNT");
        list.add("  TYPE: NOTE                                            ");
        list.add("--------------------------------------------------------");   
        list.add("Demo Corp              Jan 16 2009 - 11:32:43      -2.67");   
        list.add("  User Cash Out: Server 1                               ");
        list.add("Demo Corp              Jan 16 2009 - 11:33:07     -25.89");  
        list.add("  User Cash Out: Server 2                               ");
        list.add("                                              __________");        
        list.add("                                     Total:       -28.56");   
        list.add(""); 
        list.add("==========================================");  
        list.add(""); 
        list.add("        Total Order Payments:       114.49");    
        list.add("      Total Interim Deposits:         0.00");
        list.add("            Total Petty Cash:       -28.56");
        list.add("                                __________");
        list.add("              Total Activity:        85.93");
        list.add(""); 
        list.add("==========================================");  
        list.add(""); 
        list.add("Cash Out BREAK DOWN:                      ");
        list.add(""); 
        list.add("            Calculated Total:       240.28");
        list.add(""); 
        list.add(""); 
        list.add(""); 
        list.add("------ END OF REPORT ------");             
    
        return list;
    }
    
    
    /**
     * Fixed sample close report for demo mode; only the FROM and TO dates are computed, both set
     * to the current time.
     */
    public static ArrayList<String> getDemoCloseReport() {
        
        ArrayList<String> list = new ArrayList<String>();

        list.add("*********************************************");
        list.add("**************** DEMO MODE  *****************");
        list.add("*********************************************");    
        list.add(""); 
        list.add("--- CLOSE REPORT ---");
        list.add(""); 
        // Both dates read the clock separately, so they can differ by a tick.
        list.add("FROM: " + Formatter.formatDate(new Date()));
        list.add("  TO: " + Formatter.formatDate(new Date()));
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("ORDERS:                                   ");
        list.add(""); 
        list.add("      ----- Dine-In: 7 Orders -----       ");
        list.add(""); 
        list.add("Cash: 6                                   ");
        list.add("  Sub Total:                         50.30");
        list.add("  Tip:                                0.00");
        list.add("  Total:                             50.30");
        list.add(""); 
        list.add("TOTALS:                                   ");
        list.add("  Sub Total:                         50.30");
        list.add("  Tip:                                0.00");
        list.add("  Total:                             50.30");
        list.add(""); 
        list.add("      ----- Delivery: 3 Orders -----      ");
        list.add(""); 
        list.add("Cash: 3                                   ");
        list.add("  Sub Total:                         22.50");
        list.add("  Tip:                                0.00");
        list.add("  Total:                             22.50");
        list.add(""); 
        list.add("TOTALS:                                   ");
        list.add("  Sub Total:                         22.50");
        list.add("  Tip:                                0.00");
        list.add("  Total:                             22.50");
        list.add(""); 
        list.add("     ----- Take Out: 118 Orders -----     ");
        list.add(""); 
        list.add("Cash: 96                                  ");
        list.add("  Sub Total:                      1,492.96");
        list.add("  Tip:                                0.00");
        list.add("  Total:                          1,492.96");
        list.add(""); 
        list.add("Ext Credit: 9                             ");
        list.add("  Sub Total:                        168.47");
        list.add("  Tip:                               28.56");
        list.add("  Total:                            197.03");
        list.add(""); 
        list.add("TOTALS:                                   ");
        list.add("  Sub Total:                      1,661.43");
        list.add("  Tip:                               28.56");
        list.add("  Total:                          1,689.99");
        list.add("==========================================");
        list.add(""); 
        list.add("PAYMENTS:                                 ");
        list.add(""); 
        list.add("Ext Credit: 9                             ");
        list.add("  Sub Total:                        168.47");
        list.add("  Tip:                               28.56");
        list.add("  Total:                            197.03");
        list.add(""); 
        list.add("Cash: 105                                 ");
        list.add("  Sub Total:                      1,565.76");
        list.add("  Tip:                                0.00");
        list.add("  Total:                          1,565.76");
        list.add(""); 
        list.add("TOTALS:                                   ");
        list.add("  Sub Total:                      1,734.23");
        list.add("  Tip:                               28.56");
        list.add("  Total:                          1,762.79");
        list.add(""); 
        list.add("Credit Card SUMMARY:                      ");
        list.add("  Cards:                                 9");
        list.add("  Sub Total:                        168.47");
        list.add("  Tip:                               28.56");
        list.add("  Total:                            197.03");
        list.add("==========================================");
        list.add(""); 
        list.add("TAXES:                                    ");   
        list.add(""); 
        list.add("  Florida State (6.00%):            103.56");
        list.add("  More Tax (1.00%):                  17.55");
        list.add("  Total:                            121.11");
        list.add("==========================================");
        list.add(""); 
        list.add("SALES:                                    ");        
        list.add(""); 
        list.add("  Total Seats: 79                         ");        
        list.add(""); 
        list.add("  Gross Sales:                   1,858.56 ");
        list.add("  Taxes:                          (121.11)");
        list.add("  Net Sales:                     1,737.45 ");        
        list.add("==========================================");
        list.add(""); 
        list.add("SALES BY GROUP:                           ");
        list.add(""); 
        list.add("  Beverage:                         622.72");
        list.add("  Combo:                            590.50");
        list.add("  Delivery Charge:                   15.00");
        list.add("  Food:                             530.83");
        list.add(""); 
        list.add("  Sub Total:                      1,759.05");
        list.add("  Comp Total:                        21.60");
        list.add("  Discount Total:                     0.00");
        list.add("  Total:                          1,737.45");
        list.add("==========================================");
        list.add(""); 
        list.add("SALES BY AREA:                            ");  
        list.add(""); 
        list.add("main:                                     ");
        list.add("  Payments:                      1,721.05");
        list.add("  Tip:                             (28.56)");
        list.add("  Gross Sales:                   1,692.49");
        list.add("  Taxes:                          (118.37)");
        list.add("  Net Sales:                     1,574.12");
        list.add(""); 
        list.add("test:                                     ");
        list.add("  Payments:                         41.74");
        list.add("  Tip:                              (0.00)");
        list.add("  Gross Sales:                      41.74");
        list.add("  Taxes:                            (2.74)");
        list.add("  Net Sales:                        39.00");
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("GROUP SALES BY AREA:                      ");  
        list.add(""); 
        list.add("main                                      "); 
        list.add("  Beverage:                        593.72 ");
        list.add("  Combo:                           560.50 ");
        list.add("  Delivery Charge:                  15.00 ");
        list.add("  Food:                            530.83 ");
        list.add("                            --------------");
        list.add("  Sub Total:                     1,700.05 ");
        list.add("  Comp Total:                       (1.60)");
        list.add("  Discount Total:                   (0.00)");
        list.add("                            --------------");
        list.add("  Net Sales:                     1,698.45 ");
        list.add(""); 
        list.add("test                                      "); 
        list.add("  Beverage:                         29.00 ");
        list.add("  Combo:                            30.00 ");        
        list.add("                            --------------");
        list.add("  Sub Total:                        59.00 ");
        list.add("  Comp Total:                      (20.00)");
        list.add("  Discount Total:                   (0.00)");
        list.add("                            --------------");
        list.add("  Net Sales:                        39.00 ");  
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("ITEMS SOLD:                               "); 
        list.add(""); 
        
        list.add("Beverage");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");
        list.add("AmberBock Draft                1.88     4       7.52");
        list.add("Apple juice                    2.00     1       2.00");
        list.add("Coke                           2.00   146     292.00");
        list.add("Diet Coke                      2.00    80     160.00");
        list.add("Espresso                       1.50     1       1.50");
        list.add("Ice Tea                        2.00     1       2.00");
        list.add("Milk                           1.50    18      27.00");
        list.add("Orange                         2.00    22      44.00");
        list.add("Pink Lemonade                  2.00     7      14.00");
        list.add("Root Beer                      1.50     1       1.50");
        list.add("Spring Water                   2.00     3       6.00");
        list.add("Sprite                         2.00    29      58.00");
 
        list.add("");        
        list.add("Delivery Charge");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");    
        list.add("Delivery Charge                5.00     3      15.00");
 
        list.add("");        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");    
        list.add("BBQ Cheeseburger               7.99    15     119.85");
        list.add("Cheeseburger                   6.50    20     130.00");
        list.add("Drums (10 pc) (App)            8.99     2      17.98");
        list.add("Patty Melt                     7.95     3      23.85");
        list.add("Vegetarian Sandwich            7.95    22     174.90");
        list.add("recipe with ing                2.00     7      14.00");        
        list.add("test2                          1.00    10      10.00");        
        list.add("test2                          5.00     1       5.00");        
        list.add("tuna salad wrap                7.45     4      29.80");
        list.add(""); 
        list.add("SIDES:                                    ");
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------"); 
        list.add("Asparagus (Included)           0.00     1       0.00");
        list.add("French Fries (Default)         0.00    38       0.00");
        list.add("Sauteed Spinach (Include       0.50     3       1.50");
        list.add("Steamed Vegetables (Incl       0.00     1       0.00"); 
        list.add(""); 
        list.add("ADDITIONAL INGREDIENTS:                   ");
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");    
        list.add("Blackened Grouper              3.95     1       3.95");
        list.add(""); 
        list.add("PREPARATIONS:                             ");
        list.add(""); 
        
        list.add("Beverage");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------"); 
        list.add("Cherry                         0.00     2       0.00");
        list.add("Lemon                          0.00     6       0.00");
        list.add("Lemon                          0.40    13       5.20");
        list.add("Lime                           0.50     4       2.00"); 
        list.add(""); 
         
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Add Cheese                     0.00     1       0.00");
        list.add("Add Chocolate Syrup            0.00    10       0.00");
        list.add("Add Mayo                       0.00     1       0.00"); 
        list.add("American Cheese                0.00    13       0.00");
        list.add("Blue Cheese                    0.00     7       0.00");
        list.add("Medium                         0.00    28       0.00");
        list.add("Medium Rare                    0.00     1       0.00");
        list.add("Medium Well                    0.00     1       0.00");
        list.add("No Salsa                       0.00     3       0.00");
        list.add("Normal                         0.00     3       0.00");
        list.add("Rare                           0.00    15       0.00");    
        list.add(""); 
        list.add("SIDE PREPARATIONS:                        "); 
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Salt                           0.00    38       0.00");    
        list.add(""); 
        list.add("COMBOS SOLD:                              ");        
        list.add(""); 
        
        list.add("Combo");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("addl price                     0.00     4       0.00");
        list.add("sides combo                   10.00    25     250.00");
        list.add("test                           5.00     6      30.00");        
        list.add("test combo                    10.00    24     240.00");        
        list.add(""); 
        list.add("COMBO ITEMS SOLD:                         "); 
        list.add(""); 
        
        list.add("Beverage");
        list.add(""); 
        list.add("ITEM                                    #           ");
        list.add("----------------------------------------------------");
        list.add("AmberBock Draft                        33           ");
        list.add("Budweiser Draft                        20           ");
        list.add("Coke                                   25           ");
        list.add("Foster's Draft                         19           ");
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                                    #           ");
        list.add("----------------------------------------------------");
        list.add("Chicken Quesadilla (App)                2           ");
        list.add("Dougout Surf n' Turf                   43           ");
        list.add("Jalapeno Poppers (App)                  2           ");
        list.add("Pork Chops                              7           ");
        list.add("Salmon Oscar                           24           ");
        list.add(""); 
        list.add("COMBO ITEM SIDES:                         ");        
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Dugout Rice (Included)         0.00     2       0.00");
        list.add("French Fries (Default)         0.00     9       0.00");
        list.add("French Fries (Included)        0.00     1       0.00");
        list.add("Garlic Smashed Potatoes        0.00     9       0.00");
        list.add("Garlic Smashed Potatoes        0.00    57       0.00");
        list.add("Sauteed Spinach (Default       0.00     2       0.00");
        list.add("Sauteed Spinach (Include       0.50     1       0.50");
        list.add("Steamed Vegetables (Defa       0.00     9       0.00");
        list.add("Steamed Vegetables (Incl       0.00    49       0.00"); 
        list.add(""); 
        
        list.add("COMBO ITEM ADDITIONAL INGREDIENTS:        ");        
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Bacon                          1.00     1       1.00");
        list.add(""); 
        list.add("COMBO ITEM PREPARATIONS:                  ");        
        list.add(""); 
        
        list.add("Beverage");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Cherry                         0.00     1       0.00");
        list.add("Lemon                          0.00     4       0.00");
        list.add("Lime                           0.00     4       0.00");
        list.add(""); 
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Medium                         0.00    10       0.00");
        list.add("Medium Rare                    0.00    33       0.00");        
        list.add("Mint                           0.00     1       0.00"); 
        list.add("Olives                         0.00     2       0.00");
        list.add(""); 
        list.add("COMBO ITEM SIDE PREPARATIONS:             "); 
        list.add(""); 
        
        list.add("Food");
        list.add(""); 
        list.add("ITEM                          PRICE     #     AMOUNT");
        list.add("----------------------------------------------------");        
        list.add("Crispy                         0.00     7       0.00");
        list.add("Salt                           0.00     3       0.00");        
        list.add(""); 
        list.add("==========================================");
        list.add(""); 
        list.add("MISCELLANEOUS:                            ");
        list.add(""); 
        list.add("Cash - Non Cash Tips:            1,537.20");
        list.add(""); 
        list.add("");
        list.add("------ END OF REPORT ------");
        list.add("");
        
        return list;
    }

    /**
     * Per-hour bucket for the HTML hourly report. Orders and seats are counted in the hour the
     * order was created, while items, amount and comp use each selection's own creation hour, so
     * one order can feed two buckets.
     */
    public static class HourlySales {
        /**
         * Also the map key, stored so the row can print it.
         */
        int hour;
        int seats;
        int orderCount;
        int itemCount;
        long amount;
        long comp;
    }

    /**
     * Builds an HTML table of sales per hour of day from all non-future orders, with one bar per
     * hour scaled to the busiest hour, then sub total, discount total and net sales. Charges,
     * comps and discounts are negated for refund orders, and deposits and delivery charges are
     * left out. The result is returned as a StringBuilder rather than lines.
     */
    public static StringBuilder getHourlySalesReport(Store store, OrderManager orderManager) {

        StringBuilder reportBuffer = new StringBuilder();
        Map hourlySales = new TreeMap();
        HourlySales hourlySale;
        Calendar calendar;
        int hour;
        long subTotal = 0;
        long discountTotal = 0;
        long highestAmount = 0;

        for (Enumeration e = orderManager.getOrders() ; e.hasMoreElements() ;) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            if (!order.isFutureOrder()) {
                calendar = Calendar.getInstance();
                // The order hour comes from getDateCreated, while selection hours below come from
                // getLocalCreated.
                calendar.setTime(order.getDateCreated());
                // Hours come from the default calendar, values 0 to 23.
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                hourlySale = (HourlySales)hourlySales.get(hour);
                if (hourlySale == null) {
                    hourlySale = new HourlySales();
                    hourlySales.put(hour, hourlySale);
                }
                hourlySale.hour = hour;
                hourlySale.seats += order.getSeats();
                hourlySale.orderCount++;
                for (com.selnoto.MainSelection selection: order.getActiveSelections()) {
                    if (!(selection instanceof com.selnoto.DepositSelection || selection instanceof com.selnoto.DeliveryChargeSelection)) {
                        calendar = Calendar.getInstance();
                        // Each selection is bucketed by its own creation hour.
                        calendar.setTime(new Date(selection.getLocalCreated()));
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        // orders of type -9 count negatively
                        long charge = order.getType() == CustomerOrder.TYPE_REFUND ? -selection.getCharge() : selection.getCharge();                
                        long complimentary = order.getType() == CustomerOrder.TYPE_REFUND ? -selection.getComplimentaryAmount() : selection.getComplimentaryAmount();                
                        hourlySale = (HourlySales)hourlySales.get(hour);
                        if (hourlySale == null) {
                            hourlySale = new HourlySales();
                            hourlySales.put(hour, hourlySale);
                        }
                        hourlySale.hour = hour;
                        hourlySale.amount += charge;
                        hourlySale.comp += complimentary;
                        hourlySale.itemCount++;
                        // Sub total is charge minus comp, summed over items; net sales later
                        // subtracts discounts. Example: charge 1000, comp 100 and discount 50 give
                        // sub 900 and net 850.
                        subTotal += charge - complimentary;
                        // Discounts are summed per selection from the order, with the refund sign.
                        discountTotal += order.getType() == CustomerOrder.TYPE_REFUND ? -order.getSelectionDiscount(selection) : order.getSelectionDiscount(selection);
                        // The peak is updated after every item, so it ends as the highest net of
                        // any hour.
                        if (hourlySale.amount - hourlySale.comp > highestAmount) {
                            highestAmount = hourlySale.amount - hourlySale.comp;
                        }
                    }
                }
            }
        }
        reportBuffer.append("<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><TITLE>POS Reports</TITLE><LINK HREF=\"http://secure.pos.example/styles.css\" REL=\"stylesheet\" TYPE=\"text/css\"></HEAD><BODY>");
        reportBuffer.append("<TABLE CELLPADDING=0 CELLSPACING=0 valign=top width=700 border=\"0\"><TR><TD>");
        reportBuffer.append("<TABLE width=\"100%\"><TR><TD align=\"left\"><font size=7><strong>Hourly Sales</strong></font></TD></TR></TABLE></TD></TR><TR><TD HEIGHT=30></TD></TR>");
        reportBuffer.append("<TR><TD><TABLE width=100% align=\"center\"><TR><TD width=\"1%\"><b><u>Hour</u></b></TD><TD align=\"right\"><b><u>Orders</u></b></TD><TD align=\"right\"><b><u>Seats</u></b></TD><TD align=\"right\"><b><u>Items</u></b></TD><TD align=\"right\" nowrap><b><u>Amount</u></b></TD><TD align=\"right\" nowrap><b><u>Comp</u></b></TD><TD colspan=\"2\" align=\"right\" nowrap><b><u>Net Sales</u></b></TD><TD></TD></TR>");
        // Hours print in ascending order because the map is a TreeMap keyed by Integer hour; hours
        // without any order or item are absent.
        for (Object o: hourlySales.values()) {
            hourlySale = (HourlySales)o;
            // bar width scaled so the busiest hour spans 600 pixels
            int width = (int)(((float)(hourlySale.amount - hourlySale.comp)/(float)highestAmount)*600f);
            reportBuffer.append("<TR>");
            reportBuffer.append("<TD align=\"right\">" + hourlySale.hour + ":00</TD>");
            reportBuffer.append("<TD align=\"right\">" + hourlySale.orderCount + "</TD>");
            reportBuffer.append("<TD align=\"right\">" + hourlySale.seats + "</TD>");
            reportBuffer.append("<TD align=\"right\">" + hourlySale.itemCount + "</TD>");
            reportBuffer.append("<TD align=\"right\">" + Formatter.formatAmount(hourlySale.amount) + "</TD>");
            reportBuffer.append("<TD align=\"right\">" + Formatter.formatAmount(hourlySale.comp) + "</TD>");
            reportBuffer.append("<TD colspan=\"2\" align=\"right\">" + Formatter.formatAmount(hourlySale.amount - hourlySale.comp) + "</TD>");
            // A zero width becomes 1 pixel with no content, so the cell still renders.
            reportBuffer.append("<TD><div style=\"float: left; background-color: blue; color: white; width:" + (width == 0 ? 1 : width) + "; visibility:visible\">" + (width == 0 ? "" : "&nbsp;") + "</div></TD>");
            reportBuffer.append("</TR>");
        }
        reportBuffer.append("<TR><TD colspan=\"7\" align=\"right\">&nbsp;</TD><TD align=\"right\"><HR></TD></TR>");
        // The sub total already excludes comps.
        reportBuffer.append("<TR><TD colspan=\"6\" align=\"right\">&nbsp;</TD><TD nowrap>Sub Total</TD><TD align=\"right\">" + Formatter.formatAmount(subTotal) + "</TD></TR>");
        reportBuffer.append("<TR><TD colspan=\"6\" align=\"right\">&nbsp;</TD><TD nowrap>Discount Total</TD><TD align=\"right\">" + Formatter.formatAmount(discountTotal) + "</TD></TR>");
        reportBuffer.append("<TR><TD colspan=\"7\" align=\"right\">&nbsp;</TD><TD align=\"right\"><HR></TD></TR>");
        // Net sales = sub total minus discount total.
        reportBuffer.append("<TR><TD colspan=\"6\" align=\"right\">&nbsp;</TD><TD width=\"1%\" nowrap>Net Sales</TD><TD width=\"1%\" align=\"right\">" + Formatter.formatAmount(subTotal - discountTotal) + "</TD></TR>");
        reportBuffer.append("</TABLE></TD></TR><TR><TD HEIGHT=30></TD></TR></TABLE></BODY></HTML>");
        
        return reportBuffer;
    }
}
