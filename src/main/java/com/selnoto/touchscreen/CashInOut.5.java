package com.selnoto.touchscreen;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.TreeSet;

public class CashInOut extends com.selnoto.CashInOut implements SettableId {

    /**
     * Running sums in the same units as payment subtotals, both starting at zero.
     */
    class Sales {
        public long gross = 0;
        public long tax = 0;
    }        

    /**
     * With no groups, the total less complimentary is used. Otherwise the named group totals are
     * summed and groups without a total count as 0; for example, A=500 with B absent gives 500.
     */
    private long getTotal(TreeMap<String, Long> totalsByGroup, ArrayList<String> groups, long total, long complimentary) {
        long total2 = 0;
        if(groups.isEmpty()) {
            total2 = total - complimentary;
        } else {
            for(String group : groups) {
                total2 += totalsByGroup.get(group) == null ? 0 : totalsByGroup.get(group);
            }
        }
        return total2;
    }
    
    private void addParentGroupsPercentages(ArrayList<String> lines, long food, long alcohol, long nonAlcohol, int columnWidth, int reportWidth) {
        String foodPercentage = Formatter.formatPercentage(food) + "%";
        String alcoholPercentage = Formatter.formatPercentage(alcohol) + "%";
        String nonAlcoholPercentage = Formatter.formatPercentage(nonAlcohol) + "%";
        // A zero value leaves its column blank instead of printing a percentage.
        lines.add(Formatter.rpad(Formatter.rpad(food == 0 ? "" : foodPercentage, ' ', columnWidth) + Formatter.rpad(alcohol == 0 ? "" : alcoholPercentage, ' ', columnWidth) + Formatter.rpad(nonAlcohol == 0 ? "" : nonAlcoholPercentage, ' ', columnWidth), ' ', reportWidth));
    }
    
    private void addParentGroupsHeader(ArrayList<String> lines, ArrayList<String> food, ArrayList<String> alcohol, ArrayList<String> nonAlcohol, int columnWidth, int reportWidth) {
        int max = Math.max(food == null ? 0 : food.size(), Math.max(alcohol == null ? 0 : alcohol.size(), nonAlcohol == null ? 0 : nonAlcohol.size()));
        for(int i = 0; i < max; i++) {
            // A null list leaves its column blank on every row, while an empty list prints "Total"
            // on the first row only. If every list is null or empty, max is 0 and no row is added,
            // so "Total" needs another list with entries.
            String line = Formatter.rpad((food != null ? (food.isEmpty() ? (i == 0 ? "Total" : "") : (i < food.size() ? food.get(i) : "")) : ""), ' ', columnWidth) + Formatter.rpad((alcohol != null ? (alcohol.isEmpty() ? (i == 0 ? "Total" : "") : (i < alcohol.size() ? alcohol.get(i) : "")) : ""), ' ', columnWidth) + Formatter.rpad((nonAlcohol != null ? (nonAlcohol.isEmpty() ? (i == 0 ? "Total" : "") : (i < nonAlcohol.size() ? nonAlcohol.get(i) : "")) : ""), ' ', columnWidth);
            lines.add(Formatter.rpad(line, ' ', reportWidth));
        }
    }
    
    protected void getTipPoolReport(OrderManager orderManager, Date toDate, ArrayList<String> lines, int receiptWidth, int reportWidth) {
        // Nothing is printed unless a tip pool id is set.
        if(tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
            if(isTipPoolTimeBased()) {
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mma");
                lines.add(Formatter.rpad("", '=', receiptWidth));
                lines.add("");
                lines.add("TIP POOL DETAILS:");
                lines.add("");
                lines.add("START   - END     USER                            WEIGHT");
                lines.add("--------------------------------------------------------");
                for(com.selnoto.CashInOut timeBasedCashInOut : store.getTipPoolCashInOut(tipPoolRemoteId)) {
                    String tipPoolTimeBasedGroup = timeBasedCashInOut.getTipPoolTimeBasedGroup() == null ? "" : timeBasedCashInOut.getTipPoolTimeBasedGroup();
                    Role role = timeBasedCashInOut.getTipPoolWeight() == 0 ? (Role)store.getRole(tipPoolTimeBasedGroup) : null;
                    // A weight of 0 falls back to the tip weight of the role named by the
                    // time-based group. With no such role, 0 is printed.
                    int timeBasedWeight = timeBasedCashInOut.getTipPoolWeight() == 0 && role != null ? role.getTipWeight() : timeBasedCashInOut.getTipPoolWeight();
                    // Widths 7+3+7+1+31+1+6 add up to 56, the width of the header and rule above.
                    // "hh:mma" gives 7 characters, such as 09:30AM.
                    lines.add(Formatter.lpad(sdf.format(timeBasedCashInOut.getCashInDate()), ' ', 7) + " - " + Formatter.lpad(sdf.format(timeBasedCashInOut.getCashOutDate()), ' ', 7) + " " + Formatter.rpad(timeBasedCashInOut.getUser().getName(), ' ', 31) + " " + Formatter.lpad(Integer.toString(timeBasedWeight), ' ', 6));
                } 
            } else { 
                // The pool is built once and kept in the field, so toDate only matters on the
                // first call.
                if(tipPool == null) {
                    tipPool = new com.selnoto.CashInOut.TipPool(orderManager, null, null, null, toDate);        
                }
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mma");
                
                lines.add(Formatter.rpad("", '=', receiptWidth));
                lines.add("");
                lines.add("TIP POOL DETAILS:");
                lines.add("");
                lines.add("START   - END                                  NET SALES");
                lines.add("  USER                                WEIGHT            ");
                lines.add("--------------------------------------------------------");
                for(Date date : tipPool.intervals.keySet()) {            
                    com.selnoto.CashInOut.TipPoolInterval interval = tipPool.intervals.get(date);
                    // 7+3+7+1+38 = 56, so net sales end under the NET SALES heading.
                    lines.add(Formatter.lpad(sdf.format(interval.start), ' ', 7) + " - " + Formatter.lpad(sdf.format(interval.end), ' ', 7) + " " + Formatter.lpad(Formatter.formatAmount(this.getTotal(interval.totalsByServer)), ' ', 38));
                    for(com.selnoto.User user : interval.userWeights.keySet()) {
                        long reportWeight = interval.userWeights.get(user);
                        String line = "  " + user.getName();
                        // The weight is followed by 12 spaces and right-aligned to reportWidth,
                        // which puts it under WEIGHT.
                        lines.add(line + Formatter.lpad(Long.toString(reportWeight) + "            ", ' ', reportWidth - line.length()));
                    }
                }
            }        
        }
    } 
        
