package com.selnoto;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.SerializableAdapter;

public class CashInOut extends SerializableAdapter {


    /**
     * Per-tender totals, each split into subtotal, gratuity and tip, with surcharge and discount
     * only where the tender has them. Instances are combined through plus and minus, which always
     * build a fresh object and never change either operand.
     */
    public static class CashInOutTotals extends MappableAdapter {

        /**
         * Every field starts at 0, so a new instance is neutral for plus and minus. x.plus(new
         * CashInOutTotals()) matches x in every field except calculatedCashOutAmount.
         */
        protected long cashSubTotal = 0;
        protected long cashGratuity = 0;
        /**
         * This is kept apart from cashGratuity because plus and minus gate it by
         * includeCashDrawer, while cashGratuity follows includeCash. The same split applies to
         * cashTip and cashTipInCashDrawer.
         */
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
         * Neither plus nor minus reads or sets this field, so any result of them holds 0 here,
         * whatever the operands held.
         */
        protected long calculatedCashOutAmount = 0;

        public long getDebitDiscountAmount() {
            return debitDiscountAmount;
        }

        public void setDebitDiscountAmount(long debitDiscountAmount) {
            this.debitDiscountAmount = debitDiscountAmount;
        }

        public long getExtDebitSubTotal() {
            return extDebitSubTotal;
        }

        public void setExtDebitSubTotal(long extDebitSubTotal) {
            this.extDebitSubTotal = extDebitSubTotal;
        }

        public long getExtDebitGratuity() {
            return extDebitGratuity;
        }

        public void setExtDebitGratuity(long extDebitGratuity) {
            this.extDebitGratuity = extDebitGratuity;
        }

        public long getExtDebitTip() {
            return extDebitTip;
        }

        public void setExtDebitTip(long extDebitTip) {
            this.extDebitTip = extDebitTip;
        }

        public long getExtDebitDiscountAmount() {
            return extDebitDiscountAmount;
        }

        public void setExtDebitDiscountAmount(long extDebitDiscountAmount) {
            this.extDebitDiscountAmount = extDebitDiscountAmount;
        }

        public long getCouponSubTotal() {
            return couponSubTotal;
        }

        public void setCouponSubTotal(long couponSubTotal) {
            this.couponSubTotal = couponSubTotal;
        }

        public long getCouponGratuity() {
            return couponGratuity;
        }

        public void setCouponGratuity(long couponGratuity) {
            this.couponGratuity = couponGratuity;
        }

        public long getCouponTip() {
            return couponTip;
        }

        public void setCouponTip(long couponTip) {
            this.couponTip = couponTip;
        }

        public long getCheckSubTotal() {
            return checkSubTotal;
        }

        public void setCheckSubTotal(long checkSubTotal) {
            this.checkSubTotal = checkSubTotal;
        }

        public long getCheckGratuity() {
            return checkGratuity;
        }

        public void setCheckGratuity(long checkGratuity) {
            this.checkGratuity = checkGratuity;
        }

        public long getCheckTip() {
            return checkTip;
        }

        public void setCheckTip(long checkTip) {
            this.checkTip = checkTip;
        }

        public long getGiftSubTotal() {
            return giftSubTotal;
        }

        public void setGiftSubTotal(long giftSubTotal) {
            this.giftSubTotal = giftSubTotal;
        }

        public long getGiftGratuity() {
            return giftGratuity;
        }

        public void setGiftGratuity(long giftGratuity) {
            this.giftGratuity = giftGratuity;
        }

        public long getGiftTip() {
            return giftTip;
        }

        public void setGiftTip(long giftTip) {
            this.giftTip = giftTip;
        }

        public long getExtGiftSubTotal() {
            return extGiftSubTotal;
        }

        public void setExtGiftSubTotal(long extGiftSubTotal) {
            this.extGiftSubTotal = extGiftSubTotal;
        }

        public long getExtGiftGratuity() {
            return extGiftGratuity;
        }

        public void setExtGiftGratuity(long extGiftGratuity) {
            this.extGiftGratuity = extGiftGratuity;
        }

        public long getExtGiftTip() {
            return extGiftTip;
        }

        public void setExtGiftTip(long extGiftTip) {
            this.extGiftTip = extGiftTip;
        }

        public long getBillSubTotal() {
            return billSubTotal;
        }

        public void setBillSubTotal(long billSubTotal) {
            this.billSubTotal = billSubTotal;
        }

        public long getBillGratuity() {
            return billGratuity;
        }

        public void setBillGratuity(long billGratuity) {
            this.billGratuity = billGratuity;
        }

