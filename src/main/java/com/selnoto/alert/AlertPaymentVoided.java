/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertPaymentVoided extends AlertAdapter{

    public AlertPaymentVoided(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
