/*
 * Wraps a single external report for the web server and turns it into UTF-8 JSON through the
 * shared Gson setup. Equality and hashing combine the inherited info and warn lists with the
 * report, so two responses holding equal reports but different messages are not equal.
 */
package com.pelvirex.collector.plugin.pluginterface2.response;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.util.Config;

import java.nio.charset.Charset;

/**
 * Used to load hierarchy and properties, subtype
 * in particular
 *
 */
public class ExternalReportResponse extends DataCollectorResponse {
	@SerializedName("data")
	private ExternalReport report;

	public ExternalReportResponse() {
		
	}

	/**
	 * Only the report object is written, so the "data" key name and the inherited info and warn
	 * lists are not in this payload.
	 */
	@Override
	public byte[] serialize() throws SerializationException {
		// A null report does not throw here; Gson writes the text "null" as the payload.
		String out = Config.gson.toJson(report);
		return out.getBytes(Charset.forName("UTF-8"));
	}

	public void setReport(ExternalReport report) {
		this.report = report;
	}
	
	public ExternalReport getReport() {
		return report;
	}
	
@Override
public boolean equals(Object o) {
  if (o == this) return true;
  if (!(o instanceof ExternalReportResponse)) return false;
  final ExternalReportResponse other = (ExternalReportResponse) o;
  if (!other.canEqual(this)) return false;
  if (!super.equals(o)) return false;
  final Object thisReport = this.getReport();
  final Object otherReport = other.getReport();
  if (thisReport == null ? otherReport != null : !thisReport.equals(otherReport)) return false;
  return true;
}

protected boolean canEqual(Object other) {
  return other instanceof ExternalReportResponse;
}

@Override
public int hashCode() {
  final int PRIME = 59;
  int result = 1;
  // The parent hash goes in first, then the report, in the same order as equals; a null report
  // adds 43.
  result = result * PRIME + super.hashCode();
  final Object report = this.getReport();
  result = result * PRIME + (report == null ? 43 : report.hashCode());
  return result;
}
}
