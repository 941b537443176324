// Stand-in for the PAX POSLink SDK's ManageResponse (com.pax.poslink.ManageResponse).
package com.pax.poslink;

public class ManageResponse {
    public String ResultCode = "";
    public String SigFileName = "";
    public String ExpiryDate = "";
    public String Track1Data = "";
    public String Track2Data = "";
    public String Track3Data = "";
}
