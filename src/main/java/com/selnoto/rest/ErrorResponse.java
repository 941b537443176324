package com.selnoto.rest;

/**
 * Error body of the public REST interface; it has the same form as the internal one.
 */
public class ErrorResponse extends com.selnoto.rest.internal.ErrorResponse {

}
