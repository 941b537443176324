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

public abstract class Reports extends com.selnoto.Reports {

    /**
     * Builds the title block of the close report. The FROM line is left out when from is null; to
     * must be given. Times use the 24-hour clock.
     */
    public static ArrayList<String> getCloseReportHeader(Store s, Date from, Date to, boolean storeClosed) {
        
        // The pattern prints, for example, "Mar 05 2024 - 14:30:00", with a 24-hour hour.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> report = new ArrayList<String>();

        report.add("--- CLOSE REPORT ---");
        report.add("");

        if(from != null) {
            report.add("FROM: " + sdf.format(from));
        }
        report.add("  TO: " + sdf.format(to));

        if(storeClosed) {
            report.add("**** STORE IS CLOSED ****");
        }
        
        report.add("");
        
        return report; 
    }

    public static ArrayList<ArrayList<String>> getCloseReport(Store s, OrderManager om, int reportWidth, int summaryWidth) {

        // Returns one list of lines per filter. Each inner list is a complete report for that
        // filter.
        ArrayList<ArrayList<String>> report = new ArrayList<ArrayList<String>>();
        report.add(getCloseReport(s, om, (Shift)null, reportWidth, summaryWidth));
        // The first list is always the unfiltered report (shift null). One list per shift follows,
        // in the order getShifts enumerates them, so callers can take index 0 as the full-day
        // report.
        Enumeration<Shift> e = getShifts(s).elements();
        while(e.hasMoreElements()) {
            report.add(getCloseReport(s, om, e.nextElement(), reportWidth, summaryWidth));
        }

        return report;
    }

    /**
     * A named shift spanning whole hours of the day, from start inclusive to end exclusive. Shifts
     * sort by start hour.
     */
    public static class Shift implements Comparable {
        public Vector details = new Vector();
        public String name;
        public int start;
        public int end;

        public String toString() {
            return name;
        }
        
        public boolean isInShift(Date orderDate) {
            // The hour comes from the default Calendar, so the device's time zone decides which
            // shift an order falls in.
            Calendar cal = Calendar.getInstance();
            cal.setTime(orderDate);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // When start is not below end the shift wraps past midnight: with start 22 and end 4,
            // hours 22, 23 and 0 to 3 match and 4 does not. When start equals end, every hour
            // matches. The end hour is always exclusive.
            if(start >= end) {
                return (hour >= start || hour < end);
            } else {
                return (hour >= start && hour < end);
            }
        }

