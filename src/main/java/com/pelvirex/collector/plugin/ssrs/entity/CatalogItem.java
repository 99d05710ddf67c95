package com.pelvirex.collector.plugin.ssrs.entity;

/**
 * An item of the report server's catalog (a report, folder, data source...) as listed by the
 * server: its id, name, path and type name.
 */
public class CatalogItem {

	private final String id;
	private final String name;
	private final String path;
	private final String typeName;

	public CatalogItem(String id, String name, String path, String typeName) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.typeName = typeName;
	}

	@Override
	public String toString() {
		return String.format("Id: %s, Name: %s, Path: %s, TypeName: %s", id, name, path, typeName);
	}
}
