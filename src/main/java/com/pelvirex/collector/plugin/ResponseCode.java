/*
 * Outcome status of a response: either success or failure.
 */
package com.pelvirex.collector.plugin;

public enum ResponseCode {
	SUCCESS,
	FAILURE;
}
