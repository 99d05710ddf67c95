/*
 * Checked exception subtype of MIException, built from a message alone or from a message with its
 * cause.
 */
package com.pelvirex.collector.exception;

public class HttpErrorHandlerException extends MIException {
    public HttpErrorHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpErrorHandlerException(String message) {
        super(message);
    }
}
