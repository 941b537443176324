/*
 * Collects one payment line as strings through setters and flattens it into a map for the outgoing
 * posting. The class has no getters or read method, so getMap is how its values leave, and nothing
 * parses a tender back in.
 */
package com.selnoto.host.agora;

import java.util.HashMap;
import java.util.Map;

/**
 * One tender of a FolioPosting. PaymentHandler.sale fills it, and FolioPosting.getMap puts its map
 * in the "tenders" list.
 */
public class Tender {

    protected String folioId;
    protected String currencyCode;
    protected String amount;
    protected String revenueCategoryCode;
    protected String accountType;
    protected String accountId;

    public Tender() {
    }

    /**
     * Builds the outgoing map with lower-camel keys, like FolioPosting.getMap.
     */
    public Map getMap() {
        // A new adapter and HashMap are made on each call, so every returned map is separate, and
        // reassigning a field afterward does not change a map already handed out.
        MappingFactoryAdapter factory = new MappingFactoryAdapter();
        Map m = new HashMap();
        factory.put(m, "folioId", this.folioId);
        factory.put(m, "currencyCode", this.currencyCode);
        factory.put(m, "amount", this.amount);
        factory.put(m, "revenueCategoryCode", this.revenueCategoryCode);
        factory.put(m, "accountType", this.accountType);
        factory.put(m, "accountId", this.accountId);
        return m;
    }

    /**
     * @param folioId the folioId to set
     */
    public void setFolioId(String folioId) {
        this.folioId = folioId;
    }

    /**
     * @param currencyCode the currencyCode to set
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * @param amount the amount to set
     */
    public void setAmount(String amount) {
        // The amount is held as text and passed to the map without any numeric conversion here, so
        // whatever string the caller sets is what goes out.
        this.amount = amount;
    }

    /**
     * @param revenueCategoryCode the revenueCategoryCode to set
     */
    public void setRevenueCategoryCode(String revenueCategoryCode) {
        this.revenueCategoryCode = revenueCategoryCode;
    }

    /**
     * @param accountType the accountType to set
     */
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * @param accountId the accountId to set
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

}
