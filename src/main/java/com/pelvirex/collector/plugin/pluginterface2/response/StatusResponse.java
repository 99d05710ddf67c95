package com.pelvirex.collector.plugin.pluginterface2.response;

import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;

/**
 * Outcome of a command that returns no data: a connection test, or any failure. The error text is
 * trimmed the same way as the legacy QueryResponse's.
 */
public class StatusResponse extends DataCollectorResponse {
	private String error;
	private BIServerInfo serverInfo;

	public StatusResponse() {
	}

	public StatusResponse(Throwable error) {
		this.error = new QueryResponse(error).getError();
	}

	@Override
	public byte[] serialize() throws SerializationException {
		return serializeAsJson();
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public BIServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(BIServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}
}
