package com.selnoto;
import com.selnoto.db.SerializableAdapter;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Cash-in/cash-out summary whose getters sum a base totals object and its adjustment, picking one
 * of two pairs by gratuityAndTipBySelectionCreator.
 */
public class CashInOut extends SerializableAdapter {

    /**
     * Shared instance used as the zero reference in every equals() check here; changing its fields
     * would change what hasZeroTotals() and hasAdjustments() report for every instance.
     */
    public static final CashInOutTotals ZERO_TOTALS = new CashInOutTotals();

    /**
     * Used when gratuityAndTipBySelectionCreator is false. Each total object has an adjustment
     * counterpart that every getter adds in.
     */
    protected CashInOutTotals totals = new CashInOutTotals();
    protected CashInOutTotals adjustmentTotals = new CashInOutTotals();
    /**
     * Used instead of totals and adjustmentTotals when gratuityAndTipBySelectionCreator is true;
     * the unselected pair is never read by the getters.
     */
    protected CashInOutTotals selectionCreatorTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();

    // gratuity and tip needs to be reported separately for each SelectionCreator
    protected boolean gratuityAndTipBySelectionCreator = false;

    /**
     * Hashtable does not accept null keys or values, so callers must supply non-null strings for
     * both maps.
     */
    protected Hashtable<String,String> paymentsSubTotal = new Hashtable<String,String>();
    protected Hashtable<String,String> paymentsGratuityAndTip = new Hashtable<String,String>();
    /**
     * TreeMap keeps the petty cash groups iterated in ascending key order.
     */
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash = new TreeMap<String, Vector<CashInOutPettyCash>>();


    /**
     * This looks only at the three maps, never at the totals, so it can return true while
     * hasZeroTotals() returns false, and the reverse.
     */
    public boolean isEmpty() {
        return paymentsSubTotal.isEmpty() && paymentsGratuityAndTip.isEmpty() && pettyCash.isEmpty();
    }

    /**
     * Both the base and the adjustment totals must each equal ZERO_TOTALS; a zero sum is not
     * enough. For example, a cash subtotal of 1200 with an adjustment of -1200 gives
     * getCashSubTotal() 0, but this still returns false.
     */
    public boolean hasZeroTotals() {
        // Only the pair selected by gratuityAndTipBySelectionCreator is checked; the other pair
        // may hold any values without affecting the result.
        if (!gratuityAndTipBySelectionCreator && totals.equals(ZERO_TOTALS) && adjustmentTotals.equals(ZERO_TOTALS)) return true;
        if (gratuityAndTipBySelectionCreator && selectionCreatorTotals.equals(ZERO_TOTALS) && selectionCreatorAdjustmentTotals.equals(ZERO_TOTALS)) return true;
        return false;
    }

    /**
     * Like hasZeroTotals(), this reads only the adjustment object of the selected pair.
     */
    public boolean hasAdjustments() {
        if (!gratuityAndTipBySelectionCreator && !adjustmentTotals.equals(ZERO_TOTALS)) return true;
        if ( gratuityAndTipBySelectionCreator && !selectionCreatorAdjustmentTotals.equals(ZERO_TOTALS)) return true;
        return false;
    }

