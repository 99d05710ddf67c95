/*
 * Builds a URL field value from the raw string, the field's current URL object, and the port and
 * scheme properties.
 */
package com.pelvirex.collector.plugin.settings.di.parser;

import com.pelvirex.collector.plugin.settings.di.source.PropertySource;
import com.pelvirex.collector.plugin.settings.url.URL;

import java.net.MalformedURLException;
import java.util.List;

public class URLParser extends TypeParser {

	public URLParser() {
		super(URL.class);
	}

	@Override
	public Object parse(Object target, List<PropertySource> sources,  Class<?> sourceType, String fieldName, String value) {
		try {
			// target is cast to URL, so it must be a URL or null. Port and scheme are read from
			// the second source, so the list needs at least two entries or get(1) throws.
			URL url = (URL)target;
			URL sourceUrl = URL.parse(url, sources.get(1).getProperty("port"), sources.get(1).getProperty("scheme"), value);
			return sourceUrl;
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(String.format("Value '%s' in the '%s' field does not appear to be a URL", value, fieldName));
		}
	}
}
