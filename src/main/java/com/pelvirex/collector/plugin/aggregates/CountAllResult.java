/*
 * Counts every row, null included, unlike the parent's non-null count.
 */
package com.pelvirex.collector.plugin.aggregates;

public class CountAllResult extends CountResult {

	@Override
	public void iterate(Object rowValue) {
		count++;
	}
	
	
}
