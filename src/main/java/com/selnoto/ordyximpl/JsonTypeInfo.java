/*
 * Annotation whose required use value comes from Id, which holds only CLASS.
 */
package com.selnoto.ordyximpl;

public @interface JsonTypeInfo {

    public Id use();

    /**
     * Values for JsonTypeInfo.use.
     */
    public enum Id {
        CLASS
    }
}
