package com.pelvirex.collector.plugin.sisense.parse;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.pelvirex.collector.plugin.sisense.entity.SisenseData;
import com.pelvirex.util.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a Sisense data array into rows of strings taken from each element's "data" field.
 */
public class DataValuesTypeAdapter implements JsonDeserializer<SisenseData.DataValues> {
	private static final Logger log = LoggerFactory.getLogger(DataValuesTypeAdapter.class);

	@Override
	public SisenseData.DataValues deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		// Non-array input is logged, cut to 300 characters, and rejected.
		if (!json.isJsonArray()) {
			String errorMsg = String.format("Malformed data: '%s'", StringUtils.trimToSize(json.toString(), 300));
			log.error(errorMsg);
			throw new JsonParseException(errorMsg); 

		}
		SisenseData.DataValues dataValues = new SisenseData.DataValues();
		JsonArray jsonRows = json.getAsJsonArray();
		// An empty array gives an empty result rather than an error.
		if (jsonRows.size() == 0) {
			return dataValues;
		}
		// In this case we have only one row of values
		if (jsonRows.get(0).isJsonObject()) {
			List<Object> row = new ArrayList<Object>();
			for (JsonElement jsonRow : jsonRows) {
				row.add(jsonRow.getAsJsonObject().get("data").getAsString());
			}
			dataValues.addRow(row);
			return dataValues;
		}
		// Otherwise every element is itself a row array; empty rows are skipped with a warning.
		for (JsonElement jsonRow : jsonRows) {
			List<Object> row = new ArrayList<Object>();
			for (JsonElement elem : jsonRow.getAsJsonArray()) {
				row.add(elem.getAsJsonObject().get("data").getAsString());
			}
			if (row.isEmpty()) {
				log.warn("Do data in row. Skip.");
				continue;
			} 
			dataValues.addRow(row);
		}
		return dataValues;
	}

}
