/*
 * Adds an optional nested TransactionReference to the generic reply, read from and written to the
 * "transactionReference" key on top of the parent's fields.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class RechargeResponse extends WineRestResponse {
    protected TransactionReference transactionReference;
    
    /**
     * @inheritDoc
     */
    @Override
    public void read(MappingFactory mf, Map m) throws Exception {
        super.read(mf, m);
        // A missing key leaves the field as it was, which is null on a fresh object; the nested
        // map goes through the factory, so it may carry its own "@class".
        if (m.get("transactionReference") != null) {
            setTransactionReference(mf.create(TransactionReference.class, (Map)m.get("transactionReference")));
        }
    }
   
    /**
     * @inheritDoc
     */
    @Override
    public Map write(MappingFactory mf, boolean ref) {
        Map m = super.write(mf, ref);
        // A null reference is omitted rather than written, and ref is passed on to the nested
        // write.
        if (transactionReference != null) {
            m.put("transactionReference", transactionReference.write(mf, ref));
        }
        return m;
    }

    /**
     * @return the transactionReference
     */
    public TransactionReference getTransactionReference() {
        return transactionReference;
    }

    /**
     * @param transactionReference the transactionReference to set
     */
    public void setTransactionReference(TransactionReference transactionReference) {
        this.transactionReference = transactionReference;
    }
}
