package com.pelvirex.collector.plugin.settings.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specify array that will be set from properties source. Split property by comma (or value in annotation)
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyArray {
    // Alternative keys; the first found in the highest-priority source is used.
    String[] value();
    // Splits the raw value; each part is trimmed and stripped of quotes.
    String separator() default ",";
}
