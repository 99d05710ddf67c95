/*
 * Derives a boolean from a raw setting string. Blank text gives false, and "auto" (trimmed, any
 * case) gives true. Anything else gives true only when it contains a comma or '='.
 */
package com.pelvirex.collector.plugin.qlik.di;

import com.pelvirex.collector.plugin.settings.di.parser.TypeParser;
import com.pelvirex.collector.plugin.settings.di.source.PropertySource;
import com.pelvirex.util.StringUtils;

import java.util.List;

public class QlikUseQMSBooleanParser extends TypeParser {
	private static final String AUTO = "auto";	
	
	public QlikUseQMSBooleanParser() {
		super();
	}

	@Override
	public Object parse(Object previousValue, List<PropertySource> newPropertyValues, Class<?> paramClass,
			String paramFQName, String rawValueStr) {
		if (StringUtils.isNullOrWhitespace(rawValueStr))
			return false;
		
		if (rawValueStr.trim().toLowerCase().equals(AUTO))
			return true;
		
		// Example: "a=b" and "h1,h2" give true, while "srv01" and the literal "true" give false.
		return rawValueStr.contains(",") || rawValueStr.contains("=");
	}
}
