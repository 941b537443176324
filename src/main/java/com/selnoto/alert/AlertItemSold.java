/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertItemSold extends AlertAdapter{

    public AlertItemSold(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
