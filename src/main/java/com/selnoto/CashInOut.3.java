package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This is one user's cash session. It holds the drawer, the cash-in and cash-out data, the
 * regular, adjustment and selection-creator totals, the per-currency foreign totals, the payments
 * assigned to it, and petty cash. Setters raise updated only when a value actually changes.
 */
public class CashInOut extends SerializableAdapter{
    protected Store store = null;
    protected User user = null;
    protected CashDrawer cashDrawer = null;

    protected Date cashInDate = null;
    protected Date cashOutDate = null;
    /**
     * The outer key is the currency code; the inner map goes from unit value to count, as the
     * shortage recovery records it.
     */
    protected TreeMap<String,TreeMap<Long,Integer>> cashOutBreakDown = new TreeMap<>();

    protected CashInOutTotals totals = new CashInOutTotals();
    protected CashInOutTotals adjustmentTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();
    protected TreeMap<String,ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<>();
    protected TreeMap<String,Long> adjustmentForeignCurrencyTendered = new TreeMap<>();
    protected boolean paymentsByOrderCreator = true;
    protected boolean gratuityAndTipBySelectionCreator = false;
    /**
     * Both tables map payment id to order id.
     */
    protected Hashtable<String, String> paymentsSubTotal = new Hashtable<>();
    protected Hashtable<String, String> paymentsGratuityAndTip = new Hashtable<>();
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash = new TreeMap<>();

    protected String currencyCode = "USD";

    
    /**
     * These are reset to true after this object is written.
     */
    protected boolean cashInBreakDownSerialized = true;
    protected boolean cashOutBreakDownSerialized = true;
    protected boolean cashOutRecoverShortageBreakDownSerialized = true;
    
