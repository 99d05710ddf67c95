/*
 * Sorts the rows of a QueryResponse in place by a list of sort criteria, comparing criterion by
 * criterion until one tells the rows apart. compareCriteria builds its ordering from the
 * CompareObjects that CompareFactory produces for the column's type. An EQUAL match yields 0;
 * otherwise a GREATER test for ascending or a LESS test for descending decides between 1 and -1.
 */
package com.pelvirex.collector.plugin;

import com.pelvirex.collector.plugin.filter.CompareFactory;
import com.pelvirex.collector.plugin.filter.CompareObjects;
import com.pelvirex.collector.plugin.filter.CompareOperator;
import com.pelvirex.collector.plugin.filter.SortCriteria;
import com.pelvirex.collector.plugin.filter.SortOrder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ResponseSort {

	private CompareFactory compareFactory = new CompareFactory();

	public void sortResponse(final QueryResponse queryResponse, final List<SortCriteria> sortCriteria) throws Exception {

		List<List<Object>> rows = queryResponse.getData();
		Collections.sort(rows, new Comparator<List<Object>>() {
			@Override
			public int compare(List<Object> row1, List<Object> row2) {
				// An empty criteria list makes every pair compare equal, leaving the order
				// unchanged since Collections.sort is stable.
				for (int i = 0; i < sortCriteria.size(); i++) {
					int compare = compareCriteria(sortCriteria.get(i), row1, row2, queryResponse);
					if (compare != 0) {
						return compare;
					}
				}
				return 0;
			}
		});

		queryResponse.setData(rows);
	}

	private int compareCriteria(SortCriteria criteria, List<Object> row1, List<Object> row2, QueryResponse queryResponse) {
		String field = criteria.getField();
		QueryResponse.HeaderEntry headerEntry = queryResponse.getHeader(field);
		if (null == headerEntry) {
			throw new RuntimeException("Sort Field not found in response: " + field);
		}

		int index = queryResponse.getHeaderIndex(field);
		if (index < 0) {
			throw new RuntimeException("Sort Field was not found in response: " + field);
		}

		CompareObjects compareObjects = compareFactory.buildCompareCriteriaAndParameterType(CompareOperator.EQUAL, headerEntry.getType());
		boolean match = compareObjects.match(row1.get(index), row2.get(index));
		if (match) {
			return 0;
		} else {
			
			// Descending order keeps the same 1/-1 mapping but tests LESS in place of GREATER,
			// which reverses the order.
			if (SortOrder.ASC.equals(criteria.getSortOrder())) {
				compareObjects = compareFactory.buildCompareCriteriaAndParameterType(CompareOperator.GREATER, headerEntry.getType());
			} else {
				compareObjects = compareFactory.buildCompareCriteriaAndParameterType(CompareOperator.LESS, headerEntry.getType());
			}
		}

		match = compareObjects.match(row1.get(index), row2.get(index));
		if (match) {
			return 1;
		} else {
			return -1;
		}
	}
}
