/*
 * Marks a plugin class with the name PluginResolver matches case-insensitively; runtime retention
 * lets reflection read it.
 */
package com.pelvirex.collector.plugin.reflection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Plugin {

	/**
	 * @return name of the plugin
	 */
	String value();
}
