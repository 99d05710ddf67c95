/*
 * Holds one report entry: id, name, capability list, parent id and level, plus a metadata object
 * that here stores only the title. Setters return this so calls can chain, and Gson writes
 * parentId under the key parent_id. HierarchyExternalReportsResponse links entries through
 * parentId and overwrites level when it flattens its tree.
 */
package com.pelvirex.collector.plugin.response;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.CommonExternalReportMetadata;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ExternalReport {
	private static final Logger log = LoggerFactory.getLogger(ExternalReport.class);
	
	private String id;
	private String name;
	/**
	 * Created up front so setTitle and getTitle never meet a null metadata object.
	 */
	private CommonExternalReportMetadata metadata = new CommonExternalReportMetadata();
	private List<ReportCapability> capabilities;
	
	@SerializedName("parent_id")
	private String parentId;
	/**
	 * Both constructors start it at 1, but this is only a default:
	 * HierarchyExternalReportsResponse.fillLevels replaces it by counting down from the top of the
	 * tree.
	 */
	private int level;

	public ExternalReport(String id, String name) {
		// The default capability list comes from Arrays.asList, so it is fixed-size and adding to
		// or removing from it throws UnsupportedOperationException.
		this(id, name, Arrays.asList(ReportCapability.suportedValues()));
	}

	public ExternalReport(String id, String name, List<ReportCapability> capabilities) {
		this.id = id;
		this.name = name;
		this.capabilities = capabilities;
		level = 1;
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

	public ExternalReport setLevel(int level) {
		this.level = level;
		return this;
	}

	/**
	 * Compares only capabilities, id and name, and ignores title, parentId and level, so two
	 * entries at different places in a tree can be equal. id, name and capabilities must be
	 * non-null on this object, or the call throws NullPointerException.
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

		if (!capabilities.equals(that.capabilities)) {
			return false;
		}
		if (!id.equals(that.id)) {
			return false;
		}
		if (!name.equals(that.name)) {
			return false;
		}

		return true;
	}

	/**
	 * Uses the same three fields as equals with the usual 31 multiplier, so equal objects get
	 * equal hash codes. A null id, name or capabilities throws NullPointerException.
	 */
	@Override
	public int hashCode() {
		int result = id.hashCode();
		result = 31 * result + name.hashCode();
		result = 31 * result + capabilities.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "ExternalReport{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", capabilities=" + capabilities +
				", parentId='" + parentId + '\'' +
				", level=" + level +
				'}';
	}
}
