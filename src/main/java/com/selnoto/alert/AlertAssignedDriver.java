/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertAssignedDriver extends AlertAdapter{

    public AlertAssignedDriver(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