    /**
     * All selection-creator adjustment fields are replaced by a fresh totals object; nothing is
     * merged with previous values.
     */
    public void setCashInOutSelectionCreatorAdjustmentTotals( long cashSubTotal, long cashGratuity, long cashGratuityInCashDrawer, long cashTip, long cashTipInCashDrawer
                                                            , long nonCashSubTotal, long nonCashSurcharge, long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount
                                                            , long creditSubTotal, long creditSurcharge, long creditGratuity, long creditTip, long creditDiscountAmount
                                                            , long extCreditSubTotal, long extCreditSurcharge, long extCreditGratuity, long extCreditTip, long extCreditDiscountAmount
                                                            , long debitSubTotal, long debitGratuity, long debitTip, long debitDiscountAmount
                                                            , long extDebitSubTotal, long extDebitGratuity, long extDebitTip, long extDebitDiscountAmount
                                                            , long couponSubTotal, long couponGratuity, long couponTip
                                                            , long checkSubTotal, long checkGratuity, long checkTip
                                                            , long giftSubTotal, long giftGratuity, long giftTip
                                                            , long extGiftSubTotal, long extGiftGratuity, long extGiftTip
                                                            , long billSubTotal, long billGratuity, long billTip
                                                            , long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip
                                                            , long onlineCreditSubTotal, long onlineCreditSurcharge, long onlineCreditGratuity, long onlineCreditTip, long onlineCreditDiscountAmount
                                                            , long playCardSubTotal, long playCardGratuity, long playCardTip
                                                            , long nosherSubTotal, long nosherGratuity, long nosherTip
                                                            , long otherSubTotal, long otherGratuity, long otherTip
                                                            , long gratuityTaxAmount, long deliveryCharges) {
        CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();
        selectionCreatorAdjustmentTotals.setCashSubTotal(cashSubTotal);
        selectionCreatorAdjustmentTotals.setCashGratuity(cashGratuity);
        selectionCreatorAdjustmentTotals.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        selectionCreatorAdjustmentTotals.setCashTip(cashTip);
        selectionCreatorAdjustmentTotals.setCashTipInCashDrawer(cashTipInCashDrawer);
        selectionCreatorAdjustmentTotals.setNonCashSubTotal(nonCashSubTotal);
        selectionCreatorAdjustmentTotals.setNonCashSurcharge(nonCashSurcharge);
        selectionCreatorAdjustmentTotals.setNonCashGratuity(nonCashGratuity);
        selectionCreatorAdjustmentTotals.setNonCashTip(nonCashTip);
        selectionCreatorAdjustmentTotals.setNonCashDiscountAmount(nonCashDiscountAmount);
        selectionCreatorAdjustmentTotals.setCreditSubTotal(creditSubTotal);
        selectionCreatorAdjustmentTotals.setCreditSurcharge(creditSurcharge);
        selectionCreatorAdjustmentTotals.setCreditGratuity(creditGratuity);
        selectionCreatorAdjustmentTotals.setCreditTip(creditTip);
        selectionCreatorAdjustmentTotals.setCreditDiscountAmount(creditDiscountAmount);
        selectionCreatorAdjustmentTotals.setExtCreditSubTotal(extCreditSubTotal);
        selectionCreatorAdjustmentTotals.setExtCreditSurcharge(extCreditSurcharge);
        selectionCreatorAdjustmentTotals.setExtCreditGratuity(extCreditGratuity);
        selectionCreatorAdjustmentTotals.setExtCreditTip(extCreditTip);
        selectionCreatorAdjustmentTotals.setExtCreditDiscountAmount(extCreditDiscountAmount);        
        selectionCreatorAdjustmentTotals.setDebitSubTotal(debitSubTotal);
        selectionCreatorAdjustmentTotals.setDebitGratuity(debitGratuity);
        selectionCreatorAdjustmentTotals.setDebitTip(debitTip);
        selectionCreatorAdjustmentTotals.setDebitDiscountAmount(debitDiscountAmount);
        selectionCreatorAdjustmentTotals.setExtDebitSubTotal(extDebitSubTotal);
        selectionCreatorAdjustmentTotals.setExtDebitGratuity(extDebitGratuity);
        selectionCreatorAdjustmentTotals.setExtDebitTip(extDebitTip);
        selectionCreatorAdjustmentTotals.setExtDebitDiscountAmount(extDebitDiscountAmount);
        selectionCreatorAdjustmentTotals.setCouponSubTotal(couponSubTotal);
        selectionCreatorAdjustmentTotals.setCouponGratuity(couponGratuity);
        selectionCreatorAdjustmentTotals.setCouponTip(couponTip);
        selectionCreatorAdjustmentTotals.setCheckSubTotal(checkSubTotal);
        selectionCreatorAdjustmentTotals.setCheckGratuity(checkGratuity);
        selectionCreatorAdjustmentTotals.setCheckTip(checkTip);
        selectionCreatorAdjustmentTotals.setGiftSubTotal(giftSubTotal);
        selectionCreatorAdjustmentTotals.setGiftGratuity(giftGratuity);
        selectionCreatorAdjustmentTotals.setGiftTip(giftTip);
        selectionCreatorAdjustmentTotals.setExtGiftSubTotal(extGiftSubTotal);
        selectionCreatorAdjustmentTotals.setExtGiftGratuity(extGiftGratuity);
        selectionCreatorAdjustmentTotals.setExtGiftTip(extGiftTip);
        selectionCreatorAdjustmentTotals.setBillSubTotal(billSubTotal);
        selectionCreatorAdjustmentTotals.setBillGratuity(billGratuity);
        selectionCreatorAdjustmentTotals.setBillTip(billTip);
        selectionCreatorAdjustmentTotals.setRoomChargeSubTotal(roomChargeSubTotal);
        selectionCreatorAdjustmentTotals.setRoomChargeGratuity(roomChargeGratuity);
        selectionCreatorAdjustmentTotals.setRoomChargeTip(roomChargeTip);
        selectionCreatorAdjustmentTotals.setOnlineCreditSubTotal(onlineCreditSubTotal);
        selectionCreatorAdjustmentTotals.setOnlineCreditSurcharge(onlineCreditSurcharge);
        selectionCreatorAdjustmentTotals.setOnlineCreditGratuity(onlineCreditGratuity);
        selectionCreatorAdjustmentTotals.setOnlineCreditTip(onlineCreditTip);
        selectionCreatorAdjustmentTotals.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        selectionCreatorAdjustmentTotals.setPlayCardSubTotal(playCardSubTotal);
        selectionCreatorAdjustmentTotals.setPlayCardGratuity(playCardGratuity);
        selectionCreatorAdjustmentTotals.setPlayCardTip(playCardTip);
        selectionCreatorAdjustmentTotals.setNosherSubTotal(nosherSubTotal);
        selectionCreatorAdjustmentTotals.setNosherGratuity(nosherGratuity);
        selectionCreatorAdjustmentTotals.setNosherTip(nosherTip);
        selectionCreatorAdjustmentTotals.setOtherSubTotal(otherSubTotal);
        selectionCreatorAdjustmentTotals.setOtherGratuity(otherGratuity);
        selectionCreatorAdjustmentTotals.setOtherTip(otherTip);
        selectionCreatorAdjustmentTotals.setGratuityTaxAmount(gratuityTaxAmount);
        selectionCreatorAdjustmentTotals.setDeliveryCharges(deliveryCharges);
        setCashInOutSelectionCreatorAdjustmentTotals(selectionCreatorAdjustmentTotals);
    }
    
