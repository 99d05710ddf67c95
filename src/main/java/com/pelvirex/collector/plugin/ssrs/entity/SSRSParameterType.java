/*
 * Enumerates the report parameter data types, each carrying the exact text that appears in a
 * report definition.
 */
package com.pelvirex.collector.plugin.ssrs.entity;

import com.pelvirex.collector.exception.MIRuntimeException;

public enum SSRSParameterType {
	STRING("String"), DATETIME("DateTime"), INTEGER("Integer"), FLOAT("Float"), BOOLEAN("Boolean");

	private String type;

	SSRSParameterType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Matching is exact and case-sensitive, so any other text throws MIRuntimeException, and null
	 * throws NullPointerException from the string switch.
	 */
	public static SSRSParameterType fromString(String type) {
		switch (type) {
		case "String":
			return STRING;
		case "DateTime":
			return DATETIME;
		case "Integer":
			return INTEGER;
		case "Float":
			return FLOAT;
		case "Boolean":
			return BOOLEAN;
		}
		throw new MIRuntimeException(String.format("Unknown SSRS parameter type '%s'", type));
	}

}
