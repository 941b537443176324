/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertStoreClosed extends AlertAdapter{

    public AlertStoreClosed(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