    public TreeMap<String,ForeignCurrencyCashOutTotals> getForeignCurrencyTotals() {
        return foreignCurrencyTotals;
    }
    
    public ForeignCurrencyCashOutTotals getForeignCurrencyTotals(String currencyCode) {
        return foreignCurrencyTotals.get(currencyCode);
    }

    protected void setForeignCurrencyCashOutTotals(String currencyCode, ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals) {
        // Null totals are ignored, and updated is set only when the stored entry differs.
        if (foreignCurrencyCashOutTotals != null && (foreignCurrencyTotals.get(currencyCode) == null || 
            !foreignCurrencyTotals.get(currencyCode).equals(foreignCurrencyCashOutTotals))) {
            foreignCurrencyTotals.put(currencyCode, foreignCurrencyCashOutTotals);
            updated = true;
        }
    }

    /**
     * The caller's map is adopted by reference, not copied. A null argument or an equal map leaves
     * the state unchanged.
     */
    protected void setForeignCurrencyCashOutTotals(TreeMap<String,ForeignCurrencyCashOutTotals> foreignCurrencyTotals) {
        if (foreignCurrencyTotals != null && (this.foreignCurrencyTotals == null || 
            !this.foreignCurrencyTotals.equals(foreignCurrencyTotals))) {
            this.foreignCurrencyTotals = foreignCurrencyTotals;
            updated = true;
        }
    }    
    
    public void setForeignCurrencyCashOutTotals(String currencyCode, long cashTendered, long calculatedCashOutAmount, int cashOutCount, long cashOutAmount) {
        ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = new ForeignCurrencyCashOutTotals();
        foreignCurrencyCashOutTotals.setCashTendered(cashTendered);
        foreignCurrencyCashOutTotals.setCalculatedCashOutAmount(calculatedCashOutAmount);
        foreignCurrencyCashOutTotals.setCashOutCount(cashOutCount);
        foreignCurrencyCashOutTotals.setCashOutAmount(cashOutAmount);
        setForeignCurrencyCashOutTotals(currencyCode, foreignCurrencyCashOutTotals);
    }

    public TreeMap<String,Long> getAdjustmentForeignCurrencyTendered() {
        return adjustmentForeignCurrencyTendered;
    }
    
    public Long getAdjustmentForeignCurrencyTendered(String currencyCode) {
        return adjustmentForeignCurrencyTendered.get(currencyCode);
    }

    protected void setAdjustmentForeignCurrencyTendered(TreeMap<String,Long> adjustmentForeignCurrencyTendered) {
        if (adjustmentForeignCurrencyTendered != null && (this.adjustmentForeignCurrencyTendered == null || 
            !this.adjustmentForeignCurrencyTendered.equals(adjustmentForeignCurrencyTendered))) {
            this.adjustmentForeignCurrencyTendered = adjustmentForeignCurrencyTendered;
            updated = true;
        }
    }    

    public void setAdjustmentForeignCurrencyTendered(String currencyCode, long tendered) {
        Long adjustmentTendered = this.adjustmentForeignCurrencyTendered.get(currencyCode);
        // The comparison unboxes the stored Long, so it compares values, not object identity.
        if (adjustmentTendered == null || adjustmentTendered != tendered) {
            this.adjustmentForeignCurrencyTendered.put(currencyCode, tendered);
            updated = true;
        }
    }    
    
    public CalculatedCashInOutTotals getCalculatedTotals() {
        return new CalculatedCashInOutTotals(totals, foreignCurrencyTotals);
    }
    
