// Stand-in for the PAX POSLink SDK's ProcessTransResult (com.pax.poslink.ProcessTransResult).
package com.pax.poslink;

public class ProcessTransResult {
    public ProcessTransResultCode Code;
    public String Msg;

    public enum ProcessTransResultCode {
        OK,
        TimeOut
    }
}
