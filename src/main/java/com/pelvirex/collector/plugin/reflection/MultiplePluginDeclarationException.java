/*
 * Raised when more than one QueryPlugin class carries the same plugin name; the message gives the
 * name, the match count and the classes.
 */
package com.pelvirex.collector.plugin.reflection;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.plugin.QueryPlugin;

import java.util.Collection;

public class MultiplePluginDeclarationException extends MIException {
	/**
	 * Package-private, so only resolver-side code creates it.
	 */
	MultiplePluginDeclarationException(String pluginName, Collection<Class<? extends QueryPlugin>> plugins) {
		super(String.format("Multiple declarations found for plugin '%s' (%s): %s", pluginName, plugins.size(), plugins));
	}
}
