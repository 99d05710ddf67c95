package com.pelvirex.collector.plugin.dimensions;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.settings.PluginSettings;

import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the derived variables built from a name and an expression string; resultType defaults
 * to TEXT until a subclass replaces it.
 */
public abstract class AbstractVariable {
	private static Logger logger = LoggerFactory.getLogger(AbstractVariable.class);

	@Deprecated
	public static final String commaParseRegex = "\\s*,\\s*(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

	public static final String dateTemplate = "^date\\(.*\\)$";
	public static final String constantTemplate = "^[\"'].+[\"']$";
	/**
	 * Quotes may wrap the literal in any mix, e.g. '2020-01-31 10:15:00'; the value must be
	 * exactly date, a whitespace character, then time.
	 */
	public static final String dateConstantTemplate = "^\"*'*\\d{4}-\\d{2}-\\d{2}\\p{Space}\\d{2}:\\d{2}:\\d{2}\"*'*$";
	/**
	 * Spaces and commas are allowed after the first letter, so a comma list of column names still
	 * counts as one name.
	 */
	public static final String columnNameTemplate = "^[a-zA-Z][a-zA-Z0-9_\\s,]*$";

	protected List<String> requiredFields = null;
	protected ParameterType resultType;
	protected String alias;
	protected String expressionStr;

	protected AbstractVariable(String expression, String alias) {
		this.expressionStr = expression;
		this.alias = alias;
		resultType = ParameterType.TEXT;
	}

	public void buildVariable(final QueryResponse response) throws UnknownFunctionException, UnparsableExpressionException {
		buildVariable(response, null);
	}

	/**
	 * Parses and initializes the variable using information from the passed {@link QueryResponse}
	 * @param response information to parse formula for the current variable
	 * @param settings optional instance of the {@link PluginSettings}, contains a value of the current date
	 * @throws UnknownFunctionException could be thrown for {@link ExpressionVariable}
	 * @throws UnparsableExpressionException could be thrown for {@link ExpressionVariable}
	 */
	public abstract void buildVariable(final QueryResponse response, final PluginSettings settings) throws UnknownFunctionException, UnparsableExpressionException;

	public abstract Object calculate(List<Object> row, QueryResponse.HeaderEntry currentHeaderEntry);

	/**
	 * defines the variable type using <code>expression</code>
	 * 
	 * @param varName
	 * @param expression
	 * @return instance of one of next classes: <ul>
	 * 			<li>{@link DateVariable}</li>
	 * 			<li>{@link DateConstantVariable}</li>
	 * 			<li>{@link Constant}</li>
	 * 			<li>{@link ExpressionWithAggregationsVariable}</li>
	 * 			<li>{@link ExpressionVariable}</li>
	 * 			</ul>
	 */
	public static AbstractVariable getInstanse(final String varName, final String expression) {
		// Order matters: date() and the named date constants are tested before the literal checks,
		// and a quoted date literal is tested before the generic quoted constant, which would
		// otherwise also match it.
		AbstractVariable result = null;

		// Constants are compared upper-cased, so "today" and "Last Month" are accepted; expression
		// must not be null.
		if (expression.matches(dateTemplate) || DateConstants.getDateConstants().contains(expression.toUpperCase())) {
			logger.debug("Variable {} = {} recognized as date", varName, expression);

			result = new DateVariable(expression, varName);

		} else if (expression.matches(dateConstantTemplate)) {
			logger.debug("Variable {} = {} recognized as date constant", varName, expression);

			result = new DateConstantVariable(expression, varName);

		} else if (expression.matches(constantTemplate)) {
			logger.debug("Variable {} = {} recognized as constant", varName, expression);

			result = new Constant(expression, varName);

		} else if (ExpressionWithAggregationsVariable.AGGREGATION_PATTERN.matcher(expression).find()) {
			logger.debug("Variable {} = {} recognized as expression with aggregates", varName, expression);

			result = new ExpressionWithAggregationsVariable(expression, varName);

		} else {
			logger.debug("Variable {} = {} recognized as arithmetic expression", varName, expression);

			result = new ExpressionVariable(expression, varName);
		}

		return result;
	}

	/**
	 * @see #stripQuotes(String, boolean)
	 */
	@Deprecated
	public static String[] stripQuotes(String[] input, boolean surroundingOnly) {
		if (null == input)return input;

		String[] output = new String[input.length];
		for (int i = 0; i < input.length; i++) {
			output[i] = stripQuotes(input[i], surroundingOnly);
		}

		return output;
	}

	/**
	 * Removes doubles quotes from input string
	 * if <code>surroundingOnly</code> == <code>false</code> then all doubles
	 * quotes would be removed
	 * otherwise only the leading and trailing doubles quotes are removed
	 * @param input input string for striping quotes
	 * @param surroundingOnly set it to <code>true</code> for removing first
	 * and last doubles quotes only 
	 * @return {@link String} after removing doubles quotes
	 */
	@Deprecated
	public static String stripQuotes(String input, boolean surroundingOnly) {
		if (null == input)return input;

		if (surroundingOnly) {
			// Removes at most one quote at each end after trimming, e.g. ' "a"b" ' becomes a"b.
			return input.trim().replaceAll("^\"|\"$", "").trim();
		} else {
			return input.replaceAll("\"", "").trim();
		}
	}

	public QueryResponse.HeaderEntry generateNewHeaderEntry() {
		return new QueryResponse.HeaderEntry(alias, resultType);
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public abstract VariableType getType();

	public String getExpressionStr() {
		return expressionStr;
	}

	@Override
	public String toString() {
		return String.format("%s (%s) = %s", getAlias(), getType(), expressionStr);
	}

	public List<String> getRequiredFields() {
		// Lazy and cached: a list built once is reused, and subclasses that do not override
		// initializeRequiredFields throw on first access.
		if (requiredFields == null) {
			initializeRequiredFields(expressionStr);
		}
		return requiredFields;
	}

	protected void initializeRequiredFields(final String expressionStr) {
		throw new MIRuntimeException("not suported");
	}
}
