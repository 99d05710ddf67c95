package com.pelvirex.collector.plugin.norbevia.filters.handler;

import com.norbevia.developer.schemas.bibus._3.BaseParameter;

import java.util.List;

/**
 * Provides possible parameters values for Norbevia request in report processing.
 */
public interface ParameterHandler {

	/**
	 * Provides possible parameters for Norbevia request in report processing.
	 */
	List<BaseParameter> getReportParameters() throws Exception;

}
