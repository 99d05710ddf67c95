/*
 * QueryResponse whose serialize() returns the byte array given at construction instead of encoding
 * itself.
 */
package com.pelvirex.collector.plugin;

@Deprecated
public class SerializedQueryResponse extends QueryResponse {
	byte[] serializedResult;
	public SerializedQueryResponse(final byte[] serializedResult) {
		this.serializedResult = serializedResult;
	}
	@Override
	public byte[] serialize() {
		return serializedResult;
	}
}
