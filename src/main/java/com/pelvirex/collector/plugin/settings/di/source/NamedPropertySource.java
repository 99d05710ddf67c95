/*
 * A named PropertySource over an ini4j Options map that treats missing values and empty values
 * alike as absent.
 */
package com.pelvirex.collector.plugin.settings.di.source;

import com.pelvirex.util.StringUtils;

import org.ini4j.Options;

public class NamedPropertySource implements PropertySource {

	protected Options properties;
	private String name;

	public NamedPropertySource(Options properties, String name) {
		this.properties = properties;
		this.name = name;
	}

	@Override
	public String getSourceName() {
		return name;
	}

	@Override
	public boolean hasProperty(String key) {
		if (properties == null)
			return false;
		// containsKey alone is not enough, because a key mapped to an empty string is reported as
		// absent.
		if (properties.containsKey(key)) {
			String val = properties.get(key);
			return val != null && !val.isEmpty();
		}
		return false;
	}

	@Override
	public String getProperty(String key) {
		if (properties == null)
			return null;
		String val = properties.get(key);
		// Values are HTML-unescaped and then passed through trimOnlySpace. Empty raw values become
		// null, the same values hasProperty treats as absent.
		return val != null && !val.isEmpty() ? StringUtils.trimOnlySpace(StringUtils.unescapeHtml(val)) : null;
	}
}
