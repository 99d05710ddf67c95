/*
 * Base unchecked exception built with no arguments, with a message, or with a wrapped cause.
 */
package com.pelvirex.collector.exception;

public class MIRuntimeException extends RuntimeException {
	public MIRuntimeException() {
		super();
	}
	public MIRuntimeException(String message) {
        super(message);
    }

	public MIRuntimeException(Throwable t) {
		super(t);
	}
}