    public boolean isPaymentsByOrderCreator() {
        return paymentsByOrderCreator;
    }

    public void setPaymentsByOrderCreator(boolean paymentsByOrderCreator) {
        if (this.paymentsByOrderCreator != paymentsByOrderCreator) {
            this.paymentsByOrderCreator = paymentsByOrderCreator;
            updated = true;
        }
    }
    
    public boolean isGratuityAndTipBySelectionCreator() {
        return gratuityAndTipBySelectionCreator;
    }

    public void setGratuityAndTipBySelectionCreator(boolean gratuityAndTipBySelectionCreator) {
        if (this.gratuityAndTipBySelectionCreator != gratuityAndTipBySelectionCreator) {
            this.gratuityAndTipBySelectionCreator = gratuityAndTipBySelectionCreator;
            updated = true;
        }
    }    

    /**
     * Subtotal and gratuity-and-tip are checked independently, so a payment may be recorded in
     * both, one or neither.
     */
    public void add(Payment payment) {
        addPaymentSubTotal(payment);
        addPaymentGratuityAndTip(payment);
    }

    public boolean addPaymentSubTotal(Payment payment) {
        boolean addedPayment = false;
        // Each payment id is taken once. The store is told which CashInOut holds it, and the
        // result is true only when the payment is newly added.
        if (payment != null && isResponsibleForSubTotal(payment) && !paymentsSubTotal.containsKey(payment.getRemoteId())) {
            paymentsSubTotal.put(payment.getRemoteId(), payment.getOrder().getRemoteId());
            store.addCashedOutSubTotal(payment.getRemoteId(), this);
            addedPayment = true;
            updated = true;
        }

        return addedPayment;
    }

    public boolean addPaymentSubTotal(String paymentId, String orderId) {
        return addPaymentSubTotal(paymentId, orderId, true);
    }
    
    public boolean addPaymentSubTotal(String paymentId, String orderId, boolean persist) {
        boolean addedPayment = false;
        if (!paymentsSubTotal.containsKey(paymentId)) {
            paymentsSubTotal.put(paymentId, orderId);
            // With persist false, only the local table changes and the store is not told.
            if(persist)
            store.addCashedOutSubTotal(paymentId, this);
            addedPayment = true;
            updated = true;
        }
        return addedPayment;
    }    
    
    public boolean addPaymentGratuityAndTip(Payment payment) {
        boolean addedPayment = false;
        if (payment != null && receivesGratuityAndTip(payment) && !paymentsGratuityAndTip.containsKey(payment.getRemoteId())) {
            paymentsGratuityAndTip.put(payment.getRemoteId(), payment.getOrder().getRemoteId());
            store.addCashedOutGratuityAndTip(payment.getRemoteId(), this);
            addedPayment = true;
            updated = true;
        }

        return addedPayment;
    }

    public boolean addPaymentGratuityAndTip(String paymentId, String orderId) {
        return addPaymentGratuityAndTip(paymentId, orderId, true);
    }
    
    public boolean addPaymentGratuityAndTip(String paymentId, String orderId, boolean persist) {
        boolean addedPayment = false;
        if (!paymentsGratuityAndTip.containsKey(paymentId)) {
            paymentsGratuityAndTip.put(paymentId, orderId);
            if(persist)
            store.addCashedOutGratuityAndTip(paymentId, this);
            addedPayment = true;
            updated = true;
        }
        return addedPayment;
    }    

    public void remove(Payment payment) {
        removePaymentSubTotal(payment);
        removePaymentGratuityAndTip(payment);
    }

    public boolean removePaymentSubTotal(Payment payment) {
        boolean removedPayment = false;
        // The payment must not be null. The store is notified only when the id was actually
        // present.
        String orderId = paymentsSubTotal.remove(payment.getRemoteId());
        if (orderId != null) {
            store.removeCashedOutSubTotal(payment.getRemoteId());
            removedPayment = true;
            updated = true;
        }
        
        return removedPayment;
    }
    
    public boolean removePaymentGratuityAndTip(Payment payment) {
        boolean removedPayment = false;
        String orderId = paymentsGratuityAndTip.remove(payment.getRemoteId());
        if (orderId != null) {
            store.removeCashedOutGratuityAndTip(payment.getRemoteId());
            removedPayment = true;
            updated = true;
        }
        
        return removedPayment;
    }    
    
