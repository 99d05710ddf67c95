/*
 * Base for a single comparison: match first checks that the two values are of compatible kinds and
 * only then calls the subclass's matchValue.
 */
package com.pelvirex.collector.plugin.filter;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CompareObjects {
	private final static Logger log = LoggerFactory.getLogger(CompareObjects.class);

	public boolean match(Object a, Object b) {
		return matchType(a, b) && matchValue(a, b);
	}

	private boolean matchType(Object a, Object b) {
		// Nulls always pass. Non-null values must both be Numbers, both Strings or both Dates, so
		// "5" against 5 fails and matchValue is skipped.
		if (a == null || b == null) {
			return true;
		}
		
		if ((a instanceof Number && b instanceof Number) || (a instanceof String && b instanceof String)
			|| (a instanceof Date && b instanceof Date)) {
            return true;
        }
		
		return false;
	}

	public abstract boolean matchValue(Object a, Object b);
}
