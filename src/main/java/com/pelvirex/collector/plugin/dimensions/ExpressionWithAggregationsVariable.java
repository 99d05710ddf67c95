/*
 * Evaluates arithmetic expressions over a data row in which bracketed field names refer to columns
 * and min/max/sum/avg/count calls refer to columns that already hold those aggregated values. The
 * constructor rewrites each aggregation call into an a-name. buildVariable then maps the remaining
 * bracketed fields to x-names, links every name to a header column index and builds an exp4j
 * expression. calculate fills those variables from a row and evaluates the expression, so
 * buildVariable must run first, and the rewritten expressionStr is the state the two share.
 */
package com.pelvirex.collector.plugin.dimensions;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.aggregates.Aggregate;
import com.pelvirex.collector.plugin.settings.PluginSettings;

import de.congrace.exp4j.Calculable;
import de.congrace.exp4j.ExpressionBuilder;
import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ExpressionWithAggregationsVariable performs calculations over DataRows
 * with expressions like ([field1] * [field2] /([field3] + [field4])) / avg([field1]) 
 */
public class ExpressionWithAggregationsVariable extends AbstractVariable {

	// The logger.
	@SuppressWarnings({"unused", "FieldCanBeLocal"})
	private static Logger logger = LoggerFactory.getLogger(ExpressionWithAggregationsVariable.class);

	public static final String VARIABLE_PREFIX = "x";
	public static final String AGGREGATION_PREFIX = "a";

	/**
	 * The lazy .+? stops at the first closing parenthesis, so avg([a]) matches whole but a call
	 * holding its own parentheses is cut at the inner one.
	 */
	public static final Pattern AGGREGATION_PATTERN = Pattern.compile("(min|max|sum|avg|count)\\(.+?\\)");
	/**
	 * Captures the text between square brackets, allowing one nested bracket pair, so [a[b]]
	 * yields a[b]; the lookarounds keep the outer brackets out of the match.
	 */
	public static final Pattern VARIABLE_PATTERN = Pattern.compile("(?<=\\[)((([^\\[\\]]*)|(\\[([^\\[\\]]*)\\]))*)(?=\\])");

	// The link to exp4j expression.
	private Calculable expression;

	/**
	 * Filled by buildVariable: x-names point to the column of each bracketed field, a-names to the
	 * column whose header is the aggregation text.
	 */
	private Map<String, Integer> columnLinks = new HashMap<>();
	/**
	 * Maps each a-name to its original aggregation text, for example a1 to avg([f1]).
	 */
	private Map<String, String> aggregationAliases = new HashMap<>();
	private List<Aggregate> aggregates = new ArrayList<>();

	/**
	 * Instantiates a new expression variable.
	 *
	 * @param expression the expression
	 * @param alias      the alias
	 */
	public ExpressionWithAggregationsVariable(String expression, String alias) {
		super(expression, alias);
		resultType = ParameterType.DECIMAL;
		// Runs at construction, so expressionStr already has its aggregations replaced before
		// buildVariable or initializeRequiredFields scan it.
		parseAggregations();
	}


