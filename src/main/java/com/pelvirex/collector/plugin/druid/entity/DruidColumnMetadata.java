package com.pelvirex.collector.plugin.druid.entity;

/**
 * A column of a segmentMetadata answer; its type is a Druid type name such as LONG or STRING.
 */
public class DruidColumnMetadata {
	private String type;

	public String getType() {
		return type;
	}
}
