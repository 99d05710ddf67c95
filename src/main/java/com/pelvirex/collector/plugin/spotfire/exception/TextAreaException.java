/*
 * Checked exception raised when the requested visual is a text area, which has no data to export.
 */
package com.pelvirex.collector.plugin.spotfire.exception;

public class TextAreaException extends Exception {

	private String message;
	
	@Override
	public String toString() {return message;}
	
	public TextAreaException(String message) {
		super(message);
	}
	
}
