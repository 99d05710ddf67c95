/*
 * Turns a comma-separated host list setting into QlikHostsEntry objects. A blank value or "auto"
 * (trimmed, any case) gives an empty list. Each item becomes an alias/host pair when it matches
 * the pattern, and a single-argument entry otherwise.
 */
package com.pelvirex.collector.plugin.qlik.di;

import com.pelvirex.collector.plugin.qlik.QlikHostsEntry;
import com.pelvirex.collector.plugin.settings.di.parser.TypeParser;
import com.pelvirex.collector.plugin.settings.di.source.PropertySource;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QlikHostsEntryParser extends TypeParser {

	public QlikHostsEntryParser() {
		super();
	}

	/**
	 * The alias may hold word characters, dots, hyphens and asterisks; the host allows the same
	 * except asterisks; spaces may surround both. Example: " *.corp = srv-01 " gives alias
	 * "*.corp" and host "srv-01".
	 */
	private static final Pattern hostEntryPattern = Pattern.compile("^\\s*(?<alias>[\\w\\.\\-\\*]+)\\s*=\\s*(?<host>[\\w\\.-]+)\\s*$");
	
	@Override
	public Object parse(Object previousValue, List<PropertySource> newPropertyValues, Class<?> paramClass,
			String paramFQName, String rawValueStr) {
		if (StringUtils.isNullOrWhitespace(rawValueStr) || rawValueStr.trim().toLowerCase().equals("auto"))
			return Collections.emptyList();
		
		String[] hostEntries = StringUtils.split(rawValueStr, ',');		
		List<QlikHostsEntry> entriesList = new ArrayList<>();
		
		for (String entryStr: hostEntries) {
			entriesList.add(parseHostsEntry(entryStr));			
		}
		
		return entriesList;	
	}	
	
	private QlikHostsEntry parseHostsEntry(String hostEntry) {
		Matcher matcher = hostEntryPattern.matcher(hostEntry);
		if (matcher.matches()) {
			return new QlikHostsEntry(matcher.group("alias"), matcher.group("host"));
		}
		
		// Items without a valid "alias=host" form, such as "srv01", are passed through untrimmed
		// as the raw string.
		return new QlikHostsEntry(hostEntry);		
	}
	

}
