/*
 * Declares per-field rules, kept at runtime for reflective checks; the defaults of a blank regex,
 * the full int range and allowed nulls impose no constraint.
 */
package com.pelvirex.collector.plugin.settings.validation;

import com.pelvirex.collector.plugin.settings.CommandType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Validate {
    
    public String regex() default "";
    
    public int min() default Integer.MIN_VALUE;
    
    public int max() default Integer.MAX_VALUE;
    
    public boolean notNull() default false;
    
    /**
     * An empty array means the field is checked for every command.
     */
    public CommandType[] requiredOnlyFor() default {};
    
}
