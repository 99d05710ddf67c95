package com.pelvirex.collector.plugin.druid.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * A bucket of a topN answer: its ranked entries, which the broker sends as "result".
 */
public class DruidTopNQueryResponse extends DruidQueryResponse {
	@SerializedName("result")
	private List<Map<String, String>> data;

	public List<Map<String, String>> getData() {
		return data;
	}
}
