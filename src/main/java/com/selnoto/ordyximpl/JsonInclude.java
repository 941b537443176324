/*
 * Annotation whose required value comes from Include, which holds only NON_NULL.
 */
package com.selnoto.ordyximpl;

public @interface JsonInclude {

    public Include value();

    /**
     * Values for JsonInclude.
     */
    public enum Include {
        NON_NULL
    }
}
