package com.pelvirex.collector.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.collector.standalone.QueryObject;
import com.pelvirex.util.Config;
import com.pelvirex.util.StringUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.HashedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "unused", "WeakerAccess" })
public class QueryRequest {

    @Deprecated
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface Optional {};

	public boolean equals(QueryRequest other) {
		return Objects.equals(uri, other.uri) && Objects.equals(username, other.username) && Objects.equals(password, other
				.password) && Objects.equals(type, other.type) && Objects.equals(query, other.query)
				&& Objects.equals(queryParams, other.queryParams) && Objects.equals(pluginProperties, other.pluginProperties);
	}

	@Override public boolean equals(Object other) {
		if (other != null && other.getClass().equals(QueryRequest.class)) {
			return this.equals((QueryRequest) other);
		}
		return false;
	}

	@Override public int hashCode() {
		assert false : "hashCode not designed";
		return -1;
	}

	protected static Logger logger = LoggerFactory.getLogger(QueryRequest.class);
    private static Locale utf8 = new Locale("UTF-8");
    /** What kind of plugin is responsible for this query */
    private String type;
    /** The query to run */
    private String query;

    private String uri;
    private CommandType command;
    Properties pluginProperties;
    private String queryType;
    private String fetch_type;

    /** User name to connect to the target */
    @Optional
    private String username;
    /** Password for the target */
    @Optional
    private String password;
    /** Query ID */
    @Optional
    private String id;
    /** Job priority */
    @Optional
    private int priority;
    /** The source of the request */
    @Optional
    private String source;
	
	List<Map<String, String>> variables;

    /**
     * Legacy connection parameters.
     *
     * @deprecated Use {@link #pluginProperties}
     */
    Map<String, String> connectionParams;

    /**
     * These are query-specific parameters that will be substituted during query execution.
     *
     * ":varname" is replaced with map.get("varname"), case insensitive.
     */
    Map<String, ParameterValue> queryParams;

    /**
     * The list of request parameters to pass to the request, if it is a request URL.
     */
    @SerializedName("requestParams") private List<RequestParameter> requestParameters = new ArrayList<>();

    /**
     * Overrides types for dynamic parameters.
     */
    private Map<String, ParameterType> typeOverrides = new HashMap<>();


    public QueryRequest() {
        queryParams = new HashMap<>();
        pluginProperties = new Properties();
    }

    public static QueryRequest fromJson(String jsonString) throws JsonParseException {
        QueryRequest req = Config.gson.fromJson(jsonString, QueryRequest.class);
        req.migrateLegacyParameters();
        return req;
    }

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getQuery() {
		return query == null ? "" : query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

    public QueryType getQueryType()
    {
        if (null == queryType && null != fetch_type) {
            return QueryType.fromString(fetch_type);
        } else {
            return QueryType.fromString(queryType);
        }
    }
    
    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public Map<String, ParameterType> getTypeOverrides() {
        return typeOverrides;
    }

    public void setTypeOverrides(Map<String, ParameterType> typeOverrides) {
        this.typeOverrides = typeOverrides != null ? typeOverrides : new HashMap<>();
    }

    /**
     * Adds a single {@link RequestParameter} to an internal list for this query.
     * @param name The parameter name sent in the URL.
     * @param values The parameter value(s) sent in the URL.
     * @param type The parameter type (header or query).
     */
    public void addRequestParameter(String name, List<String> values, RequestParameter.RequestParameterType type) {
        requestParameters.add(new RequestParameter(name, values, type));
    }

    /**
     * The list of request parameters from this query object.
     *
     * @return {@link RequestParameter}
     */
    public List<RequestParameter> getRequestParameters() {
        return requestParameters;
    }

    public void setPluginProperties(Properties p)
    {
        pluginProperties =p;
    }

    public Map<String, ParameterValue> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, ParameterValue> queryParams) {
        setCaseInsensitiveQueryParams(queryParams);
    }

    public void setCaseInsensitiveQueryParams(Map<String, ParameterValue> map) {
        if (map == null) {
            this.queryParams = null;
        }
        else {
            this.queryParams = new HashMap<>();
            for (Map.Entry<String, ParameterValue> e : map.entrySet()) {
                // Convert all keys to *lowercase*
                String key = e.getKey().toLowerCase(utf8);
                // If we are dealing with a replaced key
                if (!key.equals(e.getKey()) && this.queryParams.containsKey(key)) {
                	logger.debug("QueryParam key {} ignored because key {} already exists.)", e.getKey(), key);
                    // Ignore the key if the lower-case version of it exists!
                    continue;
                }
	            queryParams.put(key, e.getValue());
            }
        }
    }

