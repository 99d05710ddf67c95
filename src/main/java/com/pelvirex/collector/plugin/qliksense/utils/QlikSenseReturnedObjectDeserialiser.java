/*
 * Turns a value returned from QlikSense into a QlikSenseReturnedObject. A JSON primitive is kept
 * in its string form, while for an object each known field is copied when present. Parse errors
 * are logged and rethrown with context, but any other exception makes deserialize return null
 * instead of a result.
 */
package com.pelvirex.collector.plugin.qliksense.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.pelvirex.collector.plugin.qliksense.entities.response.QlikSenseReturnedObject;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QlikSenseReturnedObjectDeserialiser implements JsonDeserializer<QlikSenseReturnedObject> {
	private static Logger Logger = LoggerFactory.getLogger(QlikSenseReturnedObjectDeserialiser.class);
	
	@Override
	public QlikSenseReturnedObject deserialize(JsonElement element, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		QlikSenseReturnedObject result = new QlikSenseReturnedObject();
		
		try {
			// Numbers and booleans take this path too; for example, 5 becomes the string "5".
			if(element.isJsonPrimitive()) {
				result.setStringValue(element.getAsString());
				return result;
			}
			
			// An array throws IllegalStateException here, which the generic catch turns into a
			// null result.
			JsonObject jsonObject = element.getAsJsonObject();
			if(jsonObject.has("qHandle")) {
				result.setHandle(getObjectHandle(jsonObject));
			}
			if(jsonObject.has("qType")) {
				result.setType(getObjectType(jsonObject));
			}
			
			if(jsonObject.has("qGenericType")) {
				result.setGenericType(getObjectGenericType(jsonObject));
			}
			
			if(jsonObject.has("qDateFmt")) {
				result.setDateFormat(getDateFormat(jsonObject));
			}
			
			if(jsonObject.has("qIsNumeric")) {
				result.setNumeric(isObjectNumeric(jsonObject));
			}
		} catch (JsonParseException jpe) {
			String mes = String.format("Error while parsing returned object: %s", jpe.getMessage());
			Logger.error(mes);
			throw new JsonParseException(mes, jpe);
		} catch (Exception e) {
			// Callers must therefore handle a null result, for example when qHandle is the string
			// "x" and getAsInt throws NumberFormatException.
			Logger.error("Error: {}", e.getMessage());
			return null;
		}
		return result;
	}

	private Integer getObjectHandle(JsonObject jsonObject) {
		// Each field reader returns null when the value is an object, array or JSON null, so such
		// a field is set to null rather than failing.
		JsonElement qHandleElem = jsonObject.get("qHandle");
		return qHandleElem.isJsonPrimitive() ? jsonObject.get("qHandle").getAsInt() : null;
	}
	
	private String getObjectType(JsonObject jsonObject) {
		JsonElement qTypeElem = jsonObject.get("qType");
		return qTypeElem.isJsonPrimitive() ? jsonObject.get("qType").getAsString() : null;
	}
	
	private String getObjectGenericType(JsonObject jsonObject) {
		JsonElement qTypeElem = jsonObject.get("qGenericType");
		return qTypeElem.isJsonPrimitive() ? jsonObject.get("qGenericType").getAsString() : null;
	}
	
	private String getDateFormat(JsonObject jsonObject) {
		JsonElement qDateFmt = jsonObject.get("qDateFmt");
		return qDateFmt.isJsonPrimitive() ? jsonObject.get("qDateFmt").getAsString() : null;
	}
	
	private Boolean isObjectNumeric(JsonObject jsonObject) {
		JsonElement qIsNumeric = jsonObject.get("qIsNumeric");
		return qIsNumeric.isJsonPrimitive() ? jsonObject.get("qIsNumeric").getAsBoolean() : null;
	}
}
