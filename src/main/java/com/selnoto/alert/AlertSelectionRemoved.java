/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertSelectionRemoved extends AlertAdapter{

    public AlertSelectionRemoved(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
