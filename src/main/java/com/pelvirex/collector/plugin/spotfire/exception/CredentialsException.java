/*
 * Checked exception whose toString gives just the message, without the class name.
 */
package com.pelvirex.collector.plugin.spotfire.exception;

public class CredentialsException extends Exception {

	private String message;	
	
	public CredentialsException(String message) {
		super(message);
		this.message = message;		
	}
	
	@Override
	public String toString() {return message;}
	
}
