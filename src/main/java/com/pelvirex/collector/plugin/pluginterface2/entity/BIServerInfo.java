package com.pelvirex.collector.plugin.pluginterface2.entity;

/**
 * What a plugin learns of the BI tool when it connects; sent back with the connection test.
 */
public class BIServerInfo {
	private String version;
	private String apiVersion;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}
}
