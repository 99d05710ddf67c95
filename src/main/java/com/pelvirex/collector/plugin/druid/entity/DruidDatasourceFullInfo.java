package com.pelvirex.collector.plugin.druid.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One element of the coordinator's datasources list asked for with "?full": the name and its
 * segments.
 */
public class DruidDatasourceFullInfo {
	private String name;

	@SerializedName("segments")
	private List<DruidDatasourceSegment> segmants;

	public String getName() {
		return name;
	}

	public List<DruidDatasourceSegment> getSegmants() {
		return segmants;
	}
}
