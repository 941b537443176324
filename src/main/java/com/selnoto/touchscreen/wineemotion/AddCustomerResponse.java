/*
 * Response that may carry one customer on top of the base response fields. Read builds the
 * customer from a nested map, and write nests the customer's own map.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class AddCustomerResponse extends WineRestResponse {
    protected Customer customer;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        // A missing or null customer key leaves the field untouched, so on a fresh object it stays
        // null.
        if(m.get("customer") != null) {
            customer = f.create(Customer.class, (Map)m.get("customer"));
        }
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        // A null customer omits the key rather than writing a null entry.
        if(customer != null){
            m.put("customer", customer.write(f, r));
        }
        return m;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
