/*
 * Sums a group's numeric rows, adding whole numbers as long and decimals as double in separate
 * totals. Unparseable rows are logged and skipped.
 */
package com.pelvirex.collector.plugin.aggregates;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SumResult extends AbstractAggregateResult {

	private Double sum = 0.0;
	private Long   sumLong = 0L;
	private boolean isDouble = false; 
	
	private static Logger logger = LoggerFactory.getLogger(SumResult.class);

	@Override
	public void iterate(Object rowValue) {

		
		try {
			Number number = parseNumber(rowValue);
			if (number instanceof Long) {
				sumLong = sumLong + (Long) number;
			} else {
				isDouble = true; 
				sum = sum + (Double) number;
			}
		} catch (NumberFormatException e) {
			logger.debug("Sum: Ignoring non-number value: " + rowValue);
		}
		
	}

	@Override
	public Number getResult() {
		
		if (isDouble) {
			// Any decimal makes the total a double: 2, 3 and 1.5 give 6.5; with no rows the result
			// is long 0.
			return sum + sumLong;
		} else {
			return sumLong; 
		}
	}


}
