package com.selnoto;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds a cash-out count and amount, the main totals and the foreign currency totals. All of them
 * start at 0 or empty.
 */
public class CashInOut extends SerializableAdapter {

    protected int cashOutCount = 0;

    protected long cashOutAmount = 0;

    protected CashInOutTotals totals = new CashInOutTotals();

    /**
     * The TreeMap keeps its string keys sorted, so iteration follows key order.
     */
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();

    /**
     * Pairs a CashInOutTotals with a map of foreign currency totals. The no-arg constructor starts
     * with fresh totals and an empty map.
     */
    public static class CalculatedCashInOutTotals {

        public CashInOutTotals cashInOutTotals = new CashInOutTotals();

        public TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();

        public CalculatedCashInOutTotals() {
        }

        /**
         * Stores the given objects without copying them, so later changes to them show through
         * this instance.
         */
        public CalculatedCashInOutTotals(CashInOutTotals cashInOutTotals, TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals) {
            this.cashInOutTotals = cashInOutTotals;
            this.foreignCurrencyTotals = foreignCurrencyTotals;
        }

        /**
         * Compares both parts by value. Both fields must be non-null here, and the two-argument
         * constructor does not check for null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CalculatedCashInOutTotals)) return false;
            CalculatedCashInOutTotals that = (CalculatedCashInOutTotals) o;
            return cashInOutTotals.equals(that.cashInOutTotals) && foreignCurrencyTotals.equals(that.foreignCurrencyTotals);
        }
    }

    ;

    public static class ForeignCurrencyCashOutTotals extends MappableAdapter {
        /**
         * cashTendered is the only field that divideByKey splits and resetSubTotals clears.
         */
        protected long cashTendered = 0;

        protected long calculatedCashOutAmount = 0;

        protected int cashOutCount = 0;

        protected long cashOutAmount = 0;

        public ForeignCurrencyCashOutTotals() {
        }

        @Override
        public void read(MappingFactory factory, Map m) throws Exception {
            super.read(factory, m);
            setCashTendered(factory.getLong(m, "cashTendered"));
            setCalculatedCashOutAmount(factory.getLong(m, "calculatedCashOutAmount"));
            setCashOutCount(factory.getInteger(m, "cashOutCount"));
            setCashOutAmount(factory.getLong(m, "cashOutAmount"));
        }

        @Override
        public Map write(MappingFactory factory, boolean b) {
            Map m = super.write(factory, b);
            factory.put(m, "cashTendered", getCashTendered());
            factory.put(m, "calculatedCashOutAmount", getCalculatedCashOutAmount());
            factory.put(m, "cashOutCount", getCashOutCount());
            factory.put(m, "cashOutAmount", getCashOutAmount());

            return m;
        }


        public long getCashTendered() {
            return cashTendered;
        }

        public void setCashTendered(long cashTendered) {
            this.cashTendered = cashTendered;
        }

        public long getCalculatedCashOutAmount() {
            return calculatedCashOutAmount;
        }

        public void setCalculatedCashOutAmount(long calculatedCashOutAmount) {
            this.calculatedCashOutAmount = calculatedCashOutAmount;
        }

        public int getCashOutCount() {
            return cashOutCount;
        }

        /**
         * A lower count is ignored, so once the count is positive it cannot be brought back to 0
         * through here. From -1, any value of 0 or more is taken, so setting 0 clears the
         * postponed state.
         */
        public void setCashOutCount(int cashOutCount) {
            // -1 marks a postponed cash drawer cash-out; otherwise the count only grows
            if (this.cashOutCount < cashOutCount || cashOutCount == -1) {
                this.cashOutCount = cashOutCount;
            }
        }

        /**
         * True only for the -1 marker. A count of 0 or more is never postponed.
         */
        public boolean isCashDrawerCashOutPostponed() {
            return this.cashOutCount == -1 ? true : false;
        }

        public long getCashOutAmount() {
            return cashOutAmount;
        }

        /**
         * A zero is always ignored and the field keeps its old value. Only a fresh object reads
         * back 0 for this field.
         */
        public void setCashOutAmount(long cashOutAmount) {
            if (this.cashOutAmount != cashOutAmount && cashOutAmount != 0) {
                this.cashOutAmount = cashOutAmount;
            }
        }

