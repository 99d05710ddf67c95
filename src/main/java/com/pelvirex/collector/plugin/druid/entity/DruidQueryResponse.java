package com.pelvirex.collector.plugin.druid.entity;

/**
 * One element of a broker's query answer: the timestamp of its bucket, in ISO form.
 */
public abstract class DruidQueryResponse {
	private String timestamp;

	public String getTimestamp() {
		return timestamp;
	}
}
