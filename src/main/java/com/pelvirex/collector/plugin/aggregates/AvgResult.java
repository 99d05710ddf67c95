package com.pelvirex.collector.plugin.aggregates;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvgResult extends AbstractAggregateResult {

	private Double sum = 0.0;
	private int count = 0;

	private static Logger logger = LoggerFactory.getLogger(AvgResult.class);
	

	@Override
	public void iterate(Object rowValue) {
		// Counted before parsing, so non-numeric and null rows still enlarge the divisor, e.g. 10
		// and "x" give 5.0.
		count++;
		
		try {
			Number number = parseNumber(rowValue);

			if (number instanceof Long) {
				sum = sum + (Long) number;
			} else {
				sum = sum + (Double) number;
			}
		} catch (Exception e) {
			logger.debug("Avg: Ignoring non-number value: " + rowValue);
		}

	}


	@Override
	public Number getResult() {
		
		// With no rows, 0.0/0 gives NaN, not an exception.
		return sum / count;
	}



}
