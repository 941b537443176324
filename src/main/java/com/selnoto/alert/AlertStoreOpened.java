/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertStoreOpened extends AlertAdapter{

    public AlertStoreOpened(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
