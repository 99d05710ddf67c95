package com.pelvirex.collector.plugin.pluginterface2.response;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Used to load all external reports at once, for example
 * for subtypes 
 *
 */
public class ExternalReportListResponse extends DataCollectorResponse {
	/**
	 * Sent to the web server under the key "data" rather than "reports".
	 */
	@SerializedName("data")
	private List<ExternalReport> reports;
	
	/**
	 * Transient, so these flags shape the output of serialize() but never appear in it.
	 */
	private transient boolean includeFakeObjects;
	private transient List<String> hierarchyLevelNames;

	public ExternalReportListResponse() {
	}

	/**
	 * Writes the reports list with its synthetic entries, leaving the list as it was. A null list
	 * throws NullPointerException.
	 */
	@Override
	public byte[] serialize() throws SerializationException {
		
		// prepare parent elements - those with non-zero level
		// and adds to list separate elements with subtypes
		List<ExternalReport> fakeReports = new ArrayList<>();
		for (ExternalReport report : reports) {
			// Only non-root elements (level not 0) that carry capabilities get a selectable
			// level-0 copy, which points back to the original through parentId.
			if (includeFakeObjects && report.getLevel() != 0 && !CollectionUtils.isEmpty(report.getCapabilities())) {
				String type = indicateElementType(report);
				// For example, an element named "Sales" with level names present is shown as
				// "Sales (Region)", using the name found at its level.
				String elementName = String.format("%s (%s)",report.getName(), type );
				ExternalReport fakeReport = new ExternalReport(report.getId(), elementName, report.getCapabilities());
				fakeReport.setParentId(report.getId());
				fakeReport.setTitle(report.getTitle());
				fakeReport.setLevel(0);
				fakeReports.add(fakeReport);
			}
		}
		// Added after the loop, because adding inside the for-each would throw
		// ConcurrentModificationException, and taken out again once written, so every call gives
		// the same payload.
		reports.addAll(fakeReports);
		byte[] json = serializeAsJson();
		reports.subList(reports.size() - fakeReports.size(), reports.size()).clear();
		return json;
	}

	private String indicateElementType(ExternalReport report) {
		// The level is used directly as an index, so hierarchyLevelNames must have more entries
		// than the highest level or get() throws.
		return CollectionUtils.isEmpty(hierarchyLevelNames) ? "Parent element" : hierarchyLevelNames.get(report.getLevel());
	}

	public void setReports(List<ExternalReport> reports) {
		this.reports = reports;
	}

	public void setIncludeFakeObjects(boolean includeFakeObjects) {
		this.includeFakeObjects = includeFakeObjects;
	}

	public void setHierarchyLevelNames(List<String> hierarchyLevelNames) {
		this.hierarchyLevelNames = hierarchyLevelNames;
	}

	public List<ExternalReport> getReports() {
		return reports;
	}

	public boolean isIncludeFakeObjects() {
		return includeFakeObjects;
	}

	public List<String> getHierarchyLevelNames() {
		return hierarchyLevelNames;
	}
	
	@Override
public boolean equals(Object o) {
  if (o == this) return true;
  if (!(o instanceof ExternalReportListResponse)) return false;
  final ExternalReportListResponse other = (ExternalReportListResponse) o;
  if (!other.canEqual(this)) return false;
  // Equality ignores the transient settings and looks at the report list and the inherited lists
  // only.
  if (!super.equals(o)) return false;
  final Object thisReports = this.getReports();
  final Object otherReports = other.getReports();
  if (thisReports == null ? otherReports != null : !thisReports.equals(otherReports)) return false;
  return true;
}

protected boolean canEqual(Object other) {
  return other instanceof ExternalReportListResponse;
}

@Override
public int hashCode() {
  final int PRIME = 59;
  int result = 1;
  result = result * PRIME + super.hashCode();
  final Object reports = this.getReports();
  result = result * PRIME + (reports == null ? 43 : reports.hashCode());
  return result;
}
}
