/*
 * Runtime exception raised when two values cannot be compared; it keeps both values.
 */
package com.pelvirex.collector.plugin.filter;

import com.pelvirex.collector.exception.MIRuntimeException;

public class CompareException extends MIRuntimeException {

	private Object a;
	private Object b;

	public CompareException(Object a, Object b) {
		this.a = a;
		this.b = b;
	}

	public CompareException(Object a, Object b, Throwable t) {
		super(t);
		this.a = a;
		this.b = b;
	}

	@Override
	public String getMessage() {
		// Built from both values on each call, so 1 and "x" give "Couldn't compare values 1 and
		// x"; a wrapped cause's message is not used.
		StringBuilder builder = new StringBuilder();
		builder.append("Couldn't compare values ").append(a).append(" and ").append(b);
		return builder.toString();
	}
}
