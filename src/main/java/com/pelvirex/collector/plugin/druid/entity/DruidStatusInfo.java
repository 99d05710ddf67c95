package com.pelvirex.collector.plugin.druid.entity;

/**
 * The coordinator's answer to GET /status; only the version is read.
 */
public class DruidStatusInfo {
	private String version;

	public String getVersion() {
		return version;
	}
}
