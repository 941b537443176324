/*
 * Display connection that reuses printer connection behavior unchanged, adding no members of its
 * own.
 */
package com.selnoto.touchscreen;

public class DisplayConnection extends PrinterConnection {
    
}