    public Iterable<String> getPayments() {
        return getPaymentsHashtable().keySet();
    }    

    public Iterable<String> getPaymentsSubTotal() {
        // The keys come from a copy, so later adds and removes do not disturb a caller iterating
        // them.
        return new Hashtable<>(paymentsSubTotal).keySet();
    }    

    public Iterable<String> getPaymentsGratuityAndTip() {
        return new Hashtable<>(paymentsGratuityAndTip).keySet();
    }
    
    public Hashtable<String, String> getPaymentsHashtable() {
        // A payment id present in both tables appears once, and the order id from the gratuity and
        // tip table wins.
        Hashtable<String, String> payments = new Hashtable<>(paymentsSubTotal);
        payments.putAll(paymentsGratuityAndTip);

        return payments;
    }

    public boolean paymentsSubTotalContains(Payment payment) {
        return paymentsSubTotal.containsKey(payment.getRemoteId());
    }

    public boolean paymentsSubTotalContains(String paymentId) {
        return paymentsSubTotal.containsKey(paymentId);
    }

    public boolean paymentsGratuityAndTipContains(Payment payment) {
        return paymentsGratuityAndTip.containsKey(payment.getRemoteId());
    }

    public boolean paymentsGratuityAndTipContains(String paymentId) {
        return paymentsGratuityAndTip.containsKey(paymentId);
    }
    
    /**
     * The store is told about every payment before the tables are cleared. updated is set only
     * when a table was non-empty.
     */
    public void removeAllPayments() {
        if (paymentsSubTotal.size() > 0) {
            for(String paymentId : paymentsSubTotal.keySet()) {
                store.removeCashedOutSubTotal(paymentId);
            }
            paymentsSubTotal.clear();
            updated = true;
        }
        if(paymentsGratuityAndTip.size() > 0)
        {
            for(String paymentId : paymentsGratuityAndTip.keySet()) {
                store.removeCashedOutGratuityAndTip(paymentId);
            }
            paymentsGratuityAndTip.clear();
            updated = true;
        }
    }

    @Override
    public void written(EventObject event) {
        super.written(event);
        if (event.getSource().equals(this)) {
            cashInBreakDownSerialized = true;
            cashOutBreakDownSerialized = true;
            cashOutRecoverShortageBreakDownSerialized = true;
            for (Vector<CashInOutPettyCash> pettyCashList : pettyCash.values()) {
                for (CashInOutPettyCash cash : pettyCashList) {
                    cash.setUpdated(false);
                }
            }
        }
    }

    public void cashIn(CashDrawer cashDrawer, long cashInAmount, Terminal terminal, User forcedBy, TreeMap<Long,Integer> breakDown) {
        // Cash-in happens once; later calls are silently ignored.
        if (cashInDate == null) {
            setCashDrawer(cashDrawer);
            setCashInAmount(cashInAmount);
            setCashInTerminal(terminal);
            setCashInBreakDown(breakDown);
            setCashInDate(new Date());
            setCashInForcedBy(forcedBy);
        }
    }

    public void tipPoolAddUser(Terminal terminal, User forcedBy, String tipPoolRemoteId, String tipPoolName, int tipPoolWeight, Date date) {
        // This shares the cash-in guard, uses the given date, and sets no drawer, amount or
        // breakdown.
        if (cashInDate == null) {
            setCashInTerminal(terminal);
            setCashInDate(date);
            setCashInForcedBy(forcedBy);
            setTipPoolRemoteId(tipPoolRemoteId);
            setTipPoolName(tipPoolName);
            setTipPoolWeight(tipPoolWeight);
        }
    }

    public void cashOut(int cashOutCount, long cashOutAmount, Terminal terminal, User forcedBy, TreeMap<Long,Integer> breakDown) {
        cashOut(cashOutCount, cashOutAmount, terminal, forcedBy, breakDown, new Date());
    }

