/*
 * Annotation whose single value element defaults to PUBLIC_MEMBER; with no @Retention it is not
 * visible through reflection.
 */
package com.selnoto.ordyximpl;

public @interface XmlAccessorType {

    public XmlAccessType value() default XmlAccessType.PUBLIC_MEMBER;
}