    protected Sales getSales(OrderManager orderManager) {    
        Sales sales = new Sales();
        Enumeration<String> ids = getPaymentsHashtable().keys();
        while(ids.hasMoreElements()) {
            String id = ids.nextElement();
            Payment payment = orderManager.getPayment(id);
            // Attribution depends on paymentsByOrderCreator: the order owner must match user,
            // otherwise the payment creator must. Void payments are skipped. Every id in the
            // payments table must resolve to a payment, or this line throws.
            if(!payment.isVoid() && ((paymentsByOrderCreator && payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) || (!paymentsByOrderCreator && payment.getCreatedBy().equals(user)))) {
                // orders of type -9 count negatively
                if(payment.getOrder().getType() == -9) {
                    sales.gross -= payment.getSubTotal();
                } else {
                    sales.gross += payment.getSubTotal();
                }
                if(isEligibleForOrderAndSeatCount(payment)) {
                    payment.getOrder().getTotal();
                    sales.tax += payment.getOrder().getTax();
                }
            }
        }
        return sales;
    }
    
    protected void getGroupTotals(TreeMap<String, Long> totalsByGroup, TreeMap<String, Long> totalsByParent, CustomerOrder order) {
        for(com.selnoto.MainSelection mainSelection : order.getActiveSelections()) {
            if(!gratuityAndTipBySelectionCreator || mainSelection.getOrderedBy().equals(user)) {
                // A group unknown to the store has no parent and goes only into totalsByGroup.
                String group = CustomerOrder.getGroupName(store, mainSelection);
                RecipeGroup recipeGroup = (RecipeGroup)store.getRecipeGroup(group);
                String parentGroup = recipeGroup == null ? null : recipeGroup.getGroup();
                Long total = totalsByGroup.get(group);
                long charge = (order.getType() == -9 ? -1 : 1) * mainSelection.getCharge();
                // Comp and selection discount are taken off unless the order applies tip and
                // gratuity before them. For example, charge 1000, comp 200, discount 100 and tax
                // 72 (after-tax order) give 772.
                long total2 = charge -  (order.isTipAndGratuityBeforeCompAndDisc() ? 0 : (mainSelection.getComplimentaryAmount() + order.getSelectionDiscount(mainSelection)));
                long tax2 = order.isTipAndGratuityAfterTax() ? mainSelection.getTax(!order.isTipAndGratuityBeforeCompAndDisc()) : 0;
                long total3 = total2 + tax2;
                totalsByGroup.put(group, total == null ? total3 : total + total3);
                if(parentGroup != null) {
                    Long parentTotal = totalsByParent.get(parentGroup);
                    if(parentTotal != null) {
                        total3 += parentTotal;
                    }
                    // The parent's running total grows by the same amount added to the group.
                    totalsByParent.put(parentGroup, total3);
                } 
            }
        }
    }
    
