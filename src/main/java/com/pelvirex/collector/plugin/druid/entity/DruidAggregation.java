package com.pelvirex.collector.plugin.druid.entity;

/**
 * An aggregator of a Druid query, such as {"type":"longSum","name":"n","fieldName":"count"}.
 */
public class DruidAggregation {
	private String type;
	private String name;
	private String fieldName;

	public void setType(String type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
