package com.pelvirex.collector.plugin.druid.entity;

import java.util.Map;

/**
 * One element of a segmentMetadata answer: the columns by name, in the order the broker sent them.
 */
public class DruidMetadata {
	private Map<String, DruidColumnMetadata> columns;

	public Map<String, DruidColumnMetadata> getColumns() {
		return columns;
	}
}
