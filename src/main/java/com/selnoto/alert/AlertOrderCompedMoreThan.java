/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertOrderCompedMoreThan extends AlertAdapter{

    public AlertOrderCompedMoreThan(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
