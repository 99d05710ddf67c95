/*
 * Sort directions; parse matches names case-insensitively, returning null for null or unmatched
 * text.
 */
package com.pelvirex.collector.plugin.filter;

public enum SortOrder
{
	ASC, DESC;

	public static SortOrder parse(String s)
	{
		for (SortOrder v : SortOrder.values())
			if (s != null && (s.equalsIgnoreCase(v.toString())))
				return v;

		return null;
	}

}
