package com.selnoto;

/**
 * Computes the total tax of an order so that it can be matched exactly, adjusting against the tax of each item
 *
 */
public class TaxAdjustmentSelection extends MainSelection {
    /**
     * refId value that switches this selection to absorbing rounding on the order total.
     */
    public static final int ROUND_ON_TOTAL = 1;

    public TaxAdjustmentSelection(CustomerOrder order) {
        super(order);
    }

    @Override
    public long getTax(CustomerOrderTax t, boolean compDiscount) {
        long tax;
        if(refId == ROUND_ON_TOTAL) {
            // This will compute the tax in a way that will match the total tax
            double taxChecksum = 0;
            for(MainSelection sel : order.getActiveSelections()) {
                // Other adjustment selections are skipped so they do not feed into each other.
                // Exempt selections count only when the order overrides the exemption.
                if(!(sel instanceof TaxAdjustmentSelection) && (!sel.isExempt(t) || order.isTaxOverride(t, this))) {
                    long price = sel.getChargeForTaxCalculation(t);
                    long comp;
                    if(compDiscount) {
                        comp = sel.getComplimentaryAmount(price) + order.getSelectionDiscount(sel);
                    } else {
                        comp = 0;
                    }
                    Long curTax = sel.getTaxAmount(t);
                    // Per-unit tax before adding per-unit amounts. For example, price 1000, comp
                    // 0, percentage 825 and quantity 2 give 41.25, and multiplying by quantity
                    // restores 82.5.
                    double selTax = (((price - comp) * t.getPercentage())/ (10000d * sel.getQuantity()));
                    selTax += curTax == null ? 0 : (order.isNewTaxCalc() ? sel.applyMultiplier(curTax) : curTax);
                    selTax += sel.getExtraTaxAmount(t);
                    taxChecksum += selTax * sel.getQuantity();
                }
            }
            // Rounding is applied once, to the total, rather than per selection.
            tax = Math.round(taxChecksum) - order.getTax(t, compDiscount, true, false);
        } else {
            tax = super.getTax(t, compDiscount);
        }
        return tax;
    }
}
