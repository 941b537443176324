/*
 * Contract for an alert's recipients and its subject and body text.
 */
package com.selnoto.alert;

public interface Alert {
    String getTo();

    String getCc();

    String getBcc();

    String getSms();

    String getSubject(String raw, boolean forSms);
    
    String getBody(String raw, boolean forSms);
}
