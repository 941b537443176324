// Stand-in for the PAX POSLink SDK's ReportResponse (com.pax.poslink.ReportResponse).
package com.pax.poslink;

public class ReportResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String EDCType = "";
    public String TotalRecord = "";
    public String RecordNumber = "";
    public String RefNum = "";
    public String ECRRefNum = "";
    public String PaymentType = "";
    public String OrigPaymentType = "";
    public String AuthCode = "";
    public String ApprovedAmount = "";
    public String TransTotal = "";
    public String ExtData = "";
    public String VisaCount = "";
    public String VisaAmount = "";
    public String MasterCardCount = "";
    public String MasterCardAmount = "";
    public String AMEXCount = "";
    public String AMEXAmount = "";
    public String DinersCount = "";
    public String DinersAmount = "";
    public String DiscoverCount = "";
    public String DiscoverAmount = "";
    public String JCBCount = "";
    public String JCBAmount = "";
}
