/*
 * Carries one recipe group's name, charge, comp amount and tax for display, passing null
 * serializer and selection to Info. toString shows the net amount with the tax in parentheses,
 * labelled from the resource bundle.
 */
package com.selnoto;

import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

/**
 * Class for storing RecipeGroup totals, etc.
 *
 */
public class RecipeGroupInfo extends Info {
    private ResourceBundle resource;
    private String groupName;
    private long charge;
    private long compAmount;
    private long tax;
    
    public RecipeGroupInfo(ResourceBundle resource, String groupName, long charge, long compAmount, long tax) {
        super(null, null);
        this.resource = resource;
        this.groupName = groupName;
        this.charge = charge;
        this.compAmount = compAmount;
        this.tax = tax;
    }

    public String getGroupName() {
        return(groupName);
    }

    public long getCharge() {
        return(charge);
    }

    public long getCompAmount() {
        return(compAmount);
    }

    public long getTax() {
        return(tax);
    }

    public String toString() {
        // Net is charge minus comp plus tax: a charge of 1000, comp of 200 and tax of 80 show 880
        // with a tax of 80.
        return(groupName + ": " + Formatter.formatAmount(charge - compAmount + tax) + 
            " (" + resource.getString("TAX") + ": " + Formatter.formatAmount(tax) + ")");
    }
}
