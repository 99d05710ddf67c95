package com.pelvirex.collector.plugin.settings;

/**
 * How numbers are written in the source data: US "1,234.5" or EU "1.234,5".
 */
public enum DataLocale {
	US, EU;

	/**
	 * Case-insensitive; the settings injector calls it for the "datalocale" property.
	 */
	public static DataLocale fromString(String value) {
		return valueOf(value.trim().toUpperCase());
	}
}
