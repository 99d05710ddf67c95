/*
 * Checked exception that either copies another exception's message or takes a message and a cause.
 */
package com.pelvirex.collector.exception;

public class WrappedException extends MIException {

    public WrappedException(Exception ex) {
        super(ex.getMessage());
    }
    
	public WrappedException(String message, Throwable cause) {
		super(message, cause);
	}

}
