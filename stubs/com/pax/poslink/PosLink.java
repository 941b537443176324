// Stand-in for the PAX POSLink SDK's PosLink (com.pax.poslink.PosLink); no PAX terminal is attached here.
package com.pax.poslink;

import android.content.Context;

public class PosLink {
    public PaymentRequest PaymentRequest;
    public PaymentResponse PaymentResponse;
    public BatchRequest BatchRequest;
    public BatchResponse BatchResponse;
    public ManageRequest ManageRequest;
    public ManageResponse ManageResponse;
    public ReportRequest ReportRequest;
    public ReportResponse ReportResponse;
    public String appDataFolder;

    private CommSetting commSetting;

    public PosLink(Context context) {
    }

    public void SetCommSetting(CommSetting commSetting) {
        this.commSetting = commSetting;
    }

    /**
     * No terminal answers on this machine, so every transaction ends as a time-out and no response
     * object is filled in.
     */
    public ProcessTransResult ProcessTrans() {
        ProcessTransResult result = new ProcessTransResult();
        result.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        result.Msg = "No PAX terminal answered";
        return result;
    }
}
