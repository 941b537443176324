/*
 * Annotation with one required flag, ignoreUnknown, which has no default.
 */
package com.selnoto.ordyximpl;

public @interface JsonIgnoreProperties {

    public boolean ignoreUnknown();
}
