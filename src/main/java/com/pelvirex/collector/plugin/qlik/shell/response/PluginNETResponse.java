/*
 * Wraps a stream from the plugin process together with its type tag and presents it as a service
 * response whose content type is always JSON. The type alone decides the response code and
 * message: ERROR gives FAILURE and a message taken from the body's "error" field, while any other
 * type gives SUCCESS and "Success". serialize drains the stream into bytes, and getMessage rewinds
 * it before parsing.
 */
package com.pelvirex.collector.plugin.qlik.shell.response;

import com.google.gson.Gson;
import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.ResponseCode;
import com.pelvirex.collector.plugin.ServiceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginNETResponse extends ServiceResponse {
	private static final Logger logger = LoggerFactory.getLogger(PluginNETResponse.class);
	private InputStream stream;
	private PluginNETResponseType responseType;
	
	public PluginNETResponse(InputStream inputStream, PluginNETResponseType responseType) {
		super();
		this.stream = inputStream;
		this.responseType = responseType;
	}
	
	@Override
	public ContentType getContentType() {
		return ContentType.JSON;
	}

	@Override
	public String getMessage() {
		// Only ERROR responses read their body for a message; every other type returns fixed text
		// without touching the stream.
		if(!getResponseType().equals(PluginNETResponseType.ERROR)) {
			return "Success";
		}
		else {
			try {
				// Rewinds to the stream's mark so the whole body is parsed even if serialize
				// already consumed it; this requires a stream that supports reset.
				stream.reset();
				HashMap<String, String> result = new Gson().fromJson(
						IOUtils.toString(stream), 
						HashMap.class);
				
				// Yields null when the JSON object has no "error" key.
				return result.get("error");
			} catch (IOException e) {
				String msg = String.format("Error while serialising message: %s", e.getMessage());
				logger.error(msg);
				return msg;
			}
		}
	}
	
	@Override
	public ResponseCode getResponseCode() {
		return getResponseType().equals(PluginNETResponseType.ERROR) ? 
			ResponseCode.FAILURE:ResponseCode.SUCCESS;
	}

	@Override
	public byte[] serialize() throws SerializationException {
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

		try {
			// Copies from the current position to the end, so a later call gets only what remains.
			IOUtils.copy(stream, byteArray);
		}
		catch (IOException e) {
			// A read failure is not thrown: the exception is wrapped in a QueryResponse, and that
			// serialized form is returned in place of the body.
			return new QueryResponse(e).serialize();
		}
		
		logger.debug("Serialized output of length {}", byteArray.size());
		return byteArray.toByteArray();
	}

	public PluginNETResponseType getResponseType() {
		return responseType;
	}

	public InputStream getStream() {
		return stream;
	}
	
}