        public long getBillTip() {
            return billTip;
        }

        public void setBillTip(long billTip) {
            this.billTip = billTip;
        }

        public long getRoomChargeSubTotal() {
            return roomChargeSubTotal;
        }

        public void setRoomChargeSubTotal(long roomChargeSubTotal) {
            this.roomChargeSubTotal = roomChargeSubTotal;
        }

        public long getRoomChargeGratuity() {
            return roomChargeGratuity;
        }

        public void setRoomChargeGratuity(long roomChargeGratuity) {
            this.roomChargeGratuity = roomChargeGratuity;
        }

        public long getRoomChargeTip() {
            return roomChargeTip;
        }

        public void setRoomChargeTip(long roomChargeTip) {
            this.roomChargeTip = roomChargeTip;
        }

        public long getOnlineCreditSubTotal() {
            return onlineCreditSubTotal;
        }

        public void setOnlineCreditSubTotal(long onlineCreditSubTotal) {
            this.onlineCreditSubTotal = onlineCreditSubTotal;
        }

        public long getOnlineCreditSurcharge() {
            return onlineCreditSurcharge;
        }

        public void setOnlineCreditSurcharge(long onlineCreditSurcharge) {
            this.onlineCreditSurcharge = onlineCreditSurcharge;
        }

        public long getOnlineCreditGratuity() {
            return onlineCreditGratuity;
        }

        public void setOnlineCreditGratuity(long onlineCreditGratuity) {
            this.onlineCreditGratuity = onlineCreditGratuity;
        }

        public long getOnlineCreditTip() {
            return onlineCreditTip;
        }

        public void setOnlineCreditTip(long onlineCreditTip) {
            this.onlineCreditTip = onlineCreditTip;
        }

        public long getOnlineCreditDiscountAmount() {
            return onlineCreditDiscountAmount;
        }

        public void setOnlineCreditDiscountAmount(long onlineCreditDiscountAmount) {
            this.onlineCreditDiscountAmount = onlineCreditDiscountAmount;
        }

        public long getPlayCardSubTotal() {
            return playCardSubTotal;
        }

        public void setPlayCardSubTotal(long playCardSubTotal) {
            this.playCardSubTotal = playCardSubTotal;
        }

        public long getPlayCardGratuity() {
            return playCardGratuity;
        }

        public void setPlayCardGratuity(long playCardGratuity) {
            this.playCardGratuity = playCardGratuity;
        }

        public long getPlayCardTip() {
            return playCardTip;
        }

        public void setPlayCardTip(long playCardTip) {
            this.playCardTip = playCardTip;
        }

        public long getNosherSubTotal() {
            return nosherSubTotal;
        }

        /**
         * Unlike the other setters, the nosher setters take a boxed Long and store 0 for null, so
         * a missing value reads back as 0 from the getter.
         */
        public void setNosherSubTotal(Long nosherSubTotal) {
            this.nosherSubTotal = nosherSubTotal == null ? 0 : nosherSubTotal;
        }

        public long getNosherGratuity() {
            return nosherGratuity;
        }

        public void setNosherGratuity(Long nosherGratuity) {
            this.nosherGratuity = nosherGratuity == null ? 0 : nosherGratuity;
        }

        public long getNosherTip() {
            return nosherTip;
        }

        public void setNosherTip(Long nosherTip) {
            this.nosherTip = nosherTip == null ? 0 : nosherTip;
        }

        public long getOtherSubTotal() {
            return otherSubTotal;
        }

        public void setOtherSubTotal(long otherSubTotal) {
            this.otherSubTotal = otherSubTotal;
        }

        public long getOtherGratuity() {
            return otherGratuity;
        }

        public void setOtherGratuity(long otherGratuity) {
            this.otherGratuity = otherGratuity;
        }

        public long getOtherTip() {
            return otherTip;
        }

        public void setOtherTip(long otherTip) {
            this.otherTip = otherTip;
        }

        public long getGratuityTaxAmount() {
            return gratuityTaxAmount;
        }

        public void setGratuityTaxAmount(long gratuityTaxAmount) {
            this.gratuityTaxAmount = gratuityTaxAmount;
        }

        public long getDeliveryCharges() {
            return deliveryCharges;
        }

        public void setDeliveryCharges(long deliveryCharges) {
            this.deliveryCharges = deliveryCharges;
        }

        public long getCalculatedCashOutAmount() {
            return calculatedCashOutAmount;
        }

        public void setCalculatedCashOutAmount(long calculatedCashOutAmount) {
            this.calculatedCashOutAmount = calculatedCashOutAmount;
        }

