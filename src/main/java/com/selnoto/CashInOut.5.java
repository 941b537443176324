package com.selnoto;

import com.codename1.io.Log;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A user's cash-in session. It holds petty cash grouped by currency code and the settings used to
 * compute this user's totals and tip pool share.
 */
public class CashInOut extends SerializableAdapter {
    protected Store store = null;
    protected User user = null;
    protected CashDrawer cashDrawer = null;
    protected Date cashInDate = null;
    protected CashInOutTotals totals = new CashInOutTotals();
    /**
     * Keyed by currency code. Each vector holds no two equal entries because add checks contains
     * first.
     */
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash = new TreeMap<String, Vector<CashInOutPettyCash>>();
    protected String tipPoolRemoteId = null;
    protected boolean tipPoolTimeBased = false;
    /**
     * Rates are divided by 10000.0 when applied, so 10000 means the full amount.
     */
    protected long creditCardDiscountRate = 0;
    protected long onlineCreditCardDiscountRate = 0;
    protected long debitCardDiscountRate = 0;
    
    /**
     * Rebuilt on every calculateTipPoolTotals call. Only the kind of pool selected by
     * tipPoolTimeBased is refreshed.
     */
    protected transient TipPool tipPool = null;
    protected transient TimeBasedTipPool timeBasedTipPool = null;
    
    public class TipPoolInterval {
        public Date start;
        public Date end;
        public Vector<CashInOut> cashInOuts;
        
        public TreeMap<User, Long> totalsByServer;
        public TreeMap<User, Long> userWeights;
        
        public TipPoolInterval(Date start, Date end) {
            this.cashInOuts = new Vector<CashInOut>();
            this.totalsByServer = new TreeMap<User, Long>();
            this.userWeights = new TreeMap<User, Long>();
            this.start = start;
            this.end = end;
        }
        
        /**
         * A later add for the same user replaces that user's weight rather than summing it.
         */
        public void add(CashInOut login) {
            cashInOuts.addElement(login);
            userWeights.put(login.getUser(), new Long(login.getTipPoolWeight()));
        }

        /**
         * Pass sign 1 to add and -1 to subtract. A user missing from totalsByServer starts from
         * the given total times sign.
         */
        public void addTotalsByServer(TreeMap<User, Long> totalsByUser, int sign) {
            for(User u : totalsByUser.keySet()) {
                Long total = totalsByServer.get(u);
                if(total == null) {
                    totalsByServer.put(u, sign * totalsByUser.get(u));    
                } else {
                    totalsByServer.put(u, total + sign * totalsByUser.get(u));    
                }
            }
        }
    }
    