        /**
         * Each field is set through its setter on a fresh object starting at 0, so the setter
         * rules shape the result. For counts, 5 - 2 gives 3. 2 - 5 gives -3, which is below 0 and
         * dropped, leaving 0. 2 - 3 gives exactly -1, which is stored, so the result reads as
         * postponed.
         */
        public ForeignCurrencyCashOutTotals minus(ForeignCurrencyCashOutTotals f) {
            ForeignCurrencyCashOutTotals totals = new ForeignCurrencyCashOutTotals();
            totals.setCashTendered(getCashTendered() - f.getCashTendered());
            totals.setCalculatedCashOutAmount(getCalculatedCashOutAmount() - f.getCalculatedCashOutAmount());
            totals.setCashOutCount(getCashOutCount() - f.getCashOutCount());
            // Equal amounts give 0, which the setter skips, so the field stays at its starting 0.
            totals.setCashOutAmount(getCashOutAmount() - f.getCashOutAmount());

            return totals;
        }

        /**
         * The same setter rules apply as in minus. Counts of -1 and 3 sum to 2, so the postponed
         * marker is lost. Two postponed counts sum to -2, which is dropped, leaving 0.
         */
        public ForeignCurrencyCashOutTotals plus(ForeignCurrencyCashOutTotals f) {
            ForeignCurrencyCashOutTotals totals = new ForeignCurrencyCashOutTotals();
            totals.setCashTendered(getCashTendered() + f.getCashTendered());
            totals.setCalculatedCashOutAmount(getCalculatedCashOutAmount() + f.getCalculatedCashOutAmount());
            totals.setCashOutCount(getCashOutCount() + f.getCashOutCount());
            totals.setCashOutAmount(getCashOutAmount() + f.getCashOutAmount());

            return totals;
        }

        /**
         * Only cashTendered is split. The result's calculatedCashOutAmount, cashOutCount and
         * cashOutAmount stay at 0. The share for key is cast to Long and unboxed into a long, so a
         * null share throws NullPointerException.
         */
        public static ForeignCurrencyCashOutTotals divideByKey(ForeignCurrencyCashOutTotals attributesToDistribute, TreeMap<Object, Long> orders, Object key) {
            ForeignCurrencyCashOutTotals resultTotals = new ForeignCurrencyCashOutTotals();
            resultTotals.setCashTendered((Long) CashInOut.divideByKey(orders, attributesToDistribute.getCashTendered()).get(key));

            return resultTotals;
        }


        /**
         * Clears only cashTendered. The count, cash-out amount and calculated amount are kept.
         */
        public static void resetSubTotals(ForeignCurrencyCashOutTotals totals) {
            totals.setCashTendered(0L);
        }

        /**
         * Compares all four fields by value, including the -1 marker in cashOutCount.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ForeignCurrencyCashOutTotals)) return false;
            ForeignCurrencyCashOutTotals that = (ForeignCurrencyCashOutTotals) o;
            return cashTendered == that.cashTendered &&
                    calculatedCashOutAmount == that.calculatedCashOutAmount &&
                    cashOutCount == that.cashOutCount &&
                    cashOutAmount == that.cashOutAmount;
        }
    }

    ;

    /**
     * Running amounts per tender type, stored as longs and all starting at 0. Setters such as
     * setCashSubTotal assign directly, with none of the guards found in
     * ForeignCurrencyCashOutTotals.
     */
    public static class CashInOutTotals extends MappableAdapter {

        protected long cashSubTotal = 0;

        protected long cashGratuity = 0;

        protected long cashGratuityInCashDrawer = 0;

        protected long cashTip = 0;

        protected long cashTipInCashDrawer = 0;

        protected long nonCashSubTotal = 0;

        protected long nonCashSurcharge = 0;

        protected long nonCashGratuity = 0;

        protected long nonCashTip = 0;

        protected long nonCashDiscountAmount = 0;

        protected long creditSubTotal = 0;

        protected long creditSurcharge = 0;

        protected long creditGratuity = 0;

        protected long creditTip = 0;

