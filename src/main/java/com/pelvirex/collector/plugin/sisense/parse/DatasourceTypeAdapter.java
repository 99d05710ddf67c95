package com.pelvirex.collector.plugin.sisense.parse;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvirex.collector.plugin.sisense.entity.SisenseDatasource;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts a datasource either as a bare title string or as a full object; writing goes through the
 * entity's own JSON form.
 */
public class DatasourceTypeAdapter implements JsonDeserializer<SisenseDatasource>, JsonSerializer<SisenseDatasource> {
	private static final Logger log = LoggerFactory.getLogger(DatasourceTypeAdapter.class);
	
    @Override
    public SisenseDatasource deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
    	if (json.isJsonPrimitive()) {
			String dashboardTitle = json.getAsString();
        	return new SisenseDatasource(dashboardTitle);
    	}
    	if (json.isJsonObject()) {
        	// A plain Gson is used so this adapter is not called again for the nested object.
        	SisenseDatasource res = new Gson().fromJson(json, SisenseDatasource.class);
        	return res;

    	}
		// Reached for arrays and JSON null; the element's JSON text is used in the
		// message.
		String errorMsg = String.format("Malformed datasource definition: '%s'", json.toString());
		log.error(errorMsg);
		throw new JsonParseException(errorMsg); 
    }

	@Override
	public JsonElement serialize(final SisenseDatasource src, final Type typeOfSrc, final JsonSerializationContext context) {
		return src.asJsonElement();
	}

}
