package com.pelvirex.collector.plugin.filter;

/**
 * The operators of an MIQL filter, by their sign.
 */
public enum CompareOperator {
	EQUAL("=="), NOT_EQUAL("!="), GREATER(">"), GREATER_OR_EQUAL(">="), LESS("<"), LESS_OR_EQUAL("<="),
	IS_NULL("is"), IS_NOT_NULL("is not");

	private final String sign;

	CompareOperator(String sign) {
		this.sign = sign;
	}

	/**
	 * Returns null for a sign that is no operator.
	 */
	public static CompareOperator parseSign(String sign) {
		for (CompareOperator operator : values()) {
			if (operator.sign.equals(sign)) {
				return operator;
			}
		}
		return null;
	}
}
