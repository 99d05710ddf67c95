package com.pelvirex.collector.plugin.csv.entity;

import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;

/**
 * What a files loader learns of its host in the connection test: the FTP system name, the SSH
 * server version, the S3 region, or the local operating system's name and version.
 */
public class CsvServerInfo extends BIServerInfo {
	private String systemName;
	private String region;

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
