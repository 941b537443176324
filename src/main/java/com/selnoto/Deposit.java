/*
 * Tracks a deposit taken from a customer: the amount received, how much of it is still available,
 * payment details, and who received or voided it. read and write map these fields, storing the
 * users and customer by id and resolving them back through the mapping factory. Changing the
 * amount shifts the available balance by the same difference, and a voided deposit reports nothing
 * available.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.Map;

public class Deposit extends SerializableAdapter {
    protected int type = 6;
    protected long amount = 0;
    /**
     * The usable part of the deposit, kept apart from amount; setAmount adjusts it and
     * getAvailable hides it once the deposit is voided.
     */
    protected long available = 0;
    protected String account = null;
    protected String approval = null;
    protected String reference = null;
    protected User receivedBy = null;
    protected User voidBy = null;
    
    protected Customer customer;
    
    protected Deposit() {
    }
    
    public Deposit(User receivedBy, Customer customer) {
        this.receivedBy = receivedBy;
        this.customer = customer;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map m) throws Exception {
        super.read(mappingFactory, m);
        // setAmount runs before setAvailable, so the stored available overwrites setAmount's
        // adjustment. If the order were reversed on a fresh object, a stored available of 300 with
        // an amount of 1000 would end at 1300.
        setType(mappingFactory.getInteger(m, "type"));
        setAmount(mappingFactory.getLong(m, "amount"));
        setAvailable(mappingFactory.getLong(m, "available"));
        setAccount((String)m.get("account"));
        setApproval((String)m.get("approval"));
        setReference((String)m.get("reference"));
        // When a key is absent, its reference is left as it was; receivedBy and customer are
        // assigned directly, while voidBy goes through its setter.
        if (m.get("receivedBy") != null){
            receivedBy = mappingFactory.get(User.class, mappingFactory.getLong(m, "receivedBy").longValue(), mappingFactory.getString(m, "@url"));
        }
        if (m.get("voidBy") != null){
            setVoidBy(mappingFactory.get(User.class, mappingFactory.getLong(m, "voidBy").longValue(), mappingFactory.getString(m, "@url")));
        }
        if (m.get("customer") != null){
            customer = mappingFactory.get(Customer.class, mappingFactory.getLong(m, "customer").longValue(), mappingFactory.getString(m, "@url"));
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean full) {
        Map m = super.write(mappingFactory, full);
        mappingFactory.put(m, "type", getType());
        mappingFactory.put(m, "amount", getAmount());
        mappingFactory.put(m, "available", getAvailable());
        mappingFactory.put(m, "account", getAccount());
        mappingFactory.put(m, "approval", getApproval());
        mappingFactory.put(m, "reference", getReference());
        // Null references are left out of the map, and read treats a missing key as leaving the
        // field unchanged.
        if (getReceivedBy() != null){
            mappingFactory.put(m, "receivedBy", getReceivedBy().getId());
        }
        if (getVoidBy() != null){
            mappingFactory.put(m, "voidBy", getVoidBy().getId());
        }
        if (getCustomer() != null){
            mappingFactory.put(m, "customer", getCustomer().getId());
        }
        return m;
    }

    public Customer getCustomer() {
        return customer;
    }
    
    public User getReceivedBy() {
        return receivedBy;
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    public int getType() {
        return type;
    }
    
    public void setAmount(long amount) {
        // Moves available by the change in amount: with amount 1000 and available 400,
        // setAmount(1500) adds 500 to give 900. Lowering the amount lowers available by the same
        // step, which can take it below zero.
        this.available -= (this.amount - amount);   // Make sure the available is adjusted here
        this.amount = amount;
        updated = true;
    }
    
    public long getAmount() {
        return amount;
    }
    
    public void setAvailable(long available) {
        this.available = available;
        updated = true;
    }

    public void setVoidBy(User voidBy) {
        this.voidBy = voidBy;
        updated = true;
    }

    public long getAvailable() {
        
        // Returns 0 for a voided deposit whatever the stored available is; the stored value itself
        // is kept.
        return voidBy == null ? available : 0;
    }
    
    public void setAccount(String account) {
        this.account = account;
        updated = true;
    }
    
    public String getAccount() {
        return account;
    }
    
    public void setReference(String reference) {
        this.reference = reference;
        updated = true;
    }
    
    public String getReference() {
        return reference;
    }
    
    public void setApproval(String approval) {
        this.approval = approval;
        updated = true;
    }
    
    public String getApproval() {
        return approval;
    }
    
    public User getVoidBy() {
        return voidBy;
    }
    
    public boolean isVoid() {
        return voidBy != null;
    }
}
