/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertOrderFullyComped extends AlertAdapter{

    public AlertOrderFullyComped(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
