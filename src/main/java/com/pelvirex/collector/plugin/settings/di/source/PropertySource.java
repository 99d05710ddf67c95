/*
 * A named string lookup; the parsers receive these as a list of sources.
 */
package com.pelvirex.collector.plugin.settings.di.source;

public interface PropertySource {
	String getSourceName();
	boolean hasProperty(String key);
	String getProperty(String key);
}
