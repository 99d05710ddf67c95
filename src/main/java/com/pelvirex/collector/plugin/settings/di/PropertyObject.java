package com.pelvirex.collector.plugin.settings.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specify inner object that will be set from properties source. Fields of the object
 * annotated with @Property, @PropertyArray or @PropertyObject are filled too
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyObject {
}
