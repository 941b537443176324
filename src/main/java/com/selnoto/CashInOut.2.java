package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.DateUtils;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Cash-out record for one drawer or user: count, amount, date, terminal, the user who forced it,
 * per-currency denomination breakdowns, petty cash and four sets of payment totals. Setters set
 * the inherited updated flag only when a value really changes. The breakdown adders and clear
 * methods are the exception and always set it.
 */
public class CashInOut extends SerializableAdapter {
    /**
     * Only grows through setCashOutCount, except for the value -1.
     */
    protected int cashOutCount = 0;
    protected long cashOutAmount = 0L;
    protected Date cashOutDate = null;
    protected Terminal cashOutTerminal = null;
    protected User cashOutForcedBy = null;
    /**
     * Keyed by currency code, then by denomination to quantity. The inner TreeMap keeps
     * denominations in ascending order.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDown = new TreeMap<>();
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutRecoverShortageBreakDown = new TreeMap<>();
    protected CashInOutTotals totals = new CashInOutTotals();
    protected CashInOutTotals adjustmentTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<>();
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash = new TreeMap<>();
    /**
     * Starts true, so a freshly built record does not report its breakdown as new. Nothing in this
     * class sets it back to true after a change.
     */
    protected boolean cashOutBreakDownSerialized = true;
    protected boolean cashOutRecoverShortageBreakDownSerialized = true;

    /**
     * Creates the per-currency entry on first use, so later lookups for that code find totals
     * instead of null. This does not set updated.
     */
    public void setCalculatedCashOutAmount(String foreignCurrencyCode, long calculatedCashOutAmount){
        ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = this.foreignCurrencyTotals.get(foreignCurrencyCode);
        if (foreignCurrencyCashOutTotals == null){
            foreignCurrencyCashOutTotals = new ForeignCurrencyCashOutTotals();
            this.foreignCurrencyTotals.put(foreignCurrencyCode, foreignCurrencyCashOutTotals);
        }
        foreignCurrencyCashOutTotals.setCalculatedCashOutAmount(calculatedCashOutAmount);
    }

    /**
     * selectionCreatorTotals starts non-null, and its setters only ever store a non-null object,
     * so this call does not need a null check.
     */
    public long getSelectionCreatorCalculatedCashOutAmount(){
        return selectionCreatorTotals.getCalculatedCashOutAmount();
    }

    public int getCashOutCount(){
        return this.cashOutCount;
    }

    /**
     * Returns 0 for a currency with no entry and does not create one.
     */
    public int getCashOutCount(String foreignCurrencyCode){
        ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = this.foreignCurrencyTotals.get(foreignCurrencyCode);
        return (foreignCurrencyCashOutTotals == null) ? 0 : foreignCurrencyCashOutTotals.getCashOutCount();
    }

    /**
     * Accepts only a higher count, or -1. Example: at 3, passing 2 is ignored and passing 5 stores
     * 5. Passing -1 always stores -1 and sets updated, even when the count is already -1.
     */
    public void setCashOutCount(int cashOutCount){
        if (this.cashOutCount < cashOutCount || cashOutCount == -1){
            this.cashOutCount = cashOutCount;
            this.updated = true;
        }
    }

    public long getCashOutAmount(){
        return this.cashOutAmount;
    }

    public long getCashOutAmount(String foreignCurrencyCode){
        ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = this.foreignCurrencyTotals.get(foreignCurrencyCode);
        return (foreignCurrencyCashOutTotals == null) ? 0 : foreignCurrencyCashOutTotals.getCashOutAmount();
    }

    /**
     * Zero is ignored, so this setter can never put the amount back to 0 once it is non-zero.
     */
    public void setCashOutAmount(long cashOutAmount){
        if (this.cashOutAmount != cashOutAmount && cashOutAmount != 0L){
            this.cashOutAmount = cashOutAmount;
            this.updated = true;
        }
    }
    
    public Date getCashOutDate(){
        return this.cashOutDate;
    }
    
