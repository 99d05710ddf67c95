package com.pelvirex.collector.plugin.dimensions;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.settings.PluginSettings;

import de.congrace.exp4j.Calculable;
import de.congrace.exp4j.ExpressionBuilder;
import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ExpressionVariable performs calculations over DataRows
 * with expressions like [field1] * [field2] /([field3] + [field4]) 
 */
public class ExpressionVariable extends AbstractVariable {

	// The logger.
	@SuppressWarnings({"unused", "FieldCanBeLocal"})
	private static Logger logger = LoggerFactory.getLogger(ExpressionVariable.class);

	/** The Constant VARIABLE_PREFIX. */
	public static final String VARIABLE_PREFIX = "x";

	// The link to exp4j expression.
	private Calculable expression;

	// Maps x-names to column indexes in the data row.
	private Map<String, Integer> columnLinks = new HashMap<String, Integer>();

	/**
	 * Instantiates a new expression variable.
	 *
	 * @param expression the expression
	 * @param alias      the alias
	 */
	public ExpressionVariable(String expression, String alias) {
		super(expression, alias);
		resultType = ParameterType.DECIMAL;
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
		List<String> newVarianles = new ArrayList<String>();
		// Works on a copy so expressionStr keeps the bracketed field names and the build can be
		// run again against another response.
		String tmpExpressionStr = expressionStr;
		// requiredFields is filled only once; later builds reuse the first list even if the
		// expression would yield different fields.
		if (requiredFields == null) {
			initializeRequiredFields(tmpExpressionStr);
		}
		for (int i = 0; i < requiredFields.size(); i++) {
			// A bracketed name may still carry quotes, so they are stripped before the header
			// lookup; the replace below still uses the name as found.
			int columnIndex = response.getHeaderIndex(stripQuotes(requiredFields.get(i),true));
			if (columnIndex < 0) {
				logger.error("Column not found in header: {}", requiredFields.get(i));
				throw new IllegalArgumentException(String.format("Column not found in header: %s", requiredFields.get(i)));
			}
			// Each field gets its own slot name by position, e.g. "[a] * [b]" becomes "x0 * x1"
			// with x0 and x1 linked to the column indexes of a and b.
			columnLinks.put(VARIABLE_PREFIX + i, columnIndex);
			// Replace field names with x-names.
			tmpExpressionStr = tmpExpressionStr.replace("[" + requiredFields.get(i) + "]",
					VARIABLE_PREFIX + i);
			newVarianles.add(VARIABLE_PREFIX + i);
		}
		// Now build the expression.
		expression = new ExpressionBuilder(tmpExpressionStr)
				.withVariableNames(newVarianles.toArray(new String[newVarianles.size()])).build();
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
				// A null cell gives a NullPointerException and a non-numeric cell a
				// NumberFormatException; both fall to the last catch and the row yields null.
				Object value = dataRow.get(columnLinks.get(variable));
				expression.setVariable(variable, Double.valueOf(value.toString()));
			}
			// calculate the result.
			Double res = expression.calculate();
			// Check for invalid results.
			if (res.isInfinite() || res.isNaN()) {
				// Division by zero or the log of a negative gives Infinity or NaN, and the row
				// reports no value rather than that number.
				return null;
			}

			return res;
		} catch (EmptyStackException ese) {
			logger.error("Malformed expression \"{}\" : {}", expressionStr, ese.getMessage());
			// An empty stack means the expression itself cannot be evaluated, so it is thrown on
			// instead of being hidden as a null result.
			throw ese;
		} catch (ArithmeticException ae) {
			logger.error("Error while culculate expression \"{}\" : {}", expressionStr, ae.getMessage());
			return null;
		} catch (Exception e) {
			logger.error("Error while culculate expression \"{}\" : {}", expressionStr, e.getMessage());
			return null;
		}
	}


	/*
	 * Method finds all Strings within square braces.
	 */
	@Override
	protected void initializeRequiredFields(String tmpExpressionStr) {
		requiredFields =  new ArrayList<>();
		// Captures the text between the outer brackets and allows one level of nested brackets
		// inside a name, so "[a[1]]" yields "a[1]".
		Pattern pattern = Pattern.compile("(?<=\\[)((([^\\[\\]]*)|(\\[([^\\[\\]]*)\\]))*)(?=\\])");
		Matcher variableMatcher = pattern.matcher(tmpExpressionStr);
		while (variableMatcher.find()) {
			requiredFields.add(variableMatcher.group());
		}
		logger.debug("Variables found: {}", requiredFields.size());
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
