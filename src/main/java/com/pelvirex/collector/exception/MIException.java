/*
 * Base checked exception carrying a message and, optionally, the underlying cause.
 */
package com.pelvirex.collector.exception;

public class MIException extends Exception {
	public MIException(String message, Throwable cause) {
        super(message, cause);
    }

    public MIException(String message) {
        super(message);
    }
}
