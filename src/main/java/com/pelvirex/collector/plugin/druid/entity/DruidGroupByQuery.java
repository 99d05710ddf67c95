package com.pelvirex.collector.plugin.druid.entity;

import java.util.List;

/**
 * A groupBy query as Gson writes it for the broker. The whole interval is one bucket
 * (granularity "all").
 */
public class DruidGroupByQuery {
	private final String queryType = "groupBy";
	private String dataSource;
	private final String granularity = "all";
	private List<String> dimensions;
	private List<DruidAggregation> aggregations;
	private List<String> intervals;

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public void setDimensions(List<String> dimensions) {
		this.dimensions = dimensions;
	}

	public void setAggregations(List<DruidAggregation> aggregations) {
		this.aggregations = aggregations;
	}

	public void setIntervals(List<String> intervals) {
		this.intervals = intervals;
	}
}
