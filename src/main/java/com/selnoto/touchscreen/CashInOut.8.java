package com.selnoto.touchscreen;
import java.util.Date;
import java.util.Enumeration;

/**
 * Touchscreen-side cash-in/out record. It adds a cut-off date and a way to rebuild its totals once
 * a time-based tip pool has been shared out.
 */
public class CashInOut extends com.selnoto.CashInOut implements SettableId {
    /**
     * Cut-off passed to the tip-pool and selection-creator calculations in
     * reCashOutTimeBasedTipPool. It starts null and nothing in this class assigns it.
     */
    protected Date preCashOutDate = null;
    /**
     * Rebuilds this cash-out after its tip pool has been settled. It recomputes the regular
     * totals, then swaps their tips and gratuities for this user's tip-pool share. It also
     * re-derives the adjustment totals from every earlier cash-out of the same user. The steps
     * depend on each other, so keep their order: the totals must exist before they are cleared and
     * merged, and the adjustments are reset before the loop adds to them.
     */
    public void reCashOutTimeBasedTipPool(OrderManager orderManager, long tipPoolCashTipTotal) throws Exception {
        // Each call adds the amount to the stored total rather than replacing it. Calling again
        // with the same amount counts it twice.
        setTipPoolCashTipTotal(getTipPoolCashTipTotal() + tipPoolCashTipTotal);
        // Totals are recomputed from the orders as they are now, so later order changes show up
        // here.
        CalculatedCashInOutTotals ttl = calculateTotals(orderManager);
        setCashInOutTotals(ttl.cashInOutTotals);
        // Adjustments start again from an empty set because the loop below rebuilds them in full.
        // Keeping the old values would add the earlier differences a second time.
        setCashInOutAdjustmentTotals(new CashInOutTotals());
        setForeignCurrencyCashOutTotals(ttl.foreignCurrencyTotals);
        if(isGratuityAndTipBySelectionCreator()) {
            // A missing cash-in date is filled only in selection-creator mode. Otherwise it stays
            // null and the carry-over loop below does nothing.
            if(cashInDate == null) {
                // The user's latest cash-out date becomes the start of this period. If the user
                // has none, cashInDate stays null.
                Date lastReleaseDate = store.getMaxUserCashOutDate(user);
                if(lastReleaseDate != null) {
                    setCashInDate(lastReleaseDate);
                }
            }
            // This must run before selectionCreatorTotals is cleared and merged below, or the
            // merge would work on stale values.
            setCashInOutSelectionCreatorTotals(calculateSelectionCreatorTotals(orderManager, preCashOutDate).cashInOutTotals);
            setCashInOutSelectionCreatorAdjustmentTotals(new CashInOutTotals());
        }
        // Tip-pool share is taken up to the same cut-off as the selection-creator totals above, so
        // both cover the same span.
        CashInOutTotals tipPool = calculateTipPoolTotals(orderManager, preCashOutDate).cashInOutTotals;
        // Tips and gratuities come only from the tip pool, and sales amounts only from the regular
        // totals. Clearing one side of each before plus() stops either from being counted twice.
        CashInOutTotals.resetTipAndGratuity(totals);
        // This also runs outside selection-creator mode, on whatever selectionCreatorTotals
        // already held.
        CashInOutTotals.resetTipAndGratuity(selectionCreatorTotals);
        CashInOutTotals.resetSubTotalsAndSurcharges(tipPool);
        setCashInOutTotals(totals.plus(tipPool));
        // Both views receive the same tip-pool share.
        setCashInOutSelectionCreatorTotals(selectionCreatorTotals.plus(tipPool));
        // Carry the differences of earlier cash-outs of this user into the adjustment totals
        Enumeration<com.selnoto.CashInOut> cio = store.getCashInOut(user).elements();
        while(cio.hasMoreElements()) {
            CashInOut c = (CashInOut)cio.nextElement();
            // Only strictly earlier cash-ins are taken, so a cash-out with the same cash-in time
            // as this one is skipped. If either date is null, that cash-out is skipped as well.
            if(c != this && c.getCashInDate() != null && cashInDate != null && c.getCashInDate().getTime() < cashInDate.getTime()) {
                // The earlier cash-out is recomputed against today's orders so its result can be
                // compared with what it recorded.
                CashInOutTotals ttls = c.calculateTotals(orderManager).cashInOutTotals;
                // A non-empty tip-pool id means the earlier cash-out was paid from a pool. Its
                // tips and gratuities are then rebuilt the same way as this one's, up to its own
                // cash-out date, so the comparison uses like for like.
                if(c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0) {
                    CashInOutTotals tip = c.calculateTipPoolTotals(orderManager, c.getCashOutDate()).cashInOutTotals;
                    CashInOutTotals.resetTipAndGratuity(ttls);
                    CashInOutTotals.resetSubTotalsAndSurcharges(tip);
                    ttls = ttls.plus(tip);
                }
                // Each field adds recomputed minus (recorded totals + recorded adjustments) of the
                // earlier cash-out. Example: recorded cash sub total 10000 with adjustment 500 and
                // a recomputed 11000 adds 500 here. If nothing changed, it adds 0. Differences
                // that appear after a cash-out closed therefore land on the next one. This list
                // names every CashInOutTotals field one by one, so a field added to that class is
                // not carried over until it is added here. The selection-creator block below must
                // be kept in step with it.
                adjustmentTotals.setCashSubTotal(adjustmentTotals.getCashSubTotal() + ttls.getCashSubTotal() - (c.totals.getCashSubTotal() + c.adjustmentTotals.getCashSubTotal()));
                adjustmentTotals.setCashGratuity(adjustmentTotals.getCashGratuity() + ttls.getCashGratuity() - (c.totals.getCashGratuity() + c.adjustmentTotals.getCashGratuity()));
                adjustmentTotals.setCashGratuityInCashDrawer(adjustmentTotals.getCashGratuityInCashDrawer() + ttls.getCashGratuityInCashDrawer() - (c.totals.getCashGratuityInCashDrawer() + c.adjustmentTotals.getCashGratuityInCashDrawer()));
                adjustmentTotals.setCashTip(adjustmentTotals.getCashTip() + ttls.getCashTip() - (c.totals.getCashTip() + c.adjustmentTotals.getCashTip()));
                adjustmentTotals.setCashTipInCashDrawer(adjustmentTotals.getCashTipInCashDrawer() + ttls.getCashTipInCashDrawer() - (c.totals.getCashTipInCashDrawer() + c.adjustmentTotals.getCashTipInCashDrawer()));
                adjustmentTotals.setNonCashSubTotal(adjustmentTotals.getNonCashSubTotal() + ttls.getNonCashSubTotal() - (c.totals.getNonCashSubTotal() + c.adjustmentTotals.getNonCashSubTotal()));
                adjustmentTotals.setNonCashSurcharge(adjustmentTotals.getNonCashSurcharge() + ttls.getNonCashSurcharge() - (c.totals.getNonCashSurcharge() + c.adjustmentTotals.getNonCashSurcharge()));
                adjustmentTotals.setNonCashGratuity(adjustmentTotals.getNonCashGratuity() + ttls.getNonCashGratuity() - (c.totals.getNonCashGratuity() + c.adjustmentTotals.getNonCashGratuity()));
                adjustmentTotals.setNonCashTip(adjustmentTotals.getNonCashTip() + ttls.getNonCashTip() - (c.totals.getNonCashTip() + c.adjustmentTotals.getNonCashTip()));
                adjustmentTotals.setNonCashDiscountAmount(adjustmentTotals.getNonCashDiscountAmount() + ttls.getNonCashDiscountAmount() - (c.totals.getNonCashDiscountAmount() + c.adjustmentTotals.getNonCashDiscountAmount()));
                adjustmentTotals.setCreditSubTotal(adjustmentTotals.getCreditSubTotal() + ttls.getCreditSubTotal() - (c.totals.getCreditSubTotal() + c.adjustmentTotals.getCreditSubTotal()));
                adjustmentTotals.setCreditSurcharge(adjustmentTotals.getCreditSurcharge() + ttls.getCreditSurcharge() - (c.totals.getCreditSurcharge() + c.adjustmentTotals.getCreditSurcharge()));
                adjustmentTotals.setCreditGratuity(adjustmentTotals.getCreditGratuity() + ttls.getCreditGratuity() - (c.totals.getCreditGratuity() + c.adjustmentTotals.getCreditGratuity()));
                adjustmentTotals.setCreditTip(adjustmentTotals.getCreditTip() + ttls.getCreditTip() - (c.totals.getCreditTip() + c.adjustmentTotals.getCreditTip()));
                adjustmentTotals.setCreditDiscountAmount(adjustmentTotals.getCreditDiscountAmount() + ttls.getCreditDiscountAmount() - (c.totals.getCreditDiscountAmount() + c.adjustmentTotals.getCreditDiscountAmount()));
                adjustmentTotals.setExtCreditSubTotal(adjustmentTotals.getExtCreditSubTotal() + ttls.getExtCreditSubTotal() - (c.totals.getExtCreditSubTotal() + c.adjustmentTotals.getExtCreditSubTotal()));
                adjustmentTotals.setExtCreditSurcharge(adjustmentTotals.getExtCreditSurcharge() + ttls.getExtCreditSurcharge() - (c.totals.getExtCreditSurcharge() + c.adjustmentTotals.getExtCreditSurcharge()));
                adjustmentTotals.setExtCreditGratuity(adjustmentTotals.getExtCreditGratuity() + ttls.getExtCreditGratuity() - (c.totals.getExtCreditGratuity() + c.adjustmentTotals.getExtCreditGratuity()));
                adjustmentTotals.setExtCreditTip(adjustmentTotals.getExtCreditTip() + ttls.getExtCreditTip() - (c.totals.getExtCreditTip() + c.adjustmentTotals.getExtCreditTip()));
                adjustmentTotals.setExtCreditDiscountAmount(adjustmentTotals.getExtCreditDiscountAmount() + ttls.getExtCreditDiscountAmount() - (c.totals.getExtCreditDiscountAmount() + c.adjustmentTotals.getExtCreditDiscountAmount()));
                adjustmentTotals.setDebitSubTotal(adjustmentTotals.getDebitSubTotal() + ttls.getDebitSubTotal() - (c.totals.getDebitSubTotal() + c.adjustmentTotals.getDebitSubTotal()));
                adjustmentTotals.setDebitGratuity(adjustmentTotals.getDebitGratuity() + ttls.getDebitGratuity() - (c.totals.getDebitGratuity() + c.adjustmentTotals.getDebitGratuity()));
                adjustmentTotals.setDebitTip(adjustmentTotals.getDebitTip() + ttls.getDebitTip() - (c.totals.getDebitTip() + c.adjustmentTotals.getDebitTip()));
                adjustmentTotals.setDebitDiscountAmount(adjustmentTotals.getDebitDiscountAmount() + ttls.getDebitDiscountAmount() - (c.totals.getDebitDiscountAmount() + c.adjustmentTotals.getDebitDiscountAmount()));
                adjustmentTotals.setExtDebitSubTotal(adjustmentTotals.getExtDebitSubTotal() + ttls.getExtDebitSubTotal() - (c.totals.getExtDebitSubTotal() + c.adjustmentTotals.getExtDebitSubTotal()));
                adjustmentTotals.setExtDebitGratuity(adjustmentTotals.getExtDebitGratuity() + ttls.getExtDebitGratuity() - (c.totals.getExtDebitGratuity() + c.adjustmentTotals.getExtDebitGratuity()));
                adjustmentTotals.setExtDebitTip(adjustmentTotals.getExtDebitTip() + ttls.getExtDebitTip() - (c.totals.getExtDebitTip() + c.adjustmentTotals.getExtDebitTip()));
                adjustmentTotals.setExtDebitDiscountAmount(adjustmentTotals.getExtDebitDiscountAmount() + ttls.getExtDebitDiscountAmount() - (c.totals.getExtDebitDiscountAmount() + c.adjustmentTotals.getExtDebitDiscountAmount()));
                adjustmentTotals.setCouponSubTotal(adjustmentTotals.getCouponSubTotal() + ttls.getCouponSubTotal() - (c.totals.getCouponSubTotal() + c.adjustmentTotals.getCouponSubTotal()));
                adjustmentTotals.setCouponGratuity(adjustmentTotals.getCouponGratuity() + ttls.getCouponGratuity() - (c.totals.getCouponGratuity() + c.adjustmentTotals.getCouponGratuity()));
                adjustmentTotals.setCouponTip(adjustmentTotals.getCouponTip() + ttls.getCouponTip() - (c.totals.getCouponTip() + c.adjustmentTotals.getCouponTip()));
                adjustmentTotals.setCheckSubTotal(adjustmentTotals.getCheckSubTotal() + ttls.getCheckSubTotal() - (c.totals.getCheckSubTotal() + c.adjustmentTotals.getCheckSubTotal()));
                adjustmentTotals.setCheckGratuity(adjustmentTotals.getCheckGratuity() + ttls.getCheckGratuity() - (c.totals.getCheckGratuity() + c.adjustmentTotals.getCheckGratuity()));
                adjustmentTotals.setCheckTip(adjustmentTotals.getCheckTip() + ttls.getCheckTip() - (c.totals.getCheckTip() + c.adjustmentTotals.getCheckTip()));
                adjustmentTotals.setGiftSubTotal(adjustmentTotals.getGiftSubTotal() + ttls.getGiftSubTotal() - (c.totals.getGiftSubTotal() + c.adjustmentTotals.getGiftSubTotal()));
                adjustmentTotals.setGiftGratuity(adjustmentTotals.getGiftGratuity() + ttls.getGiftGratuity() - (c.totals.getGiftGratuity() + c.adjustmentTotals.getGiftGratuity()));
                adjustmentTotals.setGiftTip(adjustmentTotals.getGiftTip() + ttls.getGiftTip() - (c.totals.getGiftTip() + c.adjustmentTotals.getGiftTip()));
                adjustmentTotals.setExtGiftSubTotal(adjustmentTotals.getExtGiftSubTotal() + ttls.getExtGiftSubTotal() - (c.totals.getExtGiftSubTotal() + c.adjustmentTotals.getExtGiftSubTotal()));
                adjustmentTotals.setExtGiftGratuity(adjustmentTotals.getExtGiftGratuity() + ttls.getExtGiftGratuity() - (c.totals.getExtGiftGratuity() + c.adjustmentTotals.getExtGiftGratuity()));
                adjustmentTotals.setExtGiftTip(adjustmentTotals.getExtGiftTip() + ttls.getExtGiftTip() - (c.totals.getExtGiftTip() + c.adjustmentTotals.getExtGiftTip()));
                adjustmentTotals.setBillSubTotal(adjustmentTotals.getBillSubTotal() + ttls.getBillSubTotal() - (c.totals.getBillSubTotal() + c.adjustmentTotals.getBillSubTotal()));
                adjustmentTotals.setBillGratuity(adjustmentTotals.getBillGratuity() + ttls.getBillGratuity() - (c.totals.getBillGratuity() + c.adjustmentTotals.getBillGratuity()));
                adjustmentTotals.setBillTip(adjustmentTotals.getBillTip() + ttls.getBillTip() - (c.totals.getBillTip() + c.adjustmentTotals.getBillTip()));
                adjustmentTotals.setRoomChargeSubTotal(adjustmentTotals.getRoomChargeSubTotal() + ttls.getRoomChargeSubTotal() - (c.totals.getRoomChargeSubTotal() + c.adjustmentTotals.getRoomChargeSubTotal()));
                adjustmentTotals.setRoomChargeGratuity(adjustmentTotals.getRoomChargeGratuity() + ttls.getRoomChargeGratuity() - (c.totals.getRoomChargeGratuity() + c.adjustmentTotals.getRoomChargeGratuity()));
                adjustmentTotals.setRoomChargeTip(adjustmentTotals.getRoomChargeTip() + ttls.getRoomChargeTip() - (c.totals.getRoomChargeTip() + c.adjustmentTotals.getRoomChargeTip()));
                adjustmentTotals.setOnlineCreditSubTotal(adjustmentTotals.getOnlineCreditSubTotal() + ttls.getOnlineCreditSubTotal() - (c.totals.getOnlineCreditSubTotal() + c.adjustmentTotals.getOnlineCreditSubTotal()));
                adjustmentTotals.setOnlineCreditSurcharge(adjustmentTotals.getOnlineCreditSurcharge() + ttls.getOnlineCreditSurcharge() - (c.totals.getOnlineCreditSurcharge() + c.adjustmentTotals.getOnlineCreditSurcharge()));
                adjustmentTotals.setOnlineCreditGratuity(adjustmentTotals.getOnlineCreditGratuity() + ttls.getOnlineCreditGratuity() - (c.totals.getOnlineCreditGratuity() + c.adjustmentTotals.getOnlineCreditGratuity()));
                adjustmentTotals.setOnlineCreditTip(adjustmentTotals.getOnlineCreditTip() + ttls.getOnlineCreditTip() - (c.totals.getOnlineCreditTip() + c.adjustmentTotals.getOnlineCreditTip()));
                adjustmentTotals.setOnlineCreditDiscountAmount(adjustmentTotals.getOnlineCreditDiscountAmount() + ttls.getOnlineCreditDiscountAmount() - (c.totals.getOnlineCreditDiscountAmount() + c.adjustmentTotals.getOnlineCreditDiscountAmount()));
                adjustmentTotals.setPlayCardSubTotal(adjustmentTotals.getPlayCardSubTotal() + ttls.getPlayCardSubTotal() - (c.totals.getPlayCardSubTotal() + c.adjustmentTotals.getPlayCardSubTotal()));
                adjustmentTotals.setPlayCardGratuity(adjustmentTotals.getPlayCardGratuity() + ttls.getPlayCardGratuity() - (c.totals.getPlayCardGratuity() + c.adjustmentTotals.getPlayCardGratuity()));
                adjustmentTotals.setPlayCardTip(adjustmentTotals.getPlayCardTip() + ttls.getPlayCardTip() - (c.totals.getPlayCardTip() + c.adjustmentTotals.getPlayCardTip()));
                adjustmentTotals.setNosherSubTotal(adjustmentTotals.getNosherSubTotal() + ttls.getNosherSubTotal() - (c.totals.getNosherSubTotal() + c.adjustmentTotals.getNosherSubTotal()));
                adjustmentTotals.setNosherGratuity(adjustmentTotals.getNosherGratuity() + ttls.getNosherGratuity() - (c.totals.getNosherGratuity() + c.adjustmentTotals.getNosherGratuity()));
                adjustmentTotals.setNosherTip(adjustmentTotals.getNosherTip() + ttls.getNosherTip() - (c.totals.getNosherTip() + c.adjustmentTotals.getNosherTip()));
                adjustmentTotals.setOtherSubTotal(adjustmentTotals.getOtherSubTotal() + ttls.getOtherSubTotal() - (c.totals.getOtherSubTotal() + c.adjustmentTotals.getOtherSubTotal()));
                adjustmentTotals.setOtherGratuity(adjustmentTotals.getOtherGratuity() + ttls.getOtherGratuity() - (c.totals.getOtherGratuity() + c.adjustmentTotals.getOtherGratuity()));
                adjustmentTotals.setOtherTip(adjustmentTotals.getOtherTip() + ttls.getOtherTip() - (c.totals.getOtherTip() + c.adjustmentTotals.getOtherTip()));
                // Gratuity tax and delivery charges are carried over the same way as the
                // payment-type amounts.
                adjustmentTotals.setGratuityTaxAmount(adjustmentTotals.getGratuityTaxAmount() + ttls.getGratuityTaxAmount() - (c.totals.getGratuityTaxAmount() + c.adjustmentTotals.getGratuityTaxAmount()));
                adjustmentTotals.setDeliveryCharges(adjustmentTotals.getDeliveryCharges() + ttls.getDeliveryCharges() - (c.totals.getDeliveryCharges() + c.adjustmentTotals.getDeliveryCharges()));
                
                // Selection-creator differences are carried over only in that mode, and only from
                // earlier cash-outs that were user cash-outs.
                if(isGratuityAndTipBySelectionCreator() && c.isUserCashOut()) {
                    // Unlike the regular totals above, which have no cut-off, this recomputation
                    // stops at the earlier cash-out's own cash-out date.
                    ttls = c.calculateSelectionCreatorTotals(orderManager, c.getCashOutDate()).cashInOutTotals;
                    // The same tip-pool substitution as for the regular totals, so the pooled
                    // share replaces the raw tips and gratuities.
                    if(c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0) {
                        CashInOutTotals tip = c.calculateTipPoolTotals(orderManager, c.getCashOutDate()).cashInOutTotals;
                        CashInOutTotals.resetTipAndGratuity(ttls);
                        CashInOutTotals.resetSubTotalsAndSurcharges(tip);
                        ttls = ttls.plus(tip);
                    }
                    // Same rule as the regular adjustments: recomputed minus (recorded
                    // selection-creator totals + recorded selection-creator adjustments). For
                    // example, a recorded tip of 300 with adjustment 0 that now recomputes to 250
                    // adds -50. The field list must match the regular block above.
                    selectionCreatorAdjustmentTotals.setCashSubTotal(selectionCreatorAdjustmentTotals.getCashSubTotal() + ttls.getCashSubTotal() - (c.selectionCreatorTotals.getCashSubTotal() + c.selectionCreatorAdjustmentTotals.getCashSubTotal()));
                    selectionCreatorAdjustmentTotals.setCashGratuity(selectionCreatorAdjustmentTotals.getCashGratuity() + ttls.getCashGratuity() - (c.selectionCreatorTotals.getCashGratuity() + c.selectionCreatorAdjustmentTotals.getCashGratuity()));
                    selectionCreatorAdjustmentTotals.setCashGratuityInCashDrawer(selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer() + ttls.getCashGratuityInCashDrawer() - (c.selectionCreatorTotals.getCashGratuityInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()));
                    selectionCreatorAdjustmentTotals.setCashTip(selectionCreatorAdjustmentTotals.getCashTip() + ttls.getCashTip() - (c.selectionCreatorTotals.getCashTip() + c.selectionCreatorAdjustmentTotals.getCashTip()));
                    selectionCreatorAdjustmentTotals.setCashTipInCashDrawer(selectionCreatorAdjustmentTotals.getCashTipInCashDrawer() + ttls.getCashTipInCashDrawer() - (c.selectionCreatorTotals.getCashTipInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashTipInCashDrawer()));
                    selectionCreatorAdjustmentTotals.setNonCashSubTotal(selectionCreatorAdjustmentTotals.getNonCashSubTotal() + ttls.getNonCashSubTotal() - (c.selectionCreatorTotals.getNonCashSubTotal() + c.selectionCreatorAdjustmentTotals.getNonCashSubTotal()));
                    selectionCreatorAdjustmentTotals.setNonCashSurcharge(selectionCreatorAdjustmentTotals.getNonCashSurcharge() + ttls.getNonCashSurcharge() - (c.selectionCreatorTotals.getNonCashSurcharge() + c.selectionCreatorAdjustmentTotals.getNonCashSurcharge()));
                    selectionCreatorAdjustmentTotals.setNonCashGratuity(selectionCreatorAdjustmentTotals.getNonCashGratuity() + ttls.getNonCashGratuity() - (c.selectionCreatorTotals.getNonCashGratuity() + c.selectionCreatorAdjustmentTotals.getNonCashGratuity()));
                    selectionCreatorAdjustmentTotals.setNonCashTip(selectionCreatorAdjustmentTotals.getNonCashTip() + ttls.getNonCashTip() - (c.selectionCreatorTotals.getNonCashTip() + c.selectionCreatorAdjustmentTotals.getNonCashTip()));
                    selectionCreatorAdjustmentTotals.setNonCashDiscountAmount(selectionCreatorAdjustmentTotals.getNonCashDiscountAmount() + ttls.getNonCashDiscountAmount() - (c.selectionCreatorTotals.getNonCashDiscountAmount() + c.selectionCreatorAdjustmentTotals.getNonCashDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setCreditSubTotal(selectionCreatorAdjustmentTotals.getCreditSubTotal() + ttls.getCreditSubTotal() - (c.selectionCreatorTotals.getCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getCreditSubTotal()));
                    selectionCreatorAdjustmentTotals.setCreditSurcharge(selectionCreatorAdjustmentTotals.getCreditSurcharge() + ttls.getCreditSurcharge() - (c.selectionCreatorTotals.getCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getCreditSurcharge()));
                    selectionCreatorAdjustmentTotals.setCreditGratuity(selectionCreatorAdjustmentTotals.getCreditGratuity() + ttls.getCreditGratuity() - (c.selectionCreatorTotals.getCreditGratuity() + c.selectionCreatorAdjustmentTotals.getCreditGratuity()));
                    selectionCreatorAdjustmentTotals.setCreditTip(selectionCreatorAdjustmentTotals.getCreditTip() + ttls.getCreditTip() - (c.selectionCreatorTotals.getCreditTip() + c.selectionCreatorAdjustmentTotals.getCreditTip()));
                    selectionCreatorAdjustmentTotals.setCreditDiscountAmount(selectionCreatorAdjustmentTotals.getCreditDiscountAmount() + ttls.getCreditDiscountAmount() - (c.selectionCreatorTotals.getCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getCreditDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setExtCreditSubTotal(selectionCreatorAdjustmentTotals.getExtCreditSubTotal() + ttls.getExtCreditSubTotal() - (c.selectionCreatorTotals.getExtCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getExtCreditSubTotal()));
                    selectionCreatorAdjustmentTotals.setExtCreditSurcharge(selectionCreatorAdjustmentTotals.getExtCreditSurcharge() + ttls.getExtCreditSurcharge() - (c.selectionCreatorTotals.getExtCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getExtCreditSurcharge()));
                    selectionCreatorAdjustmentTotals.setExtCreditGratuity(selectionCreatorAdjustmentTotals.getExtCreditGratuity() + ttls.getExtCreditGratuity() - (c.selectionCreatorTotals.getExtCreditGratuity() + c.selectionCreatorAdjustmentTotals.getExtCreditGratuity()));
                    selectionCreatorAdjustmentTotals.setExtCreditTip(selectionCreatorAdjustmentTotals.getExtCreditTip() + ttls.getExtCreditTip() - (c.selectionCreatorTotals.getExtCreditTip() + c.selectionCreatorAdjustmentTotals.getExtCreditTip()));
                    selectionCreatorAdjustmentTotals.setExtCreditDiscountAmount(selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount() + ttls.getExtCreditDiscountAmount() - (c.selectionCreatorTotals.getExtCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setDebitSubTotal(selectionCreatorAdjustmentTotals.getDebitSubTotal() + ttls.getDebitSubTotal() - (c.selectionCreatorTotals.getDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getDebitSubTotal()));
                    selectionCreatorAdjustmentTotals.setDebitGratuity(selectionCreatorAdjustmentTotals.getDebitGratuity() + ttls.getDebitGratuity() - (c.selectionCreatorTotals.getDebitGratuity() + c.selectionCreatorAdjustmentTotals.getDebitGratuity()));
                    selectionCreatorAdjustmentTotals.setDebitTip(selectionCreatorAdjustmentTotals.getDebitTip() + ttls.getDebitTip() - (c.selectionCreatorTotals.getDebitTip() + c.selectionCreatorAdjustmentTotals.getDebitTip()));
                    selectionCreatorAdjustmentTotals.setDebitDiscountAmount(selectionCreatorAdjustmentTotals.getDebitDiscountAmount() + ttls.getDebitDiscountAmount() - (c.selectionCreatorTotals.getDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getDebitDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setExtDebitSubTotal(selectionCreatorAdjustmentTotals.getExtDebitSubTotal() + ttls.getExtDebitSubTotal() - (c.selectionCreatorTotals.getExtDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getExtDebitSubTotal()));
                    selectionCreatorAdjustmentTotals.setExtDebitGratuity(selectionCreatorAdjustmentTotals.getExtDebitGratuity() + ttls.getExtDebitGratuity() - (c.selectionCreatorTotals.getExtDebitGratuity() + c.selectionCreatorAdjustmentTotals.getExtDebitGratuity()));
                    selectionCreatorAdjustmentTotals.setExtDebitTip(selectionCreatorAdjustmentTotals.getExtDebitTip() + ttls.getExtDebitTip() - (c.selectionCreatorTotals.getExtDebitTip() + c.selectionCreatorAdjustmentTotals.getExtDebitTip()));
                    selectionCreatorAdjustmentTotals.setExtDebitDiscountAmount(selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount() + ttls.getExtDebitDiscountAmount() - (c.selectionCreatorTotals.getExtDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setCouponSubTotal(selectionCreatorAdjustmentTotals.getCouponSubTotal() + ttls.getCouponSubTotal() - (c.selectionCreatorTotals.getCouponSubTotal() + c.selectionCreatorAdjustmentTotals.getCouponSubTotal()));
                    selectionCreatorAdjustmentTotals.setCouponGratuity(selectionCreatorAdjustmentTotals.getCouponGratuity() + ttls.getCouponGratuity() - (c.selectionCreatorTotals.getCouponGratuity() + c.selectionCreatorAdjustmentTotals.getCouponGratuity()));
                    selectionCreatorAdjustmentTotals.setCouponTip(selectionCreatorAdjustmentTotals.getCouponTip() + ttls.getCouponTip() - (c.selectionCreatorTotals.getCouponTip() + c.selectionCreatorAdjustmentTotals.getCouponTip()));
                    selectionCreatorAdjustmentTotals.setCheckSubTotal(selectionCreatorAdjustmentTotals.getCheckSubTotal() + ttls.getCheckSubTotal() - (c.selectionCreatorTotals.getCheckSubTotal() + c.selectionCreatorAdjustmentTotals.getCheckSubTotal()));
                    selectionCreatorAdjustmentTotals.setCheckGratuity(selectionCreatorAdjustmentTotals.getCheckGratuity() + ttls.getCheckGratuity() - (c.selectionCreatorTotals.getCheckGratuity() + c.selectionCreatorAdjustmentTotals.getCheckGratuity()));
                    selectionCreatorAdjustmentTotals.setCheckTip(selectionCreatorAdjustmentTotals.getCheckTip() + ttls.getCheckTip() - (c.selectionCreatorTotals.getCheckTip() + c.selectionCreatorAdjustmentTotals.getCheckTip()));
                    selectionCreatorAdjustmentTotals.setGiftSubTotal(selectionCreatorAdjustmentTotals.getGiftSubTotal() + ttls.getGiftSubTotal() - (c.selectionCreatorTotals.getGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getGiftSubTotal()));
                    selectionCreatorAdjustmentTotals.setGiftGratuity(selectionCreatorAdjustmentTotals.getGiftGratuity() + ttls.getGiftGratuity() - (c.selectionCreatorTotals.getGiftGratuity() + c.selectionCreatorAdjustmentTotals.getGiftGratuity()));
                    selectionCreatorAdjustmentTotals.setGiftTip(selectionCreatorAdjustmentTotals.getGiftTip() + ttls.getGiftTip() - (c.selectionCreatorTotals.getGiftTip() + c.selectionCreatorAdjustmentTotals.getGiftTip()));
                    selectionCreatorAdjustmentTotals.setExtGiftSubTotal(selectionCreatorAdjustmentTotals.getExtGiftSubTotal() + ttls.getExtGiftSubTotal() - (c.selectionCreatorTotals.getExtGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getExtGiftSubTotal()));
                    selectionCreatorAdjustmentTotals.setExtGiftGratuity(selectionCreatorAdjustmentTotals.getExtGiftGratuity() + ttls.getExtGiftGratuity() - (c.selectionCreatorTotals.getExtGiftGratuity() + c.selectionCreatorAdjustmentTotals.getExtGiftGratuity()));
                    selectionCreatorAdjustmentTotals.setExtGiftTip(selectionCreatorAdjustmentTotals.getExtGiftTip() + ttls.getExtGiftTip() - (c.selectionCreatorTotals.getExtGiftTip() + c.selectionCreatorAdjustmentTotals.getExtGiftTip()));
                    selectionCreatorAdjustmentTotals.setBillSubTotal(selectionCreatorAdjustmentTotals.getBillSubTotal() + ttls.getBillSubTotal() - (c.selectionCreatorTotals.getBillSubTotal() + c.selectionCreatorAdjustmentTotals.getBillSubTotal()));
                    selectionCreatorAdjustmentTotals.setBillGratuity(selectionCreatorAdjustmentTotals.getBillGratuity() + ttls.getBillGratuity() - (c.selectionCreatorTotals.getBillGratuity() + c.selectionCreatorAdjustmentTotals.getBillGratuity()));
                    selectionCreatorAdjustmentTotals.setBillTip(selectionCreatorAdjustmentTotals.getBillTip() + ttls.getBillTip() - (c.selectionCreatorTotals.getBillTip() + c.selectionCreatorAdjustmentTotals.getBillTip()));
                    selectionCreatorAdjustmentTotals.setRoomChargeSubTotal(selectionCreatorAdjustmentTotals.getRoomChargeSubTotal() + ttls.getRoomChargeSubTotal() - (c.selectionCreatorTotals.getRoomChargeSubTotal() + c.selectionCreatorAdjustmentTotals.getRoomChargeSubTotal()));
                    selectionCreatorAdjustmentTotals.setRoomChargeGratuity(selectionCreatorAdjustmentTotals.getRoomChargeGratuity() + ttls.getRoomChargeGratuity() - (c.selectionCreatorTotals.getRoomChargeGratuity() + c.selectionCreatorAdjustmentTotals.getRoomChargeGratuity()));
                    selectionCreatorAdjustmentTotals.setRoomChargeTip(selectionCreatorAdjustmentTotals.getRoomChargeTip() + ttls.getRoomChargeTip() - (c.selectionCreatorTotals.getRoomChargeTip() + c.selectionCreatorAdjustmentTotals.getRoomChargeTip()));
                    selectionCreatorAdjustmentTotals.setOnlineCreditSubTotal(selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal() + ttls.getOnlineCreditSubTotal() - (c.selectionCreatorTotals.getOnlineCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal()));
                    selectionCreatorAdjustmentTotals.setOnlineCreditSurcharge(selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge() + ttls.getOnlineCreditSurcharge() - (c.selectionCreatorTotals.getOnlineCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge()));
                    selectionCreatorAdjustmentTotals.setOnlineCreditGratuity(selectionCreatorAdjustmentTotals.getOnlineCreditGratuity() + ttls.getOnlineCreditGratuity() - (c.selectionCreatorTotals.getOnlineCreditGratuity() + c.selectionCreatorAdjustmentTotals.getOnlineCreditGratuity()));
                    selectionCreatorAdjustmentTotals.setOnlineCreditTip(selectionCreatorAdjustmentTotals.getOnlineCreditTip() + ttls.getOnlineCreditTip() - (c.selectionCreatorTotals.getOnlineCreditTip() + c.selectionCreatorAdjustmentTotals.getOnlineCreditTip()));
                    selectionCreatorAdjustmentTotals.setOnlineCreditDiscountAmount(selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount() + ttls.getOnlineCreditDiscountAmount() - (c.selectionCreatorTotals.getOnlineCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setPlayCardSubTotal(selectionCreatorAdjustmentTotals.getPlayCardSubTotal() + ttls.getPlayCardSubTotal() - (c.selectionCreatorTotals.getPlayCardSubTotal() + c.selectionCreatorAdjustmentTotals.getPlayCardSubTotal()));
                    selectionCreatorAdjustmentTotals.setPlayCardGratuity(selectionCreatorAdjustmentTotals.getPlayCardGratuity() + ttls.getPlayCardGratuity() - (c.selectionCreatorTotals.getPlayCardGratuity() + c.selectionCreatorAdjustmentTotals.getPlayCardGratuity()));
                    selectionCreatorAdjustmentTotals.setPlayCardTip(selectionCreatorAdjustmentTotals.getPlayCardTip() + ttls.getPlayCardTip() - (c.selectionCreatorTotals.getPlayCardTip() + c.selectionCreatorAdjustmentTotals.getPlayCardTip()));
                    selectionCreatorAdjustmentTotals.setNosherSubTotal(selectionCreatorAdjustmentTotals.getNosherSubTotal() + ttls.getNosherSubTotal() - (c.selectionCreatorTotals.getNosherSubTotal() + c.selectionCreatorAdjustmentTotals.getNosherSubTotal()));
                    selectionCreatorAdjustmentTotals.setNosherGratuity(selectionCreatorAdjustmentTotals.getNosherGratuity() + ttls.getNosherGratuity() - (c.selectionCreatorTotals.getNosherGratuity() + c.selectionCreatorAdjustmentTotals.getNosherGratuity()));
                    selectionCreatorAdjustmentTotals.setNosherTip(selectionCreatorAdjustmentTotals.getNosherTip() + ttls.getNosherTip() - (c.selectionCreatorTotals.getNosherTip() + c.selectionCreatorAdjustmentTotals.getNosherTip()));
                    selectionCreatorAdjustmentTotals.setOtherSubTotal(selectionCreatorAdjustmentTotals.getOtherSubTotal() + ttls.getOtherSubTotal() - (c.selectionCreatorTotals.getOtherSubTotal() + c.selectionCreatorAdjustmentTotals.getOtherSubTotal()));
                    selectionCreatorAdjustmentTotals.setOtherGratuity(selectionCreatorAdjustmentTotals.getOtherGratuity() + ttls.getOtherGratuity() - (c.selectionCreatorTotals.getOtherGratuity() + c.selectionCreatorAdjustmentTotals.getOtherGratuity()));
                    selectionCreatorAdjustmentTotals.setOtherTip(selectionCreatorAdjustmentTotals.getOtherTip() + ttls.getOtherTip() - (c.selectionCreatorTotals.getOtherTip() + c.selectionCreatorAdjustmentTotals.getOtherTip()));
                    selectionCreatorAdjustmentTotals.setGratuityTaxAmount(selectionCreatorAdjustmentTotals.getGratuityTaxAmount() + ttls.getGratuityTaxAmount() - (c.selectionCreatorTotals.getGratuityTaxAmount() + c.selectionCreatorAdjustmentTotals.getGratuityTaxAmount()));
                    selectionCreatorAdjustmentTotals.setDeliveryCharges(selectionCreatorAdjustmentTotals.getDeliveryCharges() + ttls.getDeliveryCharges() - (c.selectionCreatorTotals.getDeliveryCharges() + c.selectionCreatorAdjustmentTotals.getDeliveryCharges()));
                }
            }
        }
    }
};
