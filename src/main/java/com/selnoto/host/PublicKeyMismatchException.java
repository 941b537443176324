package com.selnoto.host;

/**
 * Public key doesn't match signature
 */
public class PublicKeyMismatchException extends Exception {
}
