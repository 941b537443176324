/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertMainItemAvailabilityChange extends AlertAdapter{

    public AlertMainItemAvailabilityChange(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
