/*
 * Represents a quoted literal as a fixed text value: buildVariable strips the quotes once, and
 * calculate then returns that same string for every row.
 */
package com.pelvirex.collector.plugin.dimensions;

import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.settings.PluginSettings;

import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.util.List;

public class Constant extends AbstractVariable  {
	private String value;
	
	public Constant(final String expression, final String alias) {
		super(expression, alias);
	}

	@Override
	public void buildVariable(final QueryResponse response, final PluginSettings settings) throws UnknownFunctionException, UnparsableExpressionException {
		// Only one double quote is cut from each end, and trimming happens afterwards, so " abc"
		// gives abc.
		this.value = this.expressionStr.replaceAll("^\"|\"$", "").trim();
	}

	@Override
	public Object calculate(final List<Object> fact, final QueryResponse.HeaderEntry header) {
		// Returns null until buildVariable has run.
		return value;
	}

	@Override
	public VariableType getType() {
		return VariableType.CONSTANT;
	}
}
