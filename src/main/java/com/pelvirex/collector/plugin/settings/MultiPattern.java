/*
 * Matches names case-insensitively against a comma-separated list of wildcard patterns, where *
 * stands for any run of characters, ? for one character, and a leading ! marks an exclusion. An
 * empty or blank list matches everything.
 */
package com.pelvirex.collector.plugin.settings;

import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;

public class MultiPattern {
	private final static char INVERSION_CHAR = '!';

	private List<Pattern> patterns;

	public MultiPattern(List<Pattern> patterns) {
		this.patterns = patterns;
	}

	/**
	 * Parentheses are escaped first so that they match literally once the text becomes a regex;
	 * splitting on commas and trimming happen afterwards. Other regex symbols pass through
	 * unchanged.
	 */
	public static MultiPattern parse(String patternsListStr) {
		if(patternsListStr != null && patternsListStr.contains(")")){
			patternsListStr = patternsListStr.replaceAll("[)]","\\\\)");
		}
		if (patternsListStr != null && patternsListStr.contains("(")) {
			patternsListStr = patternsListStr.replaceAll("[(]","\\\\(");
		}
		if (StringUtils.isNullOrWhitespace(patternsListStr)) {
			return new  MultiPattern(null);
		}
		List<String> patterns = Arrays.<String>asList(
				StringUtils.trim(StringUtils.split(patternsListStr, ","))
		);
		return parse(patterns);
	}

	public static MultiPattern parse(List<String> patternStrs) {
		if (CollectionUtils.isEmpty(patternStrs)) {
			return new  MultiPattern(null);
		}
		List<Pattern> patterns = new ArrayList<>();
		for (String patternStr: patternStrs) {
			// Dots become [.] before * and ? are rewritten, so the dots those rewrites insert stay
			// wildcards. Example: "Sales*.csv" becomes ^Sales.*[.]csv$ and "!tmp?" becomes
			// ^!tmp.$.
			String regex = "^" + patternStr.replaceAll("\\.", "[.]").replaceAll("\\*", ".*").replace("?", ".") + "$";
			patterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
		}
		return new MultiPattern(patterns);
	}

	public boolean empty() {
		return patterns == null || patterns.isEmpty();
	}

	/**
	 * A null name is tested as an empty string. If every pattern is an exclusion, a name that none
	 * of them match gives true; otherwise the result is whether any inclusion matched. Example:
	 * with "a*,!ab", ac gives true, ab gives false and x gives false.
	 */
	public boolean matchesAny(String str) {
		if (empty()) {
			return true;
		}
		str = validate(str);
		int counter = 0;
		// An exclusion wins over an inclusion wherever it stands in the list.
		boolean included = false;
		for (Pattern pattern: patterns) {
			// Index 1 is the first character after the ^ anchor that parse adds.
			if (pattern.pattern().trim().charAt(1) == INVERSION_CHAR) {
				counter ++;
				Pattern excludePattern = getExcludePattern(pattern);
				if (excludePattern.matcher(str).matches()) {
					return false;
				} else if (counter == patterns.size()) {
					return true;
				}
			} else if (pattern.matcher(str).matches()) {
				included = true;
			}
			
		}
		return included;
	}

	private String validate(String input) {
		return input == null ? "" : input;
	}

	private Pattern getExcludePattern(Pattern pattern) {
		StringBuilder stringBuilder = new StringBuilder(pattern.pattern());
		// Removes the ! that follows the ^, so ^!tmp.$ becomes ^tmp.$.
		stringBuilder.deleteCharAt(1);
		return Pattern.compile(stringBuilder.toString(), Pattern.CASE_INSENSITIVE);
	}
}
