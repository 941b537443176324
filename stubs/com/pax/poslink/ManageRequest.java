// Stand-in for the PAX POSLink SDK's ManageRequest (com.pax.poslink.ManageRequest).
package com.pax.poslink;

import java.util.Arrays;
import java.util.List;

/**
 * The type names are the ones the POS sends; the stand-in numbers them by position.
 */
public class ManageRequest {
    private static final List<String> EDC_TYPES = Arrays.asList("LOYALTY");
    private static final List<String> TRANS_TYPES = Arrays.asList("GETSIGNATURE", "SHOWMESSAGE", "RESET", "DELETEIMAGE", "SHOWITEM", "REBOOT", "INPUTACCOUNT", "UPDATERESOURCE", "SETSAFPARAMETERS");

    public int TransType;
    public int EDCType;
    public String Title;
    public String FilePath;
    public String ImageName;
    public String TopDown;
    public String ItemData;
    public String ItemIndex;
    public String LineItemAction;
    public String TotalLine;
    public String TaxLine;
    public String ManualEntryFlag;
    public String MagneticSwipeEntryFlag;
    public String TimeOut;
    public String SAFMode;

    public int ParseEDCType(String edcType) {
        return EDC_TYPES.indexOf(edcType);
    }

    public int ParseTransType(String transType) {
        return TRANS_TYPES.indexOf(transType);
    }
}
