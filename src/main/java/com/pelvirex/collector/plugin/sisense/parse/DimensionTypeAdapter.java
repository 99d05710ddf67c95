package com.pelvirex.collector.plugin.sisense.parse;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.pelvirex.collector.plugin.sisense.entity.CubeField;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a JSON string to a dimension type via fromString; non-primitive input throws from
 * getAsJsonPrimitive.
 */
public class DimensionTypeAdapter implements JsonDeserializer<CubeField.DimensionType> {
	private static final Logger log = LoggerFactory.getLogger(DimensionTypeAdapter.class);

	@Override
	public CubeField.DimensionType deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		String typeStr = json.getAsJsonPrimitive().getAsString();
		return CubeField.DimensionType.fromString(typeStr);
	}
}
