package com.pelvirex.collector.plugin.druid.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A row of a groupBy answer: its dimensions and aggregations, which the broker sends as "event".
 */
public class DruidGroupByQueryResponse extends DruidQueryResponse {
	@SerializedName("event")
	private Map<String, Object> data;

	public Map<String, Object> getData() {
		return data;
	}
}
