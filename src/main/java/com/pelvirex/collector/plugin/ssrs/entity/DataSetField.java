/*
 * Holds one dataset column read from report XML: its name, a ParameterType mapped from a type name
 * string, and an optional value. The parsers fill it in through the setters, and equality compares
 * name and type only.
 */
package com.pelvirex.collector.plugin.ssrs.entity;

import com.pelvirex.collector.plugin.ParameterType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSetField {
	private static final Logger logger = LoggerFactory.getLogger(DataSetField.class);

	private String name;
	private ParameterType type;
	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Maps a type name by its suffix, so a qualified name such as System.Int32 becomes INTEGER and
	 * System.Decimal becomes DECIMAL. Null, empty and unmatched names all fall back to TEXT, and
	 * only the unmatched case logs a warning.
	 */
	public void setType(String type) {
		if (type == null || type.equals("") || type.endsWith("String")) {
			this.setType(ParameterType.TEXT);
		} else if (type.endsWith("DateTime") || type.endsWith("TimeSpan")) {
			this.setType(ParameterType.DATE);
		} else if (type.endsWith("Int32") || type.endsWith("Int64")) {
			this.setType(ParameterType.INTEGER);
		} else if (type.endsWith("Double") || type.endsWith("Single") || type.endsWith("Decimal")) {
			this.setType(ParameterType.DECIMAL);
		} else {
			logger.warn("Unknown type \"{}\". Type seted to TEXT", type);
			this.setType(ParameterType.TEXT);
		}
	}

	public void setType(ParameterType type) {
		this.type = type;
	}

	public ParameterType getType() {
		return type;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return String.format("Name: %s, Type: %s, Value: %s", name, type, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DataSetField))
			return false;
		DataSetField other = (DataSetField) obj;
		// The value is left out, so two rows of the same column compare equal.
		return getName().equals(other.getName()) && getType().equals(other.getType());
	}
}
