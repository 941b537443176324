package com.selnoto.host;

/**
 * Thrown when a host message fails validation.
 */
public class ValidationException extends Exception {
}
