package com.pelvirex.collector.plugin.sisense.parse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvirex.collector.plugin.sisense.entity.CubeField;
import com.pelvirex.collector.plugin.sisense.entity.SisenseData;
import com.pelvirex.collector.plugin.sisense.entity.SisenseDatasource;
import com.pelvirex.collector.plugin.sisense.entity.SisenseWidget;

import java.lang.reflect.Type;

/**
 * Static access to a Gson set up with the plugin's custom adapters.
 */
public class Parser {

	private static GsonBuilder builder;

	private Parser() {
	}

	public static <T> T parse(String json, Class<T> classOfT) {
		return getGson().fromJson(json, classOfT);
	}

	public static <T> T parse(String json, Type typeOfT) {
		return getGson().fromJson(json, typeOfT);
	}
	
	public static String toJson(Object obj) {
		return getGson().toJson(obj);
	}
	
	public static Gson getGson() {
		// The builder is created once lazily without synchronization; a new Gson is still built on
		// every call.
		if (builder == null) {
			builder = new GsonBuilder()
					.registerTypeAdapter(SisenseDatasource.class, new DatasourceTypeAdapter())
					.registerTypeAdapter(SisenseData.DataValues.class, new DataValuesTypeAdapter())
					.registerTypeAdapter(CubeField.DimensionType.class, new DimensionTypeAdapter())
					.registerTypeAdapter(SisenseWidget.WidgetType.class, new WidgetTypeAdapter());
		}
		return builder.create();

	}

}
