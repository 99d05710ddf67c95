/*
 * Field annotation that names the TypeParser subclass for that field and is kept at runtime so it
 * can be read by reflection.
 */
package com.pelvirex.collector.plugin.settings.di.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyParser {
	Class<? extends TypeParser> value();
}
