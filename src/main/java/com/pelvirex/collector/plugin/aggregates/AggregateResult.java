/*
 * Callers pass each row value to iterate, then read getResult.
 */
package com.pelvirex.collector.plugin.aggregates;

public interface AggregateResult {

	public void iterate(Object rowValue);

	public Object getResult();

}
