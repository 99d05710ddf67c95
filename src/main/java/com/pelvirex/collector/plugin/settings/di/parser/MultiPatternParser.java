/*
 * Maps a configuration string onto a MultiPattern field by passing the raw value, null included,
 * to MultiPattern.parse. The target, the sources and the field name are ignored.
 */
package com.pelvirex.collector.plugin.settings.di.parser;

import com.pelvirex.collector.plugin.settings.MultiPattern;
import com.pelvirex.collector.plugin.settings.di.source.PropertySource;

import java.util.List;

public class MultiPatternParser extends TypeParser {
	
	public MultiPatternParser() { 
		super(MultiPattern.class);
    }

	@Override
	public Object parse(Object target, List<PropertySource> sources,  Class<?> sourceType, String fieldName, String value) {
		return MultiPattern.parse(value);
	}
}
