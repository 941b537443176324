/*
 * Pairs a CustomerOrderTax with the container, selection and optional parent Announcer that Info
 * needs; the three-argument constructor passes a null parent.
 */
package com.selnoto;

import com.selnoto.db.Serializable;

public class CustomerOrderTaxInfo extends Info {
    
    protected CustomerOrderTax customerOrderTax;
    
    public CustomerOrderTaxInfo(Serializable container, Selection selection, CustomerOrderTax customerOrderTax) {
        this(container, (Announcer)null, selection, customerOrderTax);
    }
    
    public CustomerOrderTaxInfo(Serializable container, Announcer parent, Selection selection, CustomerOrderTax customerOrderTax) {
        super(container, parent, selection);
        this.customerOrderTax = customerOrderTax;
    }
    
    public CustomerOrderTax getCustomerOrderTax() {
        return customerOrderTax;
    }
    
    @Override
    public String toString() {
        // Shows the tax's own text, so the tax must not be null when this info is printed.
        return customerOrderTax.toString();
    }
}
