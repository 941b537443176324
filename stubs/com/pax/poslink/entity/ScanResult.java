// Stand-in for the PAX POSLink SDK's ScanResult (com.pax.poslink.entity.ScanResult).
package com.pax.poslink.entity;

public class ScanResult {
    private String content;
    private String format;

    public String getContent() {
        return content;
    }

    public String getFormat() {
        return format;
    }
}
