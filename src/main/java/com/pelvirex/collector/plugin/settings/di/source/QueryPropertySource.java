/*
 * Parses a query string into options, filters them by a fixed prefix and serves them through the
 * inherited lookups, which unescape, trim and treat empty values as missing.
 */
package com.pelvirex.collector.plugin.settings.di.source;

import com.pelvirex.collector.plugin.settings.PropertiesLoader;

public class QueryPropertySource extends NamedPropertySource {

	private static final String DEFAULT_PARAM_PREFIX = "param";
	
	public QueryPropertySource(String name, String query) {
		// Only query entries with the "param" prefix are kept.
		super(PropertiesLoader.filterByPrefix(PropertiesLoader.loadFromString(query), DEFAULT_PARAM_PREFIX), name);
	}

	public QueryPropertySource(String query) {
		this("query", query);
	}
}
