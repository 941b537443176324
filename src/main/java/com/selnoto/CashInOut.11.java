package com.selnoto;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.SerializableAdapter;
import java.util.TreeMap;

/**
 * Carries one CashInOutTotals. The static divideByKey on this class is the helper the nested
 * totals call to split each single amount.
 */
public class CashInOut extends SerializableAdapter {
    /**
     * Created with the object, so totals is non-null on a fresh instance and callers can read its
     * fields without a null check.
     */
    protected CashInOutTotals totals = new CashInOutTotals();
    
    /**
     * Per-payment-type amounts, all held as long and starting at zero. Each type has its own
     * subtotal, gratuity and tip. Some also carry a surcharge or discount amount, and cash adds
     * cashGratuityInCashDrawer and cashTipInCashDrawer. gratuityTaxAmount and deliveryCharges
     * belong to no payment type. A new field has to be added to divideByKey, to equals and to
     * exactly one reset method to be split, compared and cleared like the rest.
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
        protected long nosherSubTotal = 0L;
        protected long nosherGratuity = 0L;
        protected long nosherTip = 0L;
        protected long otherSubTotal = 0;
        protected long otherGratuity = 0;
        protected long otherTip = 0;
        protected long gratuityTaxAmount = 0;
        protected long deliveryCharges = 0;
        
        /**
         * Splits every amount in totals across the keys of keys and returns a new instance holding
         * only the share for key. Each field goes through its own split call, so one field's
         * shares never depend on another's. No setter is called on totals, so the input is left as
         * it was. Getting the shares for several keys takes one call per key, and each call redoes
         * all 62 splits. A field without a line here keeps its default of zero in the result.
         */
        public static CashInOutTotals divideByKey(CashInOutTotals totals, TreeMap<? extends Object, Long> keys, Object key) {
            CashInOutTotals t = new CashInOutTotals();
            // The split result is read back by key as a plain object, which is why the cast is
            // needed. Whatever it holds for key, including null if it has no entry for that key,
            // goes straight to the setter with no fallback to zero.
            t.setCashSubTotal((Long) CashInOut.divideByKey(keys, totals.getCashSubTotal()).get(key));
            t.setCashGratuity((Long) CashInOut.divideByKey(keys, totals.getCashGratuity()).get(key));
            t.setCashGratuityInCashDrawer((Long) CashInOut.divideByKey(keys, totals.getCashGratuityInCashDrawer()).get(key));
            t.setCashTip((Long) CashInOut.divideByKey(keys, totals.getCashTip()).get(key));
            t.setCashTipInCashDrawer((Long) CashInOut.divideByKey(keys, totals.getCashTipInCashDrawer()).get(key));
            t.setNonCashSubTotal((Long) CashInOut.divideByKey(keys, totals.getNonCashSubTotal()).get(key));
            t.setNonCashSurcharge((Long) CashInOut.divideByKey(keys, totals.getNonCashSurcharge()).get(key));
            t.setNonCashGratuity((Long) CashInOut.divideByKey(keys, totals.getNonCashGratuity()).get(key));
            t.setNonCashTip((Long) CashInOut.divideByKey(keys, totals.getNonCashTip()).get(key));
            t.setNonCashDiscountAmount((Long) CashInOut.divideByKey(keys, totals.getNonCashDiscountAmount()).get(key));
            t.setCreditSubTotal((Long) CashInOut.divideByKey(keys, totals.getCreditSubTotal()).get(key));
            t.setCreditSurcharge((Long) CashInOut.divideByKey(keys, totals.getCreditSurcharge()).get(key));
            t.setCreditGratuity((Long) CashInOut.divideByKey(keys, totals.getCreditGratuity()).get(key));
            t.setCreditTip((Long) CashInOut.divideByKey(keys, totals.getCreditTip()).get(key));
            t.setCreditDiscountAmount((Long) CashInOut.divideByKey(keys, totals.getCreditDiscountAmount()).get(key));
            t.setExtCreditSubTotal((Long) CashInOut.divideByKey(keys, totals.getExtCreditSubTotal()).get(key));
            t.setExtCreditSurcharge((Long) CashInOut.divideByKey(keys, totals.getExtCreditSurcharge()).get(key));
            t.setExtCreditGratuity((Long) CashInOut.divideByKey(keys, totals.getExtCreditGratuity()).get(key));
            t.setExtCreditTip((Long) CashInOut.divideByKey(keys, totals.getExtCreditTip()).get(key));
            t.setExtCreditDiscountAmount((Long) CashInOut.divideByKey(keys, totals.getExtCreditDiscountAmount()).get(key));
            t.setDebitSubTotal((Long) CashInOut.divideByKey(keys, totals.getDebitSubTotal()).get(key));
            t.setDebitGratuity((Long) CashInOut.divideByKey(keys, totals.getDebitGratuity()).get(key));
            t.setDebitTip((Long) CashInOut.divideByKey(keys, totals.getDebitTip()).get(key));
            t.setDebitDiscountAmount((Long) CashInOut.divideByKey(keys, totals.getDebitDiscountAmount()).get(key));
            t.setExtDebitSubTotal((Long) CashInOut.divideByKey(keys, totals.getExtDebitSubTotal()).get(key));
            t.setExtDebitGratuity((Long) CashInOut.divideByKey(keys, totals.getExtDebitGratuity()).get(key));
            t.setExtDebitTip((Long) CashInOut.divideByKey(keys, totals.getExtDebitTip()).get(key));
            t.setExtDebitDiscountAmount((Long) CashInOut.divideByKey(keys, totals.getExtDebitDiscountAmount()).get(key));
            t.setCouponSubTotal((Long) CashInOut.divideByKey(keys, totals.getCouponSubTotal()).get(key));
            t.setCouponGratuity((Long) CashInOut.divideByKey(keys, totals.getCouponGratuity()).get(key));
            t.setCouponTip((Long) CashInOut.divideByKey(keys, totals.getCouponTip()).get(key));
            t.setCheckSubTotal((Long) CashInOut.divideByKey(keys, totals.getCheckSubTotal()).get(key));
            t.setCheckGratuity((Long) CashInOut.divideByKey(keys, totals.getCheckGratuity()).get(key));
            t.setCheckTip((Long) CashInOut.divideByKey(keys, totals.getCheckTip()).get(key));
            t.setGiftSubTotal((Long) CashInOut.divideByKey(keys, totals.getGiftSubTotal()).get(key));
            t.setGiftGratuity((Long) CashInOut.divideByKey(keys, totals.getGiftGratuity()).get(key));
            t.setGiftTip((Long) CashInOut.divideByKey(keys, totals.getGiftTip()).get(key));
            t.setExtGiftSubTotal((Long) CashInOut.divideByKey(keys, totals.getExtGiftSubTotal()).get(key));
            t.setExtGiftGratuity((Long) CashInOut.divideByKey(keys, totals.getExtGiftGratuity()).get(key));
            t.setExtGiftTip((Long) CashInOut.divideByKey(keys, totals.getExtGiftTip()).get(key));
            t.setBillSubTotal((Long) CashInOut.divideByKey(keys, totals.getBillSubTotal()).get(key));
            t.setBillGratuity((Long) CashInOut.divideByKey(keys, totals.getBillGratuity()).get(key));
            t.setBillTip((Long) CashInOut.divideByKey(keys, totals.getBillTip()).get(key));
            t.setRoomChargeSubTotal((Long) CashInOut.divideByKey(keys, totals.getRoomChargeSubTotal()).get(key));
            t.setRoomChargeGratuity((Long) CashInOut.divideByKey(keys, totals.getRoomChargeGratuity()).get(key));
            t.setRoomChargeTip((Long) CashInOut.divideByKey(keys, totals.getRoomChargeTip()).get(key));
            t.setOnlineCreditSubTotal((Long) CashInOut.divideByKey(keys, totals.getOnlineCreditSubTotal()).get(key));
            t.setOnlineCreditSurcharge((Long) CashInOut.divideByKey(keys, totals.getOnlineCreditSurcharge()).get(key));
            t.setOnlineCreditGratuity((Long) CashInOut.divideByKey(keys, totals.getOnlineCreditGratuity()).get(key));
            t.setOnlineCreditTip((Long) CashInOut.divideByKey(keys, totals.getOnlineCreditTip()).get(key));
            t.setOnlineCreditDiscountAmount((Long) CashInOut.divideByKey(keys, totals.getOnlineCreditDiscountAmount()).get(key));
            t.setPlayCardSubTotal((Long) CashInOut.divideByKey(keys, totals.getPlayCardSubTotal()).get(key));
            t.setPlayCardGratuity((Long) CashInOut.divideByKey(keys, totals.getPlayCardGratuity()).get(key));
            t.setPlayCardTip((Long) CashInOut.divideByKey(keys, totals.getPlayCardTip()).get(key));
            t.setNosherSubTotal((Long) CashInOut.divideByKey(keys, totals.getNosherSubTotal()).get(key));
            t.setNosherGratuity((Long) CashInOut.divideByKey(keys, totals.getNosherGratuity()).get(key));
            t.setNosherTip((Long) CashInOut.divideByKey(keys, totals.getNosherTip()).get(key));
            t.setOtherSubTotal((Long) CashInOut.divideByKey(keys, totals.getOtherSubTotal()).get(key));
            t.setOtherGratuity((Long) CashInOut.divideByKey(keys, totals.getOtherGratuity()).get(key));
            t.setOtherTip((Long) CashInOut.divideByKey(keys, totals.getOtherTip()).get(key));
            t.setGratuityTaxAmount((Long) CashInOut.divideByKey(keys, totals.getGratuityTaxAmount()).get(key));
            t.setDeliveryCharges((Long) CashInOut.divideByKey(keys, totals.getDeliveryCharges()).get(key));
            return t;
        }
        
