package com.pelvirex.collector.plugin.aggregates;

public class AggregateResultFactory {

	/**
	 * Create a new AggregateResult instance
	 * 
	 * @param aggregateType Aggregate Type (AggregateType.SUM, COUNT, ...)
	 */
	public AggregateResult create(AggregateType aggregateType) {

		// A null type throws NullPointerException from the switch; a type without a case returns
		// null.
		switch (aggregateType) {
		case AVG:
			return new AvgResult();
		case SUM:
			return new SumResult();
		case COUNT:
			return new CountResult();
		case COUNT_ALL:
			return new CountAllResult();
		case MIN:
			return new MinResult();
		case MAX:
			return new MaxResult();
		}
		return null;
	}

}