    /**
     * Null is ignored, so the date cannot be cleared here. Milliseconds are stripped before
     * comparing, so two times that differ only below the second count as the same and do not set
     * updated.
     */
    public void setCashOutDate(Date cashOutDate){
        if (cashOutDate != null){
            cashOutDate = DateUtils.stripMillis(cashOutDate);
            if (this.cashOutDate == null || !this.cashOutDate.equals(cashOutDate)){
                this.cashOutDate = cashOutDate;
                this.updated = true;
            }
        }
    }

    public Terminal getCashOutTerminal(){
        return this.cashOutTerminal;
    }
    
    /**
     * Null is ignored, so the terminal cannot be cleared through this setter.
     */
    public void setCashOutTerminal(Terminal cashOutTerminal){
        if (cashOutTerminal != null){
            if (this.cashOutTerminal == null || !this.cashOutTerminal.equals(cashOutTerminal)){
                this.cashOutTerminal = cashOutTerminal;
                this.updated = true;
            }
        }
    }
    
    public User getCashOutForcedBy(){
        return this.cashOutForcedBy;
    }
    
    /**
     * Null is ignored, so the forcing user cannot be cleared through this setter.
     */
    public void setCashOutForcedBy(User cashOutForcedBy){
        if (cashOutForcedBy != null){
            if (this.cashOutForcedBy == null || !this.cashOutForcedBy.equals(cashOutForcedBy)){
                this.cashOutForcedBy = cashOutForcedBy;
                this.updated = true;
            }
        }
    }

    /**
     * The copy is shallow. Adding or removing currencies in it leaves this record alone, but the
     * inner denomination maps are the stored ones, and changing them changes this record without
     * setting updated.
     */
    public TreeMap<String, TreeMap<Long, Integer>> getCashOutBreakDownByCurrencyCode(){
        return new TreeMap<>(this.cashOutBreakDown);
    }

    /**
     * Returns the stored map itself, or null for a currency with no breakdown.
     */
    public TreeMap<Long, Integer> getCashOutBreakDown(String currencyCode){
        return this.cashOutBreakDown.get(currencyCode);
    }
    
    /**
     * A null or empty map is ignored, so a currency's breakdown cannot be removed here; use
     * clearCashOutBreakDown. The caller's map is stored as given, so the caller's later edits to
     * it show up here without setting updated.
     */
    public void setCashOutBreakDown(String currencyCode, TreeMap<Long, Integer> cashOutBreakDown){
        TreeMap<Long, Integer> original = this.cashOutBreakDown.get(currencyCode);
        if (cashOutBreakDown != null){
            if (cashOutBreakDown.size() > 0){
                if (original == null || !original.equals(cashOutBreakDown)){
                    this.cashOutBreakDown.put(currencyCode, cashOutBreakDown);
                    this.updated = true;
                    this.cashOutBreakDownSerialized = false;
                }
            }
        }
    }

    /**
     * Replaces the quantity for that denomination instead of adding to it. Example: adding (2000,
     * 3) and then (2000, 1) leaves 1. Marks the breakdown new even when the quantity is unchanged.
     */
    public void addCashOutBreakDown(String currencyCode, long cashDenomination, int cashDenominationQuantity){
        TreeMap<Long, Integer> breakDown = this.cashOutBreakDown.get(currencyCode);
        if (breakDown == null){
            breakDown = new TreeMap<>();
            this.cashOutBreakDown.put(currencyCode, breakDown);
        }
        breakDown.put(cashDenomination, cashDenominationQuantity);
        this.updated = true;
        this.cashOutBreakDownSerialized = false;
    }

    /**
     * Clears every currency at once and marks the breakdown new, even if it was already empty.
     */
    public void clearCashOutBreakDown(){
        this.cashOutBreakDown.clear();
        this.updated = true;
        this.cashOutBreakDownSerialized = false;
    }

    public boolean isCashOutBreakDownNew(){return !this.cashOutBreakDownSerialized;}

