package com.pelvirex.collector.plugin.aggregates;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Aggregate function 
 * with original text specification from query
 * e.g. sum(AC-5)
 *
 */


public class Aggregate {

	
	private String field;
	private AggregateType type;
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public AggregateType getType() {
		return type;
	}
	public void setType(AggregateType type) {
		this.type = type;
	}

	public String toString() {
		return String.format(type.getTemplate(), field);
	}

	
	/**
	 * Parse metric specification into the list of aggregates
	 * Assumes that is is already validated.
	 * @param aggSpecs - metric specification
	 * @return list of aggregate functions
	 */

	static public List<Aggregate> parse(String... aggSpecs) {
		List<Aggregate> aggregates = new LinkedList<Aggregate>();

		// A spec matching no pattern is dropped, so the result may be shorter than the input.
		if (aggSpecs == null || aggSpecs.length == 0) return aggregates;

		for (String metric : aggSpecs) {
			for (AggregateType aggregateType : AggregateType.values()) {

				Pattern pattern = aggregateType.getRegExp();
				Matcher matcher = pattern.matcher(metric);
				
				// Patterns are tried in enum order; the first full match wins, so "count(*)"
				// matches COUNT before COUNT_ALL.
				if (matcher.matches() && matcher.groupCount() > 0 ) {
					Aggregate aggregate = new Aggregate();
					
					// Skipping here lets the loop reach COUNT_ALL; without it count(*) would
					// become COUNT with field "*".
					if (matcher.group(1).equals("*") && aggregateType == AggregateType.COUNT) {
						continue; // count(*) is handled by COUNT_ALL
					}

					String fieldName;

					if (aggregateType == AggregateType.COUNT_ALL) {
						// count(*) has no field; equals and hashCode treat a null field as a value
						// of its own.
						fieldName = null;
					} else {
						fieldName = matcher.group(1);
					}

					aggregate.setField(fieldName);
					aggregate.setType(aggregateType);
					aggregates.add(aggregate);

					break; // end of cycle type
				}
			}
		}		
		return aggregates;
	}
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (obj instanceof Aggregate) {
			Aggregate other = (Aggregate) obj;
			if (type != other.type) return false;
			return (field == null ? other.field == null : field.equals(other.field));
		} else {
			return false;
		}

	}

	public int hashCode() {
		// Null type or field contributes 1 instead of a hash so a partly set aggregate can still
		// be hashed.
		int res = 31 * (type != null ? type.hashCode() : 1) +  17 * (field != null ? field.hashCode() : 1);
		return res; 
	}
	
	
}
