package com.pelvirex.collector.plugin.norbevia.filters.claimer;

import com.pelvirex.collector.plugin.norbevia.filters.entity.NorbeviaPrompt;

import java.util.List;
import java.util.Map;

/**
 * Contains parameter and potential values for it.
 * Used for report with required parameters that has dynamic values.
 */
public interface ParameterClaimer {

	/**
	 * Returns list of parameters and possible values for it
	 */
	List<NorbeviaPrompt> getPossiblePromptValues();

	/**
	 * Returns column names mapped to their prompt parameter names
	 */
	Map<String, String> getPromptNames();
}
