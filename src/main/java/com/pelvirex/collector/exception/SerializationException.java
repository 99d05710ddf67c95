/*
 * Checked exception that holds a message string in its own package-visible field.
 */
package com.pelvirex.collector.exception;

@Deprecated
public class SerializationException extends Exception {
	String message;
	private static final long serialVersionUID = 1L;

	public SerializationException(String message) {
		this.message = message;		
	}
}