    /**
     * Shallow copy, as with getCashOutBreakDownByCurrencyCode.
     */
    public TreeMap<String, TreeMap<Long, Integer>> getCashOutRecoverShortageBreakDownByCurrencyCode(){
        return new TreeMap<>(this.cashOutRecoverShortageBreakDown);
    }

    public TreeMap<Long, Integer> getCashOutRecoverShortageBreakDown(String currencyCode){
        return this.cashOutRecoverShortageBreakDown.get(currencyCode);
    }

    /**
     * Same rules as setCashOutBreakDown: null or empty is ignored and the caller's map is stored
     * as given.
     */
    public void setCashOutRecoverShortageBreakDown(String currencyCode, TreeMap<Long, Integer> cashOutRecoverShortageBreakDown){
        TreeMap<Long, Integer> original = this.cashOutRecoverShortageBreakDown.get(currencyCode);
        if (cashOutRecoverShortageBreakDown != null){
            if (cashOutRecoverShortageBreakDown.size() > 0){
                if (original == null || !original.equals(cashOutRecoverShortageBreakDown)){
                    this.cashOutRecoverShortageBreakDown.put(currencyCode, cashOutRecoverShortageBreakDown);
                    this.updated = true;
                    this.cashOutRecoverShortageBreakDownSerialized = false;
                }
            }
        }
    }

    /**
     * Replaces, rather than adds to, the quantity for that denomination.
     */
    public void addCashOutRecoverShortageBreakDown(String currencyCode, long cashDenomination, int cashDenominationQuantity){
        TreeMap<Long, Integer> breakDown = this.cashOutRecoverShortageBreakDown.get(currencyCode);
        if (breakDown == null){
            breakDown = new TreeMap<>();
            this.cashOutRecoverShortageBreakDown.put(currencyCode, breakDown);
        }
        breakDown.put(cashDenomination, cashDenominationQuantity);
        this.updated = true;
        this.cashOutRecoverShortageBreakDownSerialized = false;
    }

    public void clearCashOutRecoverShortageBreakDown(){
        this.cashOutRecoverShortageBreakDown.clear();
        this.updated = true;
        this.cashOutRecoverShortageBreakDownSerialized = false;
    }

    public boolean isCashOutRecoverShortageBreakDownNew(){return !this.cashOutRecoverShortageBreakDownSerialized;}

    /**
     * Sums only the interim-deposit entries for the currency; getPettyCashTotal sums the rest of
     * the same list, so the two together cover every entry. Example: entries 500 (interim) and 200
     * (not interim) give 500 here and 200 there. An unknown currency gives 0.
     */
    public long getInterimDepositTotal(String currencyCode){
        long total = 0L;
        Vector<CashInOutPettyCash> pettyCash = this.pettyCash.get(currencyCode);
        if (pettyCash != null){
            for (CashInOutPettyCash cashInOutPettyCash : pettyCash) {
                if (cashInOutPettyCash.isInterimDeposit()) {
                    total += cashInOutPettyCash.getAmount();
                }
            }
        }
        return total;
    }

    /**
     * Counterpart of getInterimDepositTotal: sums only the non-interim entries; an unknown
     * currency gives 0.
     */
    public long getPettyCashTotal(String currencyCode){
        long total = 0L;
        Vector<CashInOutPettyCash> pettyCash = this.pettyCash.get(currencyCode);
        if (pettyCash != null){
            for (CashInOutPettyCash cashInOutPettyCash : pettyCash) {
                if (!cashInOutPettyCash.isInterimDeposit()) {
                    total += cashInOutPettyCash.getAmount();
                }
            }
        }
        return total;
    }
    
    /**
     * Returns the live object. A later setCashInOutTotals call replaces it, so a reference held
     * from before no longer reflects this record.
     */
    public CashInOutTotals getCashInOutTotals(){
        return this.totals;
    }

    /**
     * A non-null argument that differs by equals() replaces the current totals and returns at
     * once.
     */
    protected void setCashInOutTotals(CashInOutTotals totals){
        if (totals != null){
            if (this.totals == null || !this.totals.equals(totals)){
                this.totals = totals;
                this.updated = true;
                return;
            }
        }
        // Reached when the argument equals the current totals by equals(). The new object is still
        // stored if its calculated cash-out amount differs, so a change to that amount alone is
        // kept even if equals() does not compare it.
        if (this.totals.getCalculatedCashOutAmount() == totals.getCalculatedCashOutAmount()) return;
        this.totals = totals;
        this.updated = true;
    }
    
