package com.pelvirex.collector.plugin.spotfire.exception;

/**
 * Thrown when a visual has no data to export, such as a graph.
 */
public class NoDataException extends Exception {

	public NoDataException(String message) {
		super(message);
	}

}