    /**
     * Checks to see if any query parameters are associated with this query.
     * @return <code>true</code> if query parameters exist, or <code>false</code> otherwise
     */
    public boolean hasVariables() {
        return queryParams != null && queryParams.size() > 0;
    }

    public static Pattern makeVariablePattern(Map<String, ParameterValue> variables) {
        // Merges the keys of the variable map together into a big regex.
        if (variables == null || variables.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        int i = 0;
        for (String key : variables.keySet()) {
            sb.append(key);
            i ++;
            if (i < variables.size()) {
                sb.append("|");
            }
        }

        String regex = "(?ims)(?<![\\\\]):("+ sb.toString() +")\\b";
        logger.debug("bind var regex={}", regex);

        // Match a ":" sign not preceded by a "\"
        return Pattern.compile(regex);
    }

    /**
     * Returns the variable parsing pattern that parses variables from this query.
     * @return See {@link #makeVariablePattern(Map)}.
     */
    public Pattern getVariablePattern() {
        return makeVariablePattern(getQueryParams());
    }

    /**
     * Returns the interpolated parameterized query given to the database.
     * @return The query with its variables replaced by their values.
     */
    public String getInterpolatedQuery() {
        return getInterpolatedQuery(null);
    }

    public String getInterpolatedQuery(String replString) {
        return interpolateQuery(getQuery(), replString, getQueryParams(), true, null);
    }

    public String getInterpolatedQuery(String replString, boolean quoteStrings) {
        return interpolateQuery(getQuery(), replString, getQueryParams(), quoteStrings, null);
    }

    public String getInterpolatedQuery(boolean quoteStrings) {
        return getInterpolatedQuery(null, quoteStrings);
    }

    /**
     * Same as the five-argument form, quoting strings and using no date format.
     * @param query
     * @param replString
     * @param variables
     * @return A query with variable replacements.
     */
    public static String interpolateQuery(String query, String replString, Map<String, ParameterValue> variables) {
        return interpolateQuery(query, replString, variables, true, null);
    }

    /**
     * Takes an input query and a set of variables, and returns a string with the variables replaced.
     * All of them will get replaced with the string passed in.  If there is no string passed in, the value of the
     * key in the variables array will be used.  Strings will be quoted.  Numbers will not.
     *
     * @param query The query to parse
     * @param replString The string to replace ALL variables with (or null)
     * @param variables The list of variables for the original query, already parsed out.
     * @param quoteStrings Whether strings should be quoted when returned.
     * @param dateFormat The date format to use for string conversion.
     * @return A query with variable replacements.
     */
    public static String interpolateQuery(String query, String replString, Map<String, ParameterValue> variables, boolean quoteStrings, SimpleDateFormat dateFormat) {
        if (variables == null || variables.size() == 0) {
            return query;
        }
        Pattern p = makeVariablePattern(variables);
        Matcher m = p.matcher(query);


        String sql = query;
        while (m.find()) {
            String var = m.group(1).toLowerCase(utf8);
            String repl = replString;
            if (replString == null) {
                switch (variables.get(var).getType()) {
                case DATE:
                    if (dateFormat == null) {
                        repl = variables.get(var).getStringValue();
                    }
                    else {
                        repl = dateFormat.format((Date) variables.get(var).getValue());
                    }
                    repl = quoteStrings ? quoteLiteral(repl) : repl;
                    break;

                case DECIMAL:
                case INTEGER:
                    repl = variables.get(var).getStringValue();
                    break;

                default:
                    repl = quoteStrings ? quoteLiteral(variables.get(var).getStringValue()) : variables.get(var).getStringValue();
                    break;
								
                }
            }
            sql = sql.replaceFirst("(?<![\\\\]):"+m.group(1)+"\\b", Matcher.quoteReplacement(repl));
        }

        return sql;
    }

    /**
     * Wraps a value in single quotes as an SQL string literal, doubling any embedded single quotes.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

		/**
		 * Returns the list of bind variables in the order of their appearance
     */
	public List<String> getVariableBindList() {
        return getVariableBindList(getQuery());
    }

    public List<String> getVariableBindList(String queryString) {
        Pattern p = getVariablePattern();
        if (p == null) {
            return new ArrayList<>();
        }
        Matcher m = p.matcher(queryString);
        // Pre-size the list to the number of query parameters.
        ArrayList<String> varBindList = new ArrayList<>(queryParams.size());
        while (m.find()) {
            varBindList.add(m.group(1).toLowerCase(utf8));
        }
        return varBindList;
	}

	/**
	 * Returns a formatted bind variable list, for use with logging.
	 * @return A list of all the bind variables of this query
	 */
	private String getVariableDebugList() {
			
			StringBuilder sb = new StringBuilder();
			if (! hasVariables()) {
					sb.append("{}");
					return sb.toString();
            }

			sb.append("{");
        int i = 0;
        // Iterate the bind variables in order.
        List<String> vars = getVariableBindList();
        for (String var : vars) {
				sb.append("[");
                sb.append(i);
                sb.append("]=");
                sb.append(getQueryParameterValue(var));
				i++;
				if (i < getVariableBindList().size()) {
						sb.append(",");
                }
            }
			sb.append("}");
			return sb.toString();
    }

    /**
     * Given a key name, returns the object, or <code>null</code> if there is no such key.
     * @param var The key to return
     * @return The key, or <code>null</code>
     */
    public Object getQueryParameterValue(String var) {
        if (queryParams.containsKey(var)) {
            return queryParams.get(var).getValue();
        }
        else {
            return null;
        }
    }

    /**
     * Outputs an information message to the log detailing the query type, query, and bind variables.
     */
    public void logQuery() {
        logger.info("{}::QUERY: {}\nVARS: {}", getType(), getQuery(), getVariableDebugList());
    }

    /**
     * Returns true if there is at least one username associated with this query request.
     * @return <code>true</code> if there is at least one username
     */
    public boolean hasAuthParams() {
        return username != null && !username.matches("^\\s*$");
    }

    public Properties getPluginProperties() {
        return pluginProperties;
    }

    public boolean hasProperty(String name) {
        if (name == null) return false;
        return getPluginProperties().containsKey(name);
    }


    public String getPluginProperty(String name)
    {
        if (name == null) return "";
        String res = getPluginProperties().getProperty(name);
        return (res == null) ? "" : res;
    }

    public void setPluginProperty(String name, String val)
    {
        if (val == null) val = "";
        pluginProperties.setProperty(name, val);
    }


    public int getIntegerPluginProperty(String name)
    {
        String val = getPluginProperty(name);
        try
        {
            return Integer.parseInt(val);
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException(val + ": does not appear to be a integer parameter");
        }
    }

    public boolean getBooleanPluginProperty(String name)
    {
        String val = getPluginProperty(name);
        if (val != null && Pattern.matches("(?i)^(y(es)?|on|t(rue)?|1)$", val)) {
            return true;
        } else if (val != null && !Pattern.matches("(?i)^(no?|off|f(alse)?|0)?$", val)) {
            throw new IllegalArgumentException(val + ": does not appear to be a boolean parameter");
        }
        return false;
    }

    public boolean getBooleanPluginProperty(String name, boolean defaultValue) throws Exception
    {
        String val = getPluginProperty(name);
        if (val.isEmpty())
        {
            return defaultValue;
        }
        else if (Pattern.matches("(?i)^(y(es)?|on|t(rue)?|1)$", val))
        {
            return true;
        }
        else if (Pattern.matches("(?i)^(no?|off|f(alse)?|0)$", val))
        {
            return false;
        }
        throw new IllegalArgumentException(val + ": does not appear to be a boolean parameter");
    }

    @Deprecated
    public void setConnectionParams(Map<String,String> connectionParams)
    {
        for (String key: connectionParams.keySet())
        {
            pluginProperties.setProperty(key,connectionParams.get(key));
        }
    }

    @Deprecated
    public Map<String,String> getConnectionParams()
    {
        if (connectionParams != null)
        {
            setConnectionParams(connectionParams);
            connectionParams = null;
        }
        Map<String,String> params = new HashMap<>();
        for (String key : pluginProperties.stringPropertyNames())
        {
            params.put(key,pluginProperties.getProperty(key));
        }
        return params;
    }

    @Deprecated
    public String getConnectionParameter(String name)
    {
        String res = getConnectionParams().get(name);
        return (res == null) ? "" : res;
    }

    @Deprecated
    public boolean getBooleanConnectionParameter(String name) throws Exception
    {
        String val = getConnectionParameter(name);
        if (val != null && Pattern.matches("(?i)^(y(es)?|on|true|1)$", val)) {
            return true;
        } else if (val != null && !Pattern.matches("(?i)^(no?|off|false|0)?$", val)) {
            throw new Exception(val + ": does not appear to be a boolean parameter");
        }
        return false;
    }

    @Override
    public String toString() {
	    JsonElement obj = new Gson().toJsonTree(this);
	    obj.getAsJsonObject().remove("password");

        JsonElement pluginProperties = obj.getAsJsonObject().get("pluginProperties");

        if (pluginProperties != null)
        {
            pluginProperties.getAsJsonObject().remove("password");
        }

	    String res = obj.toString();
	    return res;
	}
	public String toJson() {
		return Config.gson.toJson(this);
		
	}

    public byte[]  serialize() {
        return toJson().getBytes();
    }

    public boolean isTest() {
        return getQueryType() == QueryType.CONNECTION_VALIDATION;
    }

    public String getJobId() {
        return id;
    }

    public String getSource() {
        return source;
    }


    public void migrateLegacyParameters()
    {
        if (connectionParams != null && connectionParams.size() > 0 && pluginProperties.size() == 0)
        {
            logger.warn("connectionParams has been deprecated, please use pluginProperties instead");
            for (String param : connectionParams.keySet())
            {
                pluginProperties.setProperty(param,(connectionParams.get(param) == null) ? "" : connectionParams.get(param));
            }
            connectionParams = null;
        }

        if (variables != null && queryParams.size() == 0) {
            queryParams = QueryObject.convertParamList(variables);
            for (Map.Entry<String, ParameterValue> p: queryParams.entrySet()) {
                if (p.getValue().getType() == ParameterType.TEXT) {
                    pluginProperties.setProperty(p.getKey(), (String) p.getValue().getValue());
                }
            }
        }

        if  (queryParams.size() != 0) {
            Map<String,ParameterValue> map = new HashedMap();
            for (Iterator<String> iterator = queryParams.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                map.put(key.toLowerCase(utf8), queryParams.get(key));
            }
            queryParams=map;
        }

        if ((username == null || username.isEmpty()) && !getPluginProperty("username").isEmpty())
        {
            setUsername(getPluginProperty("username"));
        }

        if ((password == null || password.isEmpty()))
        {
            setPassword(getPluginProperty("password"));
        }
    }


    /**
     * Sets the command explicitly.
     *
     * @return This request.
     */
    public QueryRequest setCommand(CommandType command) {
        this.command = command;
        return this;
    }

    public CommandType getCommand() {
        if (command != null) {
            return command;
        } else if (!StringUtils.isNullOrWhitespace(fetch_type) && StringUtils.equalsIgnoreCase(fetch_type,"Image")
                || !StringUtils.isNullOrWhitespace(queryType) && StringUtils.equalsIgnoreCase(queryType,"Image"))
        {
            command = CommandType.getImage;
            return command;
        } else if (!StringUtils.isNullOrWhitespace(fetch_type) && StringUtils.equalsIgnoreCase(fetch_type,"pdf")
                || !StringUtils.isNullOrWhitespace(queryType) && StringUtils.equalsIgnoreCase(queryType,"pdf"))
        {
            command = CommandType.getPDF;
            return command;
        } else if (!StringUtils.isNullOrWhitespace(fetch_type) && StringUtils.equalsIgnoreCase(fetch_type,"csv")
                || !StringUtils.isNullOrWhitespace(queryType) && StringUtils.equalsIgnoreCase(queryType,"csv"))
        {
            command = CommandType.getCSV;
            return command;
        } else if (command == null && !StringUtils.isNullOrWhitespace(query)) {
            // queryRequest command
            Pattern commandRegex = Pattern.compile(".*command\\s*=\\s*(testConnection|getSchema|getObjects|getViews|getReports|query|csv|getImage|getPDF|getCSV|getLogs|getBIToolInfo).*", Pattern.CASE_INSENSITIVE);
            Matcher matcher = commandRegex.matcher(query);
            if (matcher.matches()) {
                String val = matcher.group(1);
                command = CommandType.fromString(val);
            }
        }
        return command != null ? command : CommandType.query;
    }

}