        protected long creditDiscountAmount = 0;

        protected long extCreditSubTotal = 0;

        protected long extCreditSurcharge = 0;

        protected long extCreditGratuity = 0;

        protected long extCreditTip = 0;

        protected long extCreditDiscountAmount = 0;

        protected long debitSubTotal = 0;

        protected long debitGratuity = 0;

        protected long debitTip = 0;

        protected long debitDiscountAmount = 0;

        protected long extDebitSubTotal = 0;

        protected long extDebitGratuity = 0;

        protected long extDebitTip = 0;

        protected long extDebitDiscountAmount = 0;

        protected long couponSubTotal = 0;

        protected long couponGratuity = 0;

        protected long couponTip = 0;

        protected long checkSubTotal = 0;

        protected long checkGratuity = 0;

        protected long checkTip = 0;

        protected long giftSubTotal = 0;

        protected long giftGratuity = 0;

        protected long giftTip = 0;

        protected long extGiftSubTotal = 0;

        protected long extGiftGratuity = 0;

        protected long extGiftTip = 0;

        protected long billSubTotal = 0;

        protected long billGratuity = 0;

        protected long billTip = 0;

        protected long roomChargeSubTotal = 0;

        protected long roomChargeGratuity = 0;

        protected long roomChargeTip = 0;

        protected long onlineCreditSubTotal = 0;

        protected long onlineCreditSurcharge = 0;

        protected long onlineCreditGratuity = 0;

        protected long onlineCreditTip = 0;

        protected long onlineCreditDiscountAmount = 0;

        protected long playCardSubTotal = 0;

        protected long playCardGratuity = 0;

        protected long playCardTip = 0;

        protected long nosherSubTotal = 0;

        protected long nosherGratuity = 0;

        protected long nosherTip = 0;

        protected long otherSubTotal = 0;

        protected long otherGratuity = 0;

        protected long otherTip = 0;

        protected long gratuityTaxAmount = 0;

        protected long deliveryCharges = 0;

        /**
         * This is kept apart from the calculatedCashOutAmount inside each
         * ForeignCurrencyCashOutTotals in the foreign currency map.
         */
        protected long calculatedCashOutAmount = 0;

