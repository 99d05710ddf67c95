package com.pelvirex.collector.plugin.qliksense.entities.response;

/**
 * The qReturn value of a reply, as QlikSenseReturnedObjectDeserialiser fills it: a bare value as
 * its string, or the handle, type, generic type, date format and numeric flag of an object. Keys
 * absent from the reply stay null.
 */
public class QlikSenseReturnedObject {

	private String stringValue;
	private Integer handle;
	private String type;
	private String genericType;
	private String dateFormat;
	private Boolean numeric;

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public Integer getHandle() {
		return handle;
	}

	public void setHandle(Integer handle) {
		this.handle = handle;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGenericType() {
		return genericType;
	}

	public void setGenericType(String genericType) {
		this.genericType = genericType;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public Boolean isNumeric() {
		return numeric;
	}

	public void setNumeric(Boolean numeric) {
		this.numeric = numeric;
	}
}
