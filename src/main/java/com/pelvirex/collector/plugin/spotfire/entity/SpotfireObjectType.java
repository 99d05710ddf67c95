/*
 * Kinds of visual; SpotfireObject assigns only TABLE or GRAPH.
 */
package com.pelvirex.collector.plugin.spotfire.entity;

public enum SpotfireObjectType {

	TABLE,
	GRAPH,
	TEXT_AREA;	
	
}
