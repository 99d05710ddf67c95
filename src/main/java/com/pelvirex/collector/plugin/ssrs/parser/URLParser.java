/*
 * Type parser for URL-typed settings fields. It builds a URL from the default value, the raw
 * property text, and the port and scheme read from the second property source. It then replaces
 * the path with report_server_url when that property has text.
 */
package com.pelvirex.collector.plugin.ssrs.parser;

import com.pelvirex.collector.plugin.settings.di.parser.TypeParser;
import com.pelvirex.collector.plugin.settings.di.source.PropertySource;
import com.pelvirex.collector.plugin.settings.url.URL;
import com.pelvirex.util.StringUtils;

import java.net.MalformedURLException;
import java.util.List;

public class URLParser extends TypeParser {

	public URLParser() {
		super(new Class[] { URL.class });
	}

	@Override
	public Object parse(Object defaultValue, List<PropertySource> propertySources, Class<?> clazz,
			String fieldFullName, String propertyValue) {

		try {
			URL defaultURL = (URL) defaultValue;
			// The list of property sources needs at least two entries, since index 1 is read
			// without a check.
			URL url = URL.parse(defaultURL, propertySources.get(1).getProperty("port"),
					propertySources.get(1).getProperty("scheme"), propertyValue);
			if (!StringUtils.isNullOrWhitespace(propertySources.get(1).getProperty("report_server_url"))) {
				url.setPath(propertySources.get(1).getProperty("report_server_url"));
			}

			return url;
		} catch (MalformedURLException e) {
			// A malformed URL is rethrown as IllegalArgumentException naming the field and the
			// value.
			throw new IllegalArgumentException(
					String.format("Value '%s' in the '%s' field does not appear to be a URL", propertyValue, fieldFullName));
		}
	}
}
