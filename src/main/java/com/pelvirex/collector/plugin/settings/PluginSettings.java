/*
 * Turns a QueryRequest into query settings. Credentials are taken from plugin properties and fall
 * back to the request when blank. The interpolated query text is split into commands, and each
 * command fills the variables, fields, aggregates, filter, sort, limit, command or external-filter
 * state held on this object. parseQueryRequest drives the whole sequence and must run before the
 * getters reflect the query; along the way it calls the hooks parseExtraFields and
 * parseExtraQuerySpec, which do nothing in this class. Connection and rendering values such as
 * server, port, image size and locale sit in annotated fields with defaults, and toString lists
 * those annotated fields by reflection, masking any marked Encrypted.
 */
package com.pelvirex.collector.plugin.settings;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.aggregates.Aggregate;
import com.pelvirex.collector.plugin.dimensions.AbstractVariable;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.filter.Filter;
import com.pelvirex.collector.plugin.filter.FilterCriteria;
import com.pelvirex.collector.plugin.filter.FilterUtils;
import com.pelvirex.collector.plugin.filter.SortCriteria;
import com.pelvirex.collector.plugin.filter.SortUtils;
import com.pelvirex.collector.plugin.settings.di.Encrypted;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.di.PropertyArray;
import com.pelvirex.collector.plugin.settings.di.PropertyObject;
import com.pelvirex.collector.plugin.settings.validation.Validate;
import com.pelvirex.util.StringUtils;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginSettings {

	/**
	 * Inner non-static class, so creating one needs an enclosing PluginSettings instance; toString
	 * adds a fixed prefix to the message while getMessage returns it unchanged.
	 */
	public class PluginSettingsException extends Exception {
		private String message;

		public PluginSettingsException(String message) {
			super(message);
			this.message = message;
		}

		@Override
		public String toString() {
			return "Oops. " + message;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(PluginSettings.class);

	/**
	 * Splits on a comma and its surrounding whitespace only when an even number of double quotes
	 * follows it up to the end, that is, when the comma lies outside a quoted part: a, "b,c", d
	 * gives a, "b,c" and d.
	 */
	public static final String commaParseRegex = "\\s*,\\s*(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	/**
	 * Group 1 captures the whole run of name=value pairs: single or double equals, values that may
	 * contain commas or ampersands, and pairs joined by AND, and or &. parseExternalFilter reads
	 * that group.
	 */
	public static final String EXTERNAL_FILTER_PATTERN_MAIN_PART = "(([^=&,]+)==?([^=&,]*([,&][^=&,]*)*)((AND|and|&)(([^=&,]+)==?([^=&,]*([,&][^=&,]*)*)))*)";
	private static final String VARIABLE_RESERVED_WORD = "var";
	/**
	 * Lower-case keys accepted as standard commands; parseQuery lower-cases a key before checking
	 * it against this list.
	 */
	private static List<String> VALID_QUERY_SPECS = Arrays.asList(new String[] { "command", "fields", "aggregates",
			"filter", "sort", "limit", "metrics", "dimensions" });

	/**
	 * Keys sent to parseExtraQuerySpec instead of the standard handling, compared
	 * case-insensitively; a constructor may set this to null, which parseQuery tolerates.
	 */
	private List<String> EXTRA_QUERY_SPECS = new ArrayList<String>();
	/**
	 * Each command is tried against these in order before anything else; the default entry only
	 * matches a whole command that starts with a question mark, and patterns given to the
	 * constructor are appended after it.
	 */
	private List<String> EXTERNAL_FILTERS_PATTERNS = new ArrayList<String>(Arrays.asList("^\\?" + EXTERNAL_FILTER_PATTERN_MAIN_PART + "$"));

	private List<AbstractVariable> variables = new ArrayList<AbstractVariable>();
	private List<String> dimensions = new ArrayList<String>();
	private List<FilterCriteria> filters = new ArrayList<>();
	private Filter filter = new Filter();

	/**
	 * Returns the criteria collected inside the Filter object by parseFilters.
	 */
	public List<FilterCriteria> getFilters() {
		return filter.getFilterCriterias();
	}

	private List<SortCriteria> sort = new ArrayList<SortCriteria>();
	private List<Aggregate> metrics = new ArrayList<Aggregate>();
	private int limit = 0;
	private List<ExternalFilterCriteria> externalFilters = new ArrayList<>();
	private Map<String, ParameterType> typeOverrides = new HashMap<String, ParameterType>();
	private CommandType command = CommandType.query;

	@PropertyObject
	private CsvOptions csvOptions = new CsvOptions();

	@Property("server")
	@Validate(regex = "^((wss?|https?):\\/\\/)?([A-Za-z0-9][0-9A-Za-z-_]{0,63})(\\.[A-Za-z0-9][0-9A-Za-z-_]{0,63})*(:[1-9]\\d{1,4})?\\/?(\\w*\\/?)*$")
	private String server = null;
	@Property("external_report_id")
	private String externalReportId;
	@Property("port")
	@Validate(min = 0, max = 65535)
	private int port;
	@Property("debug")
	private boolean debug = false;
	@Property("image_height")
	@Validate(min = 0, max = 5000)
	private int imageHeight = 520;
	@Property("image_width")
	@Validate(min = 0, max = 5000)
	private int imageWidth = 940;
	/**
	 * PropertiesLoader adds an imageSize=true entry whenever a loaded config has both image_height
	 * and image_width.
	 */
	@Property("imageSize")
	private boolean useImageSize = false;
	@Property("datalocale")
	@Validate(notNull = true)
	private DataLocale localeParameter = DataLocale.US;
	@PropertyArray("obj_id_filter")
	private List<String> objectIdFilter;
	@PropertyArray("obj_name_filter")
	private List<String> objectNameFilter;
	@PropertyArray("primary_date_format")
	private List<String> primaryDateFormat;
	@Property("maxNumberOfFetches")
	private int maxNumberOfFetches = 200;
	@Property("_now")
	private String nowDateValue;

	private String username;
	private String password;
	private String query;

	public PluginSettings() {

	}

	/**
	 * The given list replaces the empty default; passing null turns off extra-spec handling.
	 */
	public PluginSettings(List<String> extraQuerySpecs) {
		EXTRA_QUERY_SPECS = extraQuerySpecs;
	}

	public PluginSettings(List<String> extraQuerySpecs, List<String> extraExternalFilterPatterns) {
		EXTRA_QUERY_SPECS = extraQuerySpecs;
		EXTERNAL_FILTERS_PATTERNS.addAll(extraExternalFilterPatterns);
	}

	/**
	 * Fills this object from the request and returns it for chaining. A blank plugin password
	 * falls back to the request's password, and a null one becomes the empty string, so the masked
	 * debug log never sees null. The query is parsed after parseExtraFields. A request type of
	 * IMAGE, PDF or CSV then overrides any command= line in the query. A parse failure is rethrown
	 * as PluginSettingsException carrying only its message.
	 */
	public PluginSettings parseQueryRequest(QueryRequest request) throws Exception {

		username = StringEscapeUtils.unescapeHtml(request.getPluginProperty("username"));
		if (null == username || username.trim().length() == 0)
			username = StringEscapeUtils.unescapeHtml(request.getUsername());
		
		password = request.getPluginProperty("password");
		
		if (null == password || password.trim().length() == 0)
			password = request.getPassword() == null ? "" : request.getPassword();

		setTypeOverrides(request.getTypeOverrides());

		logger.debug("Type overrides => {}", getTypeOverrides().keySet().toString());

		query = StringUtils.unescapeHtml(request.getInterpolatedQuery());

		parseExtraFields(request);

		try {
			parseQuery(request);
		} catch (Exception e) {
			throw new PluginSettingsException(e.getMessage());
		}

		switch (request.getQueryType()) {
		case IMAGE:
			setCommand(CommandType.getImage);
			break;

		case PDF:
			setCommand(CommandType.getPDF);
			break;
		case CSV:
			setCommand(CommandType.getCSV);
			break;
		default:
			break;
		}

		// Each password character is replaced by # before logging, so only its length shows.
		logger.debug("Connection params: {}:{}@{}", new Object[] { username, password.replaceAll(".", "#"), getServer() });

		logger.debug("Done creating Settings obj");

		return this;
	}

	protected void parseQuery(QueryRequest request) throws ParseException {

		if (query != null) {
			// Splits on any run of line breaks not followed by "AND ", so a line starting with AND
			// continues the previous command; the loop below then strips the breaks left inside a
			// command.
			String commands[] = query.split("[\r\n]++(?!AND )");

			for (int i = 0; i < commands.length; i++) {
				commands[i] = commands[i].replaceAll("[\r\n]", "");

				logger.debug("Successfully get - {}", commands[i]);
			}

			for (int i = 0; i < commands.length; i++) {

				try {
					String command = commands[i].trim();

					// External-filter patterns are checked before comment and key=value handling,
					// and the first pattern that matches consumes the command.
					if (EXTERNAL_FILTERS_PATTERNS != null) {
						boolean matched = false;
						for (String pattern : EXTERNAL_FILTERS_PATTERNS) {

							logger.debug("Pattern: {}", pattern);
							Pattern extFilterPattern = Pattern.compile(pattern);
							Matcher matcher = extFilterPattern.matcher(command);
							if (matcher.matches()) {
								matched = true;

								parseExternalFilter(matcher);

								break;
							}
						}

						if (matched) {
							continue;
						}
					}

					if (command.isEmpty() || command.matches("^\\s*#.*")) {
						continue;
					}

					// <param>=<var1,val2,val3...>
					String[] parts = command.split("\\s*==?\\s*", 2);

					// Splitting at the first = or == gives at most two parts: limit = 10 yields
					// limit and 10, while a bare word yields one part.
					String key = parts[0];

					if (parts.length == 2) {
						logger.debug("Setting '{}' => '{}'", key, parts[1]);
					} else {
						logger.debug("Query spec: {} ", key);
					}

					// Extra specs are handled before the value check, so they may appear without a
					// value, and their keys are not lower-cased.
					if (EXTRA_QUERY_SPECS != null && containsIgnoreCase(EXTRA_QUERY_SPECS, key)) {
						parseExtraQuerySpec(parts);
						continue;
					}

					if (parts == null || parts.length < 2 || parts[0].isEmpty()) {
						throw new IllegalArgumentException(String.format("Error in query command: %s", command));
					}

					// Any key starting with var is read as a variable definition. A variable must
					// be defined before a filter line that uses it, because parseFilters reads the
					// list as it stands at that point.
					if (key.startsWith(VARIABLE_RESERVED_WORD)) {
						parseVariable(key, parts[1]);

					} else {
						key = key.toLowerCase();

						// An unknown key only logs a warning; parsing goes on with the next
						// command.
						if (!VALID_QUERY_SPECS.contains(key)) {
							logger.warn("Unknown query spec: {}", key);
						} else {
							// Each branch replaces the earlier value, so when a key appears twice
							// the later command wins.
							if (key.equals("metrics")) {
								logger.warn("'metrics' key word is deprecated! Use 'aggregates' instead");
								parseMetrics(parts[1]);
							} else if (key.equals("aggregates")) {
								parseMetrics(parts[1]);
							} else if (key.equals("dimensions")) {
								logger.warn("'dimensions' key word is deprecated! Use 'fields' instead");
								parseDimensions(parts[1]);
							} else if (key.equals("fields")) {
								parseDimensions(parts[1]);
							} else if (key.equals("filter")) {
								parseFilters(parts[1]);
							} else if (key.equals("sort")) {
								parseSort(parts[1]);
							} else if (key.equals("command")) {
								setCommand(parts[1]);
							} else if (key.equals("limit")) {
								setLimit(parts[1]);
							}
						}
					}

				} catch (Exception e) {
					// The error offset is the 1-based index of the command after AND continuation
					// lines are merged, not a raw count of lines; an exception without a message
					// gets a generic hint about the expected form.
					String msg = e.getMessage();
					if (msg == null || msg.isEmpty()) {
						msg = "Query specification must be in the form <var>=<val1>[,<val2>...]";
					}
					throw new ParseException(msg, i + 1);
				}
			}
		}

	}

	/**
	 * Builds one ExternalFilterCriteria per name=value pair from group 1 and appends each to
	 * externalFilters. Any failure, such as a pair with no value or a pattern without a group, is
	 * logged and swallowed. Pairs handled before the failure stay added, and parsing of the query
	 * continues.
	 */
	public void parseExternalFilter(Matcher matcher) {
		try {

			if (matcher.groupCount() < 1) {
				throw new IllegalStateException(String.format("Malformed pattern: %s .Pattern has to contain all names and values in 1st group", matcher.pattern().pattern()));
			}
			// Calling matches again re-runs the match on the same input, so a matcher that already
			// matched passes here.
			if (!matcher.matches()) {
				return;
			}
			String fields = matcher.group(1).trim();

			List<String> filters = FilterUtils.divideFilters(fields);
			// Drops AND and and entries from the split result so only pairs remain.
			filters.removeAll(Arrays.asList(new String[] { "AND", "and" }));

			for (String field : filters) {
				ExternalFilterCriteria filterCriteria = new ExternalFilterCriteria();

				String[] parts = field.split("\\s*==?\\s*", 2);

				// Surrounding double quotes are stripped from the name only, not from the values.
				parts[0] = parts[0].replaceAll("^\"|\"$", "").trim();

				filterCriteria.setFilterName(parts[0]);

				// The set drops duplicate values, so the stored list has no repeats and no fixed
				// order: a=x,x,y yields x and y.
				Set<String> valuesSet = new HashSet<String>();

				for (String value : StringUtils.split(parts[1], true, true, true))
					valuesSet.add(value);

				filterCriteria.setFilterValues(new ArrayList<String>(valuesSet));

				externalFilters.add(filterCriteria);
			}
		} catch (Exception ise) {
			logger.error("External filter parsing error: {}", ise.getMessage());
		}
	}

	/**
	 * Does nothing here; because it is public and non-final, a subclass can override it to read
	 * request fields before the query is parsed.
	 */
	public void parseExtraFields(QueryRequest request) throws Exception {

	}

	/**
	 * Receives the split command, the key plus a value when one exists, for keys listed in
	 * EXTRA_QUERY_SPECS; it is empty in this class.
	 */
	public void parseExtraQuerySpec(String... parts) {
	}

	/**
	 * The variable name follows the reserved word after whitespace: key "var region" with value EU
	 * gives a variable named region, built by AbstractVariable.getInstanse. A missing name, a key
	 * such as varX with no space, or a blank value throws, and parseQuery turns that into a
	 * ParseException.
	 */
	public void parseVariable(String key, String value) {

		String[] parts = key.trim().split("\\s+", 2);

		if (parts.length >= 2 && !parts[1].trim().isEmpty() && !value.trim().isEmpty()) {
			String varName = parts[1].trim();

			AbstractVariable tmpVariable = AbstractVariable.getInstanse(varName, value);
			this.variables.add(tmpVariable);
		} else {
			throw new IllegalArgumentException(String.format("Error in variable difinition: %s = %s", key, value));
		}

	}

	/**
	 * Commas inside quoted items do not split them; the result replaces any earlier fields list.
	 */
	private void parseDimensions(String str) {
		String[] tmp = StringUtils.stripQuotes(str.split(commaParseRegex), false);

		this.dimensions = new ArrayList<String>(Arrays.asList(tmp));
	}

	protected void parseFilters(String filters) throws Exception {
		// Passes the variables parsed so far, so a filter only sees variables from earlier
		// commands.
		filter.parseFilters(filters, variables);
	}

	private void parseSort(String sort) {
		this.sort = SortUtils.parseSortString(sort);
	}

	private void parseMetrics(String metrics) {
		// Splits like parseDimensions and replaces any earlier aggregate list with the parsed
		// result.
		this.metrics = Aggregate.parse(StringUtils.stripQuotes(metrics.split(commaParseRegex), false));
	}

	public List<AbstractVariable> getVariables() {
		return variables;
	}

	public List<String> getDimensions() {
		return dimensions;
	}

	public Filter getFilter() {
		return filter;
	}

	public List<SortCriteria> getSort() {
		return sort;
	}

	public List<Aggregate> getMetrics() {
		return metrics;
	}

	public List<ExternalFilterCriteria> getExternalFilters() {
		return externalFilters;
	}

	public Map<String, ParameterType> getTypeOverrides() {
		return typeOverrides;
	}

	public String getQuery() {
		return query;
	}

	public void setTypeOverrides(Map<String, ParameterType> typeOverrides) {
		// Null becomes an empty map, so getTypeOverrides, used by the debug log in
		// parseQueryRequest, never returns null.
		this.typeOverrides = typeOverrides != null ? typeOverrides : new HashMap<String, ParameterType>();
	}

	private void setCommand(String string) throws Exception {
		// Resolves the text of a command= line through CommandType.fromString.
		command = CommandType.fromString(string);
	}

	public void setCommand(CommandType command) throws Exception {
		this.command = command;
	}

	public void setExternalReportId(String externalReportId) {
		this.externalReportId = externalReportId;
	}

	public void setServer(String server) {
		// Blank server text is stored as null.
		this.server = (server == null || server.trim().length() == 0) ? null : server;
	}

	public void setPort(String port) {
		// Accepts only 1 to 65535 written without leading zeros: 8080 passes, 0 and 080 fail the
		// pattern, and 70000 passes the pattern but fails the range check. A failure is logged and
		// thrown.
		if (port.matches("^[1-9]\\d{0,4}$") && Integer.valueOf(port) <= 65535) {
			this.port = Integer.valueOf(port);
		} else {
			String mes = String.format("Invalid port (%s). Port must be a number in range 1 - 65535.", port);
			logger.error(mes);
			throw new IllegalArgumentException(mes);
		}
	}

	public void setPort(int port) {
		// Stores the value with no range check.
		this.port = port;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public CommandType getCommand() {
		return command;
	}

	public String getExternalReportId() {
		return externalReportId;
	}

	public String getServer() {
		return server;
	}

	public String getServerWithPort() {
		// The port is appended only when positive: server host with port 8080 gives host:8080, and
		// with port 0 just host. A null or blank server is returned as it is.
		if (server == null || server.trim().isEmpty()) {
			return server;
		} else {
			String res = server + (port > 0 ? ":" + port : "");
			return res;
		}
	}

	public int getPort() {
		return port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public CsvOptions getCsvOptions() {
		return csvOptions;
	}

	public boolean isDebug() {
		return debug;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public boolean isUseImageSize() {
		return useImageSize;
	}

	public void setUseImageSize(boolean useImageSize) {
		this.useImageSize = useImageSize;
	}

	public List<String> getObjectIdFilter() {
		return objectIdFilter;
	}

	public void setObjectIdFilter(List<String> objectIdFilter) {
		this.objectIdFilter = objectIdFilter;
	}

	public List<String> getObjectNameFilter() {
		return objectNameFilter;
	}

	public void setObjectNameFilter(List<String> objectNameFilter) {
		this.objectNameFilter = objectNameFilter;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public DataLocale getLocaleParameter() {
		return localeParameter;
	}

	public void setLocaleParameter(DataLocale dataLocaleParameter) {
		this.localeParameter = dataLocaleParameter;
	}

	public int getMaxNumberOfFetches() {
		return maxNumberOfFetches;
	}

	public void setMaxNumberOfFetches(int maxNumberOfFetches) {
		this.maxNumberOfFetches = maxNumberOfFetches;
	}

	public void setLimit(String limit) {
		// Null or empty text leaves the limit unchanged; text that is not an integer is logged and
		// also leaves it unchanged.
		if (limit == null || limit.isEmpty()) {
			return;
		}
		try {
			this.limit = Integer.parseInt(limit);
		} catch (NumberFormatException e) {
			logger.warn("Can't parse limit value: " + limit);
		}
	}

	public List<String> getPrimaryDateFormat() {
		return primaryDateFormat;
	}

	public String getNowDateValue() {
		return nowDateValue;
	}

	/**
	 * Make a string representation of fields, marked with Annotations: Property,
	 * PropertyArray, PropertyObject. Hides fields marked with Encrypted Annotation.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName()).append("(");

		List<String> properties = new ArrayList<String>();
		// Only fields carrying Property, PropertyObject or PropertyArray are listed, under the
		// Java field name; setAccessible is needed because those fields are private.
		for (Field field : this.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(Property.class) || field.isAnnotationPresent(PropertyObject.class) || field.isAnnotationPresent(PropertyArray.class)) {
				field.setAccessible(true);
				String fieldValue = getStringRepresentationOfField(field);

				// Encrypted fields go through StringUtils.hideString instead of showing their
				// value; a null value in any other field prints as null.
				if (!field.isAnnotationPresent(Encrypted.class))
					properties.add(field.getName() + "=" + fieldValue);
				else
					properties.add(field.getName() + "=" + StringUtils.hideString(fieldValue));
			}

		}
		builder.append(StringUtils.join(properties));
		builder.append(")");
		return builder.toString();
	}

	/**
	 * Returns null both for a null field value and when reading fails.
	 */
	private String getStringRepresentationOfField(Field field) {
		try {
			Object obj = field.get(this);
			return obj != null ? obj.toString() : null;
		} catch (IllegalAccessException e) {
			logger.warn("Could not get string representation of field - {}, message - {}", field.getName(), e.getMessage());
		}
		return null;
	}

	/**
	 * Linear, case-insensitive search: a key written CommAnd matches a list entry command.
	 */
	private boolean containsIgnoreCase(Collection<String> collection, String value) {

		for (String current : collection) {
			if (current.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}
}
