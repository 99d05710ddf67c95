/*
 * Holds a parsed value with its field type, which starts as NULL and stays NULL when the value
 * given is null.
 */
package com.pelvirex.collector.plugin.types;

import com.pelvirex.collector.plugin.ParameterType;

public class DataField {

	protected FieldType type = FieldType.NULL;
	protected Object object;

	public DataField() {

	}

	public DataField(Object o, FieldType t) {
		object = o;
		if (o != null)
			type = t;
	}

	public Object serialize() {
		return getObject();
	}

	public void setObject(Object o) {
		object = o;
	}

	public Object getObject() {
		return object;
	}

	public void setFieldType(FieldType type) {
		this.type = type;
	}

	public FieldType getFieldType() {
		return type;
	}

	/**
	 * PERCENT reports as DECIMAL and NULL as TEXT; other types map by enum name, and valueOf
	 * throws if ParameterType has no constant of that name.
	 */
	public ParameterType getType() {
		switch (type) {
		case PERCENT:
			return ParameterType.DECIMAL;
		case NULL:
			return ParameterType.TEXT;
		default:
			return ParameterType.valueOf(type.toString());
		}
	}

}
