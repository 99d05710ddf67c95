/*
 * Parses a delimiter character by adding a comma default and a tab escape to the single-character
 * rule it inherits.
 */
package com.pelvirex.collector.plugin.settings.di.parser;

import com.pelvirex.collector.plugin.settings.di.source.PropertySource;
import com.pelvirex.util.StringUtils;

import java.util.List;

public class DelimiterParser extends CharacterParser {

	private static final char TAB_SEPARATOR = '\t';

	@Override
	public Object parse(Object target, List<PropertySource> sources,  Class<?> sourceType, String fieldName, String value) {
		// Null, empty or blank text gives ','.
		if (StringUtils.isNullOrWhitespace(value)){
			//return default delimiter
			return ',';
		}
		// The two-character text \t becomes a tab, even with spaces around it or written as \T.
		// Other values go through the untrimmed one-character check, so " ; " throws.
		return value.trim().toLowerCase().equals("\\t") ? TAB_SEPARATOR : super.parse(target, sources, sourceType, fieldName, value);
	}
}
