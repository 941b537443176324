/*
 * A TaxAdapter whose equality and copying stay within the Tax type.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;

public class Tax extends TaxAdapter {
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        boolean eq = false;
        if (o != null) {
            boolean nameEqual = name == null ? ((SerializableAdapter)o).getName() == null
                    : name.equals(((SerializableAdapter)o).getName());
            // Needs o to be a Tax, so a plain TaxAdapter never equals a Tax here. As in
            // TaxAdapter, type and description do not take part.
            if (o instanceof Tax && nameEqual) {
                Tax canditate = (Tax)o;
                eq = canditate.getPercentage() == percentage
                        && canditate.getRoundingMethod() == roundingMethod
                        && canditate.isBeforeLoyalty() == beforeLoyalty
                        && canditate.isTaxGratuity() == taxGratuity
                        && canditate.isAutoExemptTaxGratuity() == autoExemptTaxGratuity;
            }
        }
        return eq;
    }

    @Override
    public Object clone() {
        // Builds a Tax rather than using TaxAdapter.clone, which always makes a plain TaxAdapter.
        // Only name, description and the six tax fields are copied.
        Tax dup = new Tax();
        dup.name = name;
        dup.description = description;
        dup.percentage = percentage;
        dup.type = type;
        dup.roundingMethod = roundingMethod;
        dup.beforeLoyalty = beforeLoyalty;
        dup.taxGratuity = taxGratuity;
        dup.autoExemptTaxGratuity = autoExemptTaxGratuity;
        return dup;
    }
}
