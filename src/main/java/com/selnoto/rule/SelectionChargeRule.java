/*
 * Declares charge rules over a Selection: a per-order cache built by generateCache and dropped by
 * clearCache, id and menu membership tests, long charge lookups with optional order tax, and an
 * applied check.
 */
package com.selnoto.rule;

import com.selnoto.CustomerOrder;
import com.selnoto.CustomerOrderTax;
import com.selnoto.Selection;

public interface SelectionChargeRule extends SelectionRule {
    void clearCache();

    boolean contains(long id);

    boolean containsMenu(long id);

    void generateCache(CustomerOrder order);

    long getCharge(Selection selection, boolean enforceTimeFrame);

    long getCharge(Selection selection, boolean enforceTimeFrame, CustomerOrderTax orderTax);

    boolean isApplied(Selection selection);

    boolean isFreeItemsTaxable();

}
