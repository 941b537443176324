// Stand-in for the PAX POSLink SDK's BatchResponse (com.pax.poslink.BatchResponse).
package com.pax.poslink;

public class BatchResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String SAFFailedCount = "";
}
