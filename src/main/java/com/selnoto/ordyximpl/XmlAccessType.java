/*
 * Four access-type constants; PUBLIC_MEMBER is the default value of XmlAccessorType.
 */
package com.selnoto.ordyximpl;

public enum XmlAccessType {
    PROPERTY,FIELD,PUBLIC_MEMBER,NONE
}
