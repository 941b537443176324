/*
 * Accumulates the totals of one store's deposit for a batch, built by folding in CashInOut
 * records. Home-currency amounts are kept in a CashInOutTotals object, alongside running
 * interim-deposit, petty-cash and overage/shortage sums and an optional user cash-out total.
 * Foreign-currency amounts are kept per currency code in a sorted map of ForeignCurrencyDeposit.
 * read and write move every field to and from a MappingFactory map under matching keys. The total
 * getters combine the stored parts into the figures shown for each tender type.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.ObjectMapper;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CashInOutDeposit extends SerializableAdapter {

    /**
     * Extends a foreign cash-out total with the same three running sums the deposit keeps for its
     * home currency. add fills these sums per currency code.
     */
    public static class ForeignCurrencyDeposit extends CashInOut.ForeignCurrencyCashOutTotals {

        protected long interimDeposits = 0;
        protected long pettyCash = 0;
        protected long overageShortage = 0;

        @Override
        public boolean equals(Object obj) {
            // Equality needs the superclass fields to match too, plus all three running sums.
            return this == obj || obj instanceof ForeignCurrencyDeposit && super.equals(obj) &&
                            interimDeposits == ((ForeignCurrencyDeposit) obj).interimDeposits &&
                            pettyCash == ((ForeignCurrencyDeposit) obj).pettyCash &&
                            overageShortage == ((ForeignCurrencyDeposit) obj).overageShortage;
        }

        /**
         * The three keys must match those used by write. super.read runs first so the inherited
         * fields are filled before these.
         */
        @Override
        public void read(final MappingFactory factory, final Map map) throws Exception {
            super.read(factory, map);
            interimDeposits = factory.getLong(map, "interimDeposits");
            pettyCash = factory.getLong(map, "pettyCash");
            overageShortage = factory.getLong(map, "overageShortage");
        }

        @Override
        public Map write(final MappingFactory factory, boolean secure) {
            final Map map = super.write(factory, secure);
            factory.put(map, "interimDeposits", getInterimDeposits());
            factory.put(map, "pettyCash", getPettyCash());
            factory.put(map, "overageShortage", getOverageShortage());
            return map;
        }

        public long getInterimDeposits() {
            return interimDeposits;
        }

        public long getPettyCash() {
            return pettyCash;
        }

        public long getOverageShortage() {
            return overageShortage;
        }

    }


    /**
     * Both add and write dereference store, so it must be set before either is called; the
     * no-argument constructor leaves it null until read resolves it.
     */
    protected Store store = null;
    protected long batchId = 0;
    /**
     * add replaces this object with the result of plus, while setTotals changes it in place
     * through its setters.
     */
    protected CashInOut.CashInOutTotals totals = new CashInOut.CashInOutTotals();
    /**
     * A TreeMap keeps codes in sorted order, so iteration and getCurrencyCodes run alphabetically
     * by code.
     */
    protected TreeMap<String, ForeignCurrencyDeposit> foreignCurrencyDeposits = new TreeMap<String, ForeignCurrencyDeposit>();
    protected long interimDeposits = 0;
    protected long pettyCash = 0;
    protected long overageShortage = 0;
    /**
     * Null means no user cash-out total has been counted. add starts from 0 the first time, and
     * getCashTotalActivity counts null as 0.
     */
    protected Long userCashOutTotal = null;
    protected String currencyCode = "USD";

    /**
     * Creates an empty deposit whose fields are all filled in later by read.
     */
    protected CashInOutDeposit() {
    }

    public CashInOutDeposit(long id, Store store) {
        this.store = store;
        this.id = id;
    }

    /**
     * Fields set here don't mark the deposit as updated, unlike setBatchId.
     */
    public CashInOutDeposit(Store store, long batchId) {
        this.store = store;
        this.batchId = batchId;
    }

    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);
        // The store is looked up by the id written under "store" together with the map's "@url"
        // value.
        store = factory.get(Store.class, factory.getLong(map, "store"), factory.getString(map, "@url"));
        // Going through setBatchId sets updated whenever the stored batch differs from the current
        // one.
        setBatchId(factory.getLong(map, "batchId"));
        totals = factory.create(CashInOut.CashInOutTotals.class, (Map)map.get("totals"));
        interimDeposits = factory.getLong(map, "interimDeposits");
        pettyCash = factory.getLong(map, "pettyCash");
        overageShortage = factory.getLong(map, "overageShortage");
        userCashOutTotal = factory.getLong(map, "userCashOutTotal");
        // Assigned directly, so whatever the map holds replaces the current code without
        // setCurrencyCode's null check.
        currencyCode = (String)map.get("currencyCode");

        // Foreign deposits whose codes are absent from the stored map are dropped, and each stored
        // one is read in under its code.
        final Map foreignCurrencyDepositMap = (Map)map.get("foreignCurrencyDeposits");

        // Keys to drop are collected first and removed afterwards, because removing from the
        // TreeMap while its keySet is being iterated would throw ConcurrentModificationException.
        final ArrayList<String> list = new ArrayList<String>();
        for (final String key : foreignCurrencyDeposits.keySet()) {
            if (foreignCurrencyDepositMap == null || !foreignCurrencyDepositMap.containsKey(key)) {
                list.add(key);
            }
        }
        for (final String key : list) {
            foreignCurrencyDeposits.remove(key);
        }
        if (foreignCurrencyDepositMap != null) {
            // Each stored entry becomes a fresh ForeignCurrencyDeposit that replaces any in-memory
            // one with the same code.
            for (final Object key : foreignCurrencyDepositMap.keySet()) {
                final ForeignCurrencyDeposit deposit = new ForeignCurrencyDeposit();
                deposit.read(factory, (Map)foreignCurrencyDepositMap.get(key));
                foreignCurrencyDeposits.put((String)key, deposit);
            }
        }
    }

    @Override
    public Map write(final MappingFactory factory, boolean secure) {
        final Map map = super.write(factory, secure);
        factory.put(map, "store", store.getId());
        factory.put(map, "batchId", getBatchId());
        map.put("totals", totals.write(factory, secure));
        factory.put(map, "interimDeposits", getInterimDeposits());
        factory.put(map, "pettyCash", getPettyCash());
        factory.put(map, "overageShortage", getOverageShortage());
        factory.put(map, "userCashOutTotal", getUserCashOutTotal());
        factory.put(map, "currencyCode", getCurrencyCode());

        // The key is left out when there are no foreign deposits. read then sees a null map and
        // drops every in-memory foreign deposit.
        if (!foreignCurrencyDeposits.isEmpty()) {
            map.put("foreignCurrencyDeposits", ObjectMapper.generate(factory, foreignCurrencyDeposits));
        }

        return map;
    }

    public long getBatchId() {
        return batchId;
    }

    /**
     * updated is set only when the batch actually changes, so writing the same id again triggers
     * no save.
     */
    public void setBatchId(long batchId) {
        if (this.batchId != batchId) {
            this.batchId = batchId;
            updated = true;
        }
    }

    public Long getUserCashOutTotal() {
        return userCashOutTotal;
    }

    /**
     * A null-aware change check: null to 5 updates, 5 to null updates, 5 to 5 does nothing, and 5
     * to 7 updates.
     */
    public void setUserCashOutTotal(Long userCashOutTotal) {
        Long userCashOutTotal1 = this.userCashOutTotal;
        if (userCashOutTotal1 == null && userCashOutTotal != null || userCashOutTotal1 != null && userCashOutTotal == null || userCashOutTotal1 != null && userCashOutTotal != null && !userCashOutTotal1.equals(userCashOutTotal)) {
            this.userCashOutTotal = userCashOutTotal;
            updated = true;
        }
    }

    /**
     * Folds one cash-out record into the deposit. Overage/shortage is counted minus calculated
     * amount: 10,050 counted against 10,000 expected adds +50, and 9,980 adds -20. Both the
     * record's regular and adjustment totals are merged with plus, with the flags always passed as
     * includeChecks and its opposite.
     */
    public void add(final CashInOut cashInOut) {
        final long interimDepositTotal = cashInOut.getInterimDepositTotal(cashInOut.getCurrencyCode());
        final long pettyCashTotal = cashInOut.getPettyCashTotal(cashInOut.getCurrencyCode());
        final long overageShortage = cashInOut.getCashOutAmount() - cashInOut.getCalculatedCashOutAmount();
        final boolean includeChecks = cashInOut.isCashDrawerCashOut();
        totals = totals.plus(cashInOut.getCashInOutTotals(), includeChecks, !includeChecks);
        totals = totals.plus(cashInOut.getCashInOutAdjustmentTotals(), includeChecks, !includeChecks);

        // The user cash-out total grows only for a user cash-out, when
        // CASH_OUT_USER_AUTO_PETTY_CASH is not true and SHOW_USER_CASH_OUT_TOTAL_ON_DEPOSIT is
        // true. Boolean.parseBoolean treats a missing parameter, or any text other than "true" in
        // any case, as false.
        if (cashInOut.isUserCashOut() && !Boolean.parseBoolean(store.getParam("CASH_OUT_USER_AUTO_PETTY_CASH")) && Boolean.parseBoolean(store.getParam("SHOW_USER_CASH_OUT_TOTAL_ON_DEPOSIT"))) {
            userCashOutTotal = (userCashOutTotal == null ? 0L : userCashOutTotal) + cashInOut.getCashDue(Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS")), Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES")));
        }
        interimDeposits += interimDepositTotal;
        pettyCash += pettyCashTotal;
        this.overageShortage += overageShortage;
        // Set unconditionally, even when the record adds nothing but zeros.
        updated = true;

        // Add/update the foreign currency deposits
        for (final String currencyCode : cashInOut.getForeignCurrencyCodes()) {
            final CashInOut.ForeignCurrencyCashOutTotals totals = cashInOut.getForeignCurrencyTotals(currencyCode);
            final Long adjustmentForeignCurrencyTendered = cashInOut.getAdjustmentForeignCurrencyTendered(currencyCode);
            final long interimDepositTotal1 = cashInOut.getInterimDepositTotal(currencyCode);
            final long pettyCashTotal1 = cashInOut.getPettyCashTotal(currencyCode);
            final long overage1 = totals == null ? 0: totals.getCashOutAmount() - totals.getCalculatedCashOutAmount() ;
            ForeignCurrencyDeposit depositTotals = foreignCurrencyDeposits.get(currencyCode);
            if (depositTotals == null) {
                depositTotals = new ForeignCurrencyDeposit();
                // A code seen for the first time gets a zeroed deposit, so the += steps below
                // start from 0.
                foreignCurrencyDeposits.put(currencyCode, depositTotals);
            }
            depositTotals.cashTendered += totals == null ? 0 : totals.getCashTendered();
            // Adjustment tender in the same currency adds to the same cashTendered sum.
            depositTotals.cashTendered += adjustmentForeignCurrencyTendered == null ? 0 : adjustmentForeignCurrencyTendered;
            depositTotals.interimDeposits += interimDepositTotal1;
            depositTotals.pettyCash += pettyCashTotal1;
            depositTotals.overageShortage += overage1;
        }
    }

    /**
     * Overwrites rather than adds. Every argument is a positional long, so swapping two neighbours
     * still compiles and lands amounts in the wrong fields; the order must match the setter calls
     * below.
     */
    public void setTotals(
            // cash fields
            long cashSubTotal, long cashGratuity, long cashGratuityInCashDrawer, long cashTip, long cashTipInCashDrawer,

            // non cash fields
            long nonCashSubTotal, long nonCashSurcharge, long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount,

            // credit fields
            long creditSubTotal, long creditSurcharge, long creditGratuity, long creditTip, long creditDiscountAmount,

            // ext credit fields
            long extCreditSubTotal, long extCreditSurcharge, long extCreditGratuity, long extCreditTip, long extCreditDiscountAmount,

            // debit fields
            long debitSubTotal, long debitGratuity, long debitTip, long debitDiscountAmount,

            // extDebit fields
            long extDebitSubTotal, long extDebitGratuity, long extDebitTip, long extDebitDiscountAmount,

            // coupon fields
            long couponSubTotal, long couponGratuity, long couponTip,

            // check fields
            long checkSubTotal, long checkGratuity, long checkTip,

            // gift fields
            long giftSubTotal, long giftGratuity, long giftTip,

            // extGift fields
            long extGiftSubTotal, long extGiftGratuity, long extGiftTip,

            // bill fields
            long billSubTotal, long billGratuity, long billTip,
            // roomCharge fields
            long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip,

            // onlineCredit fields
            long onlineCreditSubTotal, long onlineCreditSurcharge, long onlineCreditGratuity, long onlineCreditTip,  long onlineCreditDiscountAmount,

            // playCard
            long playCardSubTotal, long playCardGratuity, long playCardTip,

            // nosher fields
            long nosherSubTotal, long nosherGratuity, long nosherTip,

            // other fields
            long otherSubTotal, long otherGratuity, long otherTip,

            // global fields
            long gratuityTaxAmount, long deliveryCharges, long interimDeposits, long pettyCash, long overageShortage) {

        // The current totals object is changed in place, not replaced.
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

        // Only these three sums are replaced; userCashOutTotal, currencyCode and the foreign
        // deposits keep their values.
        this.interimDeposits = interimDeposits;
        this.pettyCash = pettyCash;
        this.overageShortage = overageShortage;
        updated = true;

    }

    public long getCashSubTotal() {
        return totals.getCashSubTotal();

    }
    public long getCashGratuity() {
        return totals.getCashGratuity();
    }

    public long getCashGratuityInCashDrawer() {
        return totals.getCashGratuityInCashDrawer();
    }

    public long getCashTip() {
        return totals.getCashTip();
    }

    public long getCashTipInCashDrawer() {
        return totals.getCashTipInCashDrawer();
    }

    /**
     * Sum of the five cash parts, e.g. subtotal 800, gratuity 50, gratuity in drawer 20, tip 100
     * and tip in drawer 30 give 1,000.
     */
    public long getCashTotal() {
        return getCashSubTotal() + getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer();
    }

    /**
     * Adds petty cash and the user cash-out total, with null counted as 0: a cash total of 1,000,
     * petty cash of 200 and a user total of 300 give 1,500.
     */
    public long getCashTotalActivity() {
        return getCashTotal() + getPettyCash() + (getUserCashOutTotal() == null ? 0L : getUserCashOutTotal());
    }

    /**
     * Adds overage/shortage to the activity, so 1,500 with a shortage of -50 gives 1,450.
     */
    public long getCashTotalDeposit() {
        return getCashTotalActivity() + getOverageShortage();
    }

    //NON CASH
    public long getNonCashSubTotal() {
        return totals.getNonCashSubTotal();
    }

    public long getNonCashSurcharge() {
        return totals.getNonCashSurcharge();
    }

    public long getNonCashGratuity() {
        return totals.getNonCashGratuity();
    }

    public long getNonCashTip() {
        return totals.getNonCashTip();
    }

    public long getNonCashDiscountAmount() {
        return totals.getNonCashDiscountAmount();
    }

    /**
     * The discount amount is read separately and is not part of this total; the credit, external
     * credit and online credit totals follow the same rule.
     */
    public long getNonCashTotal() {
        return getNonCashSubTotal() + getNonCashSurcharge() + getNonCashGratuity() + getNonCashTip();
    }

    // CREDIT
    public long getCreditSubTotal() {
        return totals.getCreditSubTotal();
    }

    public long getCreditSurcharge() {
        return totals.getCreditSurcharge();
    }

    public long getCreditGratuity() {
        return totals.getCreditGratuity();
    }

    public long getCreditTip() {
        return totals.getCreditTip();
    }

    public long getCreditDiscountAmount() {
        return totals.getCreditDiscountAmount();
    }

    public long getCreditTotal() {
        return getCreditSubTotal() + getCreditSurcharge() + getCreditGratuity() + getCreditTip();
    }

    public long getExtCreditSubTotal() {
        return totals.getExtCreditSubTotal();
    }

    public long getExtCreditSurcharge() {
        return totals.getExtCreditSurcharge();
    }

    public long getExtCreditGratuity() {
        return totals.getExtCreditGratuity();
    }

    public long getExtCreditTip() {
        return totals.getExtCreditTip();
    }

    public long getExtCreditDiscountAmount() {
        return totals.getExtCreditDiscountAmount();
    }

    public long getExtCreditTotal() {
        return getExtCreditSubTotal() + getExtCreditSurcharge() + getExtCreditGratuity() + getExtCreditTip();
    }

    // DEBIT
    public long getDebitSubTotal() {
        return totals.getDebitSubTotal();
    }

    public long getDebitGratuity() {
        return totals.getDebitGratuity();
    }

    public long getDebitTip() {
        return totals.getDebitTip();
    }

    public long getDebitDiscountAmount() {
        return totals.getDebitDiscountAmount();
    }

    /**
     * Debit and external debit have no surcharge, and their discount amounts are left out of the
     * total.
     */
    public long getDebitTotal() {
        return getDebitSubTotal() + getDebitGratuity() + getDebitTip();
    }

    public long getExtDebitSubTotal() {
        return totals.getExtDebitSubTotal();
    }

    public long getExtDebitGratuity() {
        return totals.getExtDebitGratuity();
    }

    public long getExtDebitTip() {
        return totals.getExtDebitTip();
    }

    public long getExtDebitDiscountAmount() {
        return totals.getExtDebitDiscountAmount();
    }

    public long getExtDebitTotal() {
        return getExtDebitSubTotal() + getExtDebitGratuity() + getExtDebitTip();
    }

    // COUPON
    public long getCouponSubTotal() {
        return totals.getCouponSubTotal();
    }

    public long getCouponGratuity() {
        return totals.getCouponGratuity();
    }

    public long getCouponTip() {
        return totals.getCouponTip();
    }

    public long getCouponTotal() {
        return getCouponSubTotal() + getCouponGratuity() + getCouponTip();
    }

    //CHECK
    public long getCheckSubTotal() {
        return totals.getCheckSubTotal();
    }

    public long getCheckGratuity() {
        return totals.getCheckGratuity();
    }

    public long getCheckTip() {
        return totals.getCheckTip();
    }

    public long getCheckTotal() {
        return getCheckSubTotal() + getCheckGratuity() + getCheckTip();
    }

    // GIFT
    public long getGiftSubTotal() {
        return totals.getGiftSubTotal();
    }

    public long getGiftGratuity() {
        return totals.getGiftGratuity();
    }

    public long getGiftTip() {
        return totals.getGiftTip();
    }

    public long getGiftTotal() {
        return getGiftSubTotal() + getGiftGratuity() + getGiftTip();
    }

    // EXT GIFT
    public long getExtGiftSubTotal() {
        return totals.getExtGiftSubTotal();
    }

    public long getExtGiftGratuity() {
        return totals.getExtGiftGratuity();
    }

    public long getExtGiftTip() {
        return totals.getExtGiftTip();
    }

    public long getExtGiftTotal() {
        return getExtGiftSubTotal() + getExtGiftGratuity() + getExtGiftTip();
    }

    // BILL
    public long getBillSubTotal() {
        return totals.getBillSubTotal();
    }

    public long getBillGratuity() {
        return totals.getBillGratuity();
    }

    public long getBillTip() {
        return totals.getBillTip();
    }

    public long getBillTotal() {
        return getBillSubTotal() + getBillGratuity() + getBillTip() ;
    }

    // ROOM CHARGE
    public long getRoomChargeSubTotal() {
        return totals.getRoomChargeSubTotal();
    }

    public long getRoomChargeGratuity() {
        return totals.getRoomChargeGratuity();
    }

    public long getRoomChargeTip() {
        return totals.getRoomChargeTip();
    }

    public long getRoomChargeTotal() {
        return getRoomChargeSubTotal() + getRoomChargeGratuity() + getRoomChargeTip();
    }

    // ONLINE CREDIT
    public long getOnlineCreditSubTotal() {
        return totals.getOnlineCreditSubTotal();
    }

    public long getOnlineCreditSurcharge() {
        return totals.getOnlineCreditSurcharge();
    }

    public long getOnlineCreditGratuity() {
        return totals.getOnlineCreditGratuity();
    }

    public long getOnlineCreditTip() {
        return totals.getOnlineCreditTip();
    }

    public long getOnlineCreditDiscountAmount() {
        return totals.getOnlineCreditDiscountAmount();
    }

    public long getOnlineCreditTotal() {
        return getOnlineCreditSubTotal() + getOnlineCreditSurcharge() + getOnlineCreditGratuity() + getOnlineCreditTip();
    }

    // PLAY CARD
    public long getPlayCardSubTotal() {
        return totals.getPlayCardSubTotal();
    }

    public long getPlayCardGratuity() {
        return totals.getPlayCardGratuity();
    }

    public long getPlayCardTip() {
        return totals.getPlayCardTip();
    }

    public long getPlayCardTotal() {
        return getPlayCardSubTotal() + getPlayCardGratuity() + getPlayCardTip();
    }

    // Nosher
    public long getNosherSubTotal() {
        return totals.getNosherSubTotal();
    }

    public long getNosherGratuity() {
        return totals.getNosherGratuity();
    }

    public long getNosherTip() {
        return totals.getNosherTip();
    }

    public long getNosherTotal() {
        return getNosherSubTotal() + getNosherGratuity() + getNosherTip();
    }

    // Other
    public long getOtherSubTotal() {
        return totals.getOtherSubTotal();
    }

    public long getOtherGratuity() {
        return totals.getOtherGratuity();
    }

    public long getOtherTip() {
        return totals.getOtherTip();
    }

    public long getOtherTotal() {
        return getOtherSubTotal() + getOtherGratuity() + getOtherTip();
    }


    public long getGratuityTaxAmount() {
        return totals.getGratuityTaxAmount();
    }

    public long getDeliveryCharges() {
        return totals.getDeliveryCharges();
    }

    public long getInterimDeposits() {
        return interimDeposits;
    }

    public long getPettyCash() {
        return pettyCash;
    }

    public long getOverageShortage() {
        return overageShortage;
    }

    // ForeignCurrency Methods
    /**
     * Get the currency code of this deposit.
     *
     * @return currency code
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * A null code is ignored, and a code equal to the current one doesn't set updated.
     */
    public void setCurrencyCode(String currencyCode) {
        if (currencyCode != null && !this.currencyCode.equals(currencyCode)) {
            this.currencyCode = currencyCode;
            updated = true;
        }
    }


    /**
     * Counts only foreign currencies; the deposit's own currency isn't a key in this map.
     */
    public int getCurrencyCodeCount() {
        return foreignCurrencyDeposits.size();
    }

    public Set<String> getCurrencyCodes() {
        // A live key view of the map, so removing a code through it also removes that currency's
        // deposit, without setting updated.
        return foreignCurrencyDeposits.keySet();
    }

    public TreeMap<String, ForeignCurrencyDeposit> getForeignCurrencyDeposits() {
        // Returns the map itself, so changes made through it bypass the updated flag.
        return foreignCurrencyDeposits;
    }

    public ForeignCurrencyDeposit getForeignCurrencyDeposit(String currencyCode) {
        return foreignCurrencyDeposits.get(currencyCode);
    }

    protected void setForeignCurrencyCashOutTotals(String code, ForeignCurrencyDeposit totals) {
        if (totals != null && (this.totals == null || !this.totals.equals(totals)) || this.totals.getCalculatedCashOutAmount() != totals.getCalculatedCashOutAmount()) {
            foreignCurrencyDeposits.put(code, totals);
            updated = true;
        }
    }

    /**
     * Builds a fresh deposit from the given amounts, storing totalTipCash as the cash tendered,
     * and passes it to setForeignCurrencyCashOutTotals to decide whether to store it under code.
     */
    public void setForeignCurrencyDeposit(String code, long totalTipCash, long interimDeposits, long pettyCash, long overageShortage) {
        final ForeignCurrencyDeposit depositTotals = new ForeignCurrencyDeposit();
        depositTotals.setCashTendered(totalTipCash);
        depositTotals.interimDeposits = interimDeposits;
        depositTotals.pettyCash = pettyCash;
        depositTotals.overageShortage = overageShortage;
        setForeignCurrencyCashOutTotals(code, depositTotals);
    }

}
