package com.pelvirex.collector.plugin.sisense.parse;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.pelvirex.collector.plugin.sisense.entity.SisenseWidget;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a JSON string to a widget type via fromString; non-primitive input throws from
 * getAsJsonPrimitive.
 */
public class WidgetTypeAdapter implements JsonDeserializer<SisenseWidget.WidgetType> {
	private static final Logger log = LoggerFactory.getLogger(WidgetTypeAdapter.class);

	@Override
	public SisenseWidget.WidgetType deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		String typeStr = json.getAsJsonPrimitive().getAsString();
		return SisenseWidget.WidgetType.fromString(typeStr);
	}
}
