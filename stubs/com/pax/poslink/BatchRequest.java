// Stand-in for the PAX POSLink SDK's BatchRequest (com.pax.poslink.BatchRequest).
package com.pax.poslink;

import java.util.Arrays;
import java.util.List;

/**
 * The type names are the ones the POS sends; the stand-in numbers them by position.
 */
public class BatchRequest {
    private static final List<String> TRANS_TYPES = Arrays.asList("BATCHCLOSE", "FORCEBATCHCLOSE", "SAFUPLOAD", "DELETESAFFILE");

    public int TransType;
    public String SAFIndicator;

    public int ParseTransType(String transType) {
        return TRANS_TYPES.indexOf(transType);
    }
}
