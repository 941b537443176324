package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.security.Role;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class CashInOut extends SerializableAdapter {
    protected Store store = null;
    protected User user = null;
    protected CashDrawer cashDrawer = null;
    protected Date cashInDate = null;
    protected TreeMap<Long, Integer> cashInBreakDown = new TreeMap<Long, Integer>();
    protected Date cashOutDate = null;
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDown = new TreeMap<String, TreeMap<Long, Integer>>();
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutRecoverShortageBreakDown = new TreeMap<String, TreeMap<Long, Integer>>();
    protected CashInOutTotals totals = new CashInOutTotals();
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();
    protected TreeMap<String, Long> adjustmentForeignCurrencyTendered = new TreeMap<String, Long>();
    protected boolean gratuityAndTipBySelectionCreator = false;
    protected Hashtable<String, String> paymentsSubTotal = new Hashtable<String, String>();
    protected Hashtable<String, String> paymentsGratuityAndTip = new Hashtable<String, String>();
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash = new TreeMap<String, Vector<CashInOutPettyCash>>();
    protected String tipPoolRemoteId = null;
    protected int tipPoolWeight = 0;
    protected boolean tipPoolTimeBased = false;
    protected String tipPoolTimeBasedGroup = null;
    protected long creditCardDiscountRate = 0l;
    protected long onlineCreditCardDiscountRate = 0l;
    protected long debitCardDiscountRate = 0l;
    protected String currencyCode = "USD";
    protected boolean roundCashDue = false;
    protected String attendanceRemoteId = null;

    public boolean isActiveTipPool() {
        // Active only for a shift with no cash drawer and a tip pool id. The shift must also be
        // still open, or else time based with a weight of 0.
        return cashDrawer == null && tipPoolRemoteId != null && tipPoolRemoteId.length() > 0 &&
                (cashOutDate == null || (tipPoolWeight == 0 && tipPoolTimeBased));
    }

    public void setTipPoolTimeBased(boolean tipPoolTimeBased) {
        // The updated flag is set only when the value really changes.
        if (this.tipPoolTimeBased != tipPoolTimeBased) {
            this.tipPoolTimeBased = tipPoolTimeBased;
            updated = true;
        }
    }

    public String getTipPoolTimeBasedGroup() {
        return tipPoolTimeBasedGroup;
    }

    public void setTipPoolTimeBasedGroup(String tipPoolTimeBasedGroup) {
        // A null argument is ignored, so the group can never be cleared back to null.
        if (tipPoolTimeBasedGroup != null && (this.tipPoolTimeBasedGroup == null || !this.tipPoolTimeBasedGroup.equals(tipPoolTimeBasedGroup))) {
            this.tipPoolTimeBasedGroup = tipPoolTimeBasedGroup;
            updated = true;
        }
    }

    public boolean hasTipPool() {
        return tipPoolRemoteId != null && tipPoolRemoteId.length() > 0;
    }

    public boolean isPartOfTipPool(Date start, Date end) {
        // Checks for overlap with the interval [start, end), and a shift that is still open counts
        // as running to the end. For example, a shift from 10:00 to 12:00 overlaps 11:00-13:00 but
        // not 12:00-13:00. A null end or start throws NullPointerException.
        return cashInDate != null && cashInDate.getTime() < end.getTime() && (cashOutDate == null || cashOutDate.getTime() > start.getTime());
    }

    public long getCreditCardDiscountRate() {
        return creditCardDiscountRate;
    }

    public void setCreditCardDiscountRate(long creditCardDiscountRate) {
        if (this.creditCardDiscountRate != creditCardDiscountRate) {
            this.creditCardDiscountRate = creditCardDiscountRate;
            updated = true;
        }
    }

    public long getOnlineCreditCardDiscountRate() {
        return onlineCreditCardDiscountRate;
    }

    public void setOnlineCreditCardDiscountRate(long onlineCreditCardDiscountRate) {
        if (this.onlineCreditCardDiscountRate != onlineCreditCardDiscountRate) {
            this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
            updated = true;
        }
    }

    public long getDebitCardDiscountRate() {
        return debitCardDiscountRate;
    }

    public void setDebitCardDiscountRate(long debitCardDiscountRate) {
        if (this.debitCardDiscountRate != debitCardDiscountRate) {
            this.debitCardDiscountRate = debitCardDiscountRate;
            updated = true;
        }
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        // A null argument is ignored, so the code stays non-null, starting as "USD".
        if (currencyCode != null && !this.currencyCode.equals(currencyCode)) {
            this.currencyCode = currencyCode;
            updated = true;
        }
    }

    public Set<String> getForeignCurrencyCodes() {
        // A copy is built, so removing the home currency leaves the fields untouched. The result
        // is sorted and covers totals, tendered adjustments and petty cash.
        Set<String> codes = new TreeSet<String>(foreignCurrencyTotals.keySet());
        codes.addAll(adjustmentForeignCurrencyTendered.keySet());
        codes.addAll(pettyCash.keySet());
        codes.remove(currencyCode);
        return codes;
    }

    public Set<String> getCashOutBreakDownCurrencyCodes() {
        // This returns the live key view, so removing a code here also removes its breakdown.
        return cashOutBreakDown.keySet();
    }

    public Set<String> getCashOutRecoverShortageBreakDownCurrencyCodes() {
        return cashOutRecoverShortageBreakDown.keySet();
    }

    public Set<String> getPettyCashCurrencyCodes() {
        return pettyCash.keySet();
    }

    public static boolean isEligibleForOrderAndSeatCount(Payment payment) {
        // True only for the first non-void payment of the order. This means each order and its
        // seats are counted by a single payment.
        for (Payment p : payment.getOrder().getPayments()) {
            if (!p.isVoid()) {
                return payment.equals(p);
            }
        }
        return false;
    }

    /**
     * The order's suggested gratuity tax goes entirely to the first non-void payment that carries
     * a gratuity. Every other payment gets 0, so the tax is counted only once per order.
     */
    public static long getGratuityTaxAmount(Payment payment) {
        long tax = 0, suggested = 0;
        if (!payment.isVoid() && payment.getGratuity() != 0 && payment.getOrder().isTaxGratuity()) {
            suggested = payment.getOrder().getGratuitySuggestedTax();
            if (suggested != 0) {
                for (Payment p : payment.getOrder().getPayments()) {
                    if (!p.isVoid() && p.getGratuity() != 0) {
                        tax = payment.equals(p) ? suggested : 0;
                        break;
                    }
                }
            }
        }
        return tax;
    }

    public boolean isRoundCashDue() {
        return roundCashDue;
    }

    public void setRoundCashDue(boolean roundCashDue) {
        if (this.roundCashDue != roundCashDue) {
            this.roundCashDue = roundCashDue;
            updated = true;
        }
    }

    /**
     * Splits l across the keys in proportion to their values, rounding each share down, and gives
     * the last key in ascending order whatever is left, so the shares always add up to exactly l.
     * For example, {a:1, b:1, c:1} with l = 10 gives a = 10*1/3 = 3, b = 3 and c = 10 - 6 = 4.
     * When the values add up to zero, every key gets 0. The product of a value and l is formed
     * before dividing, so it must fit in a long.
     */
    public static HashMap<? extends Object, Long> divideByKey(TreeMap<? extends Object, Long> m, long l) {
        HashMap h = new HashMap();
        long l2 = getTotal(m);
        long acum = 0;
        if (l2 != 0) {
            for (Object key : m.keySet()) {
                long val = m.get(key) * l / l2;
                if (m.lastKey() != key) {
                    // If rounding or mixed signs would push the running sum past l, this key is
                    // given only what brings it to l.
                    if (acum + val > l) {
                        h.put(key, l - acum);
                        acum = l;
                    } else {
                        h.put(key, val);
                        acum += val;
                    }
                } else {
                    // The last key gets whatever remains
                    h.put(key, l - acum);
                }
            }
        } else {
            for (Object key : m.keySet()) {
                h.put(key, new Long(0));
            }
        }
        return h;
    }

    public static long getTotal(TreeMap<? extends Object, Long> m) {
        long l = 0;
        for(Long val : m.values()) {
            l += val;
        }
        return l;
    }

    protected transient TipPool tipPool = null;

    // This result is not consistent with equals, where two CashInOuts can not be equal but
    // compareTo being zero. This could lead to unexpected behavior when used with interfaces
    // like TreeMap or TreeSet.
    // - If used in conjunction with TreeMap, only one of the two CashInOuts will appear
    // - If used in conjunction with TreeSet, the add method will only insert elements that
    // aren't "equal" one to another, checking the results from compareTo to determine "equality"
    @Override
    public int compareTo(Object obj) {
        int result = 0;
        // Equal objects return 0 before any date is compared. A null cash-in or cash-out date on
        // either side makes that stage a tie, and the hash codes decide it.
        if (!equals(obj)) {
            if (obj instanceof CashInOut) {
                CashInOut object = (CashInOut) obj;
                if (cashInDate == null || object.getCashInDate() == null) {
                    result = 0;
                } else if (cashInDate.getTime() < object.getCashInDate().getTime()) {
                    result = -1;
                } else if (cashInDate.getTime() == object.getCashInDate().getTime()) {
                    result = 0;
                } else {
                    result = 1;
                }
                if (result == 0) {
                    if (cashOutDate == null || object.getCashOutDate() == null) {
                        result = 0;
                    } else if (cashOutDate.getTime() < object.getCashOutDate().getTime()) {
                        result = -1;
                    } else if (cashOutDate.getTime() == object.getCashOutDate().getTime()) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                }
                if (result == 0) {
                    // Shifts with equal dates and equal hash codes compare as 0. The TreeMaps
                    // keyed by CashInOut in the tip pools then hold only one of them.
                    if (hashCode() < obj.hashCode()) {
                        result = -1;
                    } else if (hashCode() == obj.hashCode()) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                }
            } else {
                throw new ClassCastException();
            }
        }
        return result;
    }

    public TipPool getTipPool() {
        return tipPool;
    }

    public String getAttendanceRemoteId() {
        return attendanceRemoteId;
    }

    public void setAttendanceRemoteId(String attendanceRemoteId) {
        // A null argument is ignored, so once set the id cannot be cleared.
        if (attendanceRemoteId != null && (this.attendanceRemoteId == null || !this.attendanceRemoteId.equals(attendanceRemoteId))) {
            this.attendanceRemoteId = attendanceRemoteId;
            updated = true;
        }
    }

    private ArrayList<BreakDownInfo> getCashInBreakDownInfo() {
        return getBreakDownInfo(cashInBreakDown);
    }

    private void setCashInBreakDownInfo(ArrayList<BreakDownInfo> cashInBreakDown) {
        this.cashInBreakDown.clear();
        this.cashInBreakDown.putAll(getBreakDownInfo(cashInBreakDown));
    }

    public TreeMap<String, ArrayList<BreakDownInfo>> getCashOutBreakDownInfoByCurrencyCode() {
        TreeMap<String, ArrayList<BreakDownInfo>> infos = new TreeMap<String, ArrayList<BreakDownInfo>>();
        for(String cc : cashOutBreakDown.keySet()) {
            infos.put(cc, getBreakDownInfo(cashOutBreakDown.get(cc)));
        }
        return infos;
    }

    public void setCashOutBreakDownInfoByCurrencyCode(TreeMap<String, ArrayList<BreakDownInfo>> cashOutBreakDownByCurrencyCode) {
        // The map is cleared first, so currencies missing from the argument are dropped. The
        // updated flag is not set here.
        this.cashOutBreakDown.clear();
        for(String cc : cashOutBreakDownByCurrencyCode.keySet()) {
            cashOutBreakDown.put(cc, getBreakDownInfo(cashOutBreakDownByCurrencyCode.get(cc)));
        }
    }

    private ArrayList<PaymentInfo> getPaymentsSubTotalInfo() {
        return getPaymentInfo(paymentsSubTotal);
    }

    private void setPaymentsSubTotalInfo(ArrayList<PaymentInfo> paymentsTip) {
        this.paymentsSubTotal.clear();
        this.paymentsSubTotal.putAll(getPaymentInfo(paymentsTip));
    }

    private ArrayList<PaymentInfo> getPaymentsGratuityAndTipInfo() {
        return getPaymentInfo(paymentsGratuityAndTip);
    }

    private void setPaymentsGratuityAndTipInfo(ArrayList<PaymentInfo> paymentsTip) {
        this.paymentsGratuityAndTip.clear();
        this.paymentsGratuityAndTip.putAll(getPaymentInfo(paymentsTip));
    }

    private static ArrayList<PaymentInfo> getPaymentInfo(Hashtable<String, String> payments) {
        ArrayList<PaymentInfo> infos = new ArrayList<PaymentInfo>();
        for(String paymentRemoteId : payments.keySet()) {
            infos.add(new PaymentInfo(paymentRemoteId, payments.get(paymentRemoteId)));
        }
        return infos;
    }

    /**
     * Maps each payment remote id to its order remote id. If a payment id appears twice, the later
     * entry wins.
     */
    private static Hashtable<String, String> getPaymentInfo(ArrayList<PaymentInfo> infos) {
        Hashtable<String, String> payments = new Hashtable<String, String>();
        for(PaymentInfo info : infos) {
            payments.put(info.paymentRemoteId, info.orderRemoteId);
        }
        return payments;
    }

    public static class PaymentInfo {
        String paymentRemoteId;
        String orderRemoteId;

        public PaymentInfo() {
        }

        public PaymentInfo(String paymentRemoteId, String orderRemoteId) {
            this.paymentRemoteId = paymentRemoteId;
            this.orderRemoteId = orderRemoteId;
        }
    }

    private static ArrayList<BreakDownInfo> getBreakDownInfo(TreeMap<Long, Integer> breakDown) {
        ArrayList<BreakDownInfo> infos = new ArrayList<BreakDownInfo>();
        for(Long amount : breakDown.keySet()) {
            infos.add(new BreakDownInfo(amount, breakDown.get(amount)));
        }
        return infos;
    }

    /**
     * Rebuilds an amount-to-count map. If an amount appears twice, the later count wins, and the
     * result is ordered by amount.
     */
    private static TreeMap<Long, Integer> getBreakDownInfo(ArrayList<BreakDownInfo> breakDowns) {
        TreeMap<Long, Integer> breakDown = new TreeMap<Long, Integer>();
        for(BreakDownInfo info : breakDowns) {
            breakDown.put(info.amount, info.count);
        }
        return breakDown;
    }

    public static class BreakDownInfo {
        Long amount;
        Integer count;

        public BreakDownInfo() {
        }

        public BreakDownInfo(Long amount, Integer count) {
            this.amount = amount;
            this.count = count;
        }
    }

    public class TimeBasedTipPool {
        public CashInOutTotals totals = new CashInOutTotals();
        public TreeMap<String, Vector<CashInOut>> cashInOutsByGroup = new TreeMap<String, Vector<CashInOut>>();
        public TreeMap<String, Long> weightByGroup = new TreeMap<String, Long>();
        public Hashtable<String, CashInOutTotals> totalsByGroup = new Hashtable<String, CashInOutTotals>();
        public TreeMap<String, Long> totalTime = new TreeMap<String, Long>();
        public Hashtable<String, TreeMap<CashInOut, Long>> timeByGroupByCashInOut = new Hashtable<String, TreeMap<CashInOut, Long>>();
        public Hashtable<CashInOut, CashInOutTotals> totalsByCashInOut = new Hashtable<CashInOut, CashInOutTotals>();

        public TimeBasedTipPool (OrderManager orderManager, Hashtable<String, Payment> tipsAndGratuity, Vector<CustomerOrder> orders, Vector<CashInOut> cashInOuts, Date calculation) {
            // With no shifts passed in, all shifts of this tip pool are taken from the store.
            if (cashInOuts == null || cashInOuts.isEmpty()) {
                cashInOuts = store.getTipPoolCashInOut(tipPoolRemoteId);
            }
            String timeBasedGroup;
            for (CashInOut cashIn: cashInOuts) {
                timeBasedGroup = "";
                if (cashIn.getTipPoolTimeBasedGroup() != null) {
                    timeBasedGroup = cashIn.getTipPoolTimeBasedGroup();
                }
                Vector<CashInOut> group = cashInOutsByGroup.get(timeBasedGroup);
                Long time = 0l;
                Long total = totalTime.get(timeBasedGroup);
                // An open shift adds no time, so it gets no time-based share of its group.
                if (cashIn.getCashOutDate() == null) {
                    time = 0l;
                } else {
                    time = cashIn.getCashOutDate().getTime() - cashIn.getCashInDate().getTime();
                }
                Role role = null;
                TreeMap<CashInOut, Long> timeMap = timeByGroupByCashInOut.get(timeBasedGroup);
                // A weight of 0 takes the tip weight of the role named by the group.
                if (cashIn.getTipPoolWeight() == 0) {
                    role = store.getRole(timeBasedGroup);
                }
                // The totals of all shifts are summed first. They are then split between groups by
                // weight, and within each group by time worked.
                totals = totals.plus(cashIn.calculateTotals(orderManager, tipsAndGratuity).cashInOutTotals);
                // Cash tips are added to the pooled totals only when ALLOW_CASH_TIP is not set to
                // true.
                if (!Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    totals.setCashTip(totals.getCashTip() + cashIn.getTipPoolCashTipTotal());
                }
                if (group == null) {
                    group = new Vector<CashInOut>();
                    cashInOutsByGroup.put(timeBasedGroup, group);
                }
                group.addElement(cashIn);
                // Each shift overwrites its group's weight, so the last shift seen in a group sets
                // the weight for the whole group.
                weightByGroup.put(timeBasedGroup, new Long(cashIn.getTipPoolWeight() == 0 && role != null ? role.getTipWeight() : cashIn.getTipPoolWeight()));
                if (timeMap == null) {
                    timeMap = new TreeMap<CashInOut, Long>();
                    timeByGroupByCashInOut.put(timeBasedGroup, timeMap);
                }
                timeMap.put(cashIn, time);
                totalTime.put(timeBasedGroup, time + (total != null ? total : 0));
            }
            for(String timeBasedGroup2 : weightByGroup.keySet()) {
                totalsByGroup.put(timeBasedGroup2, CashInOutTotals.divideByKey(totals, weightByGroup, timeBasedGroup2));
            }
            for(CashInOut cashIn: cashInOuts) {
                timeBasedGroup = "";
                if (cashIn.getTipPoolTimeBasedGroup() == null) {
                    timeBasedGroup = "";
                } else {
                    timeBasedGroup = cashIn.getTipPoolTimeBasedGroup();
                }
                totalsByCashInOut.put(cashIn, CashInOutTotals.divideByKey(totalsByGroup.get(timeBasedGroup), timeByGroupByCashInOut.get(timeBasedGroup), cashIn));
            }
        }

        public CashInOutTotals getCashInOutTotals(CashInOut cashIn) {
            // Returns null for a shift that was not part of the calculation.
            return totalsByCashInOut.get(cashIn);
        }
    }

    public class TipPoolInterval {
        public Vector<CashInOut> cashInOuts = new Vector<CashInOut>();
        public TreeMap<User, Long> totalsByServer = new TreeMap<User, Long>();
        public TreeMap<User, Long> userWeights = new TreeMap<User, Long>();
        public Date start;
        public Date end;

        public TipPoolInterval (Date start, Date end) {
            this.start = start;
            this.end = end;
        }

        public void add(CashInOut cashIn) {
            cashInOuts.addElement(cashIn);
            // A later shift of the same user overwrites that user's weight.
            userWeights.put(cashIn.getUser(), new Long(cashIn.getTipPoolWeight()));
        }

        public void addTotalsByServer(TreeMap<User, Long> totals, int sign) {
            for(User u : totals.keySet()) {
                Long total = totalsByServer.get(u);
                if (total == null) {
                    // The sign is +1 or -1 and is applied to every server's amount before it is
                    // added.
                    totalsByServer.put(u, sign * totals.get(u));
                } else {
                    totalsByServer.put(u, total + (sign * totals.get(u)));
                }
            }
        }
    }

    public class TipPool {
        public TreeSet<Date> dates = new TreeSet<Date>();
        public Hashtable<CashInOut, CalculatedCashInOutTotals> totals = new Hashtable<CashInOut, CalculatedCashInOutTotals>();
        public TreeMap<Date, TipPoolInterval> intervals = new TreeMap<Date, TipPoolInterval>();
        public TreeMap<Date, Long> intervalTotalCharges = new TreeMap<Date, Long>();
        public Hashtable<CashInOut, Vector<TipPoolInterval>> intervalsByCashInOut = new Hashtable<CashInOut, Vector<TipPoolInterval>>();
        public long tipPoolCashTipGrandTotal = 0;

        public TipPool (OrderManager orderManager, Hashtable<String, Payment> tipsAndGratuity, Vector<CustomerOrder> orders, Vector<CashInOut> cashInOuts, Date calculation) {
            if (cashInOuts == null || cashInOuts.isEmpty()) {
                cashInOuts = store.getTipPoolCashInOut(tipPoolRemoteId);
            }
            // The calculation date closes the last interval for shifts that are still open. Dates
            // are kept in a TreeSet, so a null cash-in or cash-out date makes add() throw.
            dates.add(calculation);
            for (CashInOut cashIn: cashInOuts) {
                dates.add(cashIn.getCashInDate());
                // Open shifts are totalled up to the calculation date and closed ones up to their
                // cash-out date, but only when totals go by selection creator.
                if (cashIn.getCashOutDate() == null) {
                    totals.put(cashIn, gratuityAndTipBySelectionCreator ? cashIn.calculateSelectionCreatorTotals(orderManager, orders, calculation) : cashIn.calculateTotals(orderManager, tipsAndGratuity));
                } else {
                    dates.add(cashIn.getCashOutDate());
                    totals.put(cashIn, gratuityAndTipBySelectionCreator ? cashIn.calculateSelectionCreatorTotals(orderManager, orders, cashIn.getCashOutDate()) : cashIn.calculateTotals(orderManager, tipsAndGratuity));
                }

                if (!Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    tipPoolCashTipGrandTotal += cashIn.getTipPoolCashTipTotal();
                }
            }
            Date start = null;
            Date end = null;
            // Consecutive sorted dates become intervals keyed by their start. For example, dates
            // 9:00, 11:00 and 12:00 give the intervals 9:00-11:00 and 11:00-12:00. The first pass
            // reads two dates, so the set must hold at least two distinct dates, or next() throws
            // NoSuchElementException.
            for (Iterator<Date> i = dates.iterator(); i.hasNext();) {
                end = i.next();
                if (start == null) {
                    start = end;
                    end = i.next();
                }
                TipPoolInterval interval = new TipPoolInterval(start, end);
                intervals.put(start, interval);
                for(CashInOut cashIn : cashInOuts) {
                    if(cashIn.isPartOfTipPool(start, end)) {
                        Vector<TipPoolInterval> intervalsAux = intervalsByCashInOut.get(cashIn);
                        interval.add(cashIn);
                        if (intervalsAux == null) {
                            intervalsAux = new Vector<TipPoolInterval>();
                            intervalsByCashInOut.put(cashIn, intervalsAux);
                        }
                        intervalsAux.addElement(interval);
                    }
                }
                start = end;
            }
            Enumeration enu = orders == null ? orderManager == null ? store.getOrders() : orderManager.getOrders() : orders.elements();
            while (enu.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder)enu.nextElement();
                // Only orders created before the last interval's end are counted. An order of type
                // -9 subtracts its charges from each server instead of adding them.
                if (!o.isFutureOrder() && o.getLocalCreated() < end.getTime()) {
                    for (TipPoolInterval interval: intervals.values()) {
                        interval.addTotalsByServer(o.getChargesByServer(interval.start, interval.end), o.getType() == -9 ? -1 : 1);
                    }
                }
            }
            Iterator<Date> it = intervals.keySet().iterator();
            while (it.hasNext()) {
                Date d = it.next();
                TipPoolInterval interval = intervals.get(d);
                Vector<User> users = new Vector<User>();
                for(CashInOut cashIn : interval.cashInOuts) {
                    users.addElement(cashIn.getUser());
                }
                // Charges belong to a server's share only while that server has a shift
                // overlapping the interval. All others are dropped here through the iterator, so
                // the map changes without a ConcurrentModificationException.
                for(Iterator<User> it2 = interval.totalsByServer.keySet().iterator(); it2.hasNext();) {
                    if(!users.contains(it2.next())) {
                        it2.remove();
                    }
                }
                long total = getTotal(interval.totalsByServer);
                // An interval with no charges is removed from intervals, dates and every shift's
                // interval list, so that nothing is shared out over it. If it is the only
                // interval, it is kept and records a total of 0.
                if (total == 0 && intervals.size() != 1) {
                    it.remove();
                    dates.remove(d);
                    for(CashInOut cashIn : interval.cashInOuts) {
                        Vector<TipPoolInterval> intervalsAux = intervalsByCashInOut.get(cashIn);
                        if (intervalsAux != null) {
                            intervalsAux.remove(interval);
                        }
                    }
                } else {
                    intervalTotalCharges.put(d, total);
                }
            }
        }
    }
}
