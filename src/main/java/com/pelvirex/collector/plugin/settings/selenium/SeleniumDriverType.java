/*
 * Lists the supported Selenium drivers. Each can be selected through fromString by its alias or
 * its constant name, ignoring case.
 */
package com.pelvirex.collector.plugin.settings.selenium;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public enum SeleniumDriverType {

	PHANTOM_JS("phantom"),
	CHROMIUM("chrome");

	private List<String> aliases;

	/**
	 * The constant name is added after the given aliases, so PHANTOM_JS answers to both "phantom"
	 * and "PHANTOM_JS".
	 */
	SeleniumDriverType(String... aliases) {
		if (aliases == null)
			this.aliases = new ArrayList<String>();
		else
			this.aliases = new ArrayList<String>(Arrays.asList(aliases));
		this.aliases.add(this.toString());
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<String> getAliases() {
		return this.aliases;
	}

	public static SeleniumDriverType fromString(String s) throws IllegalArgumentException {
		// Null or empty input skips the search and goes straight to the exception. For example,
		// "Chrome" lowercases to "chrome" and matches CHROMIUM.
		if ((s != null) && (!s.isEmpty())) {
			s = s.toLowerCase();
			for (SeleniumDriverType c : SeleniumDriverType.values()) {
				for ( String alias : c.getAliases()    ) {          
				if (alias.toLowerCase().equals(s)) {
					return c;
				}
			}
		}
	}
		throw new IllegalArgumentException(String.format("SeleniumDriverType must be %s",  StringUtils.join(getAllAliases(), ',')));
	}

	private static List<String> getAllAliases() {
		// A set removes duplicate aliases before they are joined into the error message, and the
		// order of the listed aliases is not defined.
		Set<String> result = new HashSet<String>();
		for (SeleniumDriverType c : SeleniumDriverType.values()) {
			result.addAll(c.getAliases());
		}
		return new ArrayList<String>(result);
	}
}
