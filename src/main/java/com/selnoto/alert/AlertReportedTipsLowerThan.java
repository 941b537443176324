/*
 * Adds nothing to AlertAdapter; its class name prefixes its template keys.
 */
package com.selnoto.alert;

public class AlertReportedTipsLowerThan extends AlertAdapter{

    public AlertReportedTipsLowerThan(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
