/*
 * Marks a settings field as sensitive, so the injector masks its values in debug logs.
 */
package com.pelvirex.collector.plugin.settings.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Encrypted {

}
