/*
 * Holds the settings that steer QueryResponseParser: schema-only mode, date formats, locale, how
 * many rows to sample for type inference and which text counts as null. Its hand-written setters
 * return this so calls can be chained, and Lombok keeps them instead of generating void setters.
 */
package com.pelvirex.collector.plugin.pluginterface2.response.parser;

import com.pelvirex.collector.plugin.settings.DataLocale;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.di.PropertyArray;
import com.pelvirex.collector.plugin.settings.validation.Validate;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class QueryResponseParsingOptions {

	private boolean getSchemaOnly;

	@PropertyArray(value = "primary_date_format")
	private List<String> primaryDateFormats;

	@Property({"datalocale"})
	@Validate(notNull = true)
	private DataLocale dataLocale = DataLocale.US;
	
	/**
	 * Upper bound on the rows read for type inference; the default samples the whole input, and
	 * zero samples nothing, so untyped columns end up as TEXT.
	 */
	@Property({"sampleSize", "sampleSizeSchema", "sampleSizeCollectData"})
	private int contextLines = Integer.MAX_VALUE;
	
	/**
	 * Cells equal to this string become null in the parsed data, in addition to empty cells.
	 */
	@Property({"nullValue"})
	private String nullSymbol = "";

	/**
	 * Names the constructor parameters so java.beans tooling can bind them; values passed here
	 * replace the field defaults.
	 */
	@ConstructorProperties({"getSchemaOnly", "primaryDateFormats", "dataLocale", "contextLines", "nullSymbol"})
	public QueryResponseParsingOptions(boolean getSchemaOnly, List<String> primaryDateFormats, DataLocale dataLocale,
			int contextLines, String nullSymbol) {
		this.getSchemaOnly = getSchemaOnly;
		this.primaryDateFormats = primaryDateFormats;
		this.dataLocale = dataLocale;
		this.contextLines = contextLines;
		this.nullSymbol = nullSymbol;
	}

	public QueryResponseParsingOptions setGetSchemaOnly(boolean getSchemaOnly) {
		this.getSchemaOnly = getSchemaOnly;
		return this;
	}
	
	public QueryResponseParsingOptions setPrimaryDateFormats(List<String> primaryDateFormats) {
		this.primaryDateFormats = primaryDateFormats;
		return this;
	}
	
	public QueryResponseParsingOptions setDataLocale(DataLocale dataLocale) {
		this.dataLocale = dataLocale;
		return this;
	}
	
	public QueryResponseParsingOptions setContextLines(int contextLines) {
		this.contextLines = contextLines;
		return this;
	}
	
	public QueryResponseParsingOptions setNullSymbol(String nullSymbol) {
		this.nullSymbol = nullSymbol;
		return this;
	}
}
