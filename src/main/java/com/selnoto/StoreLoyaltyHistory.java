/*
 * Holds one store's loyalty totals, held as long counters, for a batch id, and marks itself
 * updated only when a setter changes a value.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;

public class StoreLoyaltyHistory extends SerializableAdapter {
    protected long batchId;
    protected long customerVisits;
    protected long pointsEarned;
    protected long pointsRedeemed;
    protected long redemptionAmount;
    protected long customerGrossSales;
    protected long customerNetSales;

    /**
     * The store these totals belong to. It is set only by the constructors.
     */
    protected Store store;
    
    /**
     * Used for a record with a known id. batchId stays 0 until setBatchId is called.
     */
    public StoreLoyaltyHistory(long id, Store store) {
        this.store = store;
        this.id = id;
    }
    
    /**
     * Used for a new record in a batch. The inherited id is left at its default.
     */
    public StoreLoyaltyHistory(Store store, long batchId) {
        this.store = store;
        this.batchId = batchId;
    }

    public long getBatchId() {
        return batchId;
    }

    /**
     * Each setter here compares before assigning, so writing an unchanged value leaves updated as
     * it was.
     */
    public void setBatchId(long batchId) {
        if(this.batchId != batchId) {
            this.batchId = batchId;
            updated = true;
        }
    }

    public long getCustomerVisits() {
        return customerVisits;
    }

    public void setCustomerVisits(long customerVisits) {
        if(this.customerVisits != customerVisits) {
            this.customerVisits = customerVisits;
            updated = true;
        }
    }

    public long getPointsEarned() {
        return pointsEarned;
    }

    public void setPointsEarned(long pointsEarned) {
        if(this.pointsEarned != pointsEarned) {
            this.pointsEarned = pointsEarned;
            updated = true;
        }
    }

    public long getPointsRedeemed() {
        return pointsRedeemed;
    }

    public void setPointsRedeemed(long pointsRedeemed) {
        if(this.pointsRedeemed != pointsRedeemed) {
            this.pointsRedeemed = pointsRedeemed;
            updated = true;
        }
    }

    public long getRedemptionAmount() {
        return redemptionAmount;
    }

    public void setRedemptionAmount(long redemptionAmount) {
        if(this.redemptionAmount != redemptionAmount) {
            this.redemptionAmount = redemptionAmount;
            updated = true;
        }
    }

    public long getCustomerGrossSales() {
        return customerGrossSales;
    }

    public void setCustomerGrossSales(long customerGrossSales) {
        if(this.customerGrossSales != customerGrossSales) {
            this.customerGrossSales = customerGrossSales;
            updated = true;
        }
    }

    public long getCustomerNetSales() {
        return customerNetSales;
    }

    public void setCustomerNetSales(long customerNetSales) {
        if(this.customerNetSales != customerNetSales) {
            this.customerNetSales = customerNetSales;
            updated = true;
        }
    }
}