        @Override
        public void read(MappingFactory factory, Map m) throws Exception {
            super.read(factory, m);
            setCashSubTotal(factory.getLong(m, "cashSubTotal"));
            setCashGratuity(factory.getLong(m, "cashGratuity"));
            setCashGratuityInCashDrawer(factory.getLong(m, "cashGratuityInCashDrawer"));
            setCashTip(factory.getLong(m, "cashTip"));
            setCashTipInCashDrawer(factory.getLong(m, "cashTipInCashDrawer"));
            setNonCashSubTotal(factory.getLong(m, "nonCashSubTotal"));
            setNonCashSurcharge(factory.getLong(m, "nonCashSurcharge"));
            setNonCashGratuity(factory.getLong(m, "nonCashGratuity"));
            setNonCashTip(factory.getLong(m, "nonCashTip"));
            setNonCashDiscountAmount(factory.getLong(m, "nonCashDiscountAmount"));
            setCreditSubTotal(factory.getLong(m, "creditSubTotal"));
            setCreditSurcharge(factory.getLong(m, "creditSurcharge"));
            setCreditGratuity(factory.getLong(m, "creditGratuity"));
            setCreditTip(factory.getLong(m, "creditTip"));
            setCreditDiscountAmount(factory.getLong(m, "creditDiscountAmount"));
            setExtCreditSubTotal(factory.getLong(m, "extCreditSubTotal"));
            setExtCreditSurcharge(factory.getLong(m, "extCreditSurcharge"));
            setExtCreditGratuity(factory.getLong(m, "extCreditGratuity"));
            setExtCreditTip(factory.getLong(m, "extCreditTip"));
            setExtCreditDiscountAmount(factory.getLong(m, "extCreditDiscountAmount"));
            setDebitSubTotal(factory.getLong(m, "debitSubTotal"));
            setDebitGratuity(factory.getLong(m, "debitGratuity"));
            setDebitTip(factory.getLong(m, "debitTip"));
            setDebitDiscountAmount(factory.getLong(m, "debitDiscountAmount"));
            setExtDebitSubTotal(factory.getLong(m, "extDebitSubTotal"));
            setExtDebitGratuity(factory.getLong(m, "extDebitGratuity"));
            setExtDebitTip(factory.getLong(m, "extDebitTip"));
            setExtDebitDiscountAmount(factory.getLong(m, "extDebitDiscountAmount"));
            setCouponSubTotal(factory.getLong(m, "couponSubTotal"));
            setCouponGratuity(factory.getLong(m, "couponGratuity"));
            setCouponTip(factory.getLong(m, "couponTip"));
            setCheckSubTotal(factory.getLong(m, "checkSubTotal"));
            setCheckGratuity(factory.getLong(m, "checkGratuity"));
            setCheckTip(factory.getLong(m, "checkTip"));
            setGiftSubTotal(factory.getLong(m, "giftSubTotal"));
            setGiftGratuity(factory.getLong(m, "giftGratuity"));
            setGiftTip(factory.getLong(m, "giftTip"));
            setExtGiftSubTotal(factory.getLong(m, "extGiftSubTotal"));
            setExtGiftGratuity(factory.getLong(m, "extGiftGratuity"));
            setExtGiftTip(factory.getLong(m, "extGiftTip"));
            setBillSubTotal(factory.getLong(m, "billSubTotal"));
            setBillGratuity(factory.getLong(m, "billGratuity"));
            setBillTip(factory.getLong(m, "billTip"));
            setRoomChargeSubTotal(factory.getLong(m, "roomChargeSubTotal"));
            setRoomChargeGratuity(factory.getLong(m, "roomChargeGratuity"));
            setRoomChargeTip(factory.getLong(m, "roomChargeTip"));
            setOnlineCreditSubTotal(factory.getLong(m, "onlineCreditSubTotal"));
            setOnlineCreditSurcharge(factory.getLong(m, "onlineCreditSurcharge"));
            setOnlineCreditGratuity(factory.getLong(m, "onlineCreditGratuity"));
            setOnlineCreditTip(factory.getLong(m, "onlineCreditTip"));
            setOnlineCreditDiscountAmount(factory.getLong(m, "onlineCreditDiscountAmount"));
            setPlayCardSubTotal(factory.getLong(m, "playCardSubTotal"));
            setPlayCardGratuity(factory.getLong(m, "playCardGratuity"));
            setPlayCardTip(factory.getLong(m, "playCardTip"));
            setNosherSubTotal(factory.getLong(m, "nosherSubTotal"));
            setNosherGratuity(factory.getLong(m, "nosherGratuity"));
            setNosherTip(factory.getLong(m, "nosherTip"));
            setOtherSubTotal(factory.getLong(m, "otherSubTotal"));
            setOtherGratuity(factory.getLong(m, "otherGratuity"));
            setOtherTip(factory.getLong(m, "otherTip"));
            setGratuityTaxAmount(factory.getLong(m, "gratuityTaxAmount"));
            setDeliveryCharges(factory.getLong(m, "deliveryCharges"));
            setCalculatedCashOutAmount(factory.getLong(m, "calculatedCashOutAmount"));
        }

