/*
 * Order-level tax whose equality covers the name, percentage, rounding method and the loyalty and
 * gratuity flags. equals checks the name, then the class, then each of those fields; clone and
 * copy(Tax) copy the same fields plus description and type.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;

public class CustomerOrderTax extends TaxAdapter {
    
    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        // Compares names before the instanceof check, with two null names counting as equal;
        // description and type take no part in equality.
        if(name == null ? ((SerializableAdapter)obj).getName() != null : !name.equals(((SerializableAdapter)obj).getName())) {
            return false;
        }
        if(!(obj instanceof CustomerOrderTax)) {
            return false;
        }
        final CustomerOrderTax other = (CustomerOrderTax)obj;
        if(other.getPercentage() != percentage) {
            return false;
        }
        if(other.getRoundingMethod() != roundingMethod) {
            return false;
        }
        if(other.isBeforeLoyalty() != beforeLoyalty) {
            return false;
        }
        if(other.isTaxGratuity() != taxGratuity) {
            return false;
        }
        if(other.isAutoExemptTaxGratuity() != autoExemptTaxGratuity) {
            return false;
        }
        return result;
    }
    
    @Override
    public Object clone() {
        // Builds a new CustomerOrderTax and copies each field by assignment instead of calling
        // Object.clone.
        CustomerOrderTax tax = new CustomerOrderTax();
        tax.name = name;
        tax.description = description;
        tax.percentage = percentage;
        tax.type = type;
        tax.roundingMethod = roundingMethod;
        tax.beforeLoyalty = beforeLoyalty;
        tax.taxGratuity = taxGratuity;
        tax.autoExemptTaxGratuity = autoExemptTaxGratuity;
        return tax;
    }
    
    public void copy(Tax tax) {
        name = tax.getName();
        description = tax.getDescription();
        percentage = tax.getPercentage();
        type = tax.getType();
        roundingMethod = tax.getRoundingMethod();
        beforeLoyalty = tax.isBeforeLoyalty();
        taxGratuity = tax.isTaxGratuity();
        autoExemptTaxGratuity = tax.isAutoExemptTaxGratuity();
    }
}
