/*
 * hashCode returns 0 for null and otherwise the object's own hashCode.
 */
package com.selnoto.ordyximpl;

public class Objects {

    public static int hashCode(Object obj) {
        return obj != null ? obj.hashCode() : 0;
    }

}
