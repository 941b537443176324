/*
 * Holds ASSOCIATION_CODE, URL, TERMINAL_ID and STORE_ID as shared key strings.
 */
package com.selnoto.touchscreen;

public class HostConfigControl {
    public static final String ASSOCIATION_CODE = "ASSOCIATION_CODE";
    public static final String URL = "URL";
    public static final String TERMINAL_ID = "TERMINAL_ID";
    public static final String STORE_ID = "STORE_ID";
}
