package com.pelvirex.collector.plugin.settings.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specify property that will be set from properties source
 */

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
    String[] value();
    // Must match the whole value; group then selects the named capture returned as the value.
    String partRegex() default "";
    // Names the regex group to extract; it is ignored when partRegex is blank.
    String group() default "value";
}
