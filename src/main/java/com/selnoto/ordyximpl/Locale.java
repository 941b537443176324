/*
 * getDefault throws a RuntimeException on every call instead of returning a Locale.
 */
package com.selnoto.ordyximpl;

public class Locale {
    public static Locale getDefault() {
        throw new RuntimeException("Not supported yet.");
    }
    
}
