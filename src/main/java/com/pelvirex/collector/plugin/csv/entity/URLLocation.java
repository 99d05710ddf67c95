/*
 * Holds a URL split into schema, host, port and path, created only through parse from a
 * caller-supplied regex with named groups and rendered back by getWith. After parsing, setters may
 * change any part.
 */
package com.pelvirex.collector.plugin.csv.entity;

import com.pelvirex.collector.exception.MIRuntimeException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLLocation {

	private static final Logger logger = LoggerFactory.getLogger(URLLocation.class);

	private Integer port;

	private String host;

	private String path;

	private String schema;

	private URLLocation(String schema, String host, String path, Integer port) {
		this.host = host;
		// A missing path defaults to the root "/".
		if (path == null) {
			this.path = "/";
		} else {
			this.path = path;
		}
		this.port = port;
		this.schema = schema;
	}

	public Integer getPort() {
		return port;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String shema) {
		this.schema = shema;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * The pattern must define named groups schema, host, path and port; an unmatched text throws
	 * MIRuntimeException.
	 */
	public static URLLocation parse(Pattern pattern, String text) {
		Integer port = null;
		Matcher matcher = pattern.matcher(text);
		// matches requires the whole text to fit the pattern, not just a substring.
		if (!matcher.matches()) {
			logger.error("URL location can't be parsed ");
			throw new MIRuntimeException(String.format("URL location can't be parsed: '%s'", text));
		}
		// Port stays null when the group is absent; non-numeric digits would throw
		// NumberFormatException.
		if (matcher.group("port") != null) {
			port = Integer.parseInt(matcher.group("port"));
		}
		return new URLLocation(matcher.group("schema"), matcher.group("host"), matcher.group("path"), port);
	}

	public String getWith(boolean isSchema, boolean isPort, boolean isPath) {
		String result = "";
		if (isSchema) {
			result = result.concat(schema);
		}
		result = result.concat(getHost());
		if (isPort && port != null) {
			result = result.concat(":" + getPort().toString());
		}
		if (isPath) {
			result = result.concat(this.getPath());
		} else {
			result = result.concat("/");
		}
		return result;
	}

}