        public int compareTo(Object o) {
            // Shift does not override equals, so this is an identity check. Distinct shifts with
            // the same start hour still compare as 0, and a sorted set or map keyed by Shift keeps
            // only one of them. Passing a non-Shift object throws ClassCastException.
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
     * Per-area totals read by the Sales by Area section. Amounts are in the units
     * Formatter.formatAmount expects.
     */
    public static class AreaTotal {
        protected int count;
        protected String name;
        protected long subTotal;
        protected long surcharge;
        protected long gratuity;
        protected long tip;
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
     * Per-payment-type totals. getType() supplies the label the report groups payment rows by.
     */
    public static class PaymentTotal {
        protected String type;
        protected int count;
        protected long subTotal;
        protected long surcharge;
        protected long gratuity;
        protected long tip;
        protected long cashBack;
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

    public static class OrderTotal {
        protected String name;
        protected int quantity;

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    /**
     * Fields are private, so only code inside Reports can fill them.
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
     * Fields are private, so only code inside Reports can fill them.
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
     * Per-exemption counts of orders and items, with their total, printed in the Tax Exemptions
     * section.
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
     * Builds the close report for one shift, or for all orders when shift is null. Sections print
     * in a fixed order, each controlled by a store parameter.
     */
    public static ArrayList<String> getCloseReport(Store s, OrderManager om, Shift shift, int reportWidth, int summaryWidth) {

        String lang = Selnoto.getResourceBundleLocale();
        ArrayList<String> report = new ArrayList<String>();
        // Each report opens with its filter line: ALL for the unfiltered report, otherwise the
        // shift name.
        if(shift == null) {
            report.add("");
            report.add(Formatter.rpad("FILTER: ALL", ' ', reportWidth));
            report.add("");
        } else {
            report.add("");
            report.add(Formatter.rpad("FILTER: " + shift.name, ' ', reportWidth));
            report.add("");
        }
        TreeMap paymentTypeSubTotals = new TreeMap();
        TreeMap paymentTypeCounts = new TreeMap();
        TreeMap paymentTypeSurcharge = new TreeMap();
        TreeMap paymentTypeGratuity = new TreeMap();
        TreeMap paymentTypeTips = new TreeMap();
        TreeMap paymentTypeCashBack = new TreeMap();
        TreeMap paymentTypeTotals = new TreeMap();


        // All figures below come from this one call, keyed by name. Maps and totals not defaulted
        // further down are read as returned.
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
        TreeMap donationTotal = (TreeMap)result.get("DONATION_TOTALS");
        TreeMap donationComps = (TreeMap)result.get("DONATION_COMP_TOTALS");
        TreeMap donationDiscounts = (TreeMap)result.get("DONATION_DISCOUNT_TOTALS");
        TreeMap donationTotals = (TreeMap)result.get("PERCENTAGE_TOTALS");

        
        // Boolean.parseBoolean returns false for a missing parameter or any value other than
        // "true" in any case. Each section is therefore off unless explicitly enabled.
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

        // Missing maps and the comp and discount totals default to empty or zero. This lets the
        // loops and sums below run when getTotals leaves them out.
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
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("ORDERS", ' ', reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth));
        }

        long orderSubTotals = 0;
        long orderTotals = 0;
        long orderSurcharge = 0;
        long orderGratuity = 0;
        long orderNonCashGratuity = 0;
        long orderTips = 0;
        long orderCashBack = 0;
        long sectionSubTotal = 0;
        long sectionTotal = 0;
        long sectionSurcharge = 0;
        long sectionGratuity = 0;
        long sectionNonCashGratuity = 0;
        long sectionTip = 0;
        long sectionCashBack = 0;
        long cashBackTotal = 0;
        // This loop always runs, even with the Orders section off. The Payments, Payments Summary,
        // Misc and Statistics sections read the per-type maps and order totals it builds, so
        // moving it inside the Orders_Section check would leave those sections with zeros.
        for(Object orderType : payments.keySet()) {
            TreeMap sectionPayments = (TreeMap)payments.get(orderType);
            // The section totals reset for each order type. After the loop they still hold the
            // values of the last order type iterated.
            sectionSubTotal = 0;
            sectionTotal = 0;
            sectionSurcharge = 0;
            sectionGratuity = 0;
            sectionNonCashGratuity = 0;
            sectionTip = 0;
            sectionCashBack = 0;
            if(Orders_Section) {
                report.add("");
                // The header needs an OrderTotal for every order type that has payments, since its
                // quantity is read without a null check.
                String header = CustomerOrder.getLabel(((Integer)orderType).intValue(), lang) + ": " + ((OrderTotal)orderTypes.get(orderType)).getQuantity() + " Orders";
                header = "----- " +  header + " -----";
                // This centers the header by hand. With reportWidth 40 and a 24-character header,
                // j is 8: the header is left-padded to 32, then right-padded to 40.
                int j = (reportWidth - header.length()) / 2;
                header = Formatter.lpad(header, ' ', header.length() + j);
                report.add(Formatter.rpad(header, ' ', reportWidth));
                report.add("");
            }
            for(Object paymentTypeId : sectionPayments.keySet()) {
                TreeMap paymentId = (TreeMap)sectionPayments.get(paymentTypeId);
                for(Object paymentTypeObj : paymentId.keySet()) {
                    PaymentTotal paymentTypeTotal = (PaymentTotal)paymentId.get(paymentTypeObj);

                    // Payment types are keyed by their label string, not by their id. The same
                    // label under different order types or payment ids merges into one row.
                    // TreeMap order puts the Payments section in alphabetical label order.
                    String key = ((PaymentTotal)paymentTypeTotal).getType();
                    // All seven per-type maps get the key together and start at zero. Every later
                    // read casts get(key) straight to Long or Integer, so the seven maps must
                    // always share the same key set.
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
                    if(((Integer)orderType) == -9) {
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
                        // Only payments whose label equals the label of payment type 1 feed
                        // cashBackTotal. All other labels count toward the "Non Cash" gratuity
                        // instead. The Misc section later derives its figure from cashBackTotal.
                        if(!key.equals(Payment.getLabel(s, 1, lang))) {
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
                        if(!key.equals(Payment.getLabel(s, 1, lang))) {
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
                    // Counts are always added, even for order type -9, where every amount is
                    // subtracted. Type -9 payments therefore raise the count shown for a payment
                    // type while lowering its amounts.
                    paymentTypeCounts.put(key,  ((Integer)paymentTypeCounts.get(key))+paymentTypeTotal.getCount());
                    if(Orders_Section) {
                        report.add(Formatter.rpad(paymentTypeTotal.getType() + ": " + paymentTypeTotal.getCount(), ' ', reportWidth));
                        long n = paymentTypeTotal.getSubTotal();
                        // Each per-line amount is negated for order type -9. The printed line then
                        // carries the same sign that was applied to the section and order totals
                        // above.
                        if(((Integer)orderType) == -9) {
                            n = -paymentTypeTotal.getSubTotal();
                        }
                        // The pad width is reportWidth minus the label length, so each line is
                        // exactly reportWidth wide. "  Sub Total: " and "  Surcharge: " are 13
                        // characters, "  Gratuity: " 12, "  Tip: " 7 and "  Total: " 9.
                        report.add("  Sub Total: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-13));
                        if(paymentTypeTotal.getSurcharge() != 0) {
                            n = paymentTypeTotal.getSurcharge();
                            if(((Integer)orderType) == -9) {
                                n = -paymentTypeTotal.getSurcharge();
                            }
                            report.add("  Surcharge: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-13));
                        }
                        if(paymentTypeTotal.getGratuity() != 0) {
                            n = paymentTypeTotal.getGratuity();
                            if(((Integer)orderType) == -9) {
                                n = -paymentTypeTotal.getGratuity();
                            }
                            report.add("  Gratuity: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-12));
                        }
                        n = paymentTypeTotal.getTip();
                        if(((Integer)orderType) == -9) {
                            n = -paymentTypeTotal.getTip();
                        }
                        report.add("  Tip: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-7));
                        if(paymentTypeTotal.getCashBack() != 0) {
                            n = paymentTypeTotal.getCashBack();
                            if(((Integer)orderType) == -9) {
                                n = -paymentTypeTotal.getCashBack();
                            }
                            report.add("  Cash Back: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-13));
                        }
                        n = paymentTypeTotal.getTotal();
                        if(((Integer)orderType) == -9) {
                            n = -paymentTypeTotal.getTotal();
                        }
                        report.add("  Total: " + Formatter.lpad(Formatter.formatAmount(n), ' ', reportWidth-9));
                        report.add("");
                    }
                }
            }
            if(Orders_Section) {
                report.add(Formatter.rpad("TOTALS:", ' ', reportWidth));
                report.add("  Sub Total: " + Formatter.lpad(Formatter.formatAmount(sectionSubTotal), ' ', reportWidth-13));
                if(sectionSurcharge != 0) {
                    report.add("  Surcharge: " + Formatter.lpad(Formatter.formatAmount(sectionSurcharge), ' ', reportWidth-13));
                }
                if(sectionGratuity != 0) {
                    report.add("  Gratuity: " + Formatter.lpad(Formatter.formatAmount(sectionGratuity), ' ', reportWidth-12));
                    // The Non Cash figure appears only when the section has some gratuity. It
                    // excludes gratuity on payments whose label matches payment type 1.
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
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("PAYMENTS", ' ', reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth));
            
            int creditCardCount = 0;
            long creditCardSubtotal = 0;
            long creditSurcharge = 0;
            long creditGratuity = 0;
            long creditTips = 0;
            long creditCashBack = 0;
            for(Object paymentType : paymentTypeSubTotals.keySet()) {
                
                // Any payment label containing "CREDIT" in any case is folded into the Credit Card
                // summary. The payment type's own row is still printed below.
                if(((String)paymentType).toUpperCase().contains("CREDIT")) {
                    creditCardCount += (Integer)paymentTypeCounts.get(paymentType);
                    creditCardSubtotal += (Long)paymentTypeSubTotals.get(paymentType);
                    creditSurcharge += (Long)paymentTypeSurcharge.get(paymentType);
                    creditGratuity += (Long)paymentTypeGratuity.get(paymentType);
                    creditTips += (Long)paymentTypeTips.get(paymentType);
                    creditCashBack += (Long)paymentTypeCashBack.get(paymentType);
                }
                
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
            
            
            // The credit summary appears only when at least one credit payment was counted.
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
                // This total is built from the summed parts; surcharge is not among them.
                long creditCardTotal = creditCardSubtotal + creditGratuity + creditTips + creditCashBack;
                report.add("  Total: " + Formatter.lpad(Formatter.formatAmount(creditCardTotal), ' ', reportWidth-9));
            }
            
            // One blank line separates the discount-rate lines from the block above, and it is
            // added only when at least one of them will print.
            if((creditCardDiscountAmount != null && creditCardDiscountAmount > 0) || (onlineCreditCardDiscountAmount != null && onlineCreditCardDiscountAmount > 0) || (debitCardDiscountAmount != null && debitCardDiscountAmount > 0)) {
                report.add("");
            }
            // Only positive amounts print. The amount is shown in parentheses and labelled with
            // the store's configured rate. Below 56 summary columns a shorter label is used.
            if(creditCardDiscountAmount != null && creditCardDiscountAmount > 0) {
                String text = null;
                if(summaryWidth < 56) {
                    text = "Credit Disc Amt" + " (" + Formatter.formatPercentage(s.getCreditCardDiscountRate()) + "%): ";
                } else {
                    text = "Credit Discount Amount" + " (" + Formatter.formatPercentage(s.getCreditCardDiscountRate()) + "%): ";
                }
                // The label length is subtracted from reportWidth so the parenthesised amount ends
                // at the right edge.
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
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            // This header centers on summaryWidth, while the rule above it spans reportWidth.
            report.add(Formatter.center("PAYMENTS SUMMARY", ' ', summaryWidth));

            Iterator iterator = paymentTypeSubTotals.keySet().iterator();
            // Below 56 columns each payment type takes two lines: count and label on the first,
            // total and gratuity+tip right-aligned on the second.
            if(summaryWidth < 56) {
                report.add(Formatter.rpad("", '-', summaryWidth));
                report.add(Formatter.rpad(" Qty Payment Type", ' ', summaryWidth));
                report.add(Formatter.lpad("Total Gratuity+Tip", ' ', summaryWidth));
                report.add(Formatter.rpad("", '-', summaryWidth));
            } else {
                // The wide layout is fixed at 56 columns. A row is 4 (qty) + 1 + 25 (label) + 1 +
                // 12 (total) + 1 + 12 (gratuity+tip) = 56, which is why 56 is the threshold that
                // chooses between the layouts.
                report.add("--------------------------------------------------------");
                report.add(" Qty Payment Type" + "                     Total Gratuity+Tip");
                report.add("--------------------------------------------------------");
            }
            
            int paymentsTotalQty = 0;
            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                paymentsTotalQty = paymentsTotalQty + (Integer)paymentTypeCounts.get(key);
                String label = key;
                // Keys starting with "CREDIT" in any case drop their first 8 characters to fit the
                // 25-column label. Only keys longer than 8 are cut, so at least one character
                // always remains.
                if(key.toUpperCase().indexOf("CREDIT") == 0 && key.length() > 8) {
                    label = key.substring(8);
                }
                String k = Formatter.lpad(((Integer)paymentTypeCounts.get(key)).toString(), ' ', 4) + " " + Formatter.rpad(label, ' ', summaryWidth < 56 ? summaryWidth : 25);
                if(summaryWidth < 56) {
                    report.add(k);
                    report.add(Formatter.lpad(Formatter.formatAmount((Long)paymentTypeTotals.get(key)) + " " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeGratuity.get(key)+(Long)paymentTypeTips.get(key)), ' ', 12), ' ', summaryWidth));
                } else {
                    report.add(k + " " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeTotals.get(key)), ' ', 12) + " " + Formatter.lpad(Formatter.formatAmount((Long)paymentTypeGratuity.get(key)+(Long)paymentTypeTips.get(key)), ' ', 12));
                }
            }

            // sectionCashBack is the value left from the final pass of the order loop, not a sum
            // over all order types. The total row below subtracts that same value from
            // orderTotals.
            if(sectionCashBack != 0) {
                if (summaryWidth < 56) {
                    report.add(Formatter.rpad("     CASH BACK", ' ', summaryWidth));
        			report.add(Formatter.lpad(Formatter.rpad(" " + Formatter.lpad("("+Formatter.formatAmount(sectionCashBack)+")", ' ', 13 ), ' ', 26), ' ', summaryWidth));
                } else {
                    report.add(Formatter.rpad("     CASH BACK", ' ', summaryWidth-26) + Formatter.rpad(" " + Formatter.lpad("("+Formatter.formatAmount(sectionCashBack)+")", ' ', 13 ), ' ', 26));
        		}
            }

            
            report.add(Formatter.rpad("", '-', summaryWidth));
            // The quantity is padded to 4 and right-filled to summaryWidth-26. The 26 columns left
            // hold " " + 12-wide total + " " + 12-wide gratuity+tip. With summaryWidth 56 the line
            // is exactly 56 wide.
            String total = Formatter.rpad(Formatter.lpad(Integer.toString(paymentsTotalQty), ' ', 4), ' ', summaryWidth-26) + " " + Formatter.lpad(Formatter.formatAmount(orderTotals - sectionCashBack), ' ', 12);
            report.add(total + " " + Formatter.lpad(Formatter.formatAmount(orderGratuity + orderTips), ' ', 12));
        }

        // ###################################################################
        // # Taxes Section
        // ###################################################################
        if(Taxes_Section || Sales_Section) {
            if(Taxes_Section) {
            	report.add(Formatter.rpad("", '=', reportWidth));
                report.add("");
                report.add(Formatter.center("TAXES", ' ', reportWidth));
                report.add(Formatter.rpad("", '-', reportWidth));
            }

            // The tax loop runs whenever either section is on, but prints only for the Taxes
            // section. Sales uses the precomputed taxTotal and does not need this loop.
            for(Object key : taxes.keySet()) {
                Long tax = (Long)taxes.get(key);
                if(Taxes_Section) {
                    String text = "  " + key + ": ";
                    report.add(text + Formatter.lpad(Formatter.formatAmount(tax), ' ', reportWidth - text.length()));
                }
            }

            if(Taxes_Section) {
                report.add("  Total: " + Formatter.lpad(Formatter.formatAmount(taxTotal), ' ', reportWidth-9));
            }

            if(Sales_Section) {
                report.add(Formatter.rpad("", '=', reportWidth));
                report.add("");
                report.add(Formatter.center("SALES", ' ', reportWidth));
                report.add(Formatter.rpad("", '-', reportWidth));
                report.add(Formatter.rpad("  Total Seats: " + seats.toString(), ' ', reportWidth));
                report.add("");
                // The trailing space after the gross and net amounts lines their digits up with
                // the closing parenthesis of the Taxes line between them. Gross minus taxes always
                // equals the Net Sales line.
                report.add("  Gross Sales: " + Formatter.lpad(Formatter.formatAmount(subTotal + compTotal+ discountTotal + taxTotal) + " ", ' ', reportWidth-15));
                report.add("  Taxes: " + Formatter.lpad("(" + Formatter.formatAmount(taxTotal) + ")", ' ', reportWidth-9));
                // Comp and discount totals are added, not subtracted. The Discount and Comp
                // summaries print them negated, so they are carried as negative amounts.
                report.add("  Net Sales: " + Formatter.lpad(Formatter.formatAmount(subTotal + compTotal+ discountTotal) + " ", ' ', reportWidth-13));
            }
        }

        // ###################################################################
        // # Tax Exempts Section
        // ###################################################################
        if(Tax_Exemption_Section && !taxExempts.isEmpty()) {
            // Below 30 report columns this section switches to summaryWidth for every rule,
            // heading and row.
            report.add(Formatter.rpad("", '=', reportWidth < 30 ? summaryWidth : reportWidth));
            report.add("");
            report.add(Formatter.center("TAX EXEMPTIONS", ' ', reportWidth < 30 ? summaryWidth : reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth < 30 ? summaryWidth : reportWidth));
        	report.add("Name " + Formatter.lpad("Orders Items    Total", ' ', reportWidth < 30 ? summaryWidth-5: reportWidth-5));
        	report.add(Formatter.rpad("", '-', reportWidth < 30 ? summaryWidth : reportWidth));

        	Iterator iterator = taxExempts.keySet().iterator();
            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                TaxExemptTotal et = (TaxExemptTotal)taxExempts.get(key);
                // Each row is the name followed by a 22-character block: " " + 6-wide order count
                // + " " + 5-wide item count + " " + 8-wide total. The block is left-padded to fill
                // the width left after the name.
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

            // This net and gross use the same formulas as the Sales section, so the two sections
            // agree.
            long netSales = subTotal + compTotal + discountTotal;
            long netSalesDineIn = subTotalDineIn + compTotalDineIn + discountTotalDineIn;

            long grossSales = subTotal + compTotal + discountTotal + taxTotal;
            long grossSalesDineIn = subTotalDineIn + compTotalDineIn + discountTotalDineIn + taxTotalDineIn;

            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("STATISTICS", ' ', reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth));

            addLine(report, "Orders", Long.toString(orders), 0, 30, reportWidth, summaryWidth);

            // The averages are guarded against zero orders or seats and rounded to the nearest
            // unit. For example, net 10000 over 3 orders gives 3333.33, which prints as 3333.
            double n = orders == 0 ? 0 : netSales/(double)orders;
            addLine(report, "Avg/Order (Net)", Math.round(n), 0, 30, reportWidth, summaryWidth);

            n = orders == 0 ? 0 : grossSales/(double)orders;
            addLine(report, "Avg/Order (Gross)", Math.round(n), 0, 30, reportWidth, summaryWidth);

            addLine(report, "Seats", Long.toString(seats), 0, 30, reportWidth, summaryWidth);

            // Per-seat averages use only the dine-in totals, since seats are counted against
            // dine-in sales.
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
            if(discounts.size() > 0) {
                report.add(Formatter.rpad("", '=', reportWidth));
                report.add("");
                report.add(Formatter.center("DISCOUNT SUMMARY", ' ', summaryWidth));
                // Deposit discounts are reported inside the discount total; this note shows how
                // much of it they make up.
                if(depositDiscounts != null && depositDiscounts != 0) {
                    report.add(Formatter.center("(INC. DEPOSITS DISCOUNT OF " + Formatter.formatAmount(depositDiscounts) + ")", ' ', summaryWidth));
                }
                report.add(Formatter.rpad("", '-', summaryWidth));
                // The name column is summaryWidth-18 wide. The 18 columns left hold " " + 4-wide
                // qty + " " + 12-wide total, matching the 18-character "  Qty        Total"
                // heading.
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
                // The total row shows discountTotal negated, unlike the item rows above, which
                // print each DiscountTotal as stored.
                report.add(n + " " + Formatter.lpad(Formatter.formatAmount(-discountTotal), ' ', 12));
                report.add("");
            }
        }

        // ###################################################################
        // # Comp Section
        // ###################################################################
        if(Comp_Section) {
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
                // The total row shows compTotal negated, unlike the item rows above, which print
                // each CompTotal as stored.
                report.add(n + " " + Formatter.lpad(Formatter.formatAmount(-compTotal), ' ', 12));
                report.add("");
            }
        }

        // The two group sections differ only in the last flag passed. Both may be enabled and are
        // then printed one after the other.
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

        if(Sales_By_Group_Section || Sales_By_Group_After_Comp_Section) {
            if(recipeGroups.size() > 0) {
                // This block appears only when a sales-by-group section is enabled and some recipe
                // group exists. It then needs at least one non-zero deposit, gift card or delivery
                // figure, or a donation map.
                if(depositsTotal != 0 || depositsComps != 0 || depositDiscounts != 0 || 
                      (donationTotals != null && !donationTotals.isEmpty()) || 
                      giftCardsTotal != 0 || giftCardComps != 0 || giftCardDiscounts != 0 || 
                      deliveryChargeTotal != 0 || deliveryChargeComps != 0 || deliveryChargeDiscounts != 0 ||
                      (donationTotal != null || donationComps != null || donationDiscounts != null)) {
                    report.add(Formatter.rpad("", '=', reportWidth));
                    report.add("");
                    report.add(Formatter.center("OTHER INCOME", ' ', summaryWidth));
                    report.add(Formatter.rpad("", '-', summaryWidth));
                    // The size is recorded before the income lines are added. The "Other Income
                    // Total" line is printed only when more than one line was added, so a single
                    // entry is not repeated as its own total.
                    int topSize = report.size();
                    if(depositsTotal != 0 || depositsComps != 0 || depositDiscounts != 0) {
                        // Row labels fill summaryWidth-20 columns, followed by a 19-wide amount
                        // field: " " + 12-wide amount, right-filled.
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
                    Iterator donationIterator = donationTotals.entrySet().iterator();
                    while(donationIterator.hasNext()) {
                        Map.Entry e = (Map.Entry)donationIterator.next();
                        final Long total = (Long)e.getValue();
                        report.add(Formatter.rpad(((String)e.getKey()), ' ', summaryWidth - 20) + 
                            Formatter.rpad(" " + Formatter.lpad(Formatter.formatAmount(total), ' ', 12), ' ', 19));
                    }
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
                    
                    int bottomSize = report.size();
                    if(bottomSize-topSize > 1) {
                        // The dashes are left-padded to summaryWidth with trailing spaces. This
                        // places the rule under the amount column of the rows above.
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
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("SALES BY AREA", ' ', reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth));
            for(Object key : areas.keySet()) {
                AreaTotal et = (AreaTotal)areas.get(key);
                // Areas with no counted payments are skipped entirely, including their header.
                if(et.count > 0) {
                    report.add(Formatter.rpad(key + ":", ' ', reportWidth));
                    report.add("  Payments: " + Formatter.lpad(Formatter.formatAmount(et.getTotal()), ' ', reportWidth-12-1));
                    if(et.getSurcharge() != 0) {
                        report.add("  Surcharge: " + Formatter.lpad("(" + Formatter.formatAmount(et.getSurcharge()) + ")", ' ', reportWidth-12-1));
                    }
                    report.add("  Tip: " + Formatter.lpad("(" + Formatter.formatAmount(et.getTip()) + ")", ' ', reportWidth-7));
                    if(et.getGratuity() != 0) {
                        report.add("  Gratuity: " + Formatter.lpad("(" + Formatter.formatAmount(et.getGratuity()) + ")", ' ', reportWidth-12));
                    }
                    // The area subtotal is labelled Gross Sales, and its net is that subtotal
                    // minus the area's tax. A missing tax entry counts as 0.
                    report.add("  Gross Sales: " + Formatter.lpad(Formatter.formatAmount(et.getSubTotal()), ' ', reportWidth-12-3-1));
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
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            report.add(Formatter.center("GROUP SALES BY AREA", ' ', reportWidth));
            report.add(Formatter.rpad("", '-', reportWidth));
            // Each area reads its comp, discount and net values by the same key, so an entry in
            // areaRecipeGroups needs a matching entry in each of those maps.
            for(Object key : areaRecipeGroups.keySet()) {
                TreeMap recipeGroupNets = (TreeMap)areaRecipeGroups.get(key);
                Long areaCompItemTotalValue = (Long)areaCompItems.get(key);  
                Long areaDiscountItemTotalValue = (Long)areaDiscountItems.get(key);  
                Long areaNetTotalValue = (Long)areaNet.get(key);
                
                report.add(Formatter.rpad(key + "", ' ', reportWidth));
                long areaSubTotal = 0;
                for(Object name : recipeGroupNets.keySet()) {
                    Long n = (Long)recipeGroupNets.get(name);
                    areaSubTotal += n;
                    // Negative group amounts are shown in parentheses 13 wide. Positive ones are
                    // 12 wide plus a space, so both end in the same column.
                    report.add(Formatter.rpad(Formatter.trunc("  " + name + ":", reportWidth-14), ' ', reportWidth-14) + " " + (n < 0 ? Formatter.lpad("(" + Formatter.formatAmount(-n) + ")", ' ', 13) : Formatter.lpad(Formatter.formatAmount(n), ' ', 12) + " "));
                }
                report.add(Formatter.lpad("--------------", ' ', reportWidth));
                report.add(Formatter.rpad(Formatter.trunc("  Sub Total:", reportWidth-14), ' ', reportWidth-14) + " " + Formatter.lpad(Formatter.formatAmount(areaSubTotal), ' ', 12) + " ");
                report.add(Formatter.rpad(Formatter.trunc("  Comp Total:", reportWidth-15), ' ', reportWidth-15) + " " + Formatter.lpad("(" + Formatter.formatAmount(-areaCompItemTotalValue) + ")", ' ', 14));
                report.add(Formatter.rpad(Formatter.trunc("  Discount Total:", reportWidth-15), ' ', reportWidth-15) + " " + Formatter.lpad("(" + Formatter.formatAmount(-areaDiscountItemTotalValue) + ")", ' ', 14));
                report.add(Formatter.lpad("--------------", ' ', reportWidth));
                // Area net adds the comp and discount values. These are printed negated inside
                // parentheses above, so they are negative amounts.
                report.add(Formatter.rpad(Formatter.trunc("  Net Sales:", reportWidth-14), ' ', reportWidth-14) + " " + Formatter.lpad(Formatter.formatAmount(areaSubTotal+areaCompItemTotalValue+areaDiscountItemTotalValue), ' ', 12) + " ");
                report.add("");
            }
        }

        // ###################################################################
        // # Items Sold
        // ###################################################################
        if(Items_Sold_Section) {
            report.add(Formatter.rpad("", '=', reportWidth));
            report.add("");
            // Item data is fetched separately from getTotals, only when this section is enabled,
            // and with the same shift filter.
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
            // Combo items are the only list passed false for the last flag; every other list
            // passes true.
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
    		// Worked example: cashBackTotal 50000, gratuity 2000 and tips 3000 print 45000.
    		// Gratuity and tips from every payment type are deducted here, not only those of the
    		// matching label.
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

}