    /**
     * The parameters are positional and all long, so swapping two of them still compiles and
     * silently puts an amount in the wrong bucket. Keep the order in step with the setter calls
     * below.
     */
    public void setCashInOutTotals(
        long cashSubTotal, 
        long cashGratuity, 
        long cashGratuityInCashDrawer,
        long cashTip,
        long cashTipInCashDrawer,
        long nonCashSubTotal,
        long nonCashSurcharge,
        long nonCashGratuity,
        long nonCashTip,
        long nonCashDiscountAmount,
        long creditSubTotal,
        long creditSurcharge,
        long creditGratuity,
        long creditTip,
        long creditDiscountAmount,
        long extCreditSubTotal,
        long extCreditSurcharge,
        long extCreditGratuity,
        long extCreditTip,
        long extCreditDiscountAmount,
        long debitSubTotal,
        long debitGratuity,
        long debitTip,
        long debitDiscountAmount,
        long extDebitSubTotal,
        long extDebitGratuity,
        long extDebitTip,
        long extDebitDiscountAmount,
        long couponSubTotal,
        long couponGratuity,
        long couponTip,
        long checkSubTotal,
        long checkGratuity,
        long checkTip,
        long giftSubTotal,
        long giftGratuity,
        long giftTip,
        long extGiftSubTotal,
        long extGiftGratuity,
        long extGiftTip,
        long billSubTotal,
        long billGratuity,
        long billTip,
        long roomChargeSubTotal,
        long roomChargeGratuity,
        long roomChargeTip,
        long onlineCreditSubTotal,
        long onlineCreditSurcharge,
        long onlineCreditGratuity,
        long onlineCreditTip,
        long onlineCreditDiscountAmount,
        long playCardSubTotal,
        long playCardGratuity,
        long playCardTip,
        long nosherSubTotal,
        long nosherGratuity,
        long nosherTip,
        long otherSubTotal,
        long otherGratuity,
        long otherTip,
        long gratuityTaxAmount,
        long deliveryCharges,
        long calculatedCashOutAmount)
    {
        // A fresh object is built on every call, so an unchanged set of values leaves the stored
        // object, and any reference to it, in place.
        CashInOutTotals totals = new CashInOutTotals();
        totals.setCashSubTotal(cashSubTotal);
        totals.setCashGratuity(cashGratuity);
        totals.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        totals.setCashTip(cashTip);
        totals.setCashTipInCashDrawer(cashTipInCashDrawer);
        totals.setNonCashSubTotal(nonCashSubTotal);
        totals.setNonCashSurcharge(nonCashSurcharge);
        totals.setNonCashGratuity(nonCashGratuity);
        totals.setNonCashTip(nonCashTip);
        totals.setNonCashDiscountAmount(nonCashDiscountAmount);
        totals.setCreditSubTotal(creditSubTotal);
        totals.setCreditSurcharge(creditSurcharge);
        totals.setCreditGratuity(creditGratuity);
        totals.setCreditTip(creditTip);
        totals.setCreditDiscountAmount(creditDiscountAmount);
        totals.setExtCreditSubTotal(extCreditSubTotal);
        totals.setExtCreditSurcharge(extCreditSurcharge);
        totals.setExtCreditGratuity(extCreditGratuity);
        totals.setExtCreditTip(extCreditTip);
        totals.setExtCreditDiscountAmount(extCreditDiscountAmount);
        totals.setDebitSubTotal(debitSubTotal);
        totals.setDebitGratuity(debitGratuity);
        totals.setDebitTip(debitTip);
        totals.setDebitDiscountAmount(debitDiscountAmount);
        totals.setExtDebitSubTotal(extDebitSubTotal);
        totals.setExtDebitGratuity(extDebitGratuity);
        totals.setExtDebitTip(extDebitTip);
        totals.setExtDebitDiscountAmount(extDebitDiscountAmount);
        totals.setCouponSubTotal(couponSubTotal);
        totals.setCouponGratuity(couponGratuity);
        totals.setCouponTip(couponTip);
        totals.setCheckSubTotal(checkSubTotal);
        totals.setCheckGratuity(checkGratuity);
        totals.setCheckTip(checkTip);
        totals.setGiftSubTotal(giftSubTotal);
        totals.setGiftGratuity(giftGratuity);
        totals.setGiftTip(giftTip);
        totals.setExtGiftSubTotal(extGiftSubTotal);
        totals.setExtGiftGratuity(extGiftGratuity);
        totals.setExtGiftTip(extGiftTip);
        totals.setBillSubTotal(billSubTotal);
        totals.setBillGratuity(billGratuity);
        totals.setBillTip(billTip);
        totals.setRoomChargeSubTotal(roomChargeSubTotal);
        totals.setRoomChargeGratuity(roomChargeGratuity);
        totals.setRoomChargeTip(roomChargeTip);
        totals.setOnlineCreditSubTotal(onlineCreditSubTotal);
        totals.setOnlineCreditSurcharge(onlineCreditSurcharge);
        totals.setOnlineCreditGratuity(onlineCreditGratuity);
        totals.setOnlineCreditTip(onlineCreditTip);
        totals.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        totals.setPlayCardSubTotal(playCardSubTotal);
        totals.setPlayCardGratuity(playCardGratuity);
        totals.setPlayCardTip(playCardTip);
        totals.setNosherSubTotal(nosherSubTotal);
        totals.setNosherGratuity(nosherGratuity);
        totals.setNosherTip(nosherTip);
        totals.setOtherSubTotal(otherSubTotal);
        totals.setOtherGratuity(otherGratuity);
        totals.setOtherTip(otherTip);
        totals.setGratuityTaxAmount(gratuityTaxAmount);
        totals.setDeliveryCharges(deliveryCharges);
        totals.setCalculatedCashOutAmount(calculatedCashOutAmount);
        // Passes through the change check, so updated is set only when these values differ from
        // the stored totals.
        this.setCashInOutTotals(totals);
     }

