/*
 * Converts a configuration string into an int for int or Integer fields.
 */
package com.pelvirex.collector.plugin.settings.di.parser;

import com.pelvirex.collector.plugin.settings.di.source.PropertySource;

import java.util.List;

public class IntegerParser extends TypeParser {

	public IntegerParser() {
		super(int.class, Integer.class);
	}

	@Override
	public Object parse(Object target, List<PropertySource> sources,  Class<?> sourceType, String fieldName, String value) {
		// Null or empty text returns null rather than zero. "12" gives 12, while " 12", "1.5" and
		// "3000000000" fail parseInt and are rethrown with the field name.
		if (value != null && !value.isEmpty()) {
			try {
				return Integer.parseInt(value);
			}catch(NumberFormatException nfe){
				throw new IllegalArgumentException(String.format("Value '%s' in the '%s' field does not appear to be a integer parameter", value, fieldName));
			}
		}
		return null;
	}
}
