package com.pelvirex.collector.plugin;

/**
 * Exception to handle errors when determining how to route a query request.
 * @see QueryPlugin
 *
 */
@Deprecated  public class PluginNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
	String name;

	PluginNotFoundException(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "No suitable query plugin found for '" + name + "'";
	}

}
