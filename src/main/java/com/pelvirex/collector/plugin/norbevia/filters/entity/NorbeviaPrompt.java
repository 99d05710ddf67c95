package com.pelvirex.collector.plugin.norbevia.filters.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A prompt of a report's HTML page: the report parameter it sets and the values it offers, each as the
 * value sent to the server ("use") and the value shown to a user ("display").
 */
@Getter
@AllArgsConstructor
public class NorbeviaPrompt {
	private final String parameter;
	private final List<PromptValue> values;

	@Getter
	@AllArgsConstructor
	public static class PromptValue {
		private final String useValue;
		private final String displayValue;
	}
}
