/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertShiftLongerThan extends AlertAdapter{

    public AlertShiftLongerThan(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
