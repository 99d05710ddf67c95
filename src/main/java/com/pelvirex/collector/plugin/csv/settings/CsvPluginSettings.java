/*
 * Holds CSV plugin settings as fields annotated with property keys, which getters expose. Access
 * directories and the file filter start with defaults and have setters; root location, SSH path,
 * bucket pattern and external report id stay null unless other code sets them.
 */
package com.pelvirex.collector.plugin.csv.settings;

import com.pelvirex.collector.plugin.settings.MultiPattern;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.di.PropertyArray;

import java.util.Arrays;
import java.util.List;

public class CsvPluginSettings extends PluginSettings {
	
	/***
	 * Directory to access CSV files
	 */
	@PropertyArray("access_dirs")
	private List<String> accessDirs = Arrays.asList("/opt/mi/custom");

	
	/***
	 * Pattern to select files
	 */
	@Property("file_filter")
	private MultiPattern fileFilter = new MultiPattern(null);
	
	@Property("rootLocation")
	private String rootLocation;
	
	@Property("pathToSSH")
	private String pathToSSH;
	
	@Property("bucketPattern")
	private MultiPattern bucketPattern;

	/***
	 * External report id
	 */
	@Property("external_report_id")
	private String externalReportId;
	

	/**
	 * Returns the stored list itself; the default from Arrays.asList is fixed-size, so add or
	 * remove on it throws UnsupportedOperationException.
	 */
	public List<String> getAccessDirs() {
		return accessDirs;
	}

	/**
	 * Named after the access_dirs key rather than the field.
	 */
	public void setAccess_dirs(List<String> accessDirs) {
		this.accessDirs = accessDirs;
	}

	public MultiPattern getFileFilter() {
		return fileFilter;
	}

	public void setFileFilter(MultiPattern fileFilter) {
		this.fileFilter = fileFilter;
	}

	public String getRootLocation() {
		return rootLocation;
	}

	public String getPathToSSH() {
		return pathToSSH;
	}

	public MultiPattern getBucketPattern() {
		return bucketPattern;
	}

	public String getExternalReportId() {
		return externalReportId;
	}
}
