/*
 * Order tax that can be cloned as a template and displays as a tax exemption.
 */
package com.selnoto.touchscreen;

public class CustomerOrderTax extends com.selnoto.CustomerOrderTax {

    public CustomerOrderTax() {
    }
    
    public CustomerOrderTax(long id) {
        this.id = id;
    }
    
    /**
     * Copies only the tax settings listed here into a new instance; the id stays at the default
     * from the no-argument constructor.
     */
    @Override
    public Object clone() {
        CustomerOrderTax value = new CustomerOrderTax();
        value.name = name;
        value.description = description;
        value.percentage = percentage;
        value.type = type;
        value.roundingMethod = roundingMethod;
        value.beforeLoyalty = beforeLoyalty;
        value.taxGratuity = taxGratuity;
        value.autoExemptTaxGratuity = autoExemptTaxGratuity;
        return value;        
    }

    @Override
    public String toString() {
        // Text is the localized TAX_EXEMPTION label followed by the tax name in parentheses.
        return Selnoto.getResourceBundle().getString("TAX_EXEMPTION") + " (" + name + ")";
    }
}
