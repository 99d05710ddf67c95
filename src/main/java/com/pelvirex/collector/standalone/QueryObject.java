/*
 * Bundles a query string with an optional fetch type, an older-style list of bind variables, and
 * per-parameter type overrides, then converts them into a QueryRequest. It can be filled by Gson
 * or by the constructors. setQuery accepts only text whose first non-whitespace word is "select",
 * in any case. The getQueryRequest overloads chain from MDSourceDataBase to SourceDatabase to the
 * general form. The general form copies the fields into the request and turns the variables into
 * query params keyed by lower-cased name.
 */
package com.pelvirex.collector.standalone;

import com.google.gson.JsonParseException;
import com.pelvirex.collector.mdata.MDSourceDataBase;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.ParameterValue;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.util.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple object that bundles the query string with its parameters.
 * Note that there can be no "entity"-specific stuff in here.
 */
@Deprecated
public class QueryObject {
	private String query;
	private String fetch_type;
	/**
	 * Each map is read through its "name", "type" and "value" keys in convertParamList.
	 */
	private List <Map<String,String>> variables;
	/**
	 * Starts empty, and setTypeOverrides replaces null with an empty map.
	 */
	private Map<String, ParameterType> typeOverrides = new HashMap<String, ParameterType>();
	private static Logger logger = LoggerFactory.getLogger(QueryObject.class);
	
	/**
	 * Tries JSON first and re-applies setQuery to the parsed text, so a non-select query throws.
	 * If the JSON does not parse, input that is itself select text becomes a QueryObject; anything
	 * else rethrows the parse error.
	 */
	static QueryObject fromJson (String query) throws Exception {
		// Try and convert from json
		try {
			QueryObject parsed = Config.gson.fromJson(query, QueryObject.class);
			if (parsed != null && parsed.query != null) {
				parsed.setQuery(parsed.query);
			}
			return parsed;
		} catch (JsonParseException e) {
			// Is it just a normal query?
			if (query.matches ("^(?mis)\\s*select.*")) {
				return new QueryObject (query);
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Default constructor for json conversion
	 */
	public QueryObject () {
		;
	}
	
	public QueryObject (String query) throws Exception {
		this (query, null);
	}
	
	public QueryObject (String query, List <Map<String,String>> variables) throws Exception {
		setQuery (query);
		setVariables (variables);
	}
	
	public boolean hasVariables () {
		// False both for a null list and for an empty one.
		return (variables != null)  && (variables.size() > 0);
	}
	
	public void setQuery (String query) throws Exception {
		if (query.matches ("^(?ims)\\s*select.*")) {
			this.query = query;
		} else {
			throw new Exception ("Only read only queries are accepted");
		}
	}
	
	public String getQuery () {
		return this.query;
	}
	
	public void setTypeOverrides(Map<String, ParameterType> typeOverrides) {
		this.typeOverrides = (typeOverrides != null)? typeOverrides : new HashMap<String, ParameterType>();
	}
	
	public Map<String, ParameterType> getTypeOverrides() {
		return this.typeOverrides;
	}
	
	
	public void setVariables (List <Map<String,String>> variables) {
		this.variables = variables;
	}
	
	public List <Map<String,String>> getVariables () {
		// Creates the list on first access, so callers never get null.
		if (this.variables == null) {
			this.variables = new ArrayList <Map<String, String>> ();
		}
		return this.variables;
	}
	/**
	 * The cast throws ClassCastException unless db is a SourceDatabase. The syntax provider class
	 * name is then added to the plugin properties of the request that has just been built.
	 */
	public QueryRequest getQueryRequest(MDSourceDataBase db){
		QueryRequest queryRequest = getQueryRequest((SourceDatabase) db);
		queryRequest.getPluginProperties().setProperty("syntaxProviderClassName", db.getSyntaxProviderClassName());
		return queryRequest;
	}
	
	
	/**
	 * Builds the "jdbc" plugin request. timeZoneId is added only when the source needs it, and a
	 * failure reading it from Config is logged, leaving the request without it.
	 */
	public QueryRequest getQueryRequest (SourceDatabase db) {
		Properties p = new Properties();
		p.setProperty("jdbcDriver", db.getDriverClass());
		if(db.isTimeZoneNeeded()){
			try {
				p.setProperty("timeZoneId", Config.getDbTimeZone());
			} catch (Exception e) {
				logger.error("Could not read timeZone from config.");
			}
		}
		return getQueryRequest("jdbc", p, db.getConnectionString(), db.getUser(), db.getPassword());
	}

	public QueryRequest getQueryRequest (String pluginName, Properties pluginProperties, String uri, String user, String pass) {
		QueryRequest request = new QueryRequest ();
		request.setUri (uri);
		request.setQuery (getQuery ());
		request.setQueryType (fetch_type);
		request.setUsername (user);
		request.setPassword (pass);
		request.setType(pluginName);
		request.setPluginProperties(pluginProperties);
		// Only a non-empty variable list replaces the request's query params.
		if (hasVariables ()) {
			logger.debug ("Converting old bind variable list to new Query Params list.");
			request.setQueryParams(convertParamList(getVariables ()));
		}
		request.setTypeOverrides(getTypeOverrides());
		return request;
	}
	
	/**
	 * Keys are lower-cased and the first entry wins, e.g. names "Id" then "ID" keep only the
	 * first, under "id". An entry with no "name" throws a NullPointerException.
	 */
	public static Map<String, ParameterValue> convertParamList(List<Map<String, String>> varList) {
		final Map<String, ParameterValue> qParams = new HashMap<String, ParameterValue>(varList.size());
		for(Map<String, String> v: varList) {
			// keys are stored lower-cased, so check against the lower-cased name
			if (!qParams.containsKey(v.get("name").toLowerCase())) {
				qParams.put(v.get("name").toLowerCase(), new ParameterValue(v.get("type"), v.get("value")));
			}
		}
		return qParams;
	}
}
