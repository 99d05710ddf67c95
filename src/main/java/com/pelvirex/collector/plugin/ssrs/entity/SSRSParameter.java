package com.pelvirex.collector.plugin.ssrs.entity;

import java.util.List;

/**
 * A report parameter as declared in the report definition (RDL): its name, prompt, data type,
 * flags, default values and the values it accepts.
 */
public class SSRSParameter {

	private String name;
	private String prompt;
	private SSRSParameterType type;
	private boolean nullable;
	private boolean hidden;
	private boolean allowMultiValues;
	private List<String> defaultValues;
	private List<String> validValues;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void setType(SSRSParameterType type) {
		this.type = type;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setAllowMultiValues(boolean allowMultiValues) {
		this.allowMultiValues = allowMultiValues;
	}

	public List<String> getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(List<String> defaultValues) {
		this.defaultValues = defaultValues;
	}

	public List<String> getValidValues() {
		return validValues;
	}

	public void setValidValues(List<String> validValues) {
		this.validValues = validValues;
	}

	@Override
	public String toString() {
		return String.format("Name: %s, Prompt: %s, Type: %s, Nullable: %s, Hidden: %s, MultiValue: %s, Defaults: %s, ValidValues: %s",
				name, prompt, type, nullable, hidden, allowMultiValues, defaultValues, validValues);
	}
}
