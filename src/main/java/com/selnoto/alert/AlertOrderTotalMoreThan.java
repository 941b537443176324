/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertOrderTotalMoreThan extends AlertAdapter{

    public AlertOrderTotalMoreThan(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
