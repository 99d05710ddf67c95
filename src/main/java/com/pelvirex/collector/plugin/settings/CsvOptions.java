/*
 * Holds CSV parsing settings on top of QueryResponseParsingOptions: whether files start with a
 * header row, the delimiter and quote characters, space trimming and the skipping of empty rows.
 * Each field is tagged with the @Property key or keys it is read from, and field initialisers give
 * the defaults. Setters return this for chaining. The String overloads accept loose input and keep
 * or truncate values, logging a warning instead of failing.
 */
package com.pelvirex.collector.plugin.settings;

import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParsingOptions;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.di.parser.DelimiterParser;
import com.pelvirex.collector.plugin.settings.di.parser.PropertyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvOptions extends QueryResponseParsingOptions {
	private static Logger logger = LoggerFactory.getLogger(CsvOptions.class);
 
	private static final boolean HEADER_LABELS_EXIST = true;
	@Property("files_contain_headers")
	private boolean headerLabelsExists = HEADER_LABELS_EXIST;

	/**
	 * Two keys map to the same delimiter field, and DelimiterParser is named as its parser.
	 */
	@PropertyParser(DelimiterParser.class)
	@Property({"csvDelimiter", "column_delimiter"})
	private char separator = ',';

	@Property("csvQuote")
	private char quoteChar = '"';

	private static final boolean DEFAULT_TRIM_SPACE_CHARS = false;
	@Property("csvTrimSpaceChars")
	private boolean trimSpaceChars = DEFAULT_TRIM_SPACE_CHARS;

	private static final boolean DEFAULT_SKIP_EMPTY_ROWS = false;
	@Property("skipEmptyRows")
	private boolean skipEmptyRows = DEFAULT_SKIP_EMPTY_ROWS;

	@Override
	public String toString() {
		return "CsvOptions [headerLabelsExists=" + headerLabelsExists + ", getSchemaOnly=" + isGetSchemaOnly() + ", separator="
				+ separator + ", quoteChar=" + quoteChar + ", contextLines=" + getContextLines() + ", trimSpaceChars="
				+ trimSpaceChars+ "]";
	}

	public CsvOptions setHeaderLabelsExists(boolean headerLabelsExists) {
		this.headerLabelsExists = headerLabelsExists;
		return this;
	}

	public boolean isHeaderLabelsExists() {
		return headerLabelsExists;
	}

	/**
	 * Overridden only to narrow the return type to CsvOptions, so a chain of setters keeps that
	 * type.
	 */
	@Override
	public CsvOptions setGetSchemaOnly(boolean getSchemaOnly) {
		super.setGetSchemaOnly(getSchemaOnly);
		return this;
	}

	public CsvOptions setSeparator(char separator) {
		this.separator = separator;
		return this;
	}

	/**
	 * Takes the first character and warns when the string is not exactly one character long. For
	 * example, ";;" sets ';' and logs size=2, while an empty string keeps the current separator
	 * and logs size=0. A null argument throws NullPointerException.
	 */
	public CsvOptions setSeparator(String separatorStr) {
		if (!separatorStr.isEmpty()) {
			this.separator = separatorStr.charAt(0);
		}
		if (separatorStr.length() != 1) {
			String msg = String.format("csvDelimiter '%s' must be a single character. size=%s. Using character '%s'", separatorStr, separatorStr.length(), separator);
			logger.warn(msg);
		}
		return this;
	}
	
	public char getSeparator() {
		return separator;
	}

	public CsvOptions setQuoteChar(char quoteChar) {
		this.quoteChar = quoteChar;
		return this;
	}

	/**
	 * Follows the same rules as setSeparator(String): the first character is kept, any other
	 * length logs a warning, and an empty string leaves quoteChar unchanged.
	 */
	public CsvOptions setQuoteChar(String quoteCharStr) {
		if (!quoteCharStr.isEmpty()) {
			this.quoteChar = quoteCharStr.charAt(0);
		}
		if (quoteCharStr.length() != 1) {
			String msg = String.format("quoteChar '%s' must be a single character. size=%s. Using character '%s'", quoteCharStr, quoteCharStr.length(), quoteChar);
			logger.warn(msg);
		}
		return this;
	}
	


	public char getQuoteChar() {
		return quoteChar;
	}

	/**
	 * Empty input keeps the current value. Text that Integer.parseInt rejects, such as "2.5" or
	 * "ten", is logged and ignored. The catch also covers any exception thrown by the inherited
	 * setContextLines(int).
	 */
	public CsvOptions setContextLines(String contextLinesStr) {
		if (contextLinesStr.isEmpty()) {
			logger.debug("Context lines string is empty. Using default value");
			return this;
		}
		try {
			setContextLines(Integer.parseInt(contextLinesStr));
		} catch (Exception ex) {
			String msg = String.format("%s is not integer value. Context lines number not changed", contextLinesStr);
			logger.warn(msg);
		}
		return this;
	}
	
	public CsvOptions setTrimSpaceChars(boolean trimSpaceChars) {
		this.trimSpaceChars = trimSpaceChars;
		return this;
	}
	
	public boolean isTrimSpaceChars() {
		return trimSpaceChars;
	}
	
	public boolean isSkipEmptyRows() {
		return skipEmptyRows;
	}

	public CsvOptions setSkipEmptyRows(boolean skipEmptyRows) {
		this.skipEmptyRows = skipEmptyRows;
		return this;
	}
}