        /**
         * Zeroes only the subtotals and surcharges. Gratuities, tips, discount amounts,
         * gratuityTaxAmount and deliveryCharges keep their values; resetTipAndGratuity clears
         * those.
         */
        public static void resetSubTotalsAndSurcharges(CashInOutTotals totals) {
            totals.setCashSubTotal(0l);
            totals.setNonCashSubTotal(0l);
            // Only nonCash, credit, extCredit and onlineCredit have a surcharge field, so those
            // four are the only surcharges cleared here.
            totals.setNonCashSurcharge(0l);
            totals.setCreditSubTotal(0l);
            totals.setCreditSurcharge(0l);
            totals.setExtCreditSubTotal(0l);
            totals.setExtCreditSurcharge(0l);
            totals.setDebitSubTotal(0l);
            totals.setExtDebitSubTotal(0l);
            totals.setCouponSubTotal(0l);
            totals.setCheckSubTotal(0l);
            totals.setGiftSubTotal(0l);
            totals.setExtGiftSubTotal(0l);
            totals.setBillSubTotal(0l);
            totals.setRoomChargeSubTotal(0l);
            totals.setOnlineCreditSubTotal(0l);
            totals.setOnlineCreditSurcharge(0l);
            totals.setPlayCardSubTotal(0l);
            totals.setNosherSubTotal(0l);
            totals.setOtherSubTotal(0l);        
        }
        
