/*
 * Counts non-null row values of any type; a group with no rows yields 0.
 */
package com.pelvirex.collector.plugin.aggregates;

public class CountResult implements AggregateResult {

	protected Integer count = 0;
	
	@Override
	public void iterate(Object rowValue) {
		if (rowValue != null) {
			count++;
		} 
	}

	@Override
	public Number getResult() {
		return count;
	}

}
