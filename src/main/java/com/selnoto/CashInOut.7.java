package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import java.util.Date;
import java.util.TreeMap;

/**
 * A cash in/out record, either of a user or of a cash drawer.
 */
public class CashInOut extends SerializableAdapter {
    protected Store store = null;
    protected CashDrawer cashDrawer = null;
    /**
     * Read together with cashDrawer and cashOutDate: 0 marks a drawer deassignment, -1 a postponed
     * drawer cash out, and any other value a drawer cash out.
     */
    protected int cashOutCount = 0;
    protected Date cashOutDate = null;
    protected CashInOutTotals totals = new CashInOutTotals();
    protected CashInOutTotals adjustmentTotals = new CashInOutTotals();
    /**
     * These two replace totals and adjustmentTotals in every combined getter while
     * gratuityAndTipBySelectionCreator is true. The flag swaps both sets together, never just one.
     */
    protected CashInOutTotals selectionCreatorTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();
    /**
     * Foreign currency totals are kept per currency code and sorted by code. The record's own
     * currencyCode is not expected as a key. Its postponed state comes from cashOutCount instead.
     */
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<>();
    protected boolean gratuityAndTipBySelectionCreator = false;
    protected String tipPoolRemoteId = null;
    protected String tipPoolName = null;
    protected long tipPoolCashTipTotal = 0L;
    protected int tipPoolWeight = 0;
    protected boolean tipPoolTimeBased = false;
    protected String currencyCode = "USD";

    public boolean isCashDrawerCashOut() {
        // A postponed cash out (count -1) is non-zero, so it also passes this test. Check the
        // postponed state separately when the two must be told apart.
        return cashOutDate != null && cashDrawer != null && cashOutCount != 0;
    }

    // A cash out count of -1 marks a postponed cash drawer cash out.
    public boolean isCashDrawerCashOutPostponed(String currencyCodeToCheck) {
        if (cashOutDate != null && cashDrawer != null) {
            // The -1 marker applies only to the record's own currency. Any other code is looked up
            // in foreignCurrencyTotals, and so is the own code when its count is not -1.
            if (currencyCode.equals(currencyCodeToCheck) && cashOutCount == -1) {
                return true;
            } else {
                // A currency with no entry in the map counts as not postponed.
                ForeignCurrencyCashOutTotals totals = foreignCurrencyTotals.get(currencyCodeToCheck);
                if (totals != null) {
                    return totals.isCashDrawerCashOutPostponed();
                }
            }
        }
        return false;
    }

