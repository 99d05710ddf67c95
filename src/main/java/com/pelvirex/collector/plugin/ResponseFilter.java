/*
 * Keeps only the rows of a QueryResponse that satisfy a Filter. Each row is tested by
 * matchFilters: with no polish notation only the first criterion is checked. Otherwise every
 * operand token in the notation is replaced, in order, by the true or false result of the next
 * criterion, and the resulting token list is evaluated with a stack. matchCriteria finds the
 * field's column, converts the criterion value to that column's type and delegates the comparison
 * to a CompareObjects from CompareFactory.
 */
package com.pelvirex.collector.plugin;

import com.pelvirex.collector.plugin.filter.CompareFactory;
import com.pelvirex.collector.plugin.filter.CompareObjects;
import com.pelvirex.collector.plugin.filter.Filter;
import com.pelvirex.collector.plugin.filter.FilterCriteria;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.regex.Pattern;

public class ResponseFilter {

	private CompareFactory compareFactory = new CompareFactory();

	public void filterResponse(QueryResponse queryResponse, Filter filter)
			throws Exception {
		List<List<Object>> rows = queryResponse.getData();
		List<List<Object>> filteredRows = new ArrayList<List<Object>>();
		for (List<Object> row : rows) {
			if (matchFilters(filter, row, queryResponse)) {
				filteredRows.add(row);
			}
		}
		queryResponse.setData(filteredRows);
	}

	private boolean matchFilters(Filter filter, List<Object> row, QueryResponse queryResponse) {

		List<FilterCriteria> criterias = filter.getFilterCriterias();
		// A fresh queue is built per row because criteria are consumed as operands are met.
		Queue<FilterCriteria> criteriaQueue = new LinkedList<FilterCriteria>();
		criteriaQueue.addAll(criterias);

		List<String> polishNotation = filter.getPolishNotation();
		if (!polishNotation.isEmpty()) {
			List<String> newPolishNotation = transformToSimpleNotation(polishNotation, row, queryResponse, criteriaQueue);
			return checkPolishNotation(newPolishNotation);
		} else {
			return matchCriteria(criteriaQueue.poll(), row, queryResponse);
		}
	}

	private List<String> transformToSimpleNotation(List<String> polishNotation, List<Object> row, 
			QueryResponse queryResponse, Queue<FilterCriteria> criterias) {

		List<String> list = new ArrayList<String>();

		for (String polishElement : polishNotation) {
			if (polishElement.equalsIgnoreCase("and")
					|| polishElement.equalsIgnoreCase("or")) {
				list.add(polishElement);
			} else {
				// The operand token's text is not read; each operand takes the next criterion in
				// list order, so the notation needs as many operands as there are criteria.
				FilterCriteria criteria = criterias.poll();
				boolean isMatch = matchCriteria(criteria, row, queryResponse);
				list.add(String.valueOf(isMatch));
			}
		}
		return list;
	}

	/**
	 * Evaluates tokens left to right: booleans are pushed, and an operator pops two and pushes the
	 * combined result. For example, [true, false, or, true, and] gives true or false = true, then
	 * true and true = true, so tokens must already be in postfix order.
	 */
	private boolean checkPolishNotation(List<String> polishList) {

		Stack<String> stack = new Stack<String>();
		Pattern tf = Pattern.compile("true|false");
		Pattern.compile("or|OR|and|AND");

		for (String element : polishList) {

			if (tf.matcher(element).matches()) {
				stack.push(element);
			} else {
				boolean f1 = Boolean.parseBoolean(stack.pop());
				boolean f2 = Boolean.parseBoolean(stack.pop());
				boolean result = false;
				switch (element.toLowerCase()) {
				case "or":
					result = f1 || f2;
					stack.push(String.valueOf(result));
					break;
				case "and":
					result = f1 && f2;
					stack.push(String.valueOf(result));
					break;
				}
			}
		}
		return Boolean.parseBoolean(stack.pop());
	}

	private boolean matchCriteria(FilterCriteria criteria, List<Object> row, QueryResponse queryResponse) {
		String field = criteria.getField();
		int index = queryResponse.getHeaderIndex(field);
		if (index < 0) {
			throw new RuntimeException("Filter Field was not found in response: " + field);
		}

		QueryResponse.HeaderEntry headerEntry = queryResponse.getHeader(index);
		if (null == headerEntry) {
			throw new RuntimeException("Filter Field not found in response: " + field);
		}

		CompareObjects compareObjects = compareFactory.buildCompareCriteriaAndParameterType(criteria.getCompareOperator(), headerEntry.getType());

		String criteriaValue = criteria.getValue();
		Object value = criteriaValue;
		// A null or empty criterion value is passed to match as-is, without conversion to the
		// column type.
		if (criteriaValue != null && criteriaValue.length() > 0) {
			value = QueryResponse.getObjectAsSpecified(criteriaValue, headerEntry.getType());
		}
		return compareObjects.match(row.get(index), value);
	}
}
