// Stand-in for the PAX POSLink SDK's ProcessResult (com.pax.poslink.peripheries.ProcessResult).
package com.pax.poslink.peripheries;

public class ProcessResult {
    private final String code;
    private final String message;

    ProcessResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
