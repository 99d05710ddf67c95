/*
 * Gives each new header column a unique name in a list that the caller owns and reads back. Blank
 * names become ColumnN, where N is one past the highest existing ColumnN. A trimmed name that is
 * already present, judged by HeaderEntry.equals, gets an underscore suffix one past the highest
 * suffix already used for that base.
 */
package com.pelvirex.collector.plugin.pluginterface2.response.parser;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry;
import com.pelvirex.util.StringUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryResponseHeaderHandler {

	/**
	 * Splits a name such as id_2 into the base id and the suffix 2.
	 */
	private static final Pattern COLUMN_SUFFIX = Pattern.compile("^(.+)_(\\d+)$");

	private List<HeaderEntry> header;

	public QueryResponseHeaderHandler(List<HeaderEntry> header) {
		this.header = header;
	}

	public void insertHeaderColumn() {
		insertHeaderColumn(null, null);
	}

	public void insertHeaderColumn(HeaderEntry headerEntry) {
		insertHeaderColumn(headerEntry.getName(), headerEntry.getType());
	}

	public void insertHeaderColumn(String name, ParameterType type) {
		// Null, empty and whitespace-only names all take the generated-name path.
		if (StringUtils.isNullOrWhitespace(name)) {
			HeaderEntry headerEntry = new HeaderEntry("Column1", type);
			if (header.contains(headerEntry)) {
				// For example, a header with Column1 and Column3 yields Column4, not Column2.
				String nameForEmptyColumn = getNameForEmptyColumn();
				header.add(new HeaderEntry(nameForEmptyColumn, type));
			} else {
				header.add(headerEntry);
			}
		} else {
			name = name.trim();
			HeaderEntry headerEntry = new HeaderEntry(name, type);
			if (header.contains(headerEntry)) {
				// For example, a header with id and id_2 yields id_3; with only id it yields id_1.
				String headerName = getBaseName(name);
				header.add(new HeaderEntry(headerName, type));
			} else {
				header.add(headerEntry);
			}
		}
	}

	private String getNameForEmptyColumn() {
		int index = 0;
		for (HeaderEntry entry : header) {
			Matcher m = Pattern.compile("^(Column)(\\d+)$").matcher(entry.getName());
			if (m.matches()) {
				// Digits beyond the int range make parseInt throw NumberFormatException.
				int parsedIndex = Integer.parseInt(m.group(2));
				if (parsedIndex > index)
					index = parsedIndex;
			}
		}
		return String.format("Column%d", index + 1);
	}

	private String getBaseName(String name) {
		name = name.trim();
		String baseName = name;
		int index = 0;

		for (HeaderEntry entry : header) {
			Matcher m = COLUMN_SUFFIX.matcher(entry.getName());
			if (m.matches() && m.group(1).equals(name)) {
				baseName = m.group(1);
				int parsedIndex = Integer.parseInt(m.group(2));
				if (parsedIndex > index)
					index = parsedIndex;
			}
		}
		return String.format("%s_%d", baseName, index + 1);
	}

}
