package com.pelvirex.collector.plugin.druid.entity;

/**
 * A segment of a datasource; its interval reads "start/end" in ISO form.
 */
public class DruidDatasourceSegment {
	private String interval;

	public String getInterval() {
		return interval;
	}
}
