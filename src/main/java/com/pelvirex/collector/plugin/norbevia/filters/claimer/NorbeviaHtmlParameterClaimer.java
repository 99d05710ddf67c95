/*
 * Pulls prompt parameters and their choices out of a Norbevia HTML prompt page. Parsing runs once,
 * in the constructor, and the two getters return the list and map built then. The page must start
 * with a DOCTYPE HTML marker. jsoup then picks each script that follows a prompt element inside a
 * form. Regexes read the @parameter, @useValue, @displayValue and @columnName entries of each
 * script.
 */
package com.pelvirex.collector.plugin.norbevia.filters.claimer;

import com.pelvirex.collector.plugin.norbevia.filters.entity.NorbeviaPrompt;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads prompt choices from the script that follows each prompt element of a Norbevia HTML page.
 */
public class NorbeviaHtmlParameterClaimer implements ParameterClaimer {

	private static final Logger logger = LoggerFactory.getLogger(NorbeviaHtmlParameterClaimer.class);

	private List<NorbeviaPrompt> possiblePrompts;

	/**
	 * Maps a column name to its prompt parameter name; if a column name repeats, the last
	 * parameter seen wins.
	 */
	private Map<String, String> promptNames;

	public NorbeviaHtmlParameterClaimer(String htmlPage) throws Exception {
		this.possiblePrompts = new ArrayList<>();
		this.promptNames = new HashMap<>();
		// An invalid page throws here, so the constructor never finishes without a completed
		// parse.
		parseHtmlPage(htmlPage);
	}

	public List<NorbeviaPrompt> getPossiblePromptValues() {
		return possiblePrompts;
	}

	public Map<String, String> getPromptNames() {
		return promptNames;
	}

	private void parseHtmlPage(String htmlPage) throws Exception {
		checkHtmlPage(htmlPage);

		logger.debug("Parsing html page.");
		Document doc = Jsoup.parse(htmlPage);
		Elements tableElements = doc.select("FORM");
		// The class~= regex matches a class attribute that starts with cls and ends with a
		// whitespace-separated pv, as in "clsSelect pv"; the + picks the script directly after
		// such an element.
		Elements scriptsList = tableElements.select("[class~=^cls.*\\s+pv$] + script");

		if (scriptsList != null && !scriptsList.isEmpty()) {
			Iterator<Element> iter = scriptsList.iterator();
			// Each key is followed by optional spaces, a colon and a quoted value; the reluctant
			// group captures up to the next double quote.
			String regex = "\\s*:\\s*\"(.+?)\"";

			Pattern parameterPattern = Pattern.compile("\"@parameter\"" + regex);
			Pattern useValuePattern = Pattern.compile("\"@useValue\"" + regex);
			Pattern displayValuePattern = Pattern.compile("\"@displayValue\"" + regex);
			Pattern columnNamePattern = Pattern.compile("\"@columnName\"" + regex);

			// Collect possible values for each prompt selectbox
			while (iter.hasNext()) {
				String scriptDropdown = iter.next().html();
				Matcher nameMatcher = parameterPattern.matcher(scriptDropdown);
				Matcher useValueMatcher = useValuePattern.matcher(scriptDropdown);
				Matcher displayValueMatcher = displayValuePattern.matcher(scriptDropdown);
				Matcher columnNameMatcher = columnNamePattern.matcher(scriptDropdown);

				// Only the first @parameter in a script is used, and a script without one is
				// skipped.
				if (nameMatcher.find()) {
					List<NorbeviaPrompt.PromptValue> promptValues = new ArrayList<>();
					String parameter = nameMatcher.group(1);

					// Use and display values are paired in order of appearance; the loop stops
					// when either runs out, so a use value with no display value after it is
					// dropped.
					while (useValueMatcher.find() && displayValueMatcher.find()) {
						String useValue = unescapeJavaString(useValueMatcher.group(1));
						String displayValue = displayValueMatcher.group(1);

						// Column names move forward one per pair, so once they run out, later
						// pairs add no mapping.
						if (columnNameMatcher.find()) {
							String columnName = columnNameMatcher.group(1);
							promptNames.put(columnName, parameter);
						}

						promptValues.add(new NorbeviaPrompt.PromptValue(useValue, displayValue));

						logger.debug("Found possible value '{}' with '{}' display name for '{}' parameter", useValue,
								displayValue, parameter);
					}

					// A parameter with no pairs is left out of possiblePrompts.
					if (promptValues.size() > 0) {
						NorbeviaPrompt prompt = new NorbeviaPrompt(parameter, promptValues);
						possiblePrompts.add(prompt);
					}
				}
			}
		}
	}

	private void checkHtmlPage(String htmlPage) throws Exception {
		if (htmlPage == null || htmlPage.length() == 0
				|| !StringUtils.containsIgnoreCase(htmlPage.substring(0, Math.min(15, htmlPage.length())), "DOCTYPE HTML")) {
			throw new Exception("HTML page is empty or invalid");
		}
	}

	private String unescapeJavaString(String value) {
		if (value.contains("\\\\U")) {
			value = value.replace("\\\\U", "\\u");
			value = StringEscapeUtils.unescapeJava(value);
		}
		return value;
	}

}
