package com.pelvirex.collector.daemon;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.util.Config;

/**
 * A job of the reporting server: where to post its result, what kind of element it is for, and the
 * request to run. A job whose request could not be built carries the server's message instead.
 */
public class Job {
	private String jobId;
	private String jobURI;
	private String elementType;
	private String message;
	private QueryRequest queryRequest;

	public static Job fromJson(String json) {
		return Config.gson.fromJson(json, Job.class);
	}

	public String getJobId() {
		return jobId;
	}

	public String getJobURI() {
		return jobURI;
	}

	public String getElementType() {
		return elementType;
	}

	public String getMessage() {
		return message;
	}

	public QueryRequest getQueryRequest() {
		return queryRequest;
	}

	public void setQueryRequest(QueryRequest queryRequest) {
		this.queryRequest = queryRequest;
	}

	@Override
	public String toString() {
		return "Job{jobId='" + jobId + "', jobURI='" + jobURI + "', elementType='" + elementType + "', request="
				+ queryRequest + '}';
	}
}
