// Stand-in for the PAX POSLink SDK's PaymentRequest (com.pax.poslink.PaymentRequest).
package com.pax.poslink;

import java.util.Arrays;
import java.util.List;

/**
 * The type names are the ones the POS sends; the stand-in numbers them by position.
 */
public class PaymentRequest {
    private static final List<String> TENDER_TYPES = Arrays.asList("CREDIT", "DEBIT", "GIFT", "CHECK");
    private static final List<String> TRANS_TYPES = Arrays.asList("SALE", "RETURN", "AUTH", "POSTAUTH", "FORCEAUTH", "ADJUST", "ACTIVATE", "RELOAD", "DEACTIVATE", "REPLACE", "VOID", "INQUIRY", "INCREMENTALAUTH");

    public int TenderType;
    public int TransType;
    public String Amount;
    public String TipAmt;
    public String TaxAmt;
    public String ClerkID;
    public String ECRRefNum;
    public String InvNum;
    public String OrigRefNum;
    public String ExtData;

    public int ParseTenderType(String tenderType) {
        return TENDER_TYPES.indexOf(tenderType);
    }

    public int ParseTransType(String transType) {
        return TRANS_TYPES.indexOf(transType);
    }
}