    /**
     * Base plus adjustment from the selected pair. For example, with the flag false, totals 1500
     * and adjustmentTotals 200 give 1700.
     */
    public long getCashSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCashSubTotal() : totals.getCashSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCashSubTotal());
    }

    public long getCashGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCashGratuity() : totals.getCashGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCashGratuity());
    }

    public long getCashGratuityInCashDrawer() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCashGratuityInCashDrawer() : totals.getCashGratuityInCashDrawer()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCashGratuityInCashDrawer());
    }

    public long getCashTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCashTip() : totals.getCashTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCashTip());
    }

    public long getCashTipInCashDrawer() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCashTipInCashDrawer() : totals.getCashTipInCashDrawer()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCashTipInCashDrawer());
    }

    /**
     * Adds five parts, with the in-drawer gratuity and tip counted next to the plain cash gratuity
     * and tip. Drop or add a part here only together with the reports that read this total.
     */
    public long getCashTotal() {
        return (getCashSubTotal() + getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer());
    }

    public long getNonCashSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNonCashSubTotal() : totals.getNonCashSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getNonCashSubTotal());
    }

    public long getNonCashSurcharge() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNonCashSurcharge() : totals.getNonCashSurcharge()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getNonCashSurcharge());
    }

    public long getNonCashGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNonCashGratuity() : totals.getNonCashGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getNonCashGratuity());
    }

    public long getNonCashTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNonCashTip() : totals.getNonCashTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getNonCashTip());
    }

    public long getNonCashDiscountAmount() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNonCashDiscountAmount() : totals.getNonCashDiscountAmount()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getNonCashDiscountAmount());
    }

    /**
     * Discount amount is not part of this total, and the same holds for the credit, external
     * credit, debit and external debit totals.
     */
    public long getNonCashTotal() {
        return (getNonCashSubTotal() + getNonCashSurcharge() + getNonCashGratuity() + getNonCashTip());
    }

    public long getCreditSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCreditSubTotal() : totals.getCreditSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCreditSubTotal());
    }

    public long getCreditSurcharge() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCreditSurcharge() : totals.getCreditSurcharge()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCreditSurcharge());
    }

    public long getCreditGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCreditGratuity() : totals.getCreditGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCreditGratuity());
    }

    public long getCreditTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCreditTip() : totals.getCreditTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCreditTip());
    }

    public long getCreditDiscountAmount() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCreditDiscountAmount() : totals.getCreditDiscountAmount()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCreditDiscountAmount());
    }

    public long getCreditTotal() {
        return (getCreditSubTotal() + getCreditSurcharge() + getCreditGratuity() + getCreditTip());
    }

    public long getExtCreditSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtCreditSubTotal() : totals.getExtCreditSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtCreditSubTotal());
    }

    public long getExtCreditSurcharge() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtCreditSurcharge() : totals.getExtCreditSurcharge()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtCreditSurcharge());
    }

    public long getExtCreditGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtCreditGratuity() : totals.getExtCreditGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtCreditGratuity());
    }

    public long getExtCreditTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtCreditTip() : totals.getExtCreditTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtCreditTip());
    }

    public long getExtCreditDiscountAmount() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtCreditDiscountAmount() : totals.getExtCreditDiscountAmount()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtCreditDiscountAmount());
    }

    public long getExtCreditTotal() {
        return (getExtCreditSubTotal() + getExtCreditSurcharge() + getExtCreditGratuity() + getExtCreditTip());
    }

    public long getDebitSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDebitSubTotal() : totals.getDebitSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getDebitSubTotal());
    }

    public long getDebitGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDebitGratuity() : totals.getDebitGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getDebitGratuity());
    }

    public long getDebitTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDebitTip() : totals.getDebitTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getDebitTip());
    }

    public long getDebitDiscountAmount() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDebitDiscountAmount() : totals.getDebitDiscountAmount()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getDebitDiscountAmount());
    }

    /**
     * Debit has no surcharge getter, so this total is subtotal plus gratuity plus tip only.
     */
    public long getDebitTotal() {
        return (getDebitSubTotal() + getDebitGratuity() + getDebitTip());
    }

    public long getExtDebitSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtDebitSubTotal() : totals.getExtDebitSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtDebitSubTotal());
    }

    public long getExtDebitGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtDebitGratuity() : totals.getExtDebitGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtDebitGratuity());
    }

    public long getExtDebitTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtDebitTip() : totals.getExtDebitTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtDebitTip());
    }

    public long getExtDebitDiscountAmount() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getExtDebitDiscountAmount() : totals.getExtDebitDiscountAmount()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getExtDebitDiscountAmount());
    }

    public long getExtDebitTotal() {
        return (getExtDebitSubTotal() + getExtDebitGratuity() + getExtDebitTip());
    }

    public long getCouponSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCouponSubTotal() : totals.getCouponSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCouponSubTotal());
    }

    public long getCouponGratuity() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCouponGratuity() : totals.getCouponGratuity()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCouponGratuity());
    }

    public long getCouponTip() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCouponTip() : totals.getCouponTip()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCouponTip());
    }

    /**
     * Coupon likewise has no surcharge or discount part.
     */
    public long getCouponTotal() {
        return (getCouponSubTotal() + getCouponGratuity() + getCouponTip());
    }

    public long getCheckSubTotal() {
        return ((gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getCheckSubTotal() : totals.getCheckSubTotal()) + (gratuityAndTipBySelectionCreator ? selectionCreatorAdjustmentTotals : adjustmentTotals).getCheckSubTotal());
    }

}
