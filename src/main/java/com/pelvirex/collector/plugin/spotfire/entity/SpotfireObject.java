/*
 * Maps the class-name string of each Spotfire visual type to whether it is treated as a table or a
 * graph, so a visual can be classified from its class name.
 */
package com.pelvirex.collector.plugin.spotfire.entity;

public enum SpotfireObject {
	
	SFC_TABLE("sfc-table", SpotfireObjectType.TABLE),
	SFC_CROSS("sfc-cross-table", SpotfireObjectType.TABLE),
	SFC_BAR_CHART("sfc-bar-chart", SpotfireObjectType.GRAPH),
	SFC_LINE_CHART("sfc-line-chart", SpotfireObjectType.GRAPH),
	SFC_COMBINATION_CHART("sfc-combination-chart", SpotfireObjectType.GRAPH),
	SFC_PIE_CHART("sfc-pie-chart", SpotfireObjectType.GRAPH),
	SFC_SCATTER_PLOT("sfc-scatter-plot", SpotfireObjectType.GRAPH),
	SFC_MAP_CHART("sfc-map-chart", SpotfireObjectType.GRAPH),
	SFC_TREE_MAP("sfc-tree-map", SpotfireObjectType.GRAPH),
	SFC_PARALLEL_COORDINATE_PLOT("sfc-parallel-coordinate-plot", SpotfireObjectType.GRAPH),
	SFC_HEAT_MAP("sfc-heat-map", SpotfireObjectType.GRAPH),
	/**
	 * The graphical table counts as a table here, unlike the other charts, which are graphs.
	 */
	SFC_GRAPH_TABLE("sfc-graphical-table", SpotfireObjectType.TABLE);
	
	/**
	 * Class-name string of the visual, such as "sfc-cross-table"; each constant has its own.
	 */
	private String className;
	private SpotfireObjectType objectType;
	
	private SpotfireObject(final String className, final SpotfireObjectType objectType) {
		this.className = className;	
		this.objectType = objectType;		
	}
	
	public String getClassName() {
		return className;
	}
	
	public SpotfireObjectType getObjectType() {
		return objectType;
	}
	
}
