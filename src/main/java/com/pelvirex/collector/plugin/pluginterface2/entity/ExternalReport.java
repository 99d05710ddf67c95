package com.pelvirex.collector.plugin.pluginterface2.entity;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.request.RequestParameter;

import java.util.Arrays;
import java.util.List;

/**
 * An object of the BI tool (report, dashboard, view, file...) as listed by getObjects and
 * described by getSchema: its place in the hierarchy (parentId, level), what can be fetched from it,
 * and, for a schema, its columns and filters.
 */
public class ExternalReport {
	private String id;
	private String name;
	private CommonExternalReportMetadata metadata = new CommonExternalReportMetadata();
	private List<ReportCapability> capabilities;

	@SerializedName("parent_id")
	private String parentId;
	private int level = 1;
	private List<QueryResponse.HeaderEntry> columns;
	private List<RequestParameter> filters;
	private String dataLastUpdateTime;

	public ExternalReport() {
	}

	public ExternalReport(String id, String name) {
		this(id, name, Arrays.asList(ReportCapability.suportedValues()));
	}

	public ExternalReport(String id, String name, List<ReportCapability> capabilities) {
		this.id = id;
		this.name = name;
		this.capabilities = capabilities;
	}

	public String getId() {
		return id;
	}

	public ExternalReport setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public ExternalReport setName(String name) {
		this.name = name;
		return this;
	}

	public void setTitle(String title) {
		metadata.setTitle(title);
	}

	public String getTitle() {
		return metadata.getTitle();
	}

	public CommonExternalReportMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(CommonExternalReportMetadata metadata) {
		this.metadata = metadata;
	}

	public List<ReportCapability> getCapabilities() {
		return capabilities;
	}

	public ExternalReport setCapabilities(List<ReportCapability> capabilities) {
		this.capabilities = capabilities;
		return this;
	}

	public String getParentId() {
		return parentId;
	}

	public ExternalReport setParentId(String parentId) {
		this.parentId = parentId;
		return this;
	}

	public int getLevel() {
		return level;
	}

	public ExternalReport setLevel(Integer level) {
		this.level = level;
		return this;
	}

	public List<QueryResponse.HeaderEntry> getColumns() {
		return columns;
	}

	public void setColumns(List<QueryResponse.HeaderEntry> columns) {
		this.columns = columns;
	}

	public List<RequestParameter> getFilters() {
		return filters;
	}

	public void setFilters(List<RequestParameter> filters) {
		this.filters = filters;
	}

	public String getDataLastUpdateTime() {
		return dataLastUpdateTime;
	}

	public void setDataLastUpdateTime(String dataLastUpdateTime) {
		this.dataLastUpdateTime = dataLastUpdateTime;
	}

	/**
	 * Reports are the same object of the BI tool when id, name and capabilities match.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ExternalReport)) {
			return false;
		}
		ExternalReport that = (ExternalReport) o;
		return java.util.Objects.equals(id, that.id) && java.util.Objects.equals(name, that.name)
				&& java.util.Objects.equals(capabilities, that.capabilities);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(id, name, capabilities);
	}

	@Override
	public String toString() {
		return "ExternalReport{id='" + id + "', name='" + name + "', capabilities=" + capabilities
				+ ", parentId='" + parentId + "', level=" + level + '}';
	}
}