        @Override
        public Map write(MappingFactory factory, boolean b) {
            Map m = super.write(factory, b);

            factory.put(m, "cashSubTotal", getCashSubTotal());
            factory.put(m, "cashGratuity", getCashGratuity());
            factory.put(m, "cashGratuityInCashDrawer", getCashGratuityInCashDrawer());
            factory.put(m, "cashTip", getCashTip());
            factory.put(m, "cashTipInCashDrawer", getCashTipInCashDrawer());
            factory.put(m, "nonCashSubTotal", getNonCashSubTotal());
            factory.put(m, "nonCashSurcharge", getNonCashSurcharge());
            factory.put(m, "nonCashGratuity", getNonCashGratuity());
            factory.put(m, "nonCashTip", getNonCashTip());
            factory.put(m, "nonCashDiscountAmount", getNonCashDiscountAmount());
            factory.put(m, "creditSubTotal", getCreditSubTotal());
            factory.put(m, "creditSurcharge", getCreditSurcharge());
            factory.put(m, "creditGratuity", getCreditGratuity());
            factory.put(m, "creditTip", getCreditTip());
            factory.put(m, "creditDiscountAmount", getCreditDiscountAmount());
            factory.put(m, "extCreditSubTotal", getExtCreditSubTotal());
            factory.put(m, "extCreditSurcharge", getExtCreditSurcharge());
            factory.put(m, "extCreditGratuity", getExtCreditGratuity());
            factory.put(m, "extCreditTip", getExtCreditTip());
            factory.put(m, "extCreditDiscountAmount", getExtCreditDiscountAmount());
            factory.put(m, "debitSubTotal", getDebitSubTotal());
            factory.put(m, "debitGratuity", getDebitGratuity());
            factory.put(m, "debitTip", getDebitTip());
            factory.put(m, "debitDiscountAmount", getDebitDiscountAmount());
            factory.put(m, "extDebitSubTotal", getExtDebitSubTotal());
            factory.put(m, "extDebitGratuity", getExtDebitGratuity());
            factory.put(m, "extDebitTip", getExtDebitTip());
            factory.put(m, "extDebitDiscountAmount", getExtDebitDiscountAmount());
            factory.put(m, "couponSubTotal", getCouponSubTotal());
            factory.put(m, "couponGratuity", getCouponGratuity());
            factory.put(m, "couponTip", getCouponTip());
            factory.put(m, "checkSubTotal", getCheckSubTotal());
            factory.put(m, "checkGratuity", getCheckGratuity());
            factory.put(m, "checkTip", getCheckTip());
            factory.put(m, "giftSubTotal", getGiftSubTotal());
            factory.put(m, "giftGratuity", getGiftGratuity());
            factory.put(m, "giftTip", getGiftTip());
            factory.put(m, "extGiftSubTotal", getExtGiftSubTotal());
            factory.put(m, "extGiftGratuity", getExtGiftGratuity());
            factory.put(m, "extGiftTip", getExtGiftTip());
            factory.put(m, "billSubTotal", getBillSubTotal());
            factory.put(m, "billGratuity", getBillGratuity());
            factory.put(m, "billTip", getBillTip());
            factory.put(m, "roomChargeSubTotal", getRoomChargeSubTotal());
            factory.put(m, "roomChargeGratuity", getRoomChargeGratuity());
            factory.put(m, "roomChargeTip", getRoomChargeTip());
            factory.put(m, "onlineCreditSubTotal", getOnlineCreditSubTotal());
            factory.put(m, "onlineCreditSurcharge", getOnlineCreditSurcharge());
            factory.put(m, "onlineCreditGratuity", getOnlineCreditGratuity());
            factory.put(m, "onlineCreditTip", getOnlineCreditTip());
            factory.put(m, "onlineCreditDiscountAmount", getOnlineCreditDiscountAmount());
            factory.put(m, "playCardSubTotal", getPlayCardSubTotal());
            factory.put(m, "playCardGratuity", getPlayCardGratuity());
            factory.put(m, "playCardTip", getPlayCardTip());
            factory.put(m, "nosherSubTotal", getNosherSubTotal());
            factory.put(m, "nosherGratuity", getNosherGratuity());
            factory.put(m, "nosherTip", getNosherTip());
            factory.put(m, "otherSubTotal", getOtherSubTotal());
            factory.put(m, "otherGratuity", getOtherGratuity());
            factory.put(m, "otherTip", getOtherTip());
            factory.put(m, "gratuityTaxAmount", getGratuityTaxAmount());
            factory.put(m, "deliveryCharges", getDeliveryCharges());
            factory.put(m, "calculatedCashOutAmount", getCalculatedCashOutAmount());

            return m;
        }

        public long getCashSubTotal() {
            return cashSubTotal;
        }

        public void setCashSubTotal(long cashSubTotal) {
            this.cashSubTotal = cashSubTotal;
        }

        public long getCashGratuity() {
            return cashGratuity;
        }

        public void setCashGratuity(long cashGratuity) {
            this.cashGratuity = cashGratuity;
        }

        public long getCashGratuityInCashDrawer() {
            return cashGratuityInCashDrawer;
        }

