// Stand-in for the PAX POSLink SDK's ReportRequest (com.pax.poslink.ReportRequest).
package com.pax.poslink;

import java.util.Arrays;
import java.util.List;

/**
 * The type names are the ones the POS sends; the stand-in numbers them by position.
 */
public class ReportRequest {
    private static final List<String> EDC_TYPES = Arrays.asList("ALL");
    private static final List<String> TRANS_TYPES = Arrays.asList("LOCALTOTALREPORT", "LOCALDETAILREPORT", "SAFSUMMARYREPORT");

    public int TransType;
    public int EDCType;
    public String RefNum;
    public String ECRRefNum;
    public String RecordNum;
    public String SAFIndicator;

    public int ParseEDCType(String edcType) {
        return EDC_TYPES.indexOf(edcType);
    }

    public int ParseTransType(String transType) {
        return TRANS_TYPES.indexOf(transType);
    }
}