	private void parseAggregations() {

		// 1. find all aggregations
		logger.debug("Parse aggregations from expression: {}", expressionStr);
		Matcher matcher = AGGREGATION_PATTERN.matcher(expressionStr);
		// A set, so an aggregation written twice gets one a-name; the numbering then follows the
		// set's iteration order, not the position in the text.
		Set<String> aggStrings = new HashSet<>();
		while (matcher.find()) {
			aggStrings.add(matcher.group());
		}
		logger.debug("Aggs found: ({}) [ {} ]", aggStrings.size(), StringUtils.join(aggStrings, ','));

		// 2. parse aggregations into objects
		logger.debug("Convert aggs");
		aggregates = Aggregate.parse(aggStrings.toArray(new String[0]));
		logger.debug("Aggs converted: ({}) [ {} ]", aggregates.size(), StringUtils.join(aggregates, ','));
		// A count mismatch means a matched call was not turned into an Aggregate, so construction
		// fails rather than leaving an a-name without one.
		if (aggregates.size() != aggStrings.size()) {
			String msg = String.format("Error while parsing aggregations. Aggs length = %s. Parsed = %s", aggStrings.size(), aggregates.size());
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}

		// 3. replace aggregations with variables
		logger.debug("Replace aggs with variables");
		List<String> aggStringsList = new ArrayList<>(aggStrings);
		for (int i = 0; i < aggStringsList.size(); i++) {
			String varName = AGGREGATION_PREFIX + (i + 1);
			// Example: ([f1]*[f2]) / avg([f1]) becomes ([f1]*[f2]) / a1, which also removes the
			// brackets inside the call, so buildVariable sees only f1 and f2.
			expressionStr = expressionStr.replace(aggStringsList.get(i), varName);
			aggregationAliases.put(varName, aggStringsList.get(i));
		}
	}
	/*
	 *
	 *
	 * @see com.pelvirex.collector.plugin.dimensions.AbstractVariable#
	 * buildVariable(com.pelvirex.collector.plugin.QueryResponse,
	 * com.pelvirex.collector.plugin.settings.PluginSettings)
	 */
	@Override
	public void buildVariable(QueryResponse response,
							  PluginSettings settings) throws UnknownFunctionException, UnparsableExpressionException {
		List<String> newVariables = new ArrayList<>();
		String tmpExpressionStr = expressionStr;

		// A field repeated in the text is found once per occurrence; the first replace swaps every
		// occurrence, so later indices for it link the same column and stay unused in the
		// expression.
		List<String> variables = getVariables(tmpExpressionStr);
		for (int i = 0; i < variables.size(); i++) {
			int columnIndex = response.getHeaderIndex(stripQuotes(variables.get(i),true));
			if (columnIndex < 0) {
				String msg = String.format("Column not found in header: %s", variables.get(i));
				logger.error(msg);
				throw new IllegalArgumentException(msg);
			}
			columnLinks.put(VARIABLE_PREFIX + i, columnIndex);
			// Replace field names with x-names.
			tmpExpressionStr = tmpExpressionStr.replace("[" + variables.get(i) + "]", VARIABLE_PREFIX + i);
			newVariables.add(VARIABLE_PREFIX + i);
		}

		for (String aggVariable : aggregationAliases.keySet()) {
			String aggColumn = aggregationAliases.get(aggVariable);
			// Looked up by the full aggregation text without stripQuotes, so the response needs a
			// header literally named like avg([f1]).
			int columnIndex = response.getHeaderIndex(aggColumn);
			if (columnIndex < 0) {
				String msg = String.format("Column not found in header: %s", aggColumn);
				logger.error(msg);
				throw new IllegalArgumentException(msg);
			}
			columnLinks.put(aggVariable, columnIndex);
		}

		// exp4j must be given every variable name, the a-names included, or build rejects them as
		// unknown symbols.
		newVariables.addAll(aggregationAliases.keySet());
		// Now build the expression.
		expression = new ExpressionBuilder(tmpExpressionStr)
								.withVariableNames(newVariables.toArray(new String[newVariables.size()]))
								.build();
	}

	private List<String> getVariables(String tmpExpressionStr) {
		List<String> variables = new ArrayList<>();
		Matcher variableMatcher = VARIABLE_PATTERN.matcher(tmpExpressionStr);
		while (variableMatcher.find()) {
			variables.add(variableMatcher.group());
		}
		logger.debug("Variables found: {}", variables.size());

		return variables;
	}

	/*
	 * Method finds all Strings within square braces.
	 */
	@Override
	protected void initializeRequiredFields(String tmpExpressionStr) {
		requiredFields =  new ArrayList<>();
		requiredFields.addAll(getVariables(tmpExpressionStr));

		// Adds each aggregate's field as well, because parseAggregations removed those fields from
		// expressionStr.
		for (Aggregate aggregate : aggregates) {
			String field = aggregate.getField();
			requiredFields.add(field.substring(0, field.length()));
		}
	}

	/*
	 * Method calculates the expression and returns the result.
	 *
	 * @see com.pelvirex.collector.plugin.dimensions.AbstractVariable#
	 * calculate(java.util.List, com.pelvirex.collector.plugin.QueryResponse.HeaderEntry)
	 */
	@Override
	public Object calculate(List<Object> dataRow, QueryResponse.HeaderEntry headerEntry) {
		try {
			// Fill-in x-names with values.
			for (String variable : columnLinks.keySet()) {
				// A null cell or non-numeric text throws here and falls to the last catch,
				// returning null; so does calling before buildVariable, while expression is still
				// null.
				Object value = dataRow.get(columnLinks.get(variable));
				expression.setVariable(variable, Double.valueOf(value.toString()));
			}
			// calculate the result.
			Double res = expression.calculate();
			// Check for invalid results.
			if (res.isInfinite() || res.isNaN()) {
				return null;
			}

			return res;
		} catch (EmptyStackException ese) {
			logger.error("Malformed expression \"{}\" : {}", expressionStr, ese.getMessage());
			// An empty stack comes from an expression exp4j cannot evaluate, so this error is
			// rethrown instead of becoming null.
			throw ese;
		} catch (ArithmeticException ae) {
			logger.error("Error while culculate expression \"{}\" : {}", expressionStr, ae.getMessage());
			return null;
		} catch (Exception e) {
			logger.error("Error while culculate expression \"{}\" : {}", expressionStr, e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the list built in the constructor itself, not a copy.
	 */
	public List<Aggregate> getAggregates() {
		return aggregates;
	}

	/*
	 * Return the VariableType associated with this class.
	 * 
	 * @see com.pelvirex.collector.plugin.dimensions.AbstractVariable#getType()
	 */
	@Override
	public VariableType getType() {
		return VariableType.EXPRESSION;
	}


}