        /**
         * The default form passes both flags as true, so the cash and in-drawer fields of t are
         * subtracted like all the rest.
         */
        public CashInOutTotals minus(CashInOutTotals t) {
            return minus(t, true, true); // Normal; include this in totals
        }


        /**
         * Returns a new object holding this minus t, field by field. The flags gate only the cash
         * fields: includeCash covers cash subtotal, gratuity and tip, and includeCashDrawer covers
         * the two in-drawer amounts. t must not be null, because its non-cash getters are called
         * whatever the flags say.
         */
        public CashInOutTotals minus(CashInOutTotals t, boolean includeCash, boolean includeCashDrawer) {
            CashInOutTotals c = new CashInOutTotals();
            // With includeCash false, the cash value of this passes through unchanged. For
            // example, 500 minus a t holding 200 gives 500, and gives 300 only when includeCash is
            // true.
            c.setCashSubTotal(cashSubTotal - (includeCash ? t.getCashSubTotal() : 0));
            c.setCashGratuity(cashGratuity - (includeCash ? t.getCashGratuity() : 0));
            // The in-drawer amounts follow includeCashDrawer rather than includeCash. A caller can
            // therefore leave out the cash sale figures of t yet still net out its drawer amounts,
            // or the reverse.
            c.setCashGratuityInCashDrawer(cashGratuityInCashDrawer - (includeCashDrawer ? t.getCashGratuityInCashDrawer() : 0));
            c.setCashTip(cashTip - (includeCash ? t.getCashTip() : 0));
            c.setCashTipInCashDrawer(cashTipInCashDrawer - (includeCashDrawer ? t.getCashTipInCashDrawer() : 0));
            // From here on every field is subtracted without condition. A result can go negative
            // when t holds more than this, and long arithmetic wraps on overflow without raising
            // an error.
            c.setNonCashSubTotal(nonCashSubTotal - t.getNonCashSubTotal());
            c.setNonCashSurcharge(nonCashSurcharge - t.getNonCashSurcharge());
            c.setNonCashGratuity(nonCashGratuity - t.getNonCashGratuity());
            c.setNonCashTip(nonCashTip - t.getNonCashTip());
            c.setNonCashDiscountAmount(nonCashDiscountAmount - t.getNonCashDiscountAmount());
            c.setCreditSubTotal(creditSubTotal - t.getCreditSubTotal());
            c.setCreditSurcharge(creditSurcharge - t.getCreditSurcharge());
            c.setCreditGratuity(creditGratuity - t.getCreditGratuity());
            c.setCreditTip(creditTip - t.getCreditTip());
            c.setCreditDiscountAmount(creditDiscountAmount - t.getCreditDiscountAmount());
            c.setExtCreditSubTotal(extCreditSubTotal - t.getExtCreditSubTotal());
            c.setExtCreditSurcharge(extCreditSurcharge - t.getExtCreditSurcharge());
            c.setExtCreditGratuity(extCreditGratuity - t.getExtCreditGratuity());
            c.setExtCreditTip(extCreditTip - t.getExtCreditTip());
            c.setExtCreditDiscountAmount(extCreditDiscountAmount - t.getExtCreditDiscountAmount());
            c.setDebitSubTotal(debitSubTotal - t.getDebitSubTotal());
            c.setDebitGratuity(debitGratuity - t.getDebitGratuity());
            c.setDebitTip(debitTip - t.getDebitTip());
            c.setDebitDiscountAmount(debitDiscountAmount - t.getDebitDiscountAmount());
            c.setExtDebitSubTotal(extDebitSubTotal - t.getExtDebitSubTotal());
            c.setExtDebitGratuity(extDebitGratuity - t.getExtDebitGratuity());
            c.setExtDebitTip(extDebitTip - t.getExtDebitTip());
            c.setExtDebitDiscountAmount(extDebitDiscountAmount - t.getExtDebitDiscountAmount());
            c.setCouponSubTotal(couponSubTotal - t.getCouponSubTotal());
            c.setCouponGratuity(couponGratuity - t.getCouponGratuity());
            c.setCouponTip(couponTip - t.getCouponTip());
            c.setCheckSubTotal(checkSubTotal - t.getCheckSubTotal());
            c.setCheckGratuity(checkGratuity - t.getCheckGratuity());
            c.setCheckTip(checkTip - t.getCheckTip());
            c.setGiftSubTotal(giftSubTotal - t.getGiftSubTotal());
            c.setGiftGratuity(giftGratuity - t.getGiftGratuity());
            c.setGiftTip(giftTip - t.getGiftTip());
            c.setExtGiftSubTotal(extGiftSubTotal - t.getExtGiftSubTotal());
            c.setExtGiftGratuity(extGiftGratuity - t.getExtGiftGratuity());
            c.setExtGiftTip(extGiftTip - t.getExtGiftTip());
            c.setBillSubTotal(billSubTotal - t.getBillSubTotal());
            c.setBillGratuity(billGratuity - t.getBillGratuity());
            c.setBillTip(billTip - t.getBillTip());
            c.setRoomChargeSubTotal(roomChargeSubTotal - t.getRoomChargeSubTotal());
            c.setRoomChargeGratuity(roomChargeGratuity - t.getRoomChargeGratuity());
            c.setRoomChargeTip(roomChargeTip - t.getRoomChargeTip());
            c.setOnlineCreditSubTotal(onlineCreditSubTotal - t.getOnlineCreditSubTotal());
            c.setOnlineCreditSurcharge(onlineCreditSurcharge - t.getOnlineCreditSurcharge());
            c.setOnlineCreditGratuity(onlineCreditGratuity - t.getOnlineCreditGratuity());
            c.setOnlineCreditTip(onlineCreditTip - t.getOnlineCreditTip());
            c.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount - t.getOnlineCreditDiscountAmount());
            c.setPlayCardSubTotal(playCardSubTotal - t.getPlayCardSubTotal());
            c.setPlayCardGratuity(playCardGratuity - t.getPlayCardGratuity());
            c.setPlayCardTip(playCardTip - t.getPlayCardTip());
            // The long difference is autoboxed into the Long parameter, so the null-to-zero branch
            // of the nosher setters never applies on this path.
            c.setNosherSubTotal(nosherSubTotal - t.getNosherSubTotal());
            c.setNosherGratuity(nosherGratuity - t.getNosherGratuity());
            c.setNosherTip(nosherTip - t.getNosherTip());
            c.setOtherSubTotal(otherSubTotal - t.getOtherSubTotal());
            c.setOtherGratuity(otherGratuity - t.getOtherGratuity());
            c.setOtherTip(otherTip - t.getOtherTip());
            c.setGratuityTaxAmount(gratuityTaxAmount - t.getGratuityTaxAmount());
            c.setDeliveryCharges(deliveryCharges - t.getDeliveryCharges());
            // calculatedCashOutAmount is neither copied nor subtracted, so the returned object
            // carries 0 for it.
            return c;
        }

