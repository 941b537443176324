// Stand-in for the PAX POSLink SDK's PaymentResponse (com.pax.poslink.PaymentResponse).
package com.pax.poslink;

public class PaymentResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String AuthCode = "";
    public String ApprovedAmount = "";
    public String RemainingBalance = "";
    public String BogusAccountNum = "";
    public String CardType = "";
    public String RefNum = "";
    public String HostCode = "";
    public String HostResponse = "";
    public String HostDetailedMessage = "";
    public String Message = "";
    public String SignData = "";
    public String ExtData = "";
}
