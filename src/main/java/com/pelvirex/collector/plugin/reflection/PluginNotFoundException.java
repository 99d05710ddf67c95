/*
 * Raised when no scanned plugin class carries an annotation matching the requested name.
 */
package com.pelvirex.collector.plugin.reflection;

import com.pelvirex.collector.exception.MIException;

public class PluginNotFoundException extends MIException{
	PluginNotFoundException(String name) {
		super(String.format("No suitable query plugin found for '%s'", name));
	}
}
