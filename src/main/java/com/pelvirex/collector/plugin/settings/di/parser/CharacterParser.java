/*
 * Converts a configuration string into a single char for char or Character fields.
 */
package com.pelvirex.collector.plugin.settings.di.parser;

import com.pelvirex.collector.plugin.settings.di.source.PropertySource;

import java.util.List;

public class CharacterParser extends TypeParser {

	public CharacterParser() {
		super(char.class, Character.class);
	}

	@Override
	public Object parse(Object target, List<PropertySource> sources,  Class<?> sourceType, String fieldName, String value) {
		// Null input returns null. Any other string must be exactly one character long, so both ""
		// and "ab" throw.
		if (value != null){
			if ( value.length() != 1 ) {
				throw new  IllegalArgumentException(String.format("Value '%s' in the '%s' does not appear to be a char parameter. Value must be a single character.", value, fieldName));
			}
			return value.charAt(0);
		}
		return null;
	}
}
