package com.pelvirex.collector.plugin.filter;

import lombok.Data;

/**
 * One column of an MIQL sort and its direction.
 */
@Data
public class SortCriteria {
	private String field;
	private SortOrder sortOrder;
}
