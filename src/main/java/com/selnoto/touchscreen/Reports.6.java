package com.selnoto.touchscreen;
import com.selnoto.util.Formatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public abstract class Reports extends com.selnoto.Reports {
    
    /**
     * Exempt items for one tax name. orderCount counts orders with at least one item exempt from
     * that tax.
     */
    public static class TaxExemptTotal {
        protected int itemCount;
        protected String name;
        protected int orderCount;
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
     * count is the number of payments, not orders, and goes down for type -9 orders.
     */
    public static class AreaTotal {
        protected int count;
        protected long gratuity;
        protected String name;
        protected long subTotal;
        protected long surcharge;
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
     * One row per order type, payment type and card type. cashBack holds change from payments
     * whose type is not 1.
     */
    public static class PaymentTotal {
        protected long cashBack;
        protected int count;
        protected long gratuity;
        protected long subTotal;
        protected long surcharge;
        protected long tip;
        protected long total;
        protected String type;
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
     * quantity is the number of counted orders of one order type.
     */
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

    public static class RecipeGroupTotal {
        protected long compTotal;
        protected String name;
        protected int quantity;
        protected long total;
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

    public static class Shift implements Comparable {
        public int end;
        public String name;
        public int start;
        public Vector details = new Vector();

        @Override
        public String toString() {
            return name;
        }

        /**
         * Only the hour of the date in the default time zone is checked. Start is inclusive and
         * end exclusive, both compared against 0 to 23.
         */
        public boolean isInShift(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // When start is not below end the shift wraps past midnight, so an hour matches if it
            // is at or after start or before end. With start 22 and end 4, hours 22, 23 and 0 to 3
            // match and 4 does not. Equal start and end make every hour match.
            if (start >= end){
                return hour >= start || hour < end;
            }
            return hour >= start && hour < end;
        }
        

        @Override
        public int compareTo(Object o) {
            // Shifts sort by start hour alone, so two shifts with the same start compare as 0 even
            // when their ends differ. Unless the argument is this same object, it is cast to
            // Shift, so any other type throws ClassCastException.
            if (!equals(o))
                if (start < ((Shift) o).start)
                    return -1;
                else if (start > ((Shift) o).start)
                    return 1;

            return 0;
        }
    }
    
    /**
     * Walks every order once and returns a Hashtable of named results: sorted maps for per-type,
     * per-area, per-tax and per-name breakdowns, plus Long sums. TreeMaps keep rows sorted by key,
     * so names come out alphabetically and order types by numeric value.
     */
    private static Hashtable getTotals(Store store, OrderManager orderManager, Shift shift) {
        String locale = Selnoto.getResourceBundleLocale();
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
        totals.put("DEPOSIT_TOTALS", 0l);
        totals.put("DEPOSIT_COMP_TOTALS", 0l);
        totals.put("DEPOSIT_DISCOUNT_TOTALS", 0l);
        totals.put("GIFT_CARD_TOTALS", 0l);
        totals.put("GIFT_CARD_COMP_TOTALS", 0l);
        totals.put("GIFT_CARD_DISCOUNT_TOTALS", 0l);
        totals.put("DELIVERY_CHARGE_TOTALS", 0l);
        totals.put("DELIVERY_CHARGE_COMP_TOTALS", 0l);
        totals.put("DELIVERY_CHARGE_DISCOUNT_TOTALS", 0l);
        totals.put("SUB_TOTAL", 0l);
        totals.put("SUB_TOTAL_DINE_IN", 0l);
        totals.put("TAX_TOTAL", 0l);
        totals.put("TAX_TOTAL_DINE_IN", 0l);
        totals.put("COMP_TOTAL", 0l);
        totals.put("COMP_TOTAL_DINE_IN", 0l);
        totals.put("DISCOUNT_TOTAL", 0l);
        totals.put("DISCOUNT_TOTAL_DINE_IN", 0l);
        long activeSeatCount = 0;
        long activeOrderCount = 0;
        long otherIncomeTotal = 0;
        long cardDiscountTotal = 0;
        long onlineCardDiscountTotal = 0;
        long debitDiscountTotal = 0;
        Enumeration orders = orderManager.getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)orders.nextElement();
            // Future orders are skipped entirely and reach no total, including the seat and order
            // counts.
            if (order.isFutureOrder()){
                continue;
            }
            // With no shift every order is counted. With a shift, only orders whose local creation
            // hour falls inside it are counted.
            if (shift == null || 
                 (shift != null && shift.isInShift(new Date(order.getLocalCreated())))){
                Integer orderType = order.getType();
                OrderTotal orderTypeTotal = (OrderTotal) orderTypeTotals.get(orderType);
                TreeMap paymentTypeTotals = (TreeMap) orderPaymentTotals.get(orderType);
                // All orders without an area are pooled under one fixed name, which is also the
                // key in every per-area map.
                String area = order.getArea() == null ? "No Area Assigned" : order.getArea().getName();
                AreaTotal areaTotal = (AreaTotal) areaTotals.get(area);
                TreeMap areaRecipeGroups = (TreeMap) areaRecipeGroupTotals.get(area);
                Long areaCompTotal = (Long)  areaCompTotals.get(area);
                Long areaDiscountTotal = (Long)  areaDiscountTotals.get(area);
                Long areaNetTotal = (Long)  areaNetTotals.get(area);
                // Collects this order's exemptions per tax name, so each order adds at most 1 to a
                // tax's order count however many exempt items it has.
                TreeMap<String, TaxExemptTotal> taxExemptOrderTotals = new TreeMap();
                order.getTotal();
                activeSeatCount += order.getSeats();
                activeOrderCount++;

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
                if (paymentTypeTotals == null){
                    paymentTypeTotals = new TreeMap();
                    orderPaymentTotals.put(orderType, paymentTypeTotals);
                }
                for (com.selnoto.Payment payment : order.getPayments()) {
                    if (payment.isVoid()){
                        continue;
                    }
                    int type = payment.getType();
                    TreeMap cardTypes = (TreeMap) paymentTypeTotals.get(type);
                    if (cardTypes == null){
                        cardTypes = new TreeMap();
                        paymentTypeTotals.put(payment.getType(), cardTypes);
                    }
                    int cardType = payment.getCardType();
                    
                    // Payments are grouped three levels deep: order type, then payment type, then
                    // card type. The same payment type therefore shows as separate rows per card
                    // type.
                    PaymentTotal paymentTotal = (PaymentTotal) cardTypes.get(cardType);
                    if (paymentTotal == null) {
                        // card-based payment types get the card type appended to their label
                        if ((type == 2 || type == 8 || type == 14) && cardType != 0) {
                            paymentTotal = new PaymentTotal();
                            paymentTotal.type = Payment.getLabel(store, type, locale) + ": " + Payment.getCardTypeLabel(cardType);
                            cardTypes.put(cardType, paymentTotal);
                        } else {
                            paymentTotal = new PaymentTotal();
                            paymentTotal.type = Payment.getLabel(store, type, locale);
                            cardTypes.put(cardType, paymentTotal);
                        }
                    }
                    paymentTotal.count++;
                    paymentTotal.subTotal += payment.getSubTotal();
                    paymentTotal.surcharge += payment.getSurcharge();
                    paymentTotal.total += payment.getTotal();
                    paymentTotal.gratuity += payment.getGratuity();
                    paymentTotal.tip += payment.getTip();

                    // Orders of type -9 are taken away rather than added. Their payments lower the
                    // area's count and money fields, and below, their change, gratuity-and-tip
                    // discounts and selection charges are negated.
                    if (order.getType() == -9) {
                        areaTotal.count--;
                        areaTotal.subTotal -= payment.getSubTotal();
                        areaTotal.surcharge -= payment.getSurcharge();
                        areaTotal.total -= payment.getTotal();
                        areaTotal.gratuity -= payment.getGratuity();
                        areaTotal.tip -= payment.getTip();
                        // For every payment type except 1, change is folded into the payment's
                        // total and recorded as cash back. The sign follows the order type as
                        // above.
                        if (payment.getType() != 1) {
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
                        if (payment.getType() != 1) {
                            paymentTotal.total += payment.getChange();
                            paymentTotal.cashBack += payment.getChange();
                        }
                    }

                    // Rates are divided by 10000, so they are in hundredths of a percent: gratuity
                    // 400 plus tip 600 at rate 350 gives round(1000 * 350 / 10000) = 35. Rounding
                    // happens per payment, so the sum can differ from rounding the grand total.
                    // Each nonzero rate is applied to every non-void payment of the order,
                    // whatever its type.
                    if (store.getCreditCardDiscountRate() != 0) {
                        if (order.getType() == -9) {
                            cardDiscountTotal -= Math.round((payment.getGratuity() + payment.getTip()) * store.getCreditCardDiscountRate() / 10000.0);
                        } else {
                            cardDiscountTotal += Math.round((payment.getGratuity() + payment.getTip()) * store.getCreditCardDiscountRate() / 10000.0);
                        }
                    }
                    
                    if (store.getOnlineCreditCardDiscountRate() != 0) {
                        if (order.getType() == -9) {
                            onlineCardDiscountTotal -= Math.round((payment.getGratuity() + payment.getTip()) * store.getOnlineCreditCardDiscountRate() / 10000.0);
                        } else {
                            onlineCardDiscountTotal += Math.round((payment.getGratuity() + payment.getTip()) * store.getOnlineCreditCardDiscountRate() / 10000.0);
                        }
                    }

                    if (store.getDebitCardDiscountRate() != 0) {
                        if (order.getType() == -9) {
                            debitDiscountTotal -= Math.round((payment.getGratuity() + payment.getTip()) * store.getDebitCardDiscountRate() / 10000.0);
                        } else {
                            debitDiscountTotal += Math.round((payment.getGratuity() + payment.getTip()) * store.getDebitCardDiscountRate() / 10000.0);
                        }
                    }
                }

                for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                    // Tax rows are keyed by name plus formatted percentage, so one tax name at two
                    // rates yields two rows.
                    String name = tax.getName() + " (" + Formatter.formatPercentage(tax.getPercentage()) + "%)";
                    Long taxTotal = (Long) orderTaxTotals.get(name);
                    orderTaxTotals.put(name, (taxTotal == null ? 0 : taxTotal) + order.getTax(tax));
                }
                for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
                    long total;
                    // total is the selection's charge carrying the order's sign. It is what the
                    // per-kind totals below accumulate.
                    if(order.getType() == -9) {
                        total = -selection.getCharge();
                    }else {
                        total = selection.getCharge();
                    }
                    // Deposits, delivery charges, gift cards and donations add their signed charge
                    // less comp and selection discount to other income. For example, a charge of
                    // 5000 with a 500 discount adds 4500. Percentage selections add the signed
                    // charge alone.
                    if (selection instanceof com.selnoto.DepositSelection) {
                        totals.put("DEPOSIT_TOTALS", ((Long)totals.get("DEPOSIT_TOTALS")) + total);
                        totals.put("DEPOSIT_COMP_TOTALS", ((Long)totals.get("DEPOSIT_COMP_TOTALS")) + selection.getComplimentaryAmount());
                        totals.put("DEPOSIT_DISCOUNT_TOTALS", ((Long)totals.get("DEPOSIT_DISCOUNT_TOTALS")) + order.getSelectionDiscount(selection));
                        otherIncomeTotal += total - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                    }else if (selection instanceof com.selnoto.DeliveryChargeSelection) {
                        totals.put("DELIVERY_CHARGE_TOTALS", ((Long)totals.get("DELIVERY_CHARGE_TOTALS")) + total);
                        totals.put("DELIVERY_CHARGE_COMP_TOTALS", ((Long)totals.get("DELIVERY_CHARGE_COMP_TOTALS")) + selection.getComplimentaryAmount());
                        totals.put("DELIVERY_CHARGE_DISCOUNT_TOTALS", ((Long)totals.get("DELIVERY_CHARGE_DISCOUNT_TOTALS")) + order.getSelectionDiscount(selection));
                        otherIncomeTotal += total - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                    }else if (selection instanceof com.selnoto.PercentageSelection) {
                        Long percentageTotal = (Long) percentageTotals.get(selection.getName());
                        percentageTotals.put(selection.getName(), total + (percentageTotal == null ? 0 : percentageTotal));
                        otherIncomeTotal += total;
                    }else if (selection instanceof com.selnoto.GiftCardSelection) {
                        totals.put("GIFT_CARD_TOTALS", ((Long)totals.get("GIFT_CARD_TOTALS")) + total);
                        totals.put("GIFT_CARD_COMP_TOTALS", ((Long)totals.get("GIFT_CARD_COMP_TOTALS")) + selection.getComplimentaryAmount());
                        totals.put("GIFT_CARD_DISCOUNT_TOTALS", ((Long)totals.get("GIFT_CARD_DISCOUNT_TOTALS")) + order.getSelectionDiscount(selection));
                        otherIncomeTotal += total - selection.getComplimentaryAmount() - order.getSelectionDiscount(selection);
                    } else if (selection instanceof com.selnoto.DonationSelection) {
                        // Donation maps are created on the first donation. Unlike the keys seeded
                        // up front, DONATION_TOTALS, DONATION_COMP_TOTALS and
                        // DONATION_DISCOUNT_TOTALS are absent from the result when no donation was
                        // seen.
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
                        // Every other selection is reported under its recipe group, both
                        // store-wide and per area.
                        String recipeGroup = CustomerOrder.getGroupName(store, selection);
                        RecipeGroupTotal recipeGroupTotal = (RecipeGroupTotal) recipeGroupTotals.get(recipeGroup);
                        Long areaRecipeGroupTotal = (Long) areaRecipeGroups.get(recipeGroup);
                        if (recipeGroupTotal == null){
                            recipeGroupTotal = new RecipeGroupTotal();
                            recipeGroupTotal.name = recipeGroup;
                            recipeGroupTotals.put(recipeGroup, recipeGroupTotal);
                        }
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
                        recipeGroupTotal.quantity += selection.getQuantity();
                        recipeGroupTotal.total += total;
                        recipeGroupTotal.compTotal += order.getType() == -9 ?
                            (-selection.getComplimentaryAmount()) : selection.getComplimentaryAmount();
                        // areaNetTotal is carried across this order's selections and written back
                        // each time, so it holds the area's running net.
                        areaNetTotal = (areaNetTotal == null ? 0L : areaNetTotal) + total;
                        areaNetTotals.put(area, areaNetTotal);
                        // From here on, total becomes the area's running sum for the group. The
                        // area net total must be updated before this point, or it would count
                        // earlier selections again.
                        if (areaRecipeGroupTotal != null){
                            total += areaRecipeGroupTotal;
                        }
                        areaRecipeGroups.put(recipeGroup, total);
                    }
                    // Exemptions are checked for every non-system selection, including deposits,
                    // gift cards and the other kinds above. The amount counted is getCharge
                    // without the order-type sign.
                    if (!selection.isSystemSelection()){
                        for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            if (selection.isExempt(tax)){
                                TaxExemptTotal totalExempTotal = taxExemptOrderTotals.get(tax.getName());
                                if (totalExempTotal == null){
                                    totalExempTotal = new TaxExemptTotal();
                                    totalExempTotal.name = tax.getName();
                                    // orderCount is set only when the tax first appears for this
                                    // order, which keeps it at 1 per order.
                                    totalExempTotal.orderCount = 1;
                                    taxExemptOrderTotals.put(tax.getName(), totalExempTotal);
                                }
                                totalExempTotal.itemCount += selection.getQuantity();
                                totalExempTotal.total += selection.getCharge();
                            }
                        }
                    }
                }

                // Each discount line counts once and adds its amount as returned, without the
                // order-type sign.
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
                
                // Running sums are kept as Long values in the Hashtable, so each one is read,
                // added to, and put back once per order.
                Long subTotal = (Long) totals.get("SUB_TOTAL");
                Long subTotalDineIn = (Long) totals.get("SUB_TOTAL_DINE_IN");
                Long taxTotal = (Long) totals.get("TAX_TOTAL");
                Long taxTotalDineIn = (Long) totals.get("TAX_TOTAL_DINE_IN");
                Long compTotal = (Long) totals.get("COMP_TOTAL");
                Long compTotalDineIn = (Long) totals.get("COMP_TOTAL_DINE_IN");
                Long discountTotal = (Long) totals.get("DISCOUNT_TOTAL");
                Long discountTotalDineIn = (Long) totals.get("DISCOUNT_TOTAL_DINE_IN");
                Long areaTaxTotal = (Long) taxByAreaTotals.get(area);

                subTotal = (subTotal == null ? 0l : subTotal) + order.getNetTotal();
                taxTotal = (taxTotal == null ? 0l : taxTotal) + order.getTax();
                compTotal = (compTotal == null ? 0l : compTotal) + order.getNetCompTotal();
                discountTotal = (discountTotal == null ? 0l : discountTotal) + order.getNetDiscountTotal();
                
                // Type -3 orders are added to the _DINE_IN totals as well as the overall ones.
                if (order.getType() == -3){
                    subTotalDineIn = (subTotalDineIn == null ? 0l : subTotalDineIn) + order.getNetTotal();
                    taxTotalDineIn = (taxTotalDineIn == null ? 0l : taxTotalDineIn) + order.getTax();
                    compTotalDineIn = (compTotalDineIn == null ? 0l : compTotalDineIn) + order.getNetCompTotal();
                    discountTotalDineIn = (discountTotalDineIn == null ? 0l : discountTotalDineIn) + order.getNetDiscountTotal();
                }

                areaTaxTotal = (areaTaxTotal == null ? 0l : areaTaxTotal) + order.getTax();
                areaCompTotal = (areaCompTotal == null ? 0l : areaCompTotal) + order.getNetCompTotal();
                areaDiscountTotal = (areaDiscountTotal == null ? 0l : areaDiscountTotal) + order.getNetDiscountTotal();
                
                areaCompTotals.put(area, areaCompTotal);
                areaDiscountTotals.put(area, areaDiscountTotal);
                
                totals.put("SUB_TOTAL", subTotal == null ? new Long(0) : subTotal);
                totals.put("SUB_TOTAL_DINE_IN", subTotalDineIn == null ? new Long(0) : subTotalDineIn);
                totals.put("TAX_TOTAL", taxTotal == null ? new Long(0) : taxTotal);
                totals.put("TAX_TOTAL_DINE_IN", taxTotalDineIn == null ? new Long(0) : taxTotalDineIn);
                totals.put("COMP_TOTAL", compTotal == null ? new Long(0) : compTotal);
                totals.put("COMP_TOTAL_DINE_IN", compTotalDineIn == null ? new Long(0) : compTotalDineIn);
                totals.put("DISCOUNT_TOTAL", discountTotal == null ? new Long(0) : discountTotal);
                totals.put("DISCOUNT_TOTAL_DINE_IN", discountTotalDineIn == null ? new Long(0) : discountTotalDineIn);
                taxByAreaTotals.put(area, areaTaxTotal);

                // Merged only after all selections, so the order's per-tax counts reach the
                // store-wide map as one unit.
                addOrderTaxExemptTotals(taxExemptTotals, taxExemptOrderTotals);
            }
        }
        // These sums are put after the loop, so they are present even when no order was counted.
        totals.put("OTHER_INCOME_TOTAL", otherIncomeTotal);
        totals.put("SEAT_COUNT", activeSeatCount);
        totals.put("ORDER_COUNT", activeOrderCount);
        totals.put("CREDIT_DISCOUNT_AMOUNT", cardDiscountTotal);
        totals.put("ONLINE_CREDIT_DISCOUNT_AMOUNT", onlineCardDiscountTotal);
        totals.put("DEBIT_DISCOUNT_AMOUNT", debitDiscountTotal);
        return totals;
    }

    /**
     * Merges one order's exemptions into the running map. A tax seen for the first time takes the
     * order's object itself, and later orders add into it. For example, order A with 2 items for
     * 300 and order B with 1 item for 150 under the same tax give orderCount 2, itemCount 3 and
     * total 450.
     */
    private static void addOrderTaxExemptTotals(TreeMap<String, TaxExemptTotal> taxExemptTotals, TreeMap<String, TaxExemptTotal> taxExemptOrderTotals) {
        Iterator<TaxExemptTotal> iterator = taxExemptOrderTotals.values().iterator();
        while (iterator.hasNext()) {
            TaxExemptTotal obj = iterator.next();
            
            TaxExemptTotal total = taxExemptTotals.get(obj.getName());
            if (total == null){
                taxExemptTotals.put(obj.getName(), obj);
            } else {
                total.orderCount += obj.orderCount;
                total.itemCount += obj.itemCount;
                total.total += obj.total;
            }
        }
    }

}