    /**
     * Sums this user's share of every order's charges, split by payment type, for orders created
     * before asOfTt. asOfTt must not be null.
     */
    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(OrderManager orderManager, Vector<CustomerOrder> orders, Date asOfTt){
        CalculatedCashInOutTotals result = new CalculatedCashInOutTotals();
        CashInOutTotals ct = result.cashInOutTotals;
        
        int sign;
        // Boolean.parseBoolean gives false for a missing parameter or any value other than "true",
        // ignoring case.
        boolean payOutDeliveryCharges = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));
        
        // Explicit orders take precedence. Without them, the order manager's orders are used, and
        // without a manager, the store's orders.
        Enumeration e = orders == null ? 
                (orderManager == null ? store.getOrders() : orderManager.getOrders()) :
                orders.elements();
        while(e.hasMoreElements()) {
            CustomerOrder co = (CustomerOrder) e.nextElement();
            // Future orders are skipped. The comparison is strict, so an order created exactly at
            // asOfTt is excluded.
            if(!co.isFutureOrder() && co.getLocalCreated() < asOfTt.getTime()) {
                TreeMap<User, Long> charges = co.getChargesByServer(cashInDate, asOfTt);
                // Type -9 orders count negatively
                sign = co.getType() == -9 ? -1 : 1;
                if(charges.containsKey(user)){
                    // Each payment type is handled once per order. The per-server subtotal,
                    // surcharge, gratuity and tip lookups take only the type, so a second payment
                    // of the same type would add the same amounts again.
                    Vector<Integer> seenPayments = new Vector<Integer>();
                    for(Payment p : co.getPayments()) {
                        if(!seenPayments.contains(p.getType())) {
                            // Gratuity tax is read from the first payment of each type only, and
                            // it is added whether or not this user has a subtotal under that type.
                            long gratuityTaxAmount = getGratuityTaxAmount(p);
                            
                            HashMap<User, Long> subTotalsByUser = co.getSubTotalByServer(p.getType(), charges);
                            ct.setGratuityTaxAmount(ct.getGratuityTaxAmount() + (sign * gratuityTaxAmount));
                            // A user with no entry for this type counts as zero.
                            long subTotal = subTotalsByUser.get(user) != null ? subTotalsByUser.get(user) : 0;
                            
                            HashMap<User, Long> surchargeByUser = co.getSurchargeByServer(p.getType(), charges);
                            long surcharge = surchargeByUser.get(user) != null ? surchargeByUser.get(user) : 0;
                            
                            HashMap<User, Long> gratuityByUser = co.getGratuityByServer(p.getType(), charges);
                            long gratuity = gratuityByUser.get(user) != null ? gratuityByUser.get(user) : 0;
                            
                            HashMap<User, Long> tipByUser = co.getTipByServer(p.getType(), charges);
                            long tip = tipByUser.get(user) != null ? tipByUser.get(user) : 0;
                            long discountAmount;
                            
                            // Every type except 1 feeds the non-cash totals, including coupon,
                            // gift and check. Surcharge is tracked only here and under the credit
                            // types.
                            if(p.getType() != 1) {
                                ct.setNonCashSubTotal(ct.getNonCashSubTotal() + (sign *subTotal));
                                ct.setNonCashSurcharge(ct.getNonCashSurcharge() + (sign *surcharge));
                                ct.setNonCashGratuity(ct.getNonCashGratuity() + (sign *gratuity));
                                ct.setNonCashTip(ct.getNonCashTip() + (sign *tip));
                            }
                            
                            // Types not listed fall into the "other" totals.
                            switch(p.getType()) {
                                case 1:
                                    ct.setCashSubTotal(ct.getCashSubTotal() + (subTotal * sign));
                                    
                                    // Gratuity and tip paid into a cash drawer are tracked separately
                                    if(p.getCashDrawer() == null) {
                                       ct.setCashGratuity(ct.getCashGratuity() + (gratuity * sign));
                                       ct.setCashTip(ct.getCashTip() + (sign * tip));
                                    } else { 
                                       ct.setCashGratuityInCashDrawer(ct.getCashGratuityInCashDrawer() + (gratuity * sign));
                                       ct.setCashTipInCashDrawer(ct.getCashTipInCashDrawer() + (sign * tip));
                                    }
                                    break;
                                case 2:
                                    ct.setCreditSubTotal(ct.getCreditSubTotal() + (subTotal * sign));
                                    ct.setCreditSurcharge(ct.getCreditSurcharge() + (surcharge * sign));
                                    ct.setCreditGratuity(ct.getCreditGratuity() + (sign* gratuity));
                                    ct.setCreditTip(ct.getCreditTip() + (sign* tip));
                                    
                                    discountAmount = ct.getCreditDiscountAmount();
                                    // Card discount applies only to gratuity plus tip, never to
                                    // the subtotal. The rate is in ten-thousandths: rate 275 on
                                    // 1530 gives round(420750 / 10000.0) = round(42.075) = 42. The
                                    // sign is applied after rounding, so a negative order
                                    // subtracts exactly what a positive one would add.
                                    ct.setCreditDiscountAmount(discountAmount + ((Math.round(creditCardDiscountRate * (gratuity + tip)/10000.0)) * sign)); 
                                    discountAmount = ct.getNonCashDiscountAmount();
                                    // The same discount also goes into the non-cash discount
                                    // total, so non-cash discount is the sum of the credit,
                                    // external credit, online credit, debit and external debit
                                    // discounts.
                                    ct.setNonCashDiscountAmount(discountAmount + (sign * Math.round(creditCardDiscountRate * (gratuity + tip)/10000.0)));
                                    break;
                                case 8:
                                    ct.setExtCreditSubTotal(ct.getExtCreditSubTotal() + (subTotal * sign));
                                    ct.setExtCreditSurcharge(ct.getExtCreditSurcharge() + (surcharge * sign));
                                    ct.setExtCreditGratuity(ct.getExtCreditGratuity() + (sign* gratuity));
                                    ct.setExtCreditTip(ct.getExtCreditTip() + (sign* tip));
                                    
                                    discountAmount = ct.getExtCreditDiscountAmount();
                                    ct.setExtCreditDiscountAmount(discountAmount + ((Math.round(creditCardDiscountRate * (gratuity + tip)/10000.0)) * sign)); 
                                    discountAmount = ct.getNonCashDiscountAmount();
                                    ct.setNonCashDiscountAmount(discountAmount + (sign * Math.round(creditCardDiscountRate * (gratuity + tip)/10000.0)));
                                    break;
                                case 14:
                                    ct.setOnlineCreditSubTotal(ct.getOnlineCreditSubTotal() + (subTotal * sign));
                                    ct.setOnlineCreditSurcharge(ct.getOnlineCreditSurcharge() + (surcharge * sign));
                                    ct.setOnlineCreditGratuity(ct.getOnlineCreditGratuity() + (sign* gratuity));
                                    ct.setOnlineCreditTip(ct.getOnlineCreditTip() + (sign* tip));
                                    
                                    discountAmount = ct.getOnlineCreditDiscountAmount();
                                    ct.setOnlineCreditDiscountAmount(discountAmount + ((Math.round(onlineCreditCardDiscountRate * 
                                                                             (gratuity + tip)/10000.0)) * sign)); 
                                    discountAmount = ct.getNonCashDiscountAmount();
                                    ct.setNonCashDiscountAmount(discountAmount + (sign * Math.round((onlineCreditCardDiscountRate * 
                                                                             (gratuity + tip))/10000.0)));
                                    break;
                                case 5:
                                    ct.setCouponSubTotal(ct.getCouponSubTotal() + (subTotal * sign));
                                    ct.setCouponGratuity(ct.getCouponGratuity() + (sign*gratuity));
                                    ct.setCouponTip(ct.getCouponTip() + (sign*tip));
                                    break;
                                case 4:
                                    ct.setGiftSubTotal(ct.getGiftSubTotal() + (subTotal * sign));
                                    ct.setGiftGratuity(ct.getGiftGratuity() + (gratuity * sign));
                                    ct.setGiftTip(ct.getGiftTip() + (sign*tip));
                                    break;
                                case 11:
                                    ct.setExtGiftSubTotal(ct.getExtGiftSubTotal() + (subTotal * sign));
                                    ct.setExtGiftGratuity(ct.getExtGiftGratuity() + (gratuity * sign));
                                    ct.setExtGiftTip(ct.getExtGiftTip() + (sign*tip));
                                    break;
                                case 16:
                                    ct.setNosherSubTotal(ct.getNosherSubTotal() + (subTotal * sign));
                                    ct.setNosherGratuity(ct.getNosherGratuity() + (gratuity * sign));
                                    ct.setNosherTip(ct.getNosherTip() + (sign*tip));
                                    break;
                                case 15:
                                    ct.setPlayCardSubTotal(ct.getPlayCardSubTotal() + (subTotal * sign));
                                    ct.setPlayCardGratuity(ct.getPlayCardGratuity() + (gratuity * sign));
                                    ct.setPlayCardTip(ct.getPlayCardTip() + (sign*tip));
                                    break;
                                case 3:
                                    ct.setDebitSubTotal(ct.getDebitSubTotal() + (subTotal * sign));
                                    ct.setDebitGratuity(ct.getDebitGratuity() + (sign* gratuity));
                                    ct.setDebitTip(ct.getDebitTip() + (sign* tip));
                                    
                                    discountAmount = ct.getDebitDiscountAmount();
                                    ct.setDebitDiscountAmount(discountAmount + ((Math.round((debitCardDiscountRate * (gratuity + tip))/10000.0)) * sign)); 
                                    discountAmount = ct.getNonCashDiscountAmount();
                                    ct.setNonCashDiscountAmount(discountAmount + (sign * Math.round((debitCardDiscountRate * (gratuity + tip))/10000.0)));
                                    break;
                                case 9:
                                    ct.setExtDebitSubTotal(ct.getExtDebitSubTotal() + (subTotal * sign));
                                    ct.setExtDebitGratuity(ct.getExtDebitGratuity() + (sign* gratuity));
                                    ct.setExtDebitTip(ct.getExtDebitTip() + (sign* tip));
                                    
                                    discountAmount = ct.getExtDebitDiscountAmount();
                                    ct.setExtDebitDiscountAmount(discountAmount + ((Math.round((debitCardDiscountRate * (gratuity + tip))/10000.0)) * sign)); 
                                    discountAmount = ct.getNonCashDiscountAmount();
                                    ct.setNonCashDiscountAmount(discountAmount + (sign *Math.round((debitCardDiscountRate * (gratuity + tip))/10000.0)));

                                    break;
                                case 6:
                                    ct.setCheckSubTotal(ct.getCheckSubTotal() + (subTotal * sign));
                                    ct.setCheckGratuity(ct.getCheckGratuity() + (sign* gratuity));
                                    ct.setCheckTip(ct.getCheckTip() + (sign* tip));
                                    break;
                                case 12:
                                    ct.setRoomChargeSubTotal(ct.getRoomChargeSubTotal() + (subTotal * sign));
                                    ct.setRoomChargeGratuity(ct.getRoomChargeGratuity() + (sign* gratuity));
                                    ct.setRoomChargeTip(ct.getRoomChargeTip() + (sign* tip));
                                    break;
                                case 7:
                                    ct.setBillSubTotal(ct.getBillSubTotal() + (subTotal * sign));
                                    ct.setBillGratuity(ct.getBillGratuity() + (sign* gratuity));
                                    ct.setBillTip(ct.getBillTip() + (sign* tip));
                                    break;
                                default:
                                    ct.setOtherSubTotal(ct.getOtherSubTotal() + (subTotal * sign));
                                    ct.setOtherGratuity(ct.getOtherGratuity() + (sign* gratuity));
                                    ct.setOtherTip(ct.getOtherTip() + (sign* tip));
                                    break;
                            }
                            seenPayments.addElement(p.getType());
                        }
                        // This check runs for every payment, not only the first of each type. It
                        // applies only when this session has no cash drawer, the store parameter
                        // is on and this user owns the order.
                        if(cashDrawer == null && payOutDeliveryCharges && isEligibleForOrderAndSeatCount(p) && p.getOrder().getDeliveryCharge(false) != 0 &&
                                (p.getOrder().getOwner() != null && p.getOrder().getOwner().equals(user))) {
                            ct.setDeliveryCharges(ct.getDeliveryCharges() + p.getOrder().getDeliveryCharge(false));
                        }
                    }
                }
            }
        }
        return result;
    }
    
    public CalculatedCashInOutTotals calculateTipPoolTotals(Date startDate) {
        return calculateTipPoolTotals(null, null, null, null, startDate);
    }
    
    public CalculatedCashInOutTotals calculateTipPoolTotals(OrderManager orderManager, Date startDate) {
        return calculateTipPoolTotals(orderManager, null, null, null, startDate);
    }
    
    public CalculatedCashInOutTotals calculateTipPoolTotals(Hashtable<String, Payment> payments, Date startDate) {
        return calculateTipPoolTotals(null, payments, null, null, startDate);
     }
    
    public CalculatedCashInOutTotals calculateTipPoolTotals(Hashtable<String, Payment> payments, Vector<CustomerOrder> temp, Vector<CashInOut> cashInOuts, Date startDate) {
        return calculateTipPoolTotals(null, payments, temp, cashInOuts, startDate);
    }
    
    public CalculatedCashInOutTotals calculateTipPoolTotals(OrderManager orderManager, Hashtable<String, Payment> payments, Vector<CustomerOrder> temp, Vector<CashInOut> cashInOuts, Date startDate) {
        CalculatedCashInOutTotals result = new CalculatedCashInOutTotals();
        // With no tip pool id the result keeps its freshly created totals.
        if(tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
            if(tipPoolTimeBased) {
                // The time-based pool computes this user's totals on its own.
                timeBasedTipPool = new TimeBasedTipPool(orderManager, payments, temp, cashInOuts, startDate);
                result.cashInOutTotals = timeBasedTipPool.getCashInOutTotals(this);
            } else {                
                tipPool = new TipPool(orderManager, payments, temp, cashInOuts, startDate);
                
                // This cash-in-out must be a key of intervalsByCashInOut. The split has two steps.
                // First, each participant's totals are divided across all of that participant's
                // intervals and interval i's share is kept. Then the summed share of interval i is
                // divided by user weight to get this user's part.
                for(CashInOut.TipPoolInterval i :tipPool.intervalsByCashInOut.get(this)) {
                    // This local shadows the totals field. The field is neither read nor changed
                    // here.
                    CashInOutTotals totals = new CashInOutTotals();
                    for(CashInOut c : i.cashInOuts) {
                        CashInOutTotals tempTotals = tipPool.totals.get(c).cashInOutTotals;
                        // Map the start of each of this cash-in-out's intervals to that interval's total charges
                        TreeMap<Date, Long> intervalTotals = new TreeMap<Date, Long>();
                        for(CashInOut.TipPoolInterval cuio : tipPool.intervalsByCashInOut.get(c)) {
                           // Intervals are keyed by start date, so two intervals of one
                           // cash-in-out with the same start would collapse into one entry.
                           intervalTotals.put(cuio.start, tipPool.intervalTotalCharges.get(cuio.start));
                        }
                        // Divide the CIO by all intervals and this interval
                        totals = totals.plus(CashInOutTotals.divideByKey(tempTotals, intervalTotals, i.start));
                    }
                    // Divide the remaining total by the weight between servers for interval i
                    result.cashInOutTotals = result.cashInOutTotals.plus(CashInOutTotals.divideByKey(totals, i.userWeights, user));
                }
                
                // CASH TIPS
                if(tipPool.tipPoolCashTipGrandTotal != 0) {
                    // Cash tips are pooled as a single grand total. They are spread over every
                    // interval by that interval's charges and then by weight. Intervals where this
                    // user has no weight add nothing for this user.
                    for(Date start : tipPool.intervalTotalCharges.keySet()) {
                        // For every interval, create map specifically for this server and divide
                        CashInOut.TipPoolInterval interval = tipPool.intervals.get(start);
                        if(interval.userWeights.containsKey(user)) {
                            // Dividing on interval level
                            CashInOutTotals tempTotals = new CashInOutTotals();
                            tempTotals.setCashTip(tipPool.tipPoolCashTipGrandTotal);
                            tempTotals = CashInOutTotals.divideByKey(tempTotals, tipPool.intervalTotalCharges, start);
                            // Dividing by server weight
                            tempTotals = CashInOutTotals.divideByKey(tempTotals, interval.userWeights, user);
                            result.cashInOutTotals = result.cashInOutTotals.plus(tempTotals);
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Adds petty cash only when its batch id equals this session's. Otherwise it is logged and
     * reported and is not added.
     */
    public void add(CashInOutPettyCash pc) {
        if(pc.getBatchId() == this.getBatchId()) {
            // The currency bucket is created even when the entry later turns out to be a
            // duplicate.
            Vector<CashInOutPettyCash> payments = pettyCash.get(pc.getCurrencyCode());
            if(payments == null) {
                payments = new Vector<CashInOutPettyCash>();
                pettyCash.put(pc.getCurrencyCode(), payments);
            }

            // The drawer's own instance replaces the argument before the duplicate check, so the
            // drawer and this session share one object.
            if(this.getCashDrawer() != null && this.getCashDrawer().contains(pc)) {
                pc = this.getCashDrawer().get(pc);
            }
            
            if(!payments.contains(pc)) {
                payments.addElement(pc);
                // A cash drawer already set on the entry is kept.
                if(pc.getCashDrawer() == null && this.getCashDrawer() != null) {
                    pc.setCashDrawer(this.getCashDrawer());
                }
                // The store is told about each entry only on its first add.
                store.addCashedOutPettyCash(pc, this);
                updated = true;
            }
        } else {
            // All reporting is inside the try, so a failure to serialize or send is only logged
            // and add never throws from here. The new Exception carries the caller's stack.
            try {
                String s = "CashInOut.add(CashInOutPettyCash pc) wrong batchID "
                        + "(cashInOut batchID: " + this.getBatchId()
                        + ", pettyCash batchID: " + pc.getBatchId() + ")";
                String j = ObjectMapperProvider.getDefaultMapper().writeValueAsString(pc);
                Log.p("***** " + s + " *****");
                Log.p(j);

                Manager.sendExceptionEmail(store.getExtendedName() + ": " + s + ": " + (Manager.getTerminal()!= null ?
                        Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), j, new Exception());
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Each entry is removed from the store before the map is cleared. updated is set only if there
     * was something to remove.
     */
    public void removeAllPettyCash() {
        if(pettyCash.size() > 0){
            for (Iterator<Vector<CashInOutPettyCash>> it=pettyCash.values().iterator(); it.hasNext(); ) {
                Vector<CashInOutPettyCash> payments = it.next();
                for (Iterator<CashInOutPettyCash> i=payments.iterator(); i.hasNext(); ) {
                    CashInOutPettyCash p = i.next();
                    store.removeCashedOutPettyCash(p);
                }
            }
            pettyCash.clear();
            updated = true;
        }
    }
    
    public boolean contains(CashInOutPettyCash pc, String currencyCode) {
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        return p == null ? false : p.contains(pc);
    }
    
    /**
     * Returns the stored instance, which may be a different object equal to pc, or null if absent.
     */
    public CashInOutPettyCash get(CashInOutPettyCash pc, String currencyCode) {
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        int i = p == null ? -1 : p.indexOf(pc);
        return i == -1 ? null : pettyCash.get(currencyCode).elementAt(i);
    }
    
    /**
     * Returns a copy, empty for an unknown currency, so later adds do not change what the caller
     * iterates.
     */
    public Iterable<CashInOutPettyCash> getPettyCash(String currencyCode) {
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        if(p == null) {
            p = new Vector<CashInOutPettyCash>();
        }
        return new Vector<CashInOutPettyCash>(p);
    }
    
    /**
     * A flat copy across all currencies, ordered by currency code.
     */
    public Iterable<CashInOutPettyCash> getPettyCash() {
        Vector<CashInOutPettyCash> r = new Vector<CashInOutPettyCash>();
        for (Iterator<Vector<CashInOutPettyCash>> it=pettyCash.values().iterator(); it.hasNext(); ) {
            r.addAll(it.next());
        }
        return r;
    }
    
    /**
     * Goes through add, so the batch check, duplicate check and store registration all apply.
     */
    private void setPettyCash(Iterable<CashInOutPettyCash> cashInOutPettyCash) {
        for (Iterator<CashInOutPettyCash> it=cashInOutPettyCash.iterator(); it.hasNext(); ) {
            add(it.next());
        }
    }
    
    /**
     * Payments are removed first, then petty cash, each of which updates the store.
     */
    @Override
    public void release() {
        removeAllPayments();
        removeAllPettyCash();
    }
}
