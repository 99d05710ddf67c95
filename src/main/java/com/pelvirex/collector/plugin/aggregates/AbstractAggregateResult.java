package com.pelvirex.collector.plugin.aggregates;

import com.pelvirex.collector.plugin.types.DataField;
import com.pelvirex.collector.plugin.types.DataFieldFactory;
import com.pelvirex.collector.plugin.types.IntegerField;

/**
 * Base class for aggregate function result interpretation.
 * Responsible for parsing data values (String to Long/Double, etc.)
 *
 * Not a MT-safe. One instance per group, use factory.
 *
 */

abstract public class AbstractAggregateResult implements AggregateResult {

	abstract public void iterate(Object rowValue);

	/**
	 * @throws NumberFormatException if value is not formatted as one
	 */
	public Number parseNumber(Object rowValue) throws NumberFormatException {

		// Integral types come back as Long and every other number as Double, so callers can branch
		// on the runtime type to keep exact integer arithmetic.
		try {
			if (rowValue instanceof Short) {
				return (long) ((Short) rowValue).shortValue();
			} else if (rowValue instanceof Integer) {
				return (long) ((Integer) rowValue).intValue();
			} else if (rowValue instanceof Long) {
				return (Long) rowValue;
			} else if (rowValue instanceof IntegerField) {
				return (Long) ((IntegerField) rowValue).getObject();
			} else if (rowValue instanceof Number) {
				Number numValue = (Number) rowValue;
				Double number = numValue.doubleValue();
				return number;
			} else if (rowValue instanceof DataField) {
				return (Double) ((DataField) rowValue).getObject();
			} else if (rowValue instanceof String) {
				return (Double) DataFieldFactory.getNumberField(((String) rowValue)).getObject();
			} else {
				throw new NumberFormatException();
			}
		} catch (Exception e) {
			throw new NumberFormatException();
		}
	}

	abstract public Object getResult();

}
