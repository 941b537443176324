/*
 * Reply to a customer search, adding a list of Customer objects under the "customers" key to the
 * generic reply fields.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class SearchCustomerResponse extends WineRestResponse {
    protected ArrayList<Customer> customers;
    
    /**
     * @inheritDoc
     */
    @Override
    public void read(MappingFactory mf, Map m) throws Exception {
        super.read(mf, m);
        // An absent key leaves customers untouched; otherwise each element must be a map and is
        // built through the factory, then cast to Customer.
        if (m.get("customers") != null) {
            ArrayList l = new ArrayList();
            for (Map c : (ArrayList<Map>)m.get("customers")) {
                l.add((Customer)mf.create(Customer.class, c));                
            }
            setCustomers(l);
        }
    }
   
    /**
     * @inheritDoc
     */
    @Override
    public Map write(MappingFactory mf, boolean ref) {
        Map m = super.write(mf, ref);
        // An empty list is not written at all, so after a write and a read it comes back as null
        // rather than empty.
        if (customers != null && !customers.isEmpty()) {
            ArrayList l = new ArrayList();
            m.put("customers", l);
            for (Customer c : customers) {
                l.add(c.write(mf, ref));
            }
        }
        return m;
    }

    /**
     * @return the customers
     */
    public ArrayList<Customer> getCustomers() {
        return customers;
    }

    /**
     * @param customers the customers to set
     */
    public void setCustomers(ArrayList<Customer> customers) {
        this.customers = customers;
    }
}
