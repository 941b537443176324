/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertMainItemPriceChange extends AlertAdapter{

    public AlertMainItemPriceChange(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
