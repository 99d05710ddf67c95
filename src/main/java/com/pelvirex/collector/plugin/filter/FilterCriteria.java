package com.pelvirex.collector.plugin.filter;

import lombok.Data;

/**
 * One condition of an MIQL filter: field, operator and value.
 */
@Data
public class FilterCriteria {
	private String field;
	private CompareOperator compareOperator;
	private String value;
}
