/*
 * Subclass of MIRuntimeException whose constructors pass nothing, a cause or a message straight to
 * the parent.
 */
package com.pelvirex.collector.plugin.pluginterface2.exception;

import com.pelvirex.collector.exception.MIRuntimeException;

public class NotImplementedException extends MIRuntimeException {

	public NotImplementedException() {
		super();
	}

	public NotImplementedException(Throwable t) {
		super(t);
	}

	public NotImplementedException(String message) {
		super(message);
	}

}