    /**
     * True if the own currency or any currency of the store is postponed. The store must be set
     * whenever a drawer and a cash out date are both present, or the loop throws.
     */
    public boolean isCashDrawerCashOutPostponed() {
        if (cashOutDate != null && cashDrawer != null) {
            if (cashOutCount == -1) {
                return true;
            }
            // This loop variable hides the currencyCode field. The overload is called with each
            // store code, not with this record's code.
            for (String currencyCode : store.getCurrencyCodes()) {
                if (isCashDrawerCashOutPostponed(currencyCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the other two tests, this needs a count of exactly 0. A record with a drawer and a
     * date is therefore exactly one of deassignment, cash out or postponed cash out, since -1 is
     * also a cash out.
     */
    public boolean isCashDrawerDeassignment() {
        return cashOutDate != null && cashDrawer != null && cashOutCount == 0;
    }

    /**
     * Without a drawer, any record with a cash out date is a user cash out, whatever cashOutCount
     * holds.
     */
    public boolean isUserCashOut() {
        return cashOutDate != null && cashDrawer == null;
    }

    /**
     * Every combined getter returns the base amount plus the adjustment amount from the set chosen
     * by the flag. For example, a tip of 500 in totals and 120 in adjustmentTotals gives 620 when
     * the flag is false.
     */
    public long getCheckGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCheckGratuity() : totals.getCheckGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getCheckGratuity() : adjustmentTotals.getCheckGratuity());
    }

    public long getCheckTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCheckTip() : totals.getCheckTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getCheckTip() : adjustmentTotals.getCheckTip());
    }

    public long getCheckTotal() {
        // Each channel total is the subtotal plus gratuity plus tip, with each part already
        // including adjustments. Gratuity tax and delivery charges are not added to any of these
        // totals.
        return getCheckSubTotal() + getCheckGratuity() + getCheckTip();
    }

    public long getGiftSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getGiftSubTotal() : totals.getGiftSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getGiftSubTotal() : adjustmentTotals.getGiftSubTotal());
    }

    public long getGiftGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getGiftGratuity() : totals.getGiftGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getGiftGratuity() : adjustmentTotals.getGiftGratuity());
    }

    public long getGiftTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getGiftTip() : totals.getGiftTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getGiftTip() : adjustmentTotals.getGiftTip());
    }

    public long getGiftTotal() {
        return getGiftSubTotal() + getGiftGratuity() + getGiftTip();
    }

    public long getExtGiftSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtGiftSubTotal() : totals.getExtGiftSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getExtGiftSubTotal() : adjustmentTotals.getExtGiftSubTotal());
    }

    public long getExtGiftGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtGiftGratuity() : totals.getExtGiftGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getExtGiftGratuity() : adjustmentTotals.getExtGiftGratuity());
    }

    public long getExtGiftTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtGiftTip() : totals.getExtGiftTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getExtGiftTip() : adjustmentTotals.getExtGiftTip());
    }

    public long getExtGiftTotal() {
        return getExtGiftSubTotal() + getExtGiftGratuity() + getExtGiftTip();
    }

    public long getBillSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getBillSubTotal() : totals.getBillSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getBillSubTotal() : adjustmentTotals.getBillSubTotal());
    }

    public long getBillGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getBillGratuity() : totals.getBillGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getBillGratuity() : adjustmentTotals.getBillGratuity());
    }

    public long getBillTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getBillTip() : totals.getBillTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getBillTip() : adjustmentTotals.getBillTip());
    }

    public long getBillTotal() {
        return getBillSubTotal() + getBillGratuity() + getBillTip();
    }

    public long getRoomChargeSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getRoomChargeSubTotal() : totals.getRoomChargeSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getRoomChargeSubTotal() : adjustmentTotals.getRoomChargeSubTotal());
    }

    public long getRoomChargeGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getRoomChargeGratuity() : totals.getRoomChargeGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getRoomChargeGratuity() : adjustmentTotals.getRoomChargeGratuity());
    }

    public long getRoomChargeTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getRoomChargeTip() : totals.getRoomChargeTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getRoomChargeTip() : adjustmentTotals.getRoomChargeTip());
    }

    public long getRoomChargeTotal() {
        return getRoomChargeSubTotal() + getRoomChargeGratuity() + getRoomChargeTip();
    }

    public long getOnlineCreditSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOnlineCreditSubTotal() : totals.getOnlineCreditSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal() : adjustmentTotals.getOnlineCreditSubTotal());
    }

    public long getOnlineCreditSurcharge() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOnlineCreditSurcharge() : totals.getOnlineCreditSurcharge()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge() : adjustmentTotals.getOnlineCreditSurcharge());
    }

    public long getOnlineCreditGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOnlineCreditGratuity() : totals.getOnlineCreditGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOnlineCreditGratuity() : adjustmentTotals.getOnlineCreditGratuity());
    }

    public long getOnlineCreditTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOnlineCreditTip() : totals.getOnlineCreditTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOnlineCreditTip() : adjustmentTotals.getOnlineCreditTip());
    }

    public long getOnlineCreditDiscountAmount() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOnlineCreditDiscountAmount() : totals.getOnlineCreditDiscountAmount()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount() : adjustmentTotals.getOnlineCreditDiscountAmount());
    }

    /**
     * Online credit is the only channel whose total also adds a surcharge. The discount amount is
     * reported separately and is not subtracted here.
     */
    public long getOnlineCreditTotal() {
        return getOnlineCreditSubTotal() + getOnlineCreditSurcharge() + getOnlineCreditGratuity() + getOnlineCreditTip();
    }

    public long getPlayCardSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getPlayCardSubTotal() : totals.getPlayCardSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getPlayCardSubTotal() : adjustmentTotals.getPlayCardSubTotal());
    }

    public long getPlayCardGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getPlayCardGratuity() : totals.getPlayCardGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getPlayCardGratuity() : adjustmentTotals.getPlayCardGratuity());
    }

    public long getPlayCardTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getPlayCardTip() : totals.getPlayCardTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getPlayCardTip() : adjustmentTotals.getPlayCardTip());
    }

    public long getPlayCardTotal() {
        return getPlayCardSubTotal() + getPlayCardGratuity() + getPlayCardTip();
    }

    public long getNosherSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherSubTotal() : totals.getNosherSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getNosherSubTotal() : adjustmentTotals.getNosherSubTotal());
    }

    public long getNosherGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherGratuity() : totals.getNosherGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getNosherGratuity() : adjustmentTotals.getNosherGratuity());
    }

    public long getNosherTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherTip() : totals.getNosherTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getNosherTip() : adjustmentTotals.getNosherTip());
    }

    public long getNosherTotal() {
        return getNosherSubTotal() + getNosherGratuity() + getNosherTip();
    }

    public long getOtherSubTotal() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherSubTotal() : totals.getOtherSubTotal()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOtherSubTotal() : adjustmentTotals.getOtherSubTotal());
    }

    public long getOtherGratuity() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherGratuity() : totals.getOtherGratuity()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOtherGratuity() : adjustmentTotals.getOtherGratuity());
    }

    public long getOtherTip() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherTip() : totals.getOtherTip()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getOtherTip() : adjustmentTotals.getOtherTip());
    }

    public long getOtherTotal() {
        return getOtherSubTotal() + getOtherGratuity() + getOtherTip();
    }

    public long getGratuityTaxAmount() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getGratuityTaxAmount() : totals.getGratuityTaxAmount()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getGratuityTaxAmount() : adjustmentTotals.getGratuityTaxAmount());
    }

    public long getDeliveryCharges() {
        return (gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDeliveryCharges() : totals.getDeliveryCharges()) +
                (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals.getDeliveryCharges() : adjustmentTotals.getDeliveryCharges());
    }

    public String getTipPoolRemoteId() {
        return tipPoolRemoteId;
    }

    /**
     * A null argument is ignored, so this setter can never clear the id. The updated flag is
     * raised only when the value actually changes, so repeating the same value does not mark the
     * record as changed.
     */
    public void setTipPoolRemoteId(String tipPoolRemoteId) {
        if (tipPoolRemoteId != null) {
            if (this.tipPoolRemoteId == null || !this.tipPoolRemoteId.equals(tipPoolRemoteId)) {
                this.tipPoolRemoteId = tipPoolRemoteId;
                updated = true;
            }
        }
    }

    public String getTipPoolName() {
        return tipPoolName;
    }

    /**
     * Same rule as the id setter: null is ignored, and only a different name marks the record as
     * updated.
     */
    public void setTipPoolName(String tipPoolName) {
        if (tipPoolName != null) {
            if (this.tipPoolName == null || !this.tipPoolName.equals(tipPoolName)) {
                this.tipPoolName = tipPoolName;
                updated = true;
            }
        }
    }

    public long getTipPoolCashTipTotal() {
        return tipPoolCashTipTotal;
    }

    public void setTipPoolCashTipTotal(long tipPoolCashTipTotal) {
        // The updated flag changes only on a real difference, so repeating the current value
        // leaves the record unchanged.
        if (this.tipPoolCashTipTotal != tipPoolCashTipTotal) {
            this.tipPoolCashTipTotal = tipPoolCashTipTotal;
            updated = true;
        }
    }

    public int getTipPoolWeight() {
        return tipPoolWeight;
    }

    public void setTipPoolWeight(int tipPoolWeight) {
        if (this.tipPoolWeight != tipPoolWeight) {
            this.tipPoolWeight = tipPoolWeight;
            updated = true;
        }
    }

    public boolean isTipPoolTimeBased() {
        return tipPoolTimeBased;
    }
}
