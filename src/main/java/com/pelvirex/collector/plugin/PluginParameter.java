package com.pelvirex.collector.plugin;

/**
 * Describes a setting that a plugin reads from the request's plugin properties.
 */
public class PluginParameter {
	private String name;
	private String defaultValue;
	private boolean required;
	private String shortDescription;
	private String longDescription;

	public PluginParameter() {
	}

	public PluginParameter(String name, String shortDescription, String longDescription) {
		this(name, null, false, shortDescription, longDescription);
	}

	public PluginParameter(String name, String defaultValue, boolean required, String shortDescription,
			String longDescription) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.required = required;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
	}
}
