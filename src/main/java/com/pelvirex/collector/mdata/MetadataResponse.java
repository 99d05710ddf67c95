package com.pelvirex.collector.mdata;

import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.ResponseCode;
import com.pelvirex.collector.plugin.ServiceResponse;

/**
 * The metadata of a source database as XML, sent as it is.
 */
public class MetadataResponse extends ServiceResponse {
	private byte[] xmlData;

	public void setXmlData(byte[] xmlData) {
		this.xmlData = xmlData;
	}

	@Override
	public byte[] serialize() {
		return xmlData;
	}

	@Override
	public ContentType getContentType() {
		return ContentType.XML;
	}

	@Override
	public ResponseCode getResponseCode() {
		return ResponseCode.SUCCESS;
	}

	@Override
	public String getMessage() {
		return "Success";
	}
}
