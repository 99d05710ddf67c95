/*
 * Converts a string into any enum constant by finding a public static fromString(String) method on
 * the enum class through reflection and calling it. An enum without that method cannot be parsed.
 */
package com.pelvirex.collector.plugin.settings.di.parser;

import com.pelvirex.collector.plugin.settings.di.source.PropertySource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumParser extends TypeParser {

		private static Logger logger = LoggerFactory.getLogger(EnumParser.class);

		public EnumParser() { 
	    }
	    
	    @Override
		public boolean isTypeSupported(Class<?> sourceType){
	    	return sourceType.isEnum();
	    }
	    
		@Override
	    public Object parse(Object target, List<PropertySource> sources,  Class<?> sourceType, String fieldName, String value) {
			Method method;

			if (!sourceType.isEnum()) {
				throw new IllegalArgumentException(String.format("Class '%s' should be enum", sourceType.getName()));
			}
			
			try {
				method = sourceType.getMethod("fromString", String.class);
				// The null receiver relies on fromString being static.
				return method.invoke(null, value);
			} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				// Reflection failures are only logged, and control then falls through to the
				// IllegalStateException below. These include an exception thrown by fromString
				// itself, which arrives wrapped in InvocationTargetException.
				logger.error(e.getMessage());
			}
			throw new IllegalStateException(String.format("Field '%s'. Can't convert value '%s' to enum. Target enum should contains 'fromString' method", fieldName, value));
			
	    }
}
