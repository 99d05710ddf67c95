/*
 * Tracks the smallest value of a group, holding whole numbers, decimals and dates in separate
 * fields until the result is read. Rows that are neither dates nor parseable numbers are logged
 * and skipped.
 */
package com.pelvirex.collector.plugin.aggregates;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinResult extends AbstractAggregateResult {

	private Double min;
	private Long   minLong;
	private Date   minDate;
	boolean isDate;
		
	private static Logger logger = LoggerFactory.getLogger(MinResult.class);

	@Override
	public void iterate(Object rowValue) {
		
		// After a single date row, getResult returns the earliest date even if numbers were also
		// seen.
		if (rowValue instanceof Date){
			isDate = true;
			Date d = (Date) rowValue;
			if (minDate == null) {
				minDate = d;
			} else if (minDate.after(d)) {
				minDate = d;
			}
		} else {
			try {
				Number number = parseNumber(rowValue);
	
				if (number instanceof Long) {
					Long compareVal = (Long) number; 
					if (minLong == null) {
						minLong = compareVal;
					} else if (compareVal < minLong) {
						minLong = compareVal;
					}
				} else {
					Double compareValue = (Double) number; 
					
					if (min == null) {
						min = compareValue;
					} else if (compareValue < min) {
						min = compareValue;
					}
				}
			} catch (Exception e) {
				logger.debug("Min: Ignoring non-number value: " + rowValue);
			}
		}
	}

	@Override
	public Object getResult() {
		if(isDate)
			return minDate;
		if (null == minLong && null == min) {
			return null;
		} else if (null == minLong) {
			return min;
		} else if (null == min) {
			return minLong;
		} else {
			// With both kinds present the smaller wins as a double; e.g. longs 4 and 9 with 2.5
			// give 2.5, while long 1 with 2.5 gives 1.0.
			return minLong <  min ? (double) minLong : min;
		}
	}
		
}
