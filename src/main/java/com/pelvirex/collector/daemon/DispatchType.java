/*
 * Names the two job lists a collector polls, each mapped to its URL path suffix.
 */
package com.pelvirex.collector.daemon;

public enum DispatchType {
	NEW("/jobs/new"),
	ASSIGNED("/jobs/assigned");
	
	private String uriQualifier;
	
	DispatchType(String uriQualifier){
		this.uriQualifier = uriQualifier;
	}

	public String getUriQualifier() {
		return uriQualifier;
	}
}