    public void cashOut(int cashOutCount, long cashOutAmount, Terminal terminal, User forcedBy, TreeMap<Long,Integer> breakDown, Date date) {
        // A cash-out is taken once; further calls are ignored unless the drawer cash-out is
        // postponed, in which case every field is overwritten again.
        if (cashOutDate == null || isCashDrawerCashOutPostponed()) {
            setCashOutCount(cashOutCount);
            // A count of zero forces the expected cash-out amount to zero before the counted
            // amount is stored.
            if (cashOutCount == 0) {
                totals.setCalculatedCashOutAmount(0L);
            }
            setCashOutAmount(cashOutAmount);
            setCashOutTerminal(terminal);
            setCashOutForcedBy(forcedBy);
            setCashOutBreakDown(currencyCode, map(breakDown));
            // The shortage is recovered only when a drawer is assigned, something was counted, and
            // the store parameter parses as true. A missing parameter parses as false.
            if (cashDrawer != null && cashOutCount > 0 && Boolean.parseBoolean(store.getParam("CASH_OUT_DRAWER_RECOVER_SHORTAGE"))) {
                // record the shortage as units of 100 plus the remaining units of 1
                long shortage = getCalculatedCashOutAmount() - getBreakDownTotal(breakDown);
                if (shortage > 0L) {
                    long remainder = shortage % 100L;
                    addCashOutRecoverShortageBreakDown(currencyCode, 100L, (int) (shortage - remainder) / 100);
                    addCashOutRecoverShortageBreakDown(currencyCode, 1L, (int) remainder);
                }
                for (String foreignCurrencyCode : getForeignCurrencyCodes()) {
                    TreeMap<Long,Integer> foreignBreakDown = getCashOutBreakDown(foreignCurrencyCode);
                    // A foreign currency with no counted breakdown counts as zero, so its whole
                    // expected amount becomes the shortage.
                    long foreignShortage = getCalculatedCashOutAmount(foreignCurrencyCode)
                            - (foreignBreakDown == null ? 0L : getBreakDownTotal(foreignBreakDown));
                    if (foreignShortage > 0L) {
                        long remainder = foreignShortage % 100L;
                        addCashOutRecoverShortageBreakDown(foreignCurrencyCode, 100L, (int) (foreignShortage - remainder) / 100);
                        addCashOutRecoverShortageBreakDown(foreignCurrencyCode, 1L, (int) remainder);
                    }
                }
            }
            // The date is set last, so if an earlier step throws, cashOutDate stays null and the
            // cash-out can be taken again.
            setCashOutDate(date);
        }
    }

    public void cashOutForeignCurrency(String currencyCode, int cashOutCount, long cashOutAmount, TreeMap<Long,Integer> breakDown) throws Exception {
        // A missing entry is created and put here. This put does not set updated by itself.
        ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = foreignCurrencyTotals.get(currencyCode);
        if (foreignCurrencyCashOutTotals == null) {
            foreignCurrencyCashOutTotals = new ForeignCurrencyCashOutTotals();
            foreignCurrencyTotals.put(currencyCode, foreignCurrencyCashOutTotals);
        }
        foreignCurrencyCashOutTotals.setCashOutCount(cashOutCount);
        foreignCurrencyCashOutTotals.setCashOutAmount(cashOutAmount);
        setCashOutBreakDown(currencyCode, breakDown);
    }

