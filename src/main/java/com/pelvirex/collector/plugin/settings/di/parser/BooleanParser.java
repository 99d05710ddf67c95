/*
 * Converts a configuration string into a boolean for boolean or Boolean fields by matching it,
 * ignoring case, against the accepted true and false spellings.
 */
package com.pelvirex.collector.plugin.settings.di.parser;

import com.pelvirex.collector.plugin.settings.di.source.PropertySource;

import java.util.List;
import java.util.regex.Pattern;

public class BooleanParser extends TypeParser {

	public BooleanParser() {
		super(boolean.class, Boolean.class);
	}
	
	@Override
	public Object parse(Object target, List<PropertySource> sources,  Class<?> sourceType, String fieldName, String value) {
		if ( value != null && Pattern.matches("(?i)^(y(es)?|on|t(rue)?|1)$", value) )
			return true;
		// This is reached for null or for text that did not match a true spelling. Null, "" and
		// "OFF" all give false, while "maybe" throws.
		if ( value != null && !Pattern.matches("(?i)^(no?|off|f(alse)?|0)?$", value) )
			throw new IllegalArgumentException(String.format("Value '%s' in the '%s' field does not appear to be a boolean parameter", value, fieldName));
		return false;
	}
}
