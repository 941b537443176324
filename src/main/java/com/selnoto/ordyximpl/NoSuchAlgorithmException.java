/*
 * Extends Throwable directly, not Exception, so catch (Exception e) does not catch it.
 */
package com.selnoto.ordyximpl;

public class NoSuchAlgorithmException extends Throwable {
    
}