    /**
     * Cash due is the cash subtotal plus adjustments, minus the cash gratuity and tip left in the
     * drawer. Example: subtotal 5000, gratuity in drawer 300 and tip in drawer 200 give 4500;
     * deducting non-cash gratuity 100 and tip 400 net of a 50 discount gives 4050.
     */
    public long getCashDue(boolean includeNonCashGratuityAndTip, boolean includeDeliveryCharges) {
        long cashDue;
        // When gratuity and tip follow the selection creator, the subtotal still comes from the
        // regular totals, but every gratuity, tip, discount and delivery deduction comes from the
        // selection-creator totals.
        if (gratuityAndTipBySelectionCreator) {
            cashDue = totals.getCashSubTotal() - selectionCreatorTotals.getCashGratuityInCashDrawer()
                    - selectionCreatorTotals.getCashTipInCashDrawer() + adjustmentTotals.getCashSubTotal()
                    - selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()
                    - selectionCreatorAdjustmentTotals.getCashTipInCashDrawer();
            if (includeNonCashGratuityAndTip) {
                // The discount amounts are subtracted inside the deducted sum, so they raise the
                // cash due rather than lower it.
                cashDue -= selectionCreatorTotals.getNonCashGratuity() + selectionCreatorAdjustmentTotals.getNonCashGratuity()
                        + selectionCreatorTotals.getNonCashTip() + selectionCreatorAdjustmentTotals.getNonCashTip()
                        - selectionCreatorTotals.getNonCashDiscountAmount()
                        - selectionCreatorAdjustmentTotals.getNonCashDiscountAmount();
            }
            if (includeDeliveryCharges) {
                cashDue -= selectionCreatorTotals.getDeliveryCharges() + selectionCreatorAdjustmentTotals.getDeliveryCharges();
            }
        } else {
            cashDue = totals.getCashSubTotal() - totals.getCashGratuityInCashDrawer() - totals.getCashTipInCashDrawer()
                    + adjustmentTotals.getCashSubTotal() - adjustmentTotals.getCashGratuityInCashDrawer()
                    - adjustmentTotals.getCashTipInCashDrawer();
            if (includeNonCashGratuityAndTip) {
                cashDue -= totals.getNonCashGratuity() + adjustmentTotals.getNonCashGratuity() + totals.getNonCashTip()
                        + adjustmentTotals.getNonCashTip() - totals.getNonCashDiscountAmount()
                        - adjustmentTotals.getNonCashDiscountAmount();
            }
            if (includeDeliveryCharges) {
                cashDue -= totals.getDeliveryCharges() + adjustmentTotals.getDeliveryCharges();
            }
        }
        if (isRoundCashDue()) {
            // round to the nearest 100 units
            cashDue = 100L * Math.round((double) cashDue / 100.0);
        }
        return cashDue;
    }

    public boolean isResponsibleForSubTotal(Payment payment) {
        // && binds tighter than ||. A payment tied to a drawer counts only for the holder of that
        // same drawer. A payment with no drawer goes to the order owner or to the payment creator,
        // depending on paymentsByOrderCreator.
        return payment.getCashDrawer() != null && cashDrawer != null && payment.getCashDrawer().equals(cashDrawer)
                || payment.getCashDrawer() == null && (paymentsByOrderCreator && payment.getOrder().getOwner() != null
                && payment.getOrder().getOwner().equals(user)
                || !paymentsByOrderCreator && payment.getCreatedBy().equals(user));
    }

    public static User getResponsibleUserForSubTotal(Store store, Payment payment) {
        // This is the static counterpart of isResponsibleForSubTotal. It returns null for
        // drawer-bound payments and reads the store parameter instead of this object's flag.
        return payment.getCashDrawer() == null
                ? Boolean.parseBoolean(store.getParam("PAYMENTS_BY_ORDER_CREATOR")) ? payment.getOrder().getOwner()
                : payment.getCreatedBy() : null;
    }

    public boolean receivesGratuityAndTip(Payment payment) {
        // Unlike the subtotal, gratuity and tip ignore the drawer and always follow the order
        // owner or the payment creator.
        return paymentsByOrderCreator && payment.getOrder().getOwner() != null
                && payment.getOrder().getOwner().equals(user)
                || !paymentsByOrderCreator && payment.getCreatedBy().equals(user);
    }

    public static User getReceiverOfGratuityAndTip(Store store, Payment payment) {
        return Boolean.parseBoolean(store.getParam("PAYMENTS_BY_ORDER_CREATOR")) ? payment.getOrder().getOwner()
                : payment.getCreatedBy();
    }

    protected Payment getPayment(OrderManager manager, Hashtable<String, Payment> payments,
            Hashtable<String, String> paymentOrders, String paymentId) {
        // The order manager takes precedence, then the given payments table, then the store. The
        // result is null when the manager has no such order.
        String orderId = paymentOrders.get(paymentId);
        Payment payment;
        if (manager != null) {
            CustomerOrder order = manager.getOrder(orderId);
            payment = order == null ? null : order.getPayment(paymentId);
        } else {
            payment = payments != null ? payments.get(paymentId) : store.getPayment(paymentId);
        }
        return payment;
    }

    public CalculatedCashInOutTotals calculateTotals(OrderManager manager) {
        return calculateTotals(manager, null);
    }

    public CalculatedCashInOutTotals calculateTotals(Hashtable<String, Payment> payments) {
        return calculateTotals(null, payments);
    }

    public CalculatedCashInOutTotals calculateTotals() {
        return calculateTotals(null, null);
    }
}
