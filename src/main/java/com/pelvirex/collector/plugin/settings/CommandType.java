/*
 * Lists the commands a request may name; each can be reached by its constant name or by extra
 * aliases, and incoming text is mapped to a constant case-insensitively.
 */
package com.pelvirex.collector.plugin.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public enum CommandType {
	query, 
	getSchema, 
	getObjects("getViews", "getReports"), 
	getImage,
	getCSV("csv"), 
	getPDF("pdf"), 
	testConnection, 
	getFilters, 
	getFilterValues, 
	getLast,
	getReportLastUpdateTime, 
	getDataLastUpdateTime,
	
	getLogs,
	getDataCollectorInfo,
	getBIToolInfo;
	
	private List<String> aliases;

	/**
	 * The constant's own name is appended after any given aliases, so getObjects answers to
	 * getViews, getReports and getObjects. A constant declared without arguments receives an empty
	 * array, not null.
	 */
	CommandType(String ... aliases) {
		
		if (aliases == null) {
			this.aliases = new ArrayList<>();
		} else {
		    this.aliases = new ArrayList<>(Arrays.asList(aliases));
		}
		this.aliases.add(this.toString());
    }

	public List<String> getAliases() {
		return aliases;
	}
	
	/**
	 * Lowercases both sides, so GETREPORTS finds getObjects and CSV finds getCSV. Null, empty or
	 * unknown input throws IllegalArgumentException with every alias listed in the message.
	 */
	public static CommandType fromString(String s) throws IllegalArgumentException {
		if (s != null && !s.isEmpty()) {
			s = s.toLowerCase();
			for (CommandType c : values()) {
				for (String alias : c.getAliases()) {
					if (alias.toLowerCase().equals(s)) {
						return c;
					}
				}
			}
		}
		throw new IllegalArgumentException(String.format("Command must be %s", StringUtils.join(getAllAliases(), ',')));
	}

	/**
	 * Aliases are gathered in a HashSet, so duplicates collapse and their order in the error
	 * message is not fixed.
	 */
	private static List<String> getAllAliases() {
		Set<String> result = new HashSet<>();
		for (CommandType c : values()) {
			result.addAll(c.getAliases());
		}
		return new ArrayList<>(result);
	}

}