        /**
         * Despite the name, this also zeroes every discount amount, gratuityTaxAmount and
         * deliveryCharges. Between them, this method and resetSubTotalsAndSurcharges zero each of
         * the 62 fields exactly once. A new field must go into one of the two lists, or it
         * survives both resets.
         */
        public static void resetTipAndGratuity(CashInOutTotals totals) {
            totals.setCashGratuity(0l);
            totals.setCashGratuityInCashDrawer(0l);
            totals.setCashTip(0l);
            totals.setCashTipInCashDrawer(0l);
            totals.setNonCashGratuity(0l);
            totals.setNonCashTip(0l);
            totals.setNonCashDiscountAmount(0l);
            totals.setCreditGratuity(0l);
            totals.setCreditTip(0l);
            totals.setCreditDiscountAmount(0l);
            totals.setExtCreditGratuity(0l);
            totals.setExtCreditTip(0l);
            totals.setExtCreditDiscountAmount(0l);
            totals.setDebitGratuity(0l);
            totals.setDebitTip(0l);
            totals.setDebitDiscountAmount(0l);
            totals.setExtDebitGratuity(0l);
            totals.setExtDebitTip(0l);
            totals.setExtDebitDiscountAmount(0l);
            totals.setCouponGratuity(0l);
            totals.setCouponTip(0l);
            totals.setCheckGratuity(0l);
            totals.setCheckTip(0l);
            totals.setGiftGratuity(0l);
            totals.setGiftTip(0l);
            totals.setExtGiftGratuity(0l);
            totals.setExtGiftTip(0l);
            totals.setBillGratuity(0l);
            totals.setBillTip(0l);
            totals.setRoomChargeGratuity(0l);
            totals.setRoomChargeTip(0l);
            totals.setOnlineCreditGratuity(0l);
            totals.setOnlineCreditTip(0l);
            totals.setOnlineCreditDiscountAmount(0l);
            totals.setPlayCardGratuity(0l);
            totals.setPlayCardTip(0l);
            totals.setNosherGratuity(0l);
            totals.setNosherTip(0l);
            totals.setOtherGratuity(0l);
            totals.setOtherTip(0l);
            totals.setGratuityTaxAmount(0l);
            totals.setDeliveryCharges(0l);
        }
        
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            // A null argument fails instanceof, so equals(null) returns false. A subclass instance
            // passes this check and can equal a plain CashInOutTotals when all fields match.
            if (!(object instanceof CashInOutTotals)) {
                return false;
            }
            CashInOutTotals that = (CashInOutTotals) object;
            // Every field must match for two instances to be equal. A field left out of this chain
            // would let totals that differ only in that field compare equal.
            return this.cashSubTotal == that.cashSubTotal
                    && this.cashGratuity == that.cashGratuity
                    && this.cashGratuityInCashDrawer == that.cashGratuityInCashDrawer
                    && this.cashTip == that.cashTip
                    && this.cashTipInCashDrawer == that.cashTipInCashDrawer
                    &&this.nonCashSubTotal == that.nonCashSubTotal
                    && this.nonCashSurcharge == that.nonCashSurcharge
                    && this.nonCashGratuity == that.nonCashGratuity
                    && this.nonCashTip == that.nonCashTip
                    && this.nonCashDiscountAmount == that.nonCashDiscountAmount
                    && this.creditSubTotal == that.creditSubTotal
                    && this.creditSurcharge == that.creditSurcharge
                    && this.creditGratuity == that.creditGratuity
                    && this.creditTip == that.creditTip
                    && this.creditDiscountAmount == that.creditDiscountAmount
                    && this.extCreditSubTotal == that.extCreditSubTotal
                    && this.extCreditSurcharge == that.extCreditSurcharge
                    && this.extCreditGratuity == that.extCreditGratuity
                    && this.extCreditTip == that.extCreditTip
                    && this.extCreditDiscountAmount == that.extCreditDiscountAmount
                    && this.debitSubTotal == that.debitSubTotal
                    && this.debitGratuity == that.debitGratuity
                    && this.debitTip == that.debitTip
                    && this.debitDiscountAmount == that.debitDiscountAmount
                    && this.extDebitSubTotal == that.extDebitSubTotal
                    && this.extDebitGratuity == that.extDebitGratuity
                    && this.extDebitTip == that.extDebitTip
                    && this.extDebitDiscountAmount == that.extDebitDiscountAmount
                    && this.couponSubTotal == that.couponSubTotal
                    && this.couponGratuity == that.couponGratuity
                    && this.couponTip == that.couponTip
                    && this.checkSubTotal == that.checkSubTotal
                    && this.checkGratuity == that.checkGratuity
                    && this.checkTip == that.checkTip
                    && this.giftSubTotal == that.giftSubTotal
                    && this.giftGratuity == that.giftGratuity
                    && this.giftTip == that.giftTip
                    && this.extGiftSubTotal == that.extGiftSubTotal
                    && this.extGiftGratuity == that.extGiftGratuity
                    && this.extGiftTip == that.extGiftTip
                    && this.billSubTotal == that.billSubTotal
                    && this.billGratuity == that.billGratuity
                    && this.billTip == that.billTip
                    && this.roomChargeSubTotal == that.roomChargeSubTotal
                    && this.roomChargeGratuity == that.roomChargeGratuity
                    && this.roomChargeTip == that.roomChargeTip
                    && this.onlineCreditSubTotal == that.onlineCreditSubTotal
                    && this.onlineCreditSurcharge == that.onlineCreditSurcharge
                    && this.onlineCreditGratuity == that.onlineCreditGratuity
                    && this.onlineCreditTip == that.onlineCreditTip
                    && this.onlineCreditDiscountAmount == that.onlineCreditDiscountAmount
                    && this.playCardSubTotal == that.playCardSubTotal
                    && this.playCardGratuity == that.playCardGratuity
                    && this.playCardTip == that.playCardTip
                    && this.nosherSubTotal == that.nosherSubTotal
                    && this.nosherGratuity == that.nosherGratuity
                    && this.nosherTip == that.nosherTip
                    && this.otherSubTotal == that.otherSubTotal
                    && this.otherGratuity == that.otherGratuity
                    && this.otherTip == that.otherTip
                    && this.gratuityTaxAmount == that.gratuityTaxAmount
                    && this.deliveryCharges == that.deliveryCharges;
        }
    }

}
