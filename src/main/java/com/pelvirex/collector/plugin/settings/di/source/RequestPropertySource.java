/*
 * Exposes a query request's plugin properties as a named property source, named "request" by
 * default.
 */
package com.pelvirex.collector.plugin.settings.di.source;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.util.StringUtils;

import java.util.Properties;

import org.ini4j.Options;

public class RequestPropertySource extends NamedPropertySource {

	private static final String USERNAME = "username";
	
	public RequestPropertySource(QueryRequest req) {
		this("request", req);
	}

	public RequestPropertySource(String name, QueryRequest req) {
		super(toOptions(req.getPluginProperties()), name);
		// The request's own username is filled in only when the plugin properties lack a non-blank
		// username, so an explicit plugin setting wins.
		if (StringUtils.isNullOrWhitespace(req.getPluginProperty(USERNAME)) && !StringUtils.isNullOrWhitespace(req.getUsername())){
			this.properties.put(USERNAME, req.getUsername());
		}
	}

	/**
	 * Copies only string keys with string values, defaults included, because that is what
	 * stringPropertyNames returns.
	 */
	public static Options toOptions(Properties props){
		Options options = new Options();
		for (String str: props.stringPropertyNames()) {
		    options.put(str, props.getProperty(str));
		}
		return options;
	}
}
