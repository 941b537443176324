package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.CashInOutPettyCash;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Touchscreen-side cash in/out that adds a pre cash out step. The step computes totals and
 * adjustments ahead of the real cash out and can be reverted until that cash out happens.
 */
@SuppressWarnings("serial")
public class CashInOut extends com.selnoto.CashInOut implements SettableId {

    /**
     * Null while no pre cash out is in effect. This is also the guard that makes preCashOut run
     * only once until undone.
     */
    protected Date preCashOutDate = null;
    /**
     * Null until the first preCashOut. After that it is true only if a newly counted payment is
     * new.
     */
    protected Boolean newPaymentsExist = null;
    protected Boolean hasUnadjustedTips = null;
    /**
     * Number of added gratuity/tip payments whose tip is not adjusted. It is reset to zero on
     * every pre cash out and every undo.
     */
    protected int unadjustedTipsCount = 0;

    /**
     * Calculates and sets up the values for the pre cash out.
     */
    public Date preCashOut(OrderManager orderManager, CashDrawer cashDrawer, long tipPoolCashTipTotal, boolean tipPoolJustCashedOut) throws Exception {
        // Runs only once per pre cash out: while preCashOutDate is set, a repeat call skips all of
        // this and returns the stored date without recomputing. Call undoPreCashOut first to force
        // a fresh calculation.
        if (preCashOutDate == null) {
            // A cash in that is already cashed out cannot be pre cashed out; it throws before
            // anything is released or changed.
            if (cashOutDate != null) {
                throw new Exception("preCashOut was called after calling cashOut");
            }
            // Clears the previous state before the flags and counters below are reset and the
            // totals are rebuilt.
            release();
            preCashOutDate = new Date();
            newPaymentsExist = false;
            hasUnadjustedTips = false;
            unadjustedTipsCount = 0;

            if (cashDrawer != null) {
                Log.p("********************* PRE CASH OUT **********************");
            }

            // Stored as passed in, before any totals are calculated.
            setTipPoolCashTipTotal(tipPoolCashTipTotal);

            // keep track of new payments
            Enumeration orders = orderManager.getOrders();
            while (orders.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder) orders.nextElement();
                // The read lock is keyed by remote id, and the order is fetched again while it is
                // held so that its payments are read from the locked instance. The lock is
                // released in finally even if reading the payments throws.
                orderManager.getOrderSafe().lockReadLock(order.getRemoteId());
                try {
                    order = (CustomerOrder) orderManager.getOrder(order.getRemoteId());
                    if (!order.isFutureOrder()) {
                        for (com.selnoto.Payment payment : order.getPayments()) {
                            // Payments of type 10 are skipped unless voided; a voided payment of
                            // that type still goes through the checks below.
                            if ((payment.getType() == 10) && (!payment.isVoid())) {
                               continue;
                            }
                            // Subtotals are counted only for payments tied to the drawer being
                            // cashed out. With no drawer (a user cash out), only payments with no
                            // drawer count. Drawers are matched with equals.
                            if (((cashDrawer == null) && (payment.getCashDrawer() == null)) || (cashDrawer != null) && (payment.getCashDrawer() != null) && (payment.getCashDrawer().equals(cashDrawer))) {
                                // Payments already covered by a previous cash out are skipped, so
                                // each subtotal is counted only once. newPaymentsExist becomes
                                // true only when an uncounted payment that is still new is
                                // actually added.
                                if (!store.isCashedOutSubTotal(payment.getRemoteId())) {
                                    if (addPaymentSubTotal(payment)) {
                                        if (payment.isNew()) {
                                            newPaymentsExist = true;
                                        }
                                    }
                                }
                            }
                            // Gratuities and tips are gathered only for user cash outs (no
                            // drawer), whichever drawer the payment used.
                            if (cashDrawer == null) {
                                if (!store.isCashedOutGratuityAndTip(payment.getRemoteId())) {
                                    if (addPaymentGratuityAndTip(payment)) {
                                        if (payment.isNew()) {
                                            newPaymentsExist = true;
                                        }
                                        // Orders of type -9 never count as having unadjusted tips.
                                        // Every other added payment whose tip is not adjusted
                                        // increments unadjustedTipsCount.
                                        if (order.getType() != -9) {
                                            if (!payment.isTipAdjusted(store)) {
                                                hasUnadjustedTips = true;
                                                unadjustedTipsCount++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    orderManager.getOrderSafe().unlockReadLock(order.getRemoteId());
                }
            }


            // Petty cash applies only to drawer cash outs, and entries already covered by a
            // previous cash out are left out.
            if (cashDrawer != null) {
                for (CashInOutPettyCash pettyCash: cashDrawer.getPettyCash()) {
                    if (!store.isCashedOutPettyCash(pettyCash)) {
                        add(pettyCash);
                    }
                }
            }

            com.selnoto.CashInOut.CalculatedCashInOutTotals calculatatedCashInOutTotals = calculateTotals(orderManager);
            com.selnoto.CashInOut.CashInOutTotals totals = calculatatedCashInOutTotals.cashInOutTotals;

            // A drawer's expected cash is the calculated amount plus interim deposits, petty cash
            // and the cash-in amount, all added as returned. For example, 12000 + 3000 + 500 +
            // 10000 = 25500. currencyCode here is the cash in's own currency field, not the loop
            // variable below.
            if (cashDrawer != null) {
                totals.setCalculatedCashOutAmount(totals.getCalculatedCashOutAmount()
                    + getInterimDepositTotal(currencyCode)
                    + getPettyCashTotal(currencyCode)
                    + cashInAmount);
            }

            // Replaces the stored totals with the fresh calculation. Any totals from an earlier
            // run are dropped, not added to.
            setCashInOutTotals(totals);
            // Adjustment totals start empty on every pre cash out. The loop over earlier cash outs
            // below adds its deltas onto these values, so leftovers from an earlier run would be
            // counted twice.
            setCashInOutAdjustmentTotals(new com.selnoto.CashInOut.CashInOutTotals());

            setForeignCurrencyCashOutTotals(calculatatedCashInOutTotals.foreignCurrencyTotals);
            for (String currencyCode : getForeignCurrencyCodes()) {
                com.selnoto.CashInOut.ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = getForeignCurrencyTotals(currencyCode);
                // Makes sure every foreign currency code has an entry in foreignCurrencyTotals, so
                // the setter below always has an object to write to.
                if (foreignCurrencyCashOutTotals == null) {
                    foreignCurrencyCashOutTotals = new com.selnoto.CashInOut.ForeignCurrencyCashOutTotals();
                    foreignCurrencyTotals.put(currencyCode, foreignCurrencyCashOutTotals);
                }
                // The expected amount for a foreign currency adds interim deposits and petty cash
                // in that currency, but never cashInAmount.
                foreignCurrencyCashOutTotals.setCalculatedCashOutAmount(getCalculatedCashOutAmount(currencyCode)
                        + getInterimDepositTotal(currencyCode)
                        + getPettyCashTotal(currencyCode));
            }

            // Cleared for the same reason: foreign tendered adjustments below are added onto
            // whatever this map holds.
            setAdjustmentForeignCurrencyTendered(new TreeMap <String,Long>());


            // Selection creator totals apply only to user cash outs, and only when gratuities and
            // tips go by selection creator.
            if (isGratuityAndTipBySelectionCreator() && (cashDrawer == null)) {

                // With no cash-in date, the user's latest cash out date from the store is used,
                // and it is kept null if the store has none. It is set before the selection
                // creator totals are calculated.
                if (cashInDate == null) {
                    Date cashInDate2 = store.getMaxUserCashOutDate(user);
                    if (cashInDate2 != null) {
                        setCashInDate(cashInDate2);
                    }
                }
                CalculatedCashInOutTotals calculatedCashInOutTotals2 = calculateSelectionCreatorTotals(orderManager, preCashOutDate);
                totals = calculatedCashInOutTotals2.cashInOutTotals;
                setCashInOutSelectionCreatorTotals(totals);
                setCashInOutSelectionCreatorAdjustmentTotals(new com.selnoto.CashInOut.CashInOutTotals());
            }

            Vector<com.selnoto.CashInOut> otherTipPoolCashInOuts = null;
            if ((tipPoolRemoteId != null) && (tipPoolRemoteId.length() > 0)) {
                // The other cash ins of the same pool get a temporary pre cash out so that
                // calculateTipPoolTotals below runs while their pre cash out values are set. When
                // the pool has just been cashed out this step is skipped. This cash in is skipped
                // because it is already being pre cashed out.
                if (!tipPoolJustCashedOut) {
                    otherTipPoolCashInOuts = store.getCashedInTipPoolCashInOut(tipPoolRemoteId);
                    if (otherTipPoolCashInOuts.size() > 0) {
                        Enumeration<com.selnoto.CashInOut> otherTipPoolCashInOutElements = otherTipPoolCashInOuts.elements();
                        while (otherTipPoolCashInOutElements.hasMoreElements()) {
                            CashInOut otherTipPoolCashInOut = (CashInOut) otherTipPoolCashInOutElements.nextElement();
                            if (otherTipPoolCashInOut != this) {
                                otherTipPoolCashInOut.tempPreCashOut(orderManager, cashDrawer);
                            }
                        }
                    }
                }
                // Tip pool merge: own tips and gratuities are cleared from the stored totals, and
                // subtotals and surcharges are cleared from the pool totals. Adding the two keeps
                // this cash in's own sales and takes every tip and gratuity from the pool. The
                // resets change the objects in place, and the local totals is a different object
                // from the field this.totals.
                totals = calculateTipPoolTotals(orderManager, preCashOutDate).cashInOutTotals;
                com.selnoto.CashInOut.CashInOutTotals.resetTipAndGratuity(this.totals);
                com.selnoto.CashInOut.CashInOutTotals.resetTipAndGratuity(selectionCreatorTotals);
                com.selnoto.CashInOut.CashInOutTotals.resetSubTotalsAndSurcharges(totals);
                setCashInOutTotals(this.totals.plus(totals));
                setCashInOutSelectionCreatorTotals(this.selectionCreatorTotals.plus(totals));
            }


            // Only user cash outs compare against the user's earlier cash outs. This cash in and
            // any tied to a drawer are excluded.
            if (cashDrawer == null) {
                Vector<com.selnoto.CashInOut> cashInOuts = store.getCashInOut(user);
                Enumeration<com.selnoto.CashInOut> cashInOutsElements = cashInOuts.elements();
                while (cashInOutsElements.hasMoreElements()) {
                    CashInOut cashInOut = (CashInOut) cashInOutsElements.nextElement();
                    // Compared by reference, so only this exact instance is skipped.
                    if ((cashInOut != this) && (cashInOut.getCashDrawer() == null)) {
                        CalculatedCashInOutTotals calculcatedTotals = cashInOut.calculateTotals(orderManager);
                        totals = calculcatedTotals.cashInOutTotals;

                        // Same tip pool merge as for this cash in, but cut off at the other cash
                        // in's own cashOutDate rather than at preCashOutDate.
                        if ((cashInOut.getTipPoolRemoteId() != null) && (cashInOut.getTipPoolRemoteId().length() > 0)) {
                            com.selnoto.CashInOut.CashInOutTotals otherTipPoolTotals = cashInOut.calculateTipPoolTotals(orderManager, cashInOut.getCashOutDate()).cashInOutTotals;
                            com.selnoto.CashInOut.CashInOutTotals.resetTipAndGratuity(totals);
                            com.selnoto.CashInOut.CashInOutTotals.resetSubTotalsAndSurcharges(otherTipPoolTotals);
                            totals = totals.plus(otherTipPoolTotals);
                        }


                        // Adjustment rule, repeated for every field below: the other cash out's
                        // totals are recalculated now, and the change from what it recorded (its
                        // totals plus its own adjustments) is added to this one's adjustments. For
                        // example, a recorded cash tip of 1000 with an adjustment of 200,
                        // recalculated as 1500, adds 1500 - (1000 + 200) = 300. Deltas from all
                        // earlier cash outs accumulate here, which is why adjustmentTotals is
                        // reset to empty above.
                        adjustmentTotals.setCashSubTotal(adjustmentTotals.getCashSubTotal() + totals.getCashSubTotal() - (cashInOut.totals.getCashSubTotal() + cashInOut.adjustmentTotals.getCashSubTotal()));

                        adjustmentTotals.setCashGratuity(adjustmentTotals.getCashGratuity() + totals.getCashGratuity() - (cashInOut.totals.getCashGratuity() + cashInOut.adjustmentTotals.getCashGratuity()));
                        adjustmentTotals.setCashGratuityInCashDrawer(adjustmentTotals.getCashGratuityInCashDrawer() + totals.getCashGratuityInCashDrawer() - (cashInOut.totals.getCashGratuityInCashDrawer() + cashInOut.adjustmentTotals.getCashGratuityInCashDrawer()));
                        adjustmentTotals.setCashTip(adjustmentTotals.getCashTip() + totals.getCashTip() - (cashInOut.totals.getCashTip() + cashInOut.adjustmentTotals.getCashTip()));
                        adjustmentTotals.setCashTipInCashDrawer(adjustmentTotals.getCashTipInCashDrawer() + totals.getCashTipInCashDrawer() - (cashInOut.totals.getCashTipInCashDrawer() + cashInOut.adjustmentTotals.getCashTipInCashDrawer()));
                        adjustmentTotals.setNonCashSubTotal(adjustmentTotals.getNonCashSubTotal() + totals.getNonCashSubTotal() - (cashInOut.totals.getNonCashSubTotal() + cashInOut.adjustmentTotals.getNonCashSubTotal()));
                        adjustmentTotals.setNonCashSurcharge(adjustmentTotals.getNonCashSurcharge() + totals.getNonCashSurcharge() - (cashInOut.totals.getNonCashSurcharge() + cashInOut.adjustmentTotals.getNonCashSurcharge()));
                        adjustmentTotals.setNonCashGratuity(adjustmentTotals.getNonCashGratuity() + totals.getNonCashGratuity() - (cashInOut.totals.getNonCashGratuity() + cashInOut.adjustmentTotals.getNonCashGratuity()));
                        adjustmentTotals.setNonCashTip(adjustmentTotals.getNonCashTip() + totals.getNonCashTip() - (cashInOut.totals.getNonCashTip() + cashInOut.adjustmentTotals.getNonCashTip()));
                        adjustmentTotals.setNonCashDiscountAmount(adjustmentTotals.getNonCashDiscountAmount() + totals.getNonCashDiscountAmount() - (cashInOut.totals.getNonCashDiscountAmount() + cashInOut.adjustmentTotals.getNonCashDiscountAmount()));
                        adjustmentTotals.setCreditSubTotal(adjustmentTotals.getCreditSubTotal() + totals.getCreditSubTotal() - (cashInOut.totals.getCreditSubTotal() + cashInOut.adjustmentTotals.getCreditSubTotal()));
                        adjustmentTotals.setCreditSurcharge(adjustmentTotals.getCreditSurcharge() + totals.getCreditSurcharge() - (cashInOut.totals.getCreditSurcharge() + cashInOut.adjustmentTotals.getCreditSurcharge()));
                        adjustmentTotals.setCreditGratuity(adjustmentTotals.getCreditGratuity() + totals.getCreditGratuity() - (cashInOut.totals.getCreditGratuity() + cashInOut.adjustmentTotals.getCreditGratuity()));
                        adjustmentTotals.setCreditTip(adjustmentTotals.getCreditTip() + totals.getCreditTip() - (cashInOut.totals.getCreditTip() + cashInOut.adjustmentTotals.getCreditTip()));
                        adjustmentTotals.setCreditDiscountAmount(adjustmentTotals.getCreditDiscountAmount() + totals.getCreditDiscountAmount() - (cashInOut.totals.getCreditDiscountAmount() + cashInOut.adjustmentTotals.getCreditDiscountAmount()));
                        adjustmentTotals.setExtCreditSubTotal(adjustmentTotals.getExtCreditSubTotal() + totals.getExtCreditSubTotal() - (cashInOut.totals.getExtCreditSubTotal() + cashInOut.adjustmentTotals.getExtCreditSubTotal()));
                        adjustmentTotals.setExtCreditSurcharge(adjustmentTotals.getExtCreditSurcharge() + totals.getExtCreditSurcharge() - (cashInOut.totals.getExtCreditSurcharge() + cashInOut.adjustmentTotals.getExtCreditSurcharge()));
                        adjustmentTotals.setExtCreditGratuity(adjustmentTotals.getExtCreditGratuity() + totals.getExtCreditGratuity() - (cashInOut.totals.getExtCreditGratuity() + cashInOut.adjustmentTotals.getExtCreditGratuity()));
                        adjustmentTotals.setExtCreditTip(adjustmentTotals.getExtCreditTip() + totals.getExtCreditTip() - (cashInOut.totals.getExtCreditTip() + cashInOut.adjustmentTotals.getExtCreditTip()));
                        adjustmentTotals.setExtCreditDiscountAmount(adjustmentTotals.getExtCreditDiscountAmount() + totals.getExtCreditDiscountAmount() - (cashInOut.totals.getExtCreditDiscountAmount() + cashInOut.adjustmentTotals.getExtCreditDiscountAmount()));
                        adjustmentTotals.setDebitSubTotal(adjustmentTotals.getDebitSubTotal() + totals.getDebitSubTotal() - (cashInOut.totals.getDebitSubTotal() + cashInOut.adjustmentTotals.getDebitSubTotal()));
                        adjustmentTotals.setDebitGratuity(adjustmentTotals.getDebitGratuity() + totals.getDebitGratuity() - (cashInOut.totals.getDebitGratuity() + cashInOut.adjustmentTotals.getDebitGratuity()));
                        adjustmentTotals.setDebitTip(adjustmentTotals.getDebitTip() + totals.getDebitTip() - (cashInOut.totals.getDebitTip() + cashInOut.adjustmentTotals.getDebitTip()));
                        adjustmentTotals.setDebitDiscountAmount(adjustmentTotals.getDebitDiscountAmount() + totals.getDebitDiscountAmount() - (cashInOut.totals.getDebitDiscountAmount() + cashInOut.adjustmentTotals.getDebitDiscountAmount()));
                        adjustmentTotals.setExtDebitSubTotal(adjustmentTotals.getExtDebitSubTotal() + totals.getExtDebitSubTotal() - (cashInOut.totals.getExtDebitSubTotal() + cashInOut.adjustmentTotals.getExtDebitSubTotal()));
                        adjustmentTotals.setExtDebitGratuity(adjustmentTotals.getExtDebitGratuity() + totals.getExtDebitGratuity() - (cashInOut.totals.getExtDebitGratuity() + cashInOut.adjustmentTotals.getExtDebitGratuity()));
                        adjustmentTotals.setExtDebitTip(adjustmentTotals.getExtDebitTip() + totals.getExtDebitTip() - (cashInOut.totals.getExtDebitTip() + cashInOut.adjustmentTotals.getExtDebitTip()));
                        adjustmentTotals.setExtDebitDiscountAmount(adjustmentTotals.getExtDebitDiscountAmount() + totals.getExtDebitDiscountAmount() - (cashInOut.totals.getExtDebitDiscountAmount() + cashInOut.adjustmentTotals.getExtDebitDiscountAmount()));
                        adjustmentTotals.setCouponSubTotal(adjustmentTotals.getCouponSubTotal() + totals.getCouponSubTotal() - (cashInOut.totals.getCouponSubTotal() + cashInOut.adjustmentTotals.getCouponSubTotal()));
                        adjustmentTotals.setCouponGratuity(adjustmentTotals.getCouponGratuity() + totals.getCouponGratuity() - (cashInOut.totals.getCouponGratuity() + cashInOut.adjustmentTotals.getCouponGratuity()));
                        adjustmentTotals.setCouponTip(adjustmentTotals.getCouponTip() + totals.getCouponTip() - (cashInOut.totals.getCouponTip() + cashInOut.adjustmentTotals.getCouponTip()));
                        adjustmentTotals.setCheckSubTotal(adjustmentTotals.getCheckSubTotal() + totals.getCheckSubTotal() - (cashInOut.totals.getCheckSubTotal() + cashInOut.adjustmentTotals.getCheckSubTotal()));
                        adjustmentTotals.setCheckGratuity(adjustmentTotals.getCheckGratuity() + totals.getCheckGratuity() - (cashInOut.totals.getCheckGratuity() + cashInOut.adjustmentTotals.getCheckGratuity()));
                        adjustmentTotals.setCheckTip(adjustmentTotals.getCheckTip() + totals.getCheckTip() - (cashInOut.totals.getCheckTip() + cashInOut.adjustmentTotals.getCheckTip()));
                        adjustmentTotals.setGiftSubTotal(adjustmentTotals.getGiftSubTotal() + totals.getGiftSubTotal() - (cashInOut.totals.getGiftSubTotal() + cashInOut.adjustmentTotals.getGiftSubTotal()));
                        adjustmentTotals.setGiftGratuity(adjustmentTotals.getGiftGratuity() + totals.getGiftGratuity() - (cashInOut.totals.getGiftGratuity() + cashInOut.adjustmentTotals.getGiftGratuity()));
                        adjustmentTotals.setGiftTip(adjustmentTotals.getGiftTip() + totals.getGiftTip() - (cashInOut.totals.getGiftTip() + cashInOut.adjustmentTotals.getGiftTip()));
                        adjustmentTotals.setExtGiftSubTotal(adjustmentTotals.getExtGiftSubTotal() + totals.getExtGiftSubTotal() - (cashInOut.totals.getExtGiftSubTotal() + cashInOut.adjustmentTotals.getExtGiftSubTotal()));
                        adjustmentTotals.setExtGiftGratuity(adjustmentTotals.getExtGiftGratuity() + totals.getExtGiftGratuity() - (cashInOut.totals.getExtGiftGratuity() + cashInOut.adjustmentTotals.getExtGiftGratuity()));
                        adjustmentTotals.setExtGiftTip(adjustmentTotals.getExtGiftTip() + totals.getExtGiftTip() - (cashInOut.totals.getExtGiftTip() + cashInOut.adjustmentTotals.getExtGiftTip()));
                        adjustmentTotals.setBillSubTotal(adjustmentTotals.getBillSubTotal() + totals.getBillSubTotal() - (cashInOut.totals.getBillSubTotal() + cashInOut.adjustmentTotals.getBillSubTotal()));
                        adjustmentTotals.setBillGratuity(adjustmentTotals.getBillGratuity() + totals.getBillGratuity() - (cashInOut.totals.getBillGratuity() + cashInOut.adjustmentTotals.getBillGratuity()));
                        adjustmentTotals.setBillTip(adjustmentTotals.getBillTip() + totals.getBillTip() - (cashInOut.totals.getBillTip() + cashInOut.adjustmentTotals.getBillTip()));
                        adjustmentTotals.setRoomChargeSubTotal(adjustmentTotals.getRoomChargeSubTotal() + totals.getRoomChargeSubTotal() - (cashInOut.totals.getRoomChargeSubTotal() + cashInOut.adjustmentTotals.getRoomChargeSubTotal()));
                        adjustmentTotals.setRoomChargeGratuity(adjustmentTotals.getRoomChargeGratuity() + totals.getRoomChargeGratuity() - (cashInOut.totals.getRoomChargeGratuity() + cashInOut.adjustmentTotals.getRoomChargeGratuity()));
                        adjustmentTotals.setRoomChargeTip(adjustmentTotals.getRoomChargeTip() + totals.getRoomChargeTip() - (cashInOut.totals.getRoomChargeTip() + cashInOut.adjustmentTotals.getRoomChargeTip()));
                        adjustmentTotals.setOnlineCreditSubTotal(adjustmentTotals.getOnlineCreditSubTotal() + totals.getOnlineCreditSubTotal() - (cashInOut.totals.getOnlineCreditSubTotal() + cashInOut.adjustmentTotals.getOnlineCreditSubTotal()));
                        adjustmentTotals.setOnlineCreditSurcharge(adjustmentTotals.getOnlineCreditSurcharge() + totals.getOnlineCreditSurcharge() - (cashInOut.totals.getOnlineCreditSurcharge() + cashInOut.adjustmentTotals.getOnlineCreditSurcharge()));
                        adjustmentTotals.setOnlineCreditGratuity(adjustmentTotals.getOnlineCreditGratuity() + totals.getOnlineCreditGratuity() - (cashInOut.totals.getOnlineCreditGratuity() + cashInOut.adjustmentTotals.getOnlineCreditGratuity()));
                        adjustmentTotals.setOnlineCreditTip(adjustmentTotals.getOnlineCreditTip() + totals.getOnlineCreditTip() - (cashInOut.totals.getOnlineCreditTip() + cashInOut.adjustmentTotals.getOnlineCreditTip()));
                        adjustmentTotals.setOnlineCreditDiscountAmount(adjustmentTotals.getOnlineCreditDiscountAmount() + totals.getOnlineCreditDiscountAmount() - (cashInOut.totals.getOnlineCreditDiscountAmount() + cashInOut.adjustmentTotals.getOnlineCreditDiscountAmount()));
                        adjustmentTotals.setPlayCardSubTotal(adjustmentTotals.getPlayCardSubTotal() + totals.getPlayCardSubTotal() - (cashInOut.totals.getPlayCardSubTotal() + cashInOut.adjustmentTotals.getPlayCardSubTotal()));
                        adjustmentTotals.setPlayCardGratuity(adjustmentTotals.getPlayCardGratuity() + totals.getPlayCardGratuity() - (cashInOut.totals.getPlayCardGratuity() + cashInOut.adjustmentTotals.getPlayCardGratuity()));
                        adjustmentTotals.setPlayCardTip(adjustmentTotals.getPlayCardTip() + totals.getPlayCardTip() - (cashInOut.totals.getPlayCardTip() + cashInOut.adjustmentTotals.getPlayCardTip()));
                        adjustmentTotals.setNosherSubTotal(adjustmentTotals.getNosherSubTotal() + totals.getNosherSubTotal() - (cashInOut.totals.getNosherSubTotal() + cashInOut.adjustmentTotals.getNosherSubTotal()));
                        adjustmentTotals.setNosherGratuity(adjustmentTotals.getNosherGratuity() + totals.getNosherGratuity() - (cashInOut.totals.getNosherGratuity() + cashInOut.adjustmentTotals.getNosherGratuity()));
                        adjustmentTotals.setNosherTip(adjustmentTotals.getNosherTip() + totals.getNosherTip() - (cashInOut.totals.getNosherTip() + cashInOut.adjustmentTotals.getNosherTip()));
                        adjustmentTotals.setOtherSubTotal(adjustmentTotals.getOtherSubTotal() + totals.getOtherSubTotal() - (cashInOut.totals.getOtherSubTotal() + cashInOut.adjustmentTotals.getOtherSubTotal()));
                        adjustmentTotals.setOtherGratuity(adjustmentTotals.getOtherGratuity() + totals.getOtherGratuity() - (cashInOut.totals.getOtherGratuity() + cashInOut.adjustmentTotals.getOtherGratuity()));
                        adjustmentTotals.setOtherTip(adjustmentTotals.getOtherTip() + totals.getOtherTip() - (cashInOut.totals.getOtherTip() + cashInOut.adjustmentTotals.getOtherTip()));
                        adjustmentTotals.setGratuityTaxAmount(adjustmentTotals.getGratuityTaxAmount() + totals.getGratuityTaxAmount() - (cashInOut.totals.getGratuityTaxAmount() + cashInOut.adjustmentTotals.getGratuityTaxAmount()));
                        adjustmentTotals.setDeliveryCharges(adjustmentTotals.getDeliveryCharges() + totals.getDeliveryCharges() - (cashInOut.totals.getDeliveryCharges() + cashInOut.adjustmentTotals.getDeliveryCharges()));

                        for (String currencyCode: cashInOut.getForeignCurrencyCodes()) {
                            com.selnoto.CashInOut.ForeignCurrencyCashOutTotals foreignCurrencyTotalsOther = cashInOut.foreignCurrencyTotals.get(currencyCode);
                            Long foreignCurrencyTenderedOther = cashInOut.adjustmentForeignCurrencyTendered.get(currencyCode);
                            Long foreignCurrencyTendered = adjustmentForeignCurrencyTendered.get(currencyCode);
                            // This local shadows the foreignCurrencyTotals field. A currency
                            // missing from the recalculation counts as an empty totals object, so
                            // its tendered amount is read as zero.
                            com.selnoto.CashInOut.ForeignCurrencyCashOutTotals foreignCurrencyTotals = calculcatedTotals.foreignCurrencyTotals.get(currencyCode);
                            if (foreignCurrencyTotals == null) {
                                foreignCurrencyTotals = new com.selnoto.CashInOut.ForeignCurrencyCashOutTotals();
                            }
                            // Same delta rule for foreign cash tendered: the current adjustment,
                            // plus the recalculated tendered amount, minus the other's recorded
                            // tendered amount and its adjustment. For example, 0 + 5000 - (4000 +
                            // 200) = 800. The result replaces the map entry, so it carries the
                            // running total forward.
                            Long foreignCurrencyTenderAdjustment = new Long(
                                    (foreignCurrencyTendered == null ? 0 : foreignCurrencyTendered) +
                                    (foreignCurrencyTotals == null ? 0 : foreignCurrencyTotals.getCashTendered()) -
                                    ((foreignCurrencyTotalsOther == null ? 0 : foreignCurrencyTotalsOther.getCashTendered()) + (foreignCurrencyTenderedOther == null ? 0 : foreignCurrencyTenderedOther))
                            );
                            // A zero delta is not stored, so currencies without an adjustment have
                            // no key in the map.
                            if (foreignCurrencyTenderAdjustment != 0) {
                                adjustmentForeignCurrencyTendered.put(currencyCode, foreignCurrencyTenderAdjustment);
                            }
                        }

                        // Selection creator adjustments follow the same delta rule, and only for
                        // earlier cash outs that are user cash outs.
                        if (isGratuityAndTipBySelectionCreator() && cashInOut.isUserCashOut()) {

                            CalculatedCashInOutTotals calculatedCashInOutTotals2 = cashInOut.calculateSelectionCreatorTotals(orderManager, cashInOut.getCashOutDate());
                            totals = calculatedCashInOutTotals2.cashInOutTotals;

                            // Same tip pool merge, cut off at the other cash in's cashOutDate.
                            if ((cashInOut.getTipPoolRemoteId() != null) && (cashInOut.getTipPoolRemoteId().length() > 0)) {
                                com.selnoto.CashInOut.CashInOutTotals otherTipPoolTotals = cashInOut.calculateTipPoolTotals(orderManager, cashInOut.getCashOutDate()).cashInOutTotals;
                                com.selnoto.CashInOut.CashInOutTotals.resetTipAndGratuity(totals);
                                com.selnoto.CashInOut.CashInOutTotals.resetSubTotalsAndSurcharges(otherTipPoolTotals);
                                totals = totals.plus(otherTipPoolTotals);
                            }

                            // Same rule as adjustmentTotals, but measured against the other's
                            // selectionCreatorTotals plus its selectionCreatorAdjustmentTotals.
                            selectionCreatorAdjustmentTotals.setCashSubTotal(selectionCreatorAdjustmentTotals.getCashSubTotal() + totals.getCashSubTotal() - (cashInOut.selectionCreatorTotals.getCashSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getCashSubTotal()));
                            selectionCreatorAdjustmentTotals.setCashGratuity(selectionCreatorAdjustmentTotals.getCashGratuity() + totals.getCashGratuity() - (cashInOut.selectionCreatorTotals.getCashGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getCashGratuity()));
                            selectionCreatorAdjustmentTotals.setCashGratuityInCashDrawer(selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer() + totals.getCashGratuityInCashDrawer() - (cashInOut.selectionCreatorTotals.getCashGratuityInCashDrawer() + cashInOut.selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()));
                            selectionCreatorAdjustmentTotals.setCashTip(selectionCreatorAdjustmentTotals.getCashTip() + totals.getCashTip() - (cashInOut.selectionCreatorTotals.getCashTip() + cashInOut.selectionCreatorAdjustmentTotals.getCashTip()));
                            selectionCreatorAdjustmentTotals.setCashTipInCashDrawer(selectionCreatorAdjustmentTotals.getCashTipInCashDrawer() + totals.getCashTipInCashDrawer() - (cashInOut.selectionCreatorTotals.getCashTipInCashDrawer() + cashInOut.selectionCreatorAdjustmentTotals.getCashTipInCashDrawer()));
                            selectionCreatorAdjustmentTotals.setNonCashSubTotal(selectionCreatorAdjustmentTotals.getNonCashSubTotal() + totals.getNonCashSubTotal() - (cashInOut.selectionCreatorTotals.getNonCashSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getNonCashSubTotal()));
                            selectionCreatorAdjustmentTotals.setNonCashSurcharge(selectionCreatorAdjustmentTotals.getNonCashSurcharge() + totals.getNonCashSurcharge() - (cashInOut.selectionCreatorTotals.getNonCashSurcharge() + cashInOut.selectionCreatorAdjustmentTotals.getNonCashSurcharge()));
                            selectionCreatorAdjustmentTotals.setNonCashGratuity(selectionCreatorAdjustmentTotals.getNonCashGratuity() + totals.getNonCashGratuity() - (cashInOut.selectionCreatorTotals.getNonCashGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getNonCashGratuity()));
                            selectionCreatorAdjustmentTotals.setNonCashTip(selectionCreatorAdjustmentTotals.getNonCashTip() + totals.getNonCashTip() - (cashInOut.selectionCreatorTotals.getNonCashTip() + cashInOut.selectionCreatorAdjustmentTotals.getNonCashTip()));
                            selectionCreatorAdjustmentTotals.setNonCashDiscountAmount(selectionCreatorAdjustmentTotals.getNonCashDiscountAmount() + totals.getNonCashDiscountAmount() - (cashInOut.selectionCreatorTotals.getNonCashDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getNonCashDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setCreditSubTotal(selectionCreatorAdjustmentTotals.getCreditSubTotal() + totals.getCreditSubTotal() - (cashInOut.selectionCreatorTotals.getCreditSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getCreditSubTotal()));
                            selectionCreatorAdjustmentTotals.setCreditSurcharge(selectionCreatorAdjustmentTotals.getCreditSurcharge() + totals.getCreditSurcharge() - (cashInOut.selectionCreatorTotals.getCreditSurcharge() + cashInOut.selectionCreatorAdjustmentTotals.getCreditSurcharge()));
                            selectionCreatorAdjustmentTotals.setCreditGratuity(selectionCreatorAdjustmentTotals.getCreditGratuity() + totals.getCreditGratuity() - (cashInOut.selectionCreatorTotals.getCreditGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getCreditGratuity()));
                            selectionCreatorAdjustmentTotals.setCreditTip(selectionCreatorAdjustmentTotals.getCreditTip() + totals.getCreditTip() - (cashInOut.selectionCreatorTotals.getCreditTip() + cashInOut.selectionCreatorAdjustmentTotals.getCreditTip()));
                            selectionCreatorAdjustmentTotals.setCreditDiscountAmount(selectionCreatorAdjustmentTotals.getCreditDiscountAmount() + totals.getCreditDiscountAmount() - (cashInOut.selectionCreatorTotals.getCreditDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getCreditDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setExtCreditSubTotal(selectionCreatorAdjustmentTotals.getExtCreditSubTotal() + totals.getExtCreditSubTotal() - (cashInOut.selectionCreatorTotals.getExtCreditSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getExtCreditSubTotal()));
                            selectionCreatorAdjustmentTotals.setExtCreditSurcharge(selectionCreatorAdjustmentTotals.getExtCreditSurcharge() + totals.getExtCreditSurcharge() - (cashInOut.selectionCreatorTotals.getExtCreditSurcharge() + cashInOut.selectionCreatorAdjustmentTotals.getExtCreditSurcharge()));
                            selectionCreatorAdjustmentTotals.setExtCreditGratuity(selectionCreatorAdjustmentTotals.getExtCreditGratuity() + totals.getExtCreditGratuity() - (cashInOut.selectionCreatorTotals.getExtCreditGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getExtCreditGratuity()));
                            selectionCreatorAdjustmentTotals.setExtCreditTip(selectionCreatorAdjustmentTotals.getExtCreditTip() + totals.getExtCreditTip() - (cashInOut.selectionCreatorTotals.getExtCreditTip() + cashInOut.selectionCreatorAdjustmentTotals.getExtCreditTip()));
                            selectionCreatorAdjustmentTotals.setExtCreditDiscountAmount(selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount() + totals.getExtCreditDiscountAmount() - (cashInOut.selectionCreatorTotals.getExtCreditDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setDebitSubTotal(selectionCreatorAdjustmentTotals.getDebitSubTotal() + totals.getDebitSubTotal() - (cashInOut.selectionCreatorTotals.getDebitSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getDebitSubTotal()));
                            selectionCreatorAdjustmentTotals.setDebitGratuity(selectionCreatorAdjustmentTotals.getDebitGratuity() + totals.getDebitGratuity() - (cashInOut.selectionCreatorTotals.getDebitGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getDebitGratuity()));
                            selectionCreatorAdjustmentTotals.setDebitTip(selectionCreatorAdjustmentTotals.getDebitTip() + totals.getDebitTip() - (cashInOut.selectionCreatorTotals.getDebitTip() + cashInOut.selectionCreatorAdjustmentTotals.getDebitTip()));
                            selectionCreatorAdjustmentTotals.setDebitDiscountAmount(selectionCreatorAdjustmentTotals.getDebitDiscountAmount() + totals.getDebitDiscountAmount() - (cashInOut.selectionCreatorTotals.getDebitDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getDebitDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setExtDebitSubTotal(selectionCreatorAdjustmentTotals.getExtDebitSubTotal() + totals.getExtDebitSubTotal() - (cashInOut.selectionCreatorTotals.getExtDebitSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getExtDebitSubTotal()));
                            selectionCreatorAdjustmentTotals.setExtDebitGratuity(selectionCreatorAdjustmentTotals.getExtDebitGratuity() + totals.getExtDebitGratuity() - (cashInOut.selectionCreatorTotals.getExtDebitGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getExtDebitGratuity()));
                            selectionCreatorAdjustmentTotals.setExtDebitTip(selectionCreatorAdjustmentTotals.getExtDebitTip() + totals.getExtDebitTip() - (cashInOut.selectionCreatorTotals.getExtDebitTip() + cashInOut.selectionCreatorAdjustmentTotals.getExtDebitTip()));
                            selectionCreatorAdjustmentTotals.setExtDebitDiscountAmount(selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount() + totals.getExtDebitDiscountAmount() - (cashInOut.selectionCreatorTotals.getExtDebitDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setCouponSubTotal(selectionCreatorAdjustmentTotals.getCouponSubTotal() + totals.getCouponSubTotal() - (cashInOut.selectionCreatorTotals.getCouponSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getCouponSubTotal()));
                            selectionCreatorAdjustmentTotals.setCouponGratuity(selectionCreatorAdjustmentTotals.getCouponGratuity() + totals.getCouponGratuity() - (cashInOut.selectionCreatorTotals.getCouponGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getCouponGratuity()));
                            selectionCreatorAdjustmentTotals.setCouponTip(selectionCreatorAdjustmentTotals.getCouponTip() + totals.getCouponTip() - (cashInOut.selectionCreatorTotals.getCouponTip() + cashInOut.selectionCreatorAdjustmentTotals.getCouponTip()));
                            selectionCreatorAdjustmentTotals.setCheckSubTotal(selectionCreatorAdjustmentTotals.getCheckSubTotal() + totals.getCheckSubTotal() - (cashInOut.selectionCreatorTotals.getCheckSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getCheckSubTotal()));
                            selectionCreatorAdjustmentTotals.setCheckGratuity(selectionCreatorAdjustmentTotals.getCheckGratuity() + totals.getCheckGratuity() - (cashInOut.selectionCreatorTotals.getCheckGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getCheckGratuity()));
                            selectionCreatorAdjustmentTotals.setCheckTip(selectionCreatorAdjustmentTotals.getCheckTip() + totals.getCheckTip() - (cashInOut.selectionCreatorTotals.getCheckTip() + cashInOut.selectionCreatorAdjustmentTotals.getCheckTip()));
                            selectionCreatorAdjustmentTotals.setGiftSubTotal(selectionCreatorAdjustmentTotals.getGiftSubTotal() + totals.getGiftSubTotal() - (cashInOut.selectionCreatorTotals.getGiftSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getGiftSubTotal()));
                            selectionCreatorAdjustmentTotals.setGiftGratuity(selectionCreatorAdjustmentTotals.getGiftGratuity() + totals.getGiftGratuity() - (cashInOut.selectionCreatorTotals.getGiftGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getGiftGratuity()));
                            selectionCreatorAdjustmentTotals.setGiftTip(selectionCreatorAdjustmentTotals.getGiftTip() + totals.getGiftTip() - (cashInOut.selectionCreatorTotals.getGiftTip() + cashInOut.selectionCreatorAdjustmentTotals.getGiftTip()));
                            selectionCreatorAdjustmentTotals.setExtGiftSubTotal(selectionCreatorAdjustmentTotals.getExtGiftSubTotal() + totals.getExtGiftSubTotal() - (cashInOut.selectionCreatorTotals.getExtGiftSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getExtGiftSubTotal()));
                            selectionCreatorAdjustmentTotals.setExtGiftGratuity(selectionCreatorAdjustmentTotals.getExtGiftGratuity() + totals.getExtGiftGratuity() - (cashInOut.selectionCreatorTotals.getExtGiftGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getExtGiftGratuity()));
                            selectionCreatorAdjustmentTotals.setExtGiftTip(selectionCreatorAdjustmentTotals.getExtGiftTip() + totals.getExtGiftTip() - (cashInOut.selectionCreatorTotals.getExtGiftTip() + cashInOut.selectionCreatorAdjustmentTotals.getExtGiftTip()));
                            selectionCreatorAdjustmentTotals.setBillSubTotal(selectionCreatorAdjustmentTotals.getBillSubTotal() + totals.getBillSubTotal() - (cashInOut.selectionCreatorTotals.getBillSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getBillSubTotal()));
                            selectionCreatorAdjustmentTotals.setBillGratuity(selectionCreatorAdjustmentTotals.getBillGratuity() + totals.getBillGratuity() - (cashInOut.selectionCreatorTotals.getBillGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getBillGratuity()));
                            selectionCreatorAdjustmentTotals.setBillTip(selectionCreatorAdjustmentTotals.getBillTip() + totals.getBillTip() - (cashInOut.selectionCreatorTotals.getBillTip() + cashInOut.selectionCreatorAdjustmentTotals.getBillTip()));
                            selectionCreatorAdjustmentTotals.setRoomChargeSubTotal(selectionCreatorAdjustmentTotals.getRoomChargeSubTotal() + totals.getRoomChargeSubTotal() - (cashInOut.selectionCreatorTotals.getRoomChargeSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getRoomChargeSubTotal()));
                            selectionCreatorAdjustmentTotals.setRoomChargeGratuity(selectionCreatorAdjustmentTotals.getRoomChargeGratuity() + totals.getRoomChargeGratuity() - (cashInOut.selectionCreatorTotals.getRoomChargeGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getRoomChargeGratuity()));
                            selectionCreatorAdjustmentTotals.setRoomChargeTip(selectionCreatorAdjustmentTotals.getRoomChargeTip() + totals.getRoomChargeTip() - (cashInOut.selectionCreatorTotals.getRoomChargeTip() + cashInOut.selectionCreatorAdjustmentTotals.getRoomChargeTip()));
                            selectionCreatorAdjustmentTotals.setOnlineCreditSubTotal(selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal() + totals.getOnlineCreditSubTotal() - (cashInOut.selectionCreatorTotals.getOnlineCreditSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal()));
                            selectionCreatorAdjustmentTotals.setOnlineCreditSurcharge(selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge() + totals.getOnlineCreditSurcharge() - (cashInOut.selectionCreatorTotals.getOnlineCreditSurcharge() + cashInOut.selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge()));
                            selectionCreatorAdjustmentTotals.setOnlineCreditGratuity(selectionCreatorAdjustmentTotals.getOnlineCreditGratuity() + totals.getOnlineCreditGratuity() - (cashInOut.selectionCreatorTotals.getOnlineCreditGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getOnlineCreditGratuity()));
                            selectionCreatorAdjustmentTotals.setOnlineCreditTip(selectionCreatorAdjustmentTotals.getOnlineCreditTip() + totals.getOnlineCreditTip() - (cashInOut.selectionCreatorTotals.getOnlineCreditTip() + cashInOut.selectionCreatorAdjustmentTotals.getOnlineCreditTip()));
                            selectionCreatorAdjustmentTotals.setOnlineCreditDiscountAmount(selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount() + totals.getOnlineCreditDiscountAmount() - (cashInOut.selectionCreatorTotals.getOnlineCreditDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setPlayCardSubTotal(selectionCreatorAdjustmentTotals.getPlayCardSubTotal() + totals.getPlayCardSubTotal() - (cashInOut.selectionCreatorTotals.getPlayCardSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getPlayCardSubTotal()));
                            selectionCreatorAdjustmentTotals.setPlayCardGratuity(selectionCreatorAdjustmentTotals.getPlayCardGratuity() + totals.getPlayCardGratuity() - (cashInOut.selectionCreatorTotals.getPlayCardGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getPlayCardGratuity()));
                            selectionCreatorAdjustmentTotals.setPlayCardTip(selectionCreatorAdjustmentTotals.getPlayCardTip() + totals.getPlayCardTip() - (cashInOut.selectionCreatorTotals.getPlayCardTip() + cashInOut.selectionCreatorAdjustmentTotals.getPlayCardTip()));
                            selectionCreatorAdjustmentTotals.setNosherSubTotal(selectionCreatorAdjustmentTotals.getNosherSubTotal() + totals.getNosherSubTotal() - (cashInOut.selectionCreatorTotals.getNosherSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getNosherSubTotal()));
                            selectionCreatorAdjustmentTotals.setNosherGratuity(selectionCreatorAdjustmentTotals.getNosherGratuity() + totals.getNosherGratuity() - (cashInOut.selectionCreatorTotals.getNosherGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getNosherGratuity()));
                            selectionCreatorAdjustmentTotals.setNosherTip(selectionCreatorAdjustmentTotals.getNosherTip() + totals.getNosherTip() - (cashInOut.selectionCreatorTotals.getNosherTip() + cashInOut.selectionCreatorAdjustmentTotals.getNosherTip()));
                            selectionCreatorAdjustmentTotals.setOtherSubTotal(selectionCreatorAdjustmentTotals.getOtherSubTotal() + totals.getOtherSubTotal() - (cashInOut.selectionCreatorTotals.getOtherSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getOtherSubTotal()));
                            selectionCreatorAdjustmentTotals.setOtherGratuity(selectionCreatorAdjustmentTotals.getOtherGratuity() + totals.getOtherGratuity() - (cashInOut.selectionCreatorTotals.getOtherGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getOtherGratuity()));
                            selectionCreatorAdjustmentTotals.setOtherTip(selectionCreatorAdjustmentTotals.getOtherTip() + totals.getOtherTip() - (cashInOut.selectionCreatorTotals.getOtherTip() + cashInOut.selectionCreatorAdjustmentTotals.getOtherTip()));
                            selectionCreatorAdjustmentTotals.setGratuityTaxAmount(selectionCreatorAdjustmentTotals.getGratuityTaxAmount() + totals.getGratuityTaxAmount() - (cashInOut.selectionCreatorTotals.getGratuityTaxAmount() + cashInOut.selectionCreatorAdjustmentTotals.getGratuityTaxAmount()));
                            selectionCreatorAdjustmentTotals.setDeliveryCharges(selectionCreatorAdjustmentTotals.getDeliveryCharges() + totals.getDeliveryCharges() - (cashInOut.selectionCreatorTotals.getDeliveryCharges() + cashInOut.selectionCreatorAdjustmentTotals.getDeliveryCharges()));
                        }

                    }
                }
            }

            // Reverts the temporary pre cash outs started for the other tip pool members above.
            // This is done only after the adjustment loop has run, so their temporary values stay
            // set during it. This cash in is skipped again so its own results are kept.
            if (otherTipPoolCashInOuts != null && otherTipPoolCashInOuts.size() > 0) {
                Enumeration<com.selnoto.CashInOut> otherTipPoolCashInOutElements = otherTipPoolCashInOuts.elements();
                while (otherTipPoolCashInOutElements.hasMoreElements()) {
                    CashInOut otherTipPoolCashInOut = (CashInOut) otherTipPoolCashInOutElements.nextElement();
                    if (otherTipPoolCashInOut != this) {
                        otherTipPoolCashInOut.undoPreCashOut();
                    }
                }
            }


        }
        // On a repeat call this is the date from the first call, not the current time.
        return preCashOutDate;
    }

    /**
     * revert the pre cash out values
     */
    public void undoPreCashOut() {
        // Does nothing once the cash in is cashed out, so a finished cash out keeps its totals.
        if (cashOutDate == null) {
            super.release();
            preCashOutDate = null;
            newPaymentsExist = false;
            hasUnadjustedTips = false;
            unadjustedTipsCount = 0;
            // Every total, adjustment, foreign currency map and the tip pool cash tip total goes
            // back to empty or zero. A later preCashOut then starts from scratch.
            setCashInOutTotals(new com.selnoto.CashInOut.CashInOutTotals());
            setCashInOutAdjustmentTotals(new com.selnoto.CashInOut.CashInOutTotals());
            setCashInOutSelectionCreatorTotals(new com.selnoto.CashInOut.CashInOutTotals());
            setCashInOutSelectionCreatorAdjustmentTotals(new com.selnoto.CashInOut.CashInOutTotals());
            foreignCurrencyTotals.clear();
            adjustmentForeignCurrencyTendered.clear();
            setTipPoolCashTipTotal(0);
        }
    }

}
