package com.pelvirex.collector.plugin.spotfire.entity;

/**
 * A visual found in a document: its report id (document path, "*", tab and visual title), its
 * display name, its kind and the index of its tab.
 */
public class SpotfireVisualElement {

	private final String id;
	private final String name;
	private final SpotfireObjectType type;
	private final Integer index;

	public SpotfireVisualElement(String id, String name, SpotfireObjectType type, Integer index) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.index = index;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public SpotfireObjectType getType() {
		return type;
	}

	public Integer getIndex() {
		return index;
	}
}
