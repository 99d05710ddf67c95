/*
 * Provides Gson instances with custom deserialisers for QlikSense returned objects and layouts;
 * the static block registers both adapters once on a shared builder, and each getGson call creates
 * a new Gson from it.
 */
package com.pelvirex.collector.plugin.qliksense.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvirex.collector.plugin.qliksense.entities.response.QlikSenseLayout;
import com.pelvirex.collector.plugin.qliksense.entities.response.QlikSenseReturnedObject;

public class CustomGsonFactory {
	private static GsonBuilder builder;

	static {
		builder = new GsonBuilder();
		builder
			.registerTypeAdapter(QlikSenseReturnedObject.class, new QlikSenseReturnedObjectDeserialiser())
			.registerTypeAdapter(QlikSenseLayout.class, new QlikSenseLayoutDeserialiser());
	}
	
	public static Gson getGson() {
		return builder.create();
	}
}
