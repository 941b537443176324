/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertOrderZeroed extends AlertAdapter{

    public AlertOrderZeroed(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