    public CashInOutTotals getCashInOutAdjustmentTotals(){
        return this.adjustmentTotals;
    }

    /**
     * Unlike setCashInOutTotals, there is no second check on the calculated cash-out amount, and a
     * null argument is simply ignored.
     */
    protected void setCashInOutAdjustmentTotals(CashInOutTotals adjustmentTotals){
        if (adjustmentTotals != null){
            if (this.adjustmentTotals == null || !this.adjustmentTotals.equals(adjustmentTotals)){
                this.adjustmentTotals = adjustmentTotals;
                this.updated = true;
            }
        }
    }

    /**
     * Takes no calculated cash-out amount, so the adjustment totals keep the default that new
     * CashInOutTotals gives it. The parameter order must match the setter calls below, as in
     * setCashInOutTotals.
     */
    public void setCashInOutAdjustmentTotals(
            long cashSubTotal,
            long cashGratuity,
            long cashGratuityInCashDrawer,
            long cashTip,
            long cashTipInCashDrawer,
            long nonCashSubTotal,
            long nonCashSurcharge,
            long nonCashGratuity,
            long nonCashTip,
            long nonCashDiscountAmount,
            long creditSubTotal,
            long creditSurcharge,
            long creditGratuity,
            long creditTip,
            long creditDiscountAmount,
            long extCreditSubTotal,
            long extCreditSurcharge,
            long extCreditGratuity,
            long extCreditTip,
            long extCreditDiscountAmount,
            long debitSubTotal,
            long debitGratuity,
            long debitTip,
            long debitDiscountAmount,
            long extDebitSubTotal,
            long extDebitGratuity,
            long extDebitTip,
            long extDebitDiscountAmount,
            long couponSubTotal,
            long couponGratuity,
            long couponTip,
            long checkSubTotal,
            long checkGratuity,
            long checkTip,
            long giftSubTotal,
            long giftGratuity,
            long giftTip,
            long extGiftSubTotal,
            long extGiftGratuity,
            long extGiftTip,
            long billSubTotal,
            long billGratuity,
            long billTip,
            long roomChargeSubTotal,
            long roomChargeGratuity,
            long roomChargeTip,
            long onlineCreditSubTotal,
            long onlineCreditSurcharge,
            long onlineCreditGratuity,
            long onlineCreditTip,
            long onlineCreditDiscountAmount,
            long playCardSubTotal,
            long playCardGratuity,
            long playCardTip,
            long nosherSubTotal,
            long nosherGratuity,
            long nosherTip,
            long otherSubTotal,
            long otherGratuity,
            long otherTip,
            long gratuityTaxAmount,
            long deliveryCharges
    ) {
        CashInOutTotals totals = new CashInOutTotals();
        totals.setCashSubTotal(cashSubTotal);
        totals.setCashGratuity(cashGratuity);
        totals.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        totals.setCashTip(cashTip);
        totals.setCashTipInCashDrawer(cashTipInCashDrawer);
        totals.setNonCashSubTotal(nonCashSubTotal);
        totals.setNonCashSurcharge(nonCashSurcharge);
        totals.setNonCashGratuity(nonCashGratuity);
        totals.setNonCashTip(nonCashTip);
        totals.setNonCashDiscountAmount(nonCashDiscountAmount);
        totals.setCreditSubTotal(creditSubTotal);
        totals.setCreditSurcharge(creditSurcharge);
        totals.setCreditGratuity(creditGratuity);
        totals.setCreditTip(creditTip);
        totals.setCreditDiscountAmount(creditDiscountAmount);
        totals.setExtCreditSubTotal(extCreditSubTotal);
        totals.setExtCreditSurcharge(extCreditSurcharge);
        totals.setExtCreditGratuity(extCreditGratuity);
        totals.setExtCreditTip(extCreditTip);
        totals.setExtCreditDiscountAmount(extCreditDiscountAmount);
        totals.setDebitSubTotal(debitSubTotal);
        totals.setDebitGratuity(debitGratuity);
        totals.setDebitTip(debitTip);
        totals.setDebitDiscountAmount(debitDiscountAmount);
        totals.setExtDebitSubTotal(extDebitSubTotal);
        totals.setExtDebitGratuity(extDebitGratuity);
        totals.setExtDebitTip(extDebitTip);
        totals.setExtDebitDiscountAmount(extDebitDiscountAmount);
        totals.setCouponSubTotal(couponSubTotal);
        totals.setCouponGratuity(couponGratuity);
        totals.setCouponTip(couponTip);
        totals.setCheckSubTotal(checkSubTotal);
        totals.setCheckGratuity(checkGratuity);
        totals.setCheckTip(checkTip);
        totals.setGiftSubTotal(giftSubTotal);
        totals.setGiftGratuity(giftGratuity);
        totals.setGiftTip(giftTip);
        totals.setExtGiftSubTotal(extGiftSubTotal);
        totals.setExtGiftGratuity(extGiftGratuity);
        totals.setExtGiftTip(extGiftTip);
        totals.setBillSubTotal(billSubTotal);
        totals.setBillGratuity(billGratuity);
        totals.setBillTip(billTip);
        totals.setRoomChargeSubTotal(roomChargeSubTotal);
        totals.setRoomChargeGratuity(roomChargeGratuity);
        totals.setRoomChargeTip(roomChargeTip);
        totals.setOnlineCreditSubTotal(onlineCreditSubTotal);
        totals.setOnlineCreditSurcharge(onlineCreditSurcharge);
        totals.setOnlineCreditGratuity(onlineCreditGratuity);
        totals.setOnlineCreditTip(onlineCreditTip);
        totals.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        totals.setPlayCardSubTotal(playCardSubTotal);
        totals.setPlayCardGratuity(playCardGratuity);
        totals.setPlayCardTip(playCardTip);
        totals.setNosherSubTotal(nosherSubTotal);
        totals.setNosherGratuity(nosherGratuity);
        totals.setNosherTip(nosherTip);
        totals.setOtherSubTotal(otherSubTotal);
        totals.setOtherGratuity(otherGratuity);
        totals.setOtherTip(otherTip);
        totals.setGratuityTaxAmount(gratuityTaxAmount);
        totals.setDeliveryCharges(deliveryCharges);
        this.setCashInOutAdjustmentTotals(totals);
    }

