package com.pelvirex.collector.plugin.aggregates;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvgResult extends AbstractAggregateResult {

	private Double sum = 0.0;
	private int count = 0;

	private static Logger logger = LoggerFactory.getLogger(AvgResult.class);
	

	@Override
	public void iterate(Object rowValue) {
		// Only the numbers summed are counted, so null and non-numeric rows leave the divisor as
		// it is, e.g. 10 and "x" give 10.0.
		try {
			Number number = parseNumber(rowValue);

			if (number instanceof Long) {
				sum = sum + (Long) number;
			} else {
				sum = sum + (Double) number;
			}
			count++;
		} catch (Exception e) {
			logger.debug("Avg: Ignoring non-number value: " + rowValue);
		}

	}


	@Override
	public Number getResult() {
		
		// With no numeric rows, 0.0/0 gives NaN, not an exception.
		return sum / count;
	}



}
