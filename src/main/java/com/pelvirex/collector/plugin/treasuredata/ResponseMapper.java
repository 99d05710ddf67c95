/*
 * Turns a MessagePack job result into a QueryResponse of rows and typed headers. The Unpacker at
 * resultInfo[0] is walked value by value: an array value becomes one row with one cell per
 * element, and any other value becomes a one-cell row. Column names come from resultInfo[1], which
 * is the pair Runner.executeQuery returns. Column types are inferred only from the first row's
 * cells.
 */
package com.pelvirex.collector.plugin.treasuredata;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.msgpack.type.Value;
import org.msgpack.type.ValueType;
import org.msgpack.unpacker.Unpacker;

public class ResponseMapper {

	/**
	 * If the unpacker yields no values, setData and setHeader are never called, so the response
	 * keeps whatever data and header a new QueryResponse starts with.
	 */
	public static QueryResponse buildSuccessResponse(Object[] resultInfo) {
		Unpacker unpacker = (Unpacker) resultInfo[0];
		String[] colNames = (String[]) (String[]) resultInfo[1];
		QueryResponse dataCollectorResponse = new QueryResponse();
		List<List<Object>> data = new ArrayList<List<Object>>();
		Iterator<Value> resultValue = unpacker.iterator();
		List<QueryResponse.HeaderEntry>  headers = new ArrayList<QueryResponse.HeaderEntry>();
		// Row counter; only row 0 (i == 0) adds header entries.
		int i=0;
		
		while(resultValue.hasNext()) {
			Value  v = resultValue.next();
			// Column index into colNames, advanced only while headers are being built from the
			// first row.
			int j =0;
			
			if (v.isArrayValue()) {
				List<Object> dataRow =  new ArrayList<Object>(); 
				
					for (Value cell: v.asArrayValue()) {
						dataRow.add(valueToObject(cell));
						
						// header types are taken from the first row
						if (i==0) {
						   ParameterType newParameterType = getParameterType(cell);
					       headers.add(new QueryResponse.HeaderEntry(colNames[j++], newParameterType));
						}  
					}
				 data.add(dataRow);
			} else {	
				 if (i==0) {
				   ParameterType newParameterType = getParameterType(v);
			       headers.add(new QueryResponse.HeaderEntry(colNames[0], newParameterType));
				 }
				 
				 data.add(Collections.singletonList(valueToObject(v)));
			}
			
			dataCollectorResponse.setData(data);
			dataCollectorResponse.setHeader(headers);
			i++;
		}
		
		return dataCollectorResponse;
	}

	/**
	 * Only FLOAT maps to DECIMAL and INTEGER to INTEGER; booleans, nil, raw, arrays and maps all
	 * become TEXT, so a nil in the first row types that column as TEXT whatever later rows hold.
	 */
	private static ParameterType getParameterType(Value value) {
		ValueType vt = value.getType();
		switch(vt) {
			case ARRAY:
				return ParameterType.TEXT;
			case BOOLEAN:
				return ParameterType.TEXT;
			case FLOAT:
				return ParameterType.DECIMAL;
			case INTEGER:
				return ParameterType.INTEGER;
			case MAP:
				return ParameterType.TEXT;
			case NIL:
				return ParameterType.TEXT;
			case RAW:
				return ParameterType.TEXT;
		}
		
		return ParameterType.TEXT;
	}

	/**
	 * Integers widen to Long, floats to Double, and raw bytes become a String; nested arrays, maps
	 * and nil become null.
	 */
	private static Object valueToObject(Value v) {
		ValueType vt = v.getType();
		switch(vt) {
			case ARRAY:
				return null;
			case BOOLEAN:
				return v.asBooleanValue().getBoolean();
			case FLOAT:
				return v.asFloatValue().getDouble();
			case INTEGER:
				return v.asIntegerValue().getLong();
			case MAP:
				return null;
			case NIL:
				return null;
			case RAW:
				return v.asRawValue().getString();
		}
		return null;
	}
	
	

}