    public CashInOutTotals getCashInOutSelectionCreatorTotals(){
        return this.selectionCreatorTotals;
    }

    /**
     * Same change rules as setCashInOutTotals: a real difference by equals() replaces and returns.
     * Otherwise a differing calculated cash-out amount still replaces.
     */
    protected void setCashInOutSelectionCreatorTotals(CashInOutTotals selectionCreatorTotals){
        if (selectionCreatorTotals != null){
            if (this.selectionCreatorTotals == null || !this.selectionCreatorTotals.equals(selectionCreatorTotals)){
                this.selectionCreatorTotals = selectionCreatorTotals;
                this.updated = true;
                return;
            }
        }
        if (this.selectionCreatorTotals.getCalculatedCashOutAmount() == selectionCreatorTotals.getCalculatedCashOutAmount()) return;
        this.selectionCreatorTotals = selectionCreatorTotals;
        this.updated = true;
    }

    /**
     * Same positional layout as setCashInOutTotals, including calculatedCashOutAmount last, which
     * getSelectionCreatorCalculatedCashOutAmount reads back.
     */
    public void setCashInOutSelectionCreatorTotals(
            long cashSubTotal,
            long cashGratuity,
            long cashGratuityInCashDrawer,
            long cashTip,
            long cashTipInCashDrawer,
            long nonCashSubTotal,
            long nonCashSurcharge,
            long nonCashGratuity,
            long nonCashTip,
            long nonCashDiscountAmount,
            long creditSubTotal,
            long creditSurcharge,
            long creditGratuity,
            long creditTip,
            long creditDiscountAmount,
            long extCreditSubTotal,
            long extCreditSurcharge,
            long extCreditGratuity,
            long extCreditTip,
            long extCreditDiscountAmount,
            long debitSubTotal,
            long debitGratuity,
            long debitTip,
            long debitDiscountAmount,
            long extDebitSubTotal,
            long extDebitGratuity,
            long extDebitTip,
            long extDebitDiscountAmount,
            long couponSubTotal,
            long couponGratuity,
            long couponTip,
            long checkSubTotal,
            long checkGratuity,
            long checkTip,
            long giftSubTotal,
            long giftGratuity,
            long giftTip,
            long extGiftSubTotal,
            long extGiftGratuity,
            long extGiftTip,
            long billSubTotal,
            long billGratuity,
            long billTip,
            long roomChargeSubTotal,
            long roomChargeGratuity,
            long roomChargeTip,
            long onlineCreditSubTotal,
            long onlineCreditSurcharge,
            long onlineCreditGratuity,
            long onlineCreditTip,
            long onlineCreditDiscountAmount,
            long playCardSubTotal,
            long playCardGratuity,
            long playCardTip,
            long nosherSubTotal,
            long nosherGratuity,
            long nosherTip,
            long otherSubTotal,
            long otherGratuity,
            long otherTip,
            long gratuityTaxAmount,
            long deliveryCharges,
            long calculatedCashOutAmount
    ) {
        CashInOutTotals totals = new CashInOutTotals();
        totals.setCashSubTotal(cashSubTotal);
        totals.setCashGratuity(cashGratuity);
        totals.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        totals.setCashTip(cashTip);
        totals.setCashTipInCashDrawer(cashTipInCashDrawer);
        totals.setNonCashSubTotal(nonCashSubTotal);
        totals.setNonCashSurcharge(nonCashSurcharge);
        totals.setNonCashGratuity(nonCashGratuity);
        totals.setNonCashTip(nonCashTip);
        totals.setNonCashDiscountAmount(nonCashDiscountAmount);
        totals.setCreditSubTotal(creditSubTotal);
        totals.setCreditSurcharge(creditSurcharge);
        totals.setCreditGratuity(creditGratuity);
        totals.setCreditTip(creditTip);
        totals.setCreditDiscountAmount(creditDiscountAmount);
        totals.setExtCreditSubTotal(extCreditSubTotal);
        totals.setExtCreditSurcharge(extCreditSurcharge);
        totals.setExtCreditGratuity(extCreditGratuity);
        totals.setExtCreditTip(extCreditTip);
        totals.setExtCreditDiscountAmount(extCreditDiscountAmount);
        totals.setDebitSubTotal(debitSubTotal);
        totals.setDebitGratuity(debitGratuity);
        totals.setDebitTip(debitTip);
        totals.setDebitDiscountAmount(debitDiscountAmount);
        totals.setExtDebitSubTotal(extDebitSubTotal);
        totals.setExtDebitGratuity(extDebitGratuity);
        totals.setExtDebitTip(extDebitTip);
        totals.setExtDebitDiscountAmount(extDebitDiscountAmount);
        totals.setCouponSubTotal(couponSubTotal);
        totals.setCouponGratuity(couponGratuity);
        totals.setCouponTip(couponTip);
        totals.setCheckSubTotal(checkSubTotal);
        totals.setCheckGratuity(checkGratuity);
        totals.setCheckTip(checkTip);
        totals.setGiftSubTotal(giftSubTotal);
        totals.setGiftGratuity(giftGratuity);
        totals.setGiftTip(giftTip);
        totals.setExtGiftSubTotal(extGiftSubTotal);
        totals.setExtGiftGratuity(extGiftGratuity);
        totals.setExtGiftTip(extGiftTip);
        totals.setBillSubTotal(billSubTotal);
        totals.setBillGratuity(billGratuity);
        totals.setBillTip(billTip);
        totals.setRoomChargeSubTotal(roomChargeSubTotal);
        totals.setRoomChargeGratuity(roomChargeGratuity);
        totals.setRoomChargeTip(roomChargeTip);
        totals.setOnlineCreditSubTotal(onlineCreditSubTotal);
        totals.setOnlineCreditSurcharge(onlineCreditSurcharge);
        totals.setOnlineCreditGratuity(onlineCreditGratuity);
        totals.setOnlineCreditTip(onlineCreditTip);
        totals.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        totals.setPlayCardSubTotal(playCardSubTotal);
        totals.setPlayCardGratuity(playCardGratuity);
        totals.setPlayCardTip(playCardTip);
        totals.setNosherSubTotal(nosherSubTotal);
        totals.setNosherGratuity(nosherGratuity);
        totals.setNosherTip(nosherTip);
        totals.setOtherSubTotal(otherSubTotal);
        totals.setOtherGratuity(otherGratuity);
        totals.setOtherTip(otherTip);
        totals.setGratuityTaxAmount(gratuityTaxAmount);
        totals.setDeliveryCharges(deliveryCharges);
        totals.setCalculatedCashOutAmount(calculatedCashOutAmount);
        this.setCashInOutSelectionCreatorTotals(totals);
    }

    public CashInOutTotals getCashInOutSelectionCreatorAdjustmentTotals(){ return this.selectionCreatorAdjustmentTotals; }

    /**
     * Like setCashInOutAdjustmentTotals: null is ignored, and only a difference by equals()
     * replaces the stored totals.
     */
    protected void setCashInOutSelectionCreatorAdjustmentTotals(CashInOutTotals selectionCreatorAdjustmentTotals){
        if (selectionCreatorAdjustmentTotals != null){
            if (this.selectionCreatorAdjustmentTotals == null || !this.selectionCreatorAdjustmentTotals.equals(selectionCreatorAdjustmentTotals)){
                this.selectionCreatorAdjustmentTotals = selectionCreatorAdjustmentTotals;
                this.updated = true;
            }
        }
    }

}
