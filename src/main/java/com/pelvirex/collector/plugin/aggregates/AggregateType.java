package com.pelvirex.collector.plugin.aggregates;

import java.util.regex.Pattern;

/**
 * Internal representation of supported aggregate methods
 * Each aggregate consist of  
 * template for SQL statements
 * regular expression for extraction of field, if any
 *
 */


public enum AggregateType {
	/**
	 * The lazy group with surrounding \s* trims spaces, so "sum( x )" yields field "x".
	 */
	SUM ("sum(%s)", "sum\\(\\s*(.+?)\\s*\\)"),
	AVG ("avg(%s)", "avg\\(\\s*(.+?)\\s*\\)"),
	COUNT ("count(%s)", "count\\(\\s*(.+?)\\s*\\)"),
	/**
	 * Placed after COUNT, whose .+? also matches "*"; Aggregate.parse skips that match to reach
	 * this entry.
	 */
	COUNT_ALL ("count(*)", "count\\(\\s*(\\*)\\s*\\)"),
	MIN ("min(%s)", "min\\(\\s*(.+?)\\s*\\)"),
	MAX ("max(%s)", "max\\(\\s*(.+?)\\s*\\)");
	

	
	private String template;
	private Pattern regexp;
	
	private AggregateType(String  template, String regexp) {
		this.template = template;
		this.regexp =  Pattern.compile(regexp);
	}

	/**
	 * @return statement template
	 */
	public String getTemplate() {
		return template;
	}

	/**
	 * Regular expression for extraction of field name
	 */
	public Pattern getRegExp() {
		return regexp;
	}
	

}
