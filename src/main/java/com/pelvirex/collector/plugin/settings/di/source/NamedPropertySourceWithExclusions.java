/*
 * Wraps a named property source so that the listed keys read as absent even when the underlying
 * options hold them.
 */
package com.pelvirex.collector.plugin.settings.di.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ini4j.Options;

public class NamedPropertySourceWithExclusions extends NamedPropertySource {
	/**
	 * Starts empty, so the two-argument constructor hides nothing. The list constructor stores the
	 * caller's list itself, so later changes to that list change which keys are hidden.
	 */
	List<String> excludedKeys = new ArrayList<>();
	public NamedPropertySourceWithExclusions(Options properties, String name) {
		super(properties, name);
	}

	public NamedPropertySourceWithExclusions(Options properties, String name, List<String> excludedKeys) {
		super(properties, name);
		this.excludedKeys = excludedKeys;
	}
	
	public NamedPropertySourceWithExclusions(Options properties, String name, String... excludedKeys) {
		super(properties, name);
		// The varargs form copies the keys into a new list, so the exclusions do not depend on the
		// array passed in.
		this.excludedKeys = new ArrayList<>(Arrays.asList(excludedKeys));
	}
	
	@Override
	public boolean hasProperty(String key) {
		// The exclusion check runs before delegating, so a hidden key is never looked up in the
		// options.
		if (excludedKeys.contains(key))
			return false;
		return super.hasProperty(key);
	}
	
	@Override
	public String getProperty(String key) {
		if (excludedKeys.contains(key))
			return null;
		return super.getProperty(key);
	}
}
