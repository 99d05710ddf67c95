/*
 * Builds the plugin's settings from a QueryRequest. It reads plugin properties for the API key,
 * job type, database, pool, timeout and endpoint. It substitutes named ":param" placeholders in
 * the query, quoting text as Hive or Presto expects. It can put a source comment before the query,
 * and it turns the endpoint into client properties. parse is the entry point, and Runner reads the
 * finished object.
 */
package com.pelvirex.collector.plugin.treasuredata;

import com.pelvirex.collector.plugin.ParameterValue;
import com.pelvirex.collector.plugin.QueryRequest;
import com.treasure_data.model.Job;

import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings {
	/**
	 * Doubled single quotes are literal quotes in SimpleDateFormat, so formatted dates come out
	 * already wrapped as SQL string literals.
	 */
	private static final String DATE_FORMAT = "''yyyy-MM-dd HH:mm:ss''";
	/**
	 * Pattern used to parse incoming DATE parameter values.
	 */
	private static final String JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private static Logger logger = LoggerFactory.getLogger(Settings.class);
	private String apiKey;
	private String query;
	private String dbName;
	private Properties clientProperties;
	/**
	 * Timeout in milliseconds; 0 disables the limit.
	 */
	private long timeout;
	private boolean useUnixTimes = false;
	private Job.Type jobType = Job.Type.HIVE;
	private String poolName = null;
	
	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
	
	public String getApiKey() {
		return apiKey;
	}
	
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public boolean useUnixTimes() {
		return useUnixTimes;
	}

	public void setUseUnixTimes(boolean useUnixTimes) {
		this.useUnixTimes = useUnixTimes;
	}

	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * A negative timeout is clamped to 0, which turns the timeout off in Runner.
	 */
	public void setTimeout(long timeout) {
		if (timeout < 0)
			this.timeout = 0;
		else 
			this.timeout = timeout;
	}
	
	/**
	 * The job type is set before parameters are applied because the quoting style depends on it.
	 */
	public static Settings parse(QueryRequest queryRequest) throws IllegalArgumentException {
		Settings settings = new Settings();
		
		settings.setApiKey(queryRequest.getPluginProperty("apiKey"));
		
		try {
			settings.setUseUnixTimes(queryRequest.getBooleanPluginProperty("useUnixTimestamps"));
		}
		catch (Exception ex) {
			throw new IllegalArgumentException("useUnixTimestamps does not appear to be a boolean value");
		}
		
		String jType = null;
		
		// The name is upper-cased and must match a Job.Type constant, or valueOf throws
		// IllegalArgumentException.
		if (!(jType = queryRequest.getPluginProperty("jobType")).isEmpty()) {
			settings.setJobType(Job.Type.valueOf(jType.toUpperCase()));
			logger.debug("Using treasure data job type: {}", jType);
		}
		
		String query = null;
		
		try {
			query = applyParameters(queryRequest.getQuery(), queryRequest.getQueryParams(), settings.useUnixTimes(),
					settings.getJobType());
		}
		catch (ParseException ex) {
			throw new IllegalArgumentException("Unable to parse date parameter: " + ex);
		}
		
		String source = queryRequest.getSource();
		// A non-empty source plugin property overrides the request's source; source "dash" puts
		// the line "-- dash" before the query.
		if (!queryRequest.getPluginProperty("source").isEmpty()) {
			source = queryRequest.getPluginProperty("source");
		}
		if (source != null && !source.isEmpty()) {
			query = String.format("-- %s\n%s", source, query);
		}
		
		settings.setQuery(query);
		
		settings.setDbName(queryRequest.getPluginProperty("database"));
		settings.setPoolName(queryRequest.getPluginProperty("poolName"));
		
		String timeout = queryRequest.getPluginProperty("timeoutSeconds");
		if (! timeout.isEmpty()) {
			try {
				// Fractional seconds are allowed: "1.5" gives 1500 ms, and a negative value ends
				// up as 0.
				settings.setTimeout((long)(Double.parseDouble(timeout)*1000d));
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("the timeoutSeconds variable should be a positive number of seconds");
			}
		} else 
			settings.setTimeout(0L);
		
		String apiEndPoint = queryRequest.getPluginProperty("apiEndPoint");
		settings.parseEndPoint(apiEndPoint);
		
		return settings;
	}

	private void setJobType(Job.Type value) {
		this.jobType = value;
	}
	
	public Job.Type getJobType() {
		return this.jobType;
	}

	/**
	 * Public form that always uses Hive-style quoting.
	 */
	public static String applyParameters(String query,
			Map<String, ParameterValue> queryParams, boolean useUnixTimestamps) throws ParseException {
		return applyParameters(query, queryParams, useUnixTimestamps, Job.Type.HIVE);
	}

	/**
	 * For Presto, single quotes are doubled, so it's becomes 'it''s'. Otherwise backslashes are
	 * doubled first and quotes then get a backslash, so it's becomes 'it\'s'. Doing backslashes
	 * first keeps the added escapes from being doubled.
	 */
	private static String quoteLiteral(String text, Job.Type jobType) {
		if (jobType != null && "PRESTO".equals(jobType.name())) {
			return "'" + text.replace("'", "''") + "'";
		}
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	private static String applyParameters(String query,
			Map<String, ParameterValue> queryParams, boolean useUnixTimestamps, Job.Type jobType) throws ParseException {
		// New formatters are made on each call because SimpleDateFormat instances are not
		// thread-safe.
		DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		DateFormat jsonFormatter = new SimpleDateFormat(JSON_DATE_FORMAT);
		
		if (queryParams != null) {
			String value = null;
			// Each entry replaces every :name occurrence; Pattern.quote keeps regex characters in
			// the name literal, and quoteReplacement does the same for $ and backslash in the
			// value.
			for (Map.Entry<String, ParameterValue> elem : queryParams.entrySet()) {
				value = null;
				
				switch (elem.getValue().getType()) {
				case DATE:
					Date dt = jsonFormatter.parse(elem.getValue().getStringValue());
					
					// Unix time is the parsed milliseconds divided by 1000 and truncated; parsing
					// uses the JVM default time zone.
					if (useUnixTimestamps) {
						long seconds = dt.getTime() / 1000;
						value = Long.toString(seconds);
					}
					else {	
						value = formatter.format(dt);
					}				
					break;	
				// Numeric values are inserted as given, without quoting.
				case INTEGER:
				case DECIMAL:
					value = elem.getValue().getStringValue();
					break;
					
				default:
					value = quoteLiteral(elem.getValue().getStringValue(), jobType);
					break;
					
				}
				// Whole-name replacement: a parameter named "date" does not match the start of
				// ":date_to", so parameter order does not matter.
				query = query.replaceAll(":" + Pattern.quote(elem.getKey()) + "(?![A-Za-z0-9_])",
						Matcher.quoteReplacement(value));
			}
		}

		return query;
	}


	private void parseEndPoint(String apiEndPoint) {
		
		clientProperties = new Properties();
		
		if (apiEndPoint.isEmpty())
			return;
		
		URI uri = URI.create(apiEndPoint);
		if (uri.getHost() == null)
			uri = URI.create("https://" + apiEndPoint);
		
		// The scheme is stored with its "://" suffix.
		clientProperties.setProperty("td.api.server.scheme", uri.getScheme() + "://");
		clientProperties.setProperty("td.api.server.host", uri.getHost());
		
		int port = uri.getPort();
		if (port < 0)
			port = uri.getScheme().equals("http") ? 80 : 443;
		clientProperties.setProperty("td.api.server.port", Integer.toString(port));
		
		logger.debug("td api properties: {}", clientProperties);
	}

	public Properties getClientProperties() {
		return this.clientProperties;
	}
}
