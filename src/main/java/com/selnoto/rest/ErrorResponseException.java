/*
 * Checked exception that wraps an ErrorResponse, which whoever catches it reads back through
 * getErrorResponse.
 */
package com.selnoto.rest;

public class ErrorResponseException extends Exception {
    protected final ErrorResponse errorResponse;

    public ErrorResponseException(ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }
}
