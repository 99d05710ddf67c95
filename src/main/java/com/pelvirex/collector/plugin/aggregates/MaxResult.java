/*
 * Tracks the largest value of a group, holding whole numbers, decimals and dates in separate
 * fields until the result is read. Values that are neither dates nor parseable numbers are logged
 * and skipped.
 */
package com.pelvirex.collector.plugin.aggregates;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaxResult extends AbstractAggregateResult {

	private Double max;
	private Long   maxLong;
	private Date   maxDate;
	boolean isDate;
		
	
	private static Logger logger = LoggerFactory.getLogger(MaxResult.class);
	
	@Override
	public void iterate(Object rowValue) {
		// Once any date arrives, the result is the latest date and numbers are ignored.
		if(rowValue instanceof Date) {
			isDate = true;
			
			Date d = (Date) rowValue;
			
			if (maxDate == null) {
				maxDate = d;
			} else if (maxDate.before(d)) {
				maxDate = d;
			}
		} else {
			try {
				Number number = parseNumber(rowValue);
	
				if (number instanceof Long) {
					Long compareVal = (Long) number; 
					if (maxLong == null) {
						maxLong = compareVal;
					} else if (compareVal > maxLong) {
						maxLong = compareVal;
					}
				} else {
					Double compareValue = (Double) number; 
					
					if (max == null) {
						max = compareValue;
					} else if (compareValue > max) {
						max = compareValue;
					}
				}
			} catch (Exception e) {
				logger.debug("Max: Ignoring non-number value: " + rowValue);
			}
		}
	}

	@Override
	public Object getResult() {
		if(isDate)
			return maxDate;
		if (null == maxLong && null == max) {
			return null;
		} else if (null == maxLong) {
			return max;
		} else if (null == max) {
			return maxLong;
		} else {
			// With both kinds present the larger wins as a double; e.g. longs 3 and 7 with 5.5
			// give 7.0, and a tie returns the decimal.
			return maxLong > max ? (double) maxLong : max;
		}
	}
}
