package com.pelvirex.collector.plugin.settings.validation;

/**
 * Settings that could not be injected or failed their checks; the message lists every fault.
 */
public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
