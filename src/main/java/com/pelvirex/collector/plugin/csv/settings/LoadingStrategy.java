/*
 * Maps configuration text to one of three loading strategies by case-insensitive alias match. Each
 * constant keeps its constructor aliases plus its own name, and fromString scans constants in
 * declaration order, throwing with the full alias list when nothing matches.
 */
package com.pelvirex.collector.plugin.csv.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public enum LoadingStrategy {
	SINGLE_FILE("single"),
	BY_DIR("byfolder", "bydirrectory", "dirrectory", "dir"),
	BY_PATTERN("pattern")
	;
	
	private List<String> aliases;
	
	
	private LoadingStrategy(String...aliases) {
		
		if(aliases == null)
			this.aliases = new ArrayList<>();
		else
			this.aliases = new ArrayList<>(Arrays.asList(aliases));
		
		// Adds the constant name, so BY_DIR also matches "by_dir" after lowercasing.
		this.aliases.add(toString());
	}
	
	public List<String> getAliases(){
		return this.aliases;
	}
	
	public static LoadingStrategy fromString(String str) throws IllegalArgumentException {
		if(str != null && !str.isEmpty()) {
			str = str.toLowerCase();
			for(LoadingStrategy el : values()) {
				for(String alias : el.getAliases()) {
					if(alias.toLowerCase().equals(str)) {
						return el;
					}
				}
			}
		}
		
		// Reached for null, empty or unmatched input; the HashSet gives the listed aliases no
		// fixed order.
		throw new IllegalArgumentException(String.format("Command must be %s", StringUtils.join(getAllAliases(), ',')));
	}

	private static List<String> getAllAliases() {
		Set<String> result = new HashSet<>();
		for(LoadingStrategy el : LoadingStrategy.values()) {
			result.addAll(el.getAliases());
		}
		return new ArrayList<>(result);
	}
}
