package com.pelvirex.collector.plugin.qlik.shell;

/**
 * The QlikView helper answered with an error; the message is the helper's.
 */
public class ShellExecutionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ShellExecutionException(String message) {
		super(message);
	}
}