    protected void addPaymentDetails(TreeMap<String, TreeSet<Payment>> paymentsByGroup, Hashtable<String, Long> subTotalTax, ArrayList<String> lines, boolean showTendered, boolean showForeignCurrencies, int receiptWidth, int reportWidth) {
        for(String group : paymentsByGroup.keySet()) {
            TreeSet<Payment> payments = paymentsByGroup.get(group);
            for(Payment payment : payments) {            
                if(gratuityAndTipBySelectionCreator) {
                    // subTotalTax needs an entry for every group here, since the value is unboxed
                    // to a long.
                    addPaymentDetail(lines, payment, subTotalTax.get(group), reportWidth);
                } else {
                    addPaymentDetail(lines, payment, reportWidth);
                }
                // An extra line follows for change on a payment other than type 1, any foreign
                // currency, or any surcharge.
                if((payment.getChange() != 0 && payment.getType() != 1) || payment.getForeignCurrencyCode() != null
                    || payment.getSurcharge() != 0) {                
                    lines.add(getPaymentTenderedChangeAndSurchargeDetail(payment, showTendered, showForeignCurrencies, receiptWidth, reportWidth));
                }
            }
        }
    }
    
    protected void addPaymentDetail(ArrayList<String> lines, Payment payment, int reportWidth) {
        String language = Selnoto.getResourceBundleLocale();
        String type = Payment.getLabel(store, payment.getType(), language);
        // Only orders of type -9 make this false; their subtotal, gratuity and tip are then
        // printed negated, matching how getSales and getGroupTotals count them.
        boolean valid = (payment.getOrder().getType() == -9 ? -1 : 1) > 0;
        boolean responsible = payment.getType() == 1 && payment.getForeignCurrencyCode() == null && paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        boolean gt = (paymentsGratuityAndTipContains(payment) && receivesGratuityAndTip(payment)) || (isCashDrawerCashOut() && responsible);
        String star = "*";

        // Narrow reports use two lines. The second adds up to (reportWidth-21)+1+9+1+9+1 =
        // reportWidth. The wide layout is 10+1+10+1+13+1+9+1+9+1 = 56.
        if(reportWidth < 56) {    
            lines.add(Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10) + " " + Formatter.rpad(type, ' ', reportWidth - 11));                    
            // A star marks only non-zero amounts: the subtotal when the user is responsible for
            // it, gratuity and tip when the user receives them.
            lines.add(Formatter.lpad(Formatter.formatAmount(valid ? payment.getSubTotal() : -payment.getSubTotal()),  ' ', reportWidth - 21)  + (payment.getSubTotal() == 0 || !responsible ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getGratuity() : -payment.getGratuity()), ' ', 9) + (payment.getGratuity() == 0 || !gt ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getTip() : -payment.getTip()), ' ', 9) + (payment.getTip() == 0 || !gt ? " " : star)); 
        } else {
            lines.add(Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10) + " " + Formatter.rpad(type, ' ', 10) + " " + Formatter.lpad(Formatter.formatAmount(valid ? payment.getSubTotal() : -payment.getSubTotal()),  ' ', 13) + (payment.getSubTotal() == 0 || !responsible ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getGratuity() : -payment.getGratuity()), ' ', 9) + (payment.getGratuity() == 0 || !gt ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getTip() : -payment.getTip()), ' ', 9) + (payment.getTip() == 0 || !gt ? " " : star)); 
        }                                        
    }
    
    protected void addPaymentDetail(ArrayList<String> lines, Payment payment, long groupTotal, int reportWidth) {
        String language = Selnoto.getResourceBundleLocale();
        String type = Payment.getLabel(store, payment.getType(), language);
        boolean valid = (payment.getOrder().getType() == -9 ? -1 : 1) > 0;
        boolean responsible = payment.getType() == 1 && payment.getForeignCurrencyCode() == null && paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        boolean gt = (paymentsGratuityAndTipContains(payment) && receivesGratuityAndTip(payment)) || (isCashDrawerCashOut() && responsible);
        String star = "*";

        if(reportWidth < 56) {    
            // The first line adds up to 10+1+(reportWidth-18)+1+6 = reportWidth. The wide layout
            // below is 10+1+10+1+6+1+8+1+8+1+8+1 = 56.
            lines.add(Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10) + " " + Formatter.rpad(type, ' ', reportWidth - 18) + " " + Formatter.lpad(Formatter.formatPercentage(groupTotal), ' ', 6));                    
            lines.add(Formatter.lpad(Formatter.formatAmount(valid ? payment.getSubTotal() : -payment.getSubTotal()),  ' ', reportWidth - 21)  + (payment.getSubTotal() == 0 || !responsible ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getGratuity() : -payment.getGratuity()), ' ', 9) + (payment.getGratuity() == 0 || !gt ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getTip() : -payment.getTip()), ' ', 9) + (payment.getTip() == 0 || !gt ? " " : star)); 
        } else {
            lines.add(Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10) + " " + Formatter.rpad(type, ' ', 10) + " " + Formatter.lpad(Formatter.formatPercentage(groupTotal), ' ', 6) + " " + Formatter.lpad(Formatter.formatAmount(valid ? payment.getSubTotal() : -payment.getSubTotal()),  ' ', 8) + (payment.getSubTotal() == 0 || !responsible ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getGratuity() : -payment.getGratuity()), ' ', 8) + (payment.getGratuity() == 0 || !gt ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getTip() : -payment.getTip()), ' ', 8) + (payment.getTip() == 0 || !gt ? " " : star)); 
        }                                        
    }
    
}