        /**
         * The default form passes both flags as true, so the cash and in-drawer fields of t are
         * added like all the rest.
         */
        public CashInOutTotals plus(CashInOutTotals t) {
            return plus(t, true, true); // Normal include this in totals
        }
        
        /**
         * This mirrors minus: it returns a new object holding this plus t, and leaves both
         * operands as they were. includeCash gates the cash subtotal, gratuity and tip, and
         * includeCashDrawer gates the two in-drawer amounts. t must not be null whatever the flags
         * are.
         */
        public CashInOutTotals plus(CashInOutTotals t, boolean includeCash, boolean includeCashDrawer) {
            CashInOutTotals c = new CashInOutTotals();
            // With includeCash false, the cash value of this is kept as is. For example, 500 plus
            // a t holding 200 stays 500, and becomes 700 only when includeCash is true.
            c.setCashSubTotal(cashSubTotal + (includeCash ? t.getCashSubTotal() : 0));
            c.setCashGratuity(cashGratuity + (includeCash ? t.getCashGratuity() : 0));
            // The in-drawer amounts are added only when includeCashDrawer is true, independently
            // of includeCash.
            c.setCashGratuityInCashDrawer(cashGratuityInCashDrawer + (includeCashDrawer ? t.getCashGratuityInCashDrawer() : 0));
            c.setCashTip(cashTip + (includeCash ? t.getCashTip() : 0));
            c.setCashTipInCashDrawer(cashTipInCashDrawer + (includeCashDrawer ? t.getCashTipInCashDrawer() : 0));
            // All non-cash fields are added without condition. A sum past the long range wraps
            // silently.
            c.setNonCashSubTotal(nonCashSubTotal + t.getNonCashSubTotal());
            c.setNonCashSurcharge(nonCashSurcharge + t.getNonCashSurcharge());
            c.setNonCashGratuity(nonCashGratuity + t.getNonCashGratuity());
            c.setNonCashTip(nonCashTip + t.getNonCashTip());
            c.setNonCashDiscountAmount(nonCashDiscountAmount + t.getNonCashDiscountAmount());
            c.setCreditSubTotal(creditSubTotal + t.getCreditSubTotal());
            c.setCreditSurcharge(creditSurcharge + t.getCreditSurcharge());
            c.setCreditGratuity(creditGratuity + t.getCreditGratuity());
            c.setCreditTip(creditTip + t.getCreditTip());
            c.setCreditDiscountAmount(creditDiscountAmount + t.getCreditDiscountAmount());
            c.setExtCreditSubTotal(extCreditSubTotal + t.getExtCreditSubTotal());
            c.setExtCreditSurcharge(extCreditSurcharge + t.getExtCreditSurcharge());
            c.setExtCreditGratuity(extCreditGratuity + t.getExtCreditGratuity());
            c.setExtCreditTip(extCreditTip + t.getExtCreditTip());
            c.setExtCreditDiscountAmount(extCreditDiscountAmount + t.getExtCreditDiscountAmount());
            c.setDebitSubTotal(debitSubTotal + t.getDebitSubTotal());
            c.setDebitGratuity(debitGratuity + t.getDebitGratuity());
            c.setDebitTip(debitTip + t.getDebitTip());
            c.setDebitDiscountAmount(debitDiscountAmount + t.getDebitDiscountAmount());
            c.setExtDebitSubTotal(extDebitSubTotal + t.getExtDebitSubTotal());
            c.setExtDebitGratuity(extDebitGratuity + t.getExtDebitGratuity());
            c.setExtDebitTip(extDebitTip + t.getExtDebitTip());
            c.setExtDebitDiscountAmount(extDebitDiscountAmount + t.getExtDebitDiscountAmount());
            c.setCouponSubTotal(couponSubTotal + t.getCouponSubTotal());
            c.setCouponGratuity(couponGratuity + t.getCouponGratuity());
            c.setCouponTip(couponTip + t.getCouponTip());
            c.setCheckSubTotal(checkSubTotal + t.getCheckSubTotal());
            c.setCheckGratuity(checkGratuity + t.getCheckGratuity());
            c.setCheckTip(checkTip + t.getCheckTip());
            c.setGiftSubTotal(giftSubTotal + t.getGiftSubTotal());
            c.setGiftGratuity(giftGratuity + t.getGiftGratuity());
            c.setGiftTip(giftTip + t.getGiftTip());
            c.setExtGiftSubTotal(extGiftSubTotal + t.getExtGiftSubTotal());
            c.setExtGiftGratuity(extGiftGratuity + t.getExtGiftGratuity());
            c.setExtGiftTip(extGiftTip + t.getExtGiftTip());
            c.setBillSubTotal(billSubTotal + t.getBillSubTotal());
            c.setBillGratuity(billGratuity + t.getBillGratuity());
            c.setBillTip(billTip + t.getBillTip());
            c.setRoomChargeSubTotal(roomChargeSubTotal + t.getRoomChargeSubTotal());
            c.setRoomChargeGratuity(roomChargeGratuity + t.getRoomChargeGratuity());
            c.setRoomChargeTip(roomChargeTip + t.getRoomChargeTip());
            c.setOnlineCreditSubTotal(onlineCreditSubTotal + t.getOnlineCreditSubTotal());
            c.setOnlineCreditSurcharge(onlineCreditSurcharge + t.getOnlineCreditSurcharge());
            c.setOnlineCreditGratuity(onlineCreditGratuity + t.getOnlineCreditGratuity());
            c.setOnlineCreditTip(onlineCreditTip + t.getOnlineCreditTip());
            c.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount + t.getOnlineCreditDiscountAmount());
            c.setPlayCardSubTotal(playCardSubTotal + t.getPlayCardSubTotal());
            c.setPlayCardGratuity(playCardGratuity + t.getPlayCardGratuity());
            c.setPlayCardTip(playCardTip + t.getPlayCardTip());
            // These sums are autoboxed for the Long setters, so they are stored as they are and
            // never replaced by 0.
            c.setNosherSubTotal(nosherSubTotal + t.getNosherSubTotal());
            c.setNosherGratuity(nosherGratuity + t.getNosherGratuity());
            c.setNosherTip(nosherTip + t.getNosherTip());
            c.setOtherSubTotal(otherSubTotal + t.getOtherSubTotal());
            c.setOtherGratuity(otherGratuity + t.getOtherGratuity());
            c.setOtherTip(otherTip + t.getOtherTip());
            c.setGratuityTaxAmount(gratuityTaxAmount + t.getGratuityTaxAmount());
            c.setDeliveryCharges(deliveryCharges + t.getDeliveryCharges());
            // As in minus, calculatedCashOutAmount is not summed, so the result always holds 0 for
            // it.
            return c;
        }
    }

}
