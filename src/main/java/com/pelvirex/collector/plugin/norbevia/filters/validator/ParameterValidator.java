package com.pelvirex.collector.plugin.norbevia.filters.validator;

import com.norbevia.developer.schemas.bibus._3.BaseParameter;
import com.norbevia.developer.schemas.bibus._3.ParameterDataTypeEnum;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;

/**
 * Checks and supplies report parameter values by Norbevia data type.
 */
public interface ParameterValidator {
	/**
	 * Throws with a readable message when the value does not fit the parameter type; it may also
	 * rewrite the parameter's values into the expected format.
	 */
	void validateParameter(BaseParameter parameter) throws Exception;
	/**
	 * Gives a placeholder value for a parameter of the given type.
	 */
	SimpleParmValueItem getDefaultValueByParamType(ParameterDataTypeEnum type);
}
