/*
 * Builds the body of a payment request. The four optional fields go into an inner map, and write
 * wraps that map in an outer map keyed by the name given at construction. Callers create one with
 * a name, set only the fields the call needs, then hand it to a MappingFactory to be written.
 */
package com.selnoto.one.teamsable;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.TreeMap;

/**
 * Body of a POST to the OLAPay local API. The fields are written inside one object keyed by the
 * request name, e.g. {"Void":{"amount":..,"transactionID":..}}. Unset fields are left out.
 */
public class Request extends MappableAdapter {

    /**
     * Key of the outer object. It is fixed for the instance because write always wraps the fields
     * under it.
     */
    protected final String name;
    protected String ref;
    /**
     * Boxed, so null can mark an amount that was never set. The setter takes a primitive, so once
     * set it cannot be cleared back to null.
     */
    protected Long amount;
    protected Long tip;
    protected String transactionID;

    public Request(String name) {
        this.name = name;
    }

    @Override
    public TreeMap<String, Object> write(MappingFactory f, boolean limitToMain) {
        // The TreeMap keeps the inner keys in alphabetical order: amount, ref, tip, transactionID.
        TreeMap<String, Object> m = new TreeMap<String, Object>();
        f.put(m, "ref", ref);
        f.put(m, "amount", amount);
        f.put(m, "tip", tip);
        f.put(m, "transactionID", transactionID);
        // Wrapping step. For the name "Void" the result is {Void: {...}}, with the inner map as
        // its only entry.
        TreeMap<String, Object> ret = new TreeMap<String, Object>();
        ret.put(name, m);
        return ret;
    }

    /**
     * @param ref the ref to set
     */
    public void setRef(String ref) {
        this.ref = ref;
    }

    /**
     * @param amount the amount to set
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * @param tip the tip to set
     */
    public void setTip(long tip) {
        this.tip = tip;
    }

    /**
     * @param transactionID the transactionID to set
     */
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

}
