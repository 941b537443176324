/*
 * Plain class with no members; as it is not an annotation type, it cannot be applied as
 * @XmlElement.
 */
package com.selnoto.ordyximpl;

public class XmlElement {
    
}
