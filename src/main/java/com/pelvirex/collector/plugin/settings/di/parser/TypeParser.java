/*
 * Base for converters that register the classes they handle through the constructor and turn a
 * property string into a value.
 */
package com.pelvirex.collector.plugin.settings.di.parser;

import com.pelvirex.collector.plugin.settings.di.source.PropertySource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TypeParser {

	private List<Class<?>> supportedClasses = new ArrayList<>();
	
	public TypeParser(Class<?>... supportedClasses) {
		this.supportedClasses.addAll(Arrays.asList(supportedClasses)); 
    }
	
    /**
     * Uses an exact class match, so Integer.class does not cover Number. EnumParser overrides this
     * method to accept any enum.
     */
    public boolean isTypeSupported(Class<?> sourceType){
    	return supportedClasses.contains(sourceType);
    }
    
	public abstract Object parse(Object target, List<PropertySource> sources,  Class<?> sourceType, String fieldName, String value);
}
