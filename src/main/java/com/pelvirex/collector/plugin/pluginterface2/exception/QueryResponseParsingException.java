/*
 * Subclass of MIRuntimeException and parent of the header-parsing exception; its constructors
 * forward nothing, a cause or a message.
 */
package com.pelvirex.collector.plugin.pluginterface2.exception;

import com.pelvirex.collector.exception.MIRuntimeException;

public class QueryResponseParsingException extends MIRuntimeException {

	public QueryResponseParsingException() {
		super();
	}

	public QueryResponseParsingException(Throwable t) {
		super(t);
	}

	public QueryResponseParsingException(String message) {
		super(message);
	}

}
