/*
 * Narrower QueryResponseParsingException, so handlers of the parent catch it too; the no-argument
 * constructor calls the parent's implicitly.
 */
package com.pelvirex.collector.plugin.pluginterface2.exception;

public class QueryResponseHeaderParsingException extends QueryResponseParsingException {

	public QueryResponseHeaderParsingException() {
	}

	public QueryResponseHeaderParsingException(Throwable t) {
		super(t);
	}

	public QueryResponseHeaderParsingException(String message) {
		super(message);
	}

}
