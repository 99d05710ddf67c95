/*
 * Represents a literal yyyy-MM-dd HH:mm:ss timestamp, possibly quoted: buildVariable strips it
 * once, calculate returns the same text for every row, and the header entry it generates is typed
 * DATE.
 */
package com.pelvirex.collector.plugin.dimensions;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.settings.PluginSettings;

import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.util.List;

public class DateConstantVariable extends AbstractVariable  {
	private String value;

	protected DateConstantVariable(final String expression, final String alias) {
		super(expression, alias);
		resultType = ParameterType.DATE;
	}

	@Override
	public void buildVariable(final QueryResponse response, final PluginSettings settings) throws UnknownFunctionException, UnparsableExpressionException {
		// Removes one quote character of either kind from each end, then trims; the inner text is
		// kept as written.
		this.value = this.expressionStr.replaceAll("^[\"']|[\"']$", "").trim();
	}

	@Override
	public Object calculate(final List<Object> fact, final QueryResponse.HeaderEntry header) {
		return value;
	}

	@Override
	public VariableType getType() {
		return VariableType.DATE;
	}

}