        public void setCashGratuityInCashDrawer(long cashGratuityInCashDrawer) {
            this.cashGratuityInCashDrawer = cashGratuityInCashDrawer;
        }

        public long getCashTip() {
            return cashTip;
        }

        public void setCashTip(long cashTip) {
            this.cashTip = cashTip;
        }

        public long getCashTipInCashDrawer() {
            return cashTipInCashDrawer;
        }

        public void setCashTipInCashDrawer(long cashTipInCashDrawer) {
            this.cashTipInCashDrawer = cashTipInCashDrawer;
        }

        public long getNonCashSubTotal() {
            return nonCashSubTotal;
        }

        public void setNonCashSubTotal(long nonCashSubTotal) {
            this.nonCashSubTotal = nonCashSubTotal;
        }

        public long getNonCashSurcharge() {
            return nonCashSurcharge;
        }

        public void setNonCashSurcharge(long nonCashSurcharge) {
            this.nonCashSurcharge = nonCashSurcharge;
        }

        public long getNonCashGratuity() {
            return nonCashGratuity;
        }

        public void setNonCashGratuity(long nonCashGratuity) {
            this.nonCashGratuity = nonCashGratuity;
        }

        public long getNonCashTip() {
            return nonCashTip;
        }

        public void setNonCashTip(long nonCashTip) {
            this.nonCashTip = nonCashTip;
        }

        public long getNonCashDiscountAmount() {
            return nonCashDiscountAmount;
        }

        public void setNonCashDiscountAmount(long nonCashDiscountAmount) {
            this.nonCashDiscountAmount = nonCashDiscountAmount;
        }

        public long getCreditSubTotal() {
            return creditSubTotal;
        }

        public void setCreditSubTotal(long creditSubTotal) {
            this.creditSubTotal = creditSubTotal;
        }

        public long getCreditSurcharge() {
            return creditSurcharge;
        }

        public void setCreditSurcharge(long creditSurcharge) {
            this.creditSurcharge = creditSurcharge;
        }

        public long getCreditGratuity() {
            return creditGratuity;
        }

        public void setCreditGratuity(long creditGratuity) {
            this.creditGratuity = creditGratuity;
        }

        public long getCreditTip() {
            return creditTip;
        }

        public void setCreditTip(long creditTip) {
            this.creditTip = creditTip;
        }

        public long getCreditDiscountAmount() {
            return creditDiscountAmount;
        }

        public void setCreditDiscountAmount(long creditDiscountAmount) {
            this.creditDiscountAmount = creditDiscountAmount;
        }

        public long getExtCreditSubTotal() {
            return extCreditSubTotal;
        }

        public void setExtCreditSubTotal(long extCreditSubTotal) {
            this.extCreditSubTotal = extCreditSubTotal;
        }

        public long getExtCreditSurcharge() {
            return extCreditSurcharge;
        }

        public void setExtCreditSurcharge(long extCreditSurcharge) {
            this.extCreditSurcharge = extCreditSurcharge;
        }

        public long getExtCreditGratuity() {
            return extCreditGratuity;
        }

        public void setExtCreditGratuity(long extCreditGratuity) {
            this.extCreditGratuity = extCreditGratuity;
        }

        public long getExtCreditTip() {
            return extCreditTip;
        }

        public void setExtCreditTip(long extCreditTip) {
            this.extCreditTip = extCreditTip;
        }

        public long getExtCreditDiscountAmount() {
            return extCreditDiscountAmount;
        }

        public void setExtCreditDiscountAmount(long extCreditDiscountAmount) {
            this.extCreditDiscountAmount = extCreditDiscountAmount;
        }

        public long getDebitSubTotal() {
            return debitSubTotal;
        }

        public void setDebitSubTotal(long debitSubTotal) {
            this.debitSubTotal = debitSubTotal;
        }

        public long getDebitGratuity() {
            return debitGratuity;
        }

        public void setDebitGratuity(long debitGratuity) {
            this.debitGratuity = debitGratuity;
        }

        public long getDebitTip() {
            return debitTip;
        }

        public void setDebitTip(long debitTip) {
            this.debitTip = debitTip;
        }

    }


}
