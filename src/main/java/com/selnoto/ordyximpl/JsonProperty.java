/*
 * Annotation with one string value that may be left out.
 */
package com.selnoto.ordyximpl;

public @interface JsonProperty {

    public String value() default "";
}
