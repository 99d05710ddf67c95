package com.pelvirex.collector.plugin.norbevia.filters.handler;

import com.norbevia.developer.schemas.bibus._3.BaseParameter;
import com.norbevia.developer.schemas.bibus._3.ParameterCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.pelvirex.collector.plugin.norbevia.filters.claimer.ParameterClaimer;
import com.pelvirex.collector.plugin.norbevia.filters.entity.NorbeviaPrompt;
import com.pelvirex.collector.plugin.norbevia.filters.validator.NorbeviaParameterValidator;
import com.pelvirex.collector.plugin.norbevia.filters.validator.ParameterValidator;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the parameter list for a report request from user filters, then fills required parameters
 * that still lack values.
 */
public class NorbeviaParameterHandler implements ParameterHandler {

	private static final Logger logger = LoggerFactory.getLogger(NorbeviaParameterHandler.class);

	private final List<BaseParameter> reportParameters;

	private final List<ExternalFilterCriteria> filters;

	private final ParameterClaimer parameterClaimer;

	private final ParameterValidator parameterValidator;

	public NorbeviaParameterHandler(List<BaseParameter> reportParameters, List<ExternalFilterCriteria> filters,
			ParameterClaimer parameterClaimer) {
		this.reportParameters = reportParameters;
		this.filters = filters;
		this.parameterClaimer = parameterClaimer;

		this.parameterValidator = new NorbeviaParameterValidator();
	}

	/**
	 * Provides parameters for Norbevia request in report processing. Parameters
	 * named by filters get the filter values. Required parameters without values
	 * get the first value of their list of potential values or, if there is none,
	 * a default value by parameter type.
	 *
	 * If there are no required parameters and no filters, the report parameters
	 * are returned as they are.
	 */
	@Override
	public List<BaseParameter> getReportParameters() throws Exception {
		List<BaseParameter> baseParameters = new ArrayList<>();
		List<NorbeviaPrompt> prompts = parameterClaimer.getPossiblePromptValues();

		// With no required parameters and no filters, the original list is returned as is, not a
		// copy.
		if (hasRequiredParameters() || filters.size() > 0 ) {

			List<BaseParameter> userParameters = convertExternalFiltersToBaseParameters();
			baseParameters.addAll(userParameters);

			for (BaseParameter parameter : reportParameters) {
				ParmValueItem[] parmValues = parameter.getValues();
				// Filtered parameters already have values here, so they are skipped and not added
				// a second time.
				if (isParameterRequire(parameter)
						&& (parmValues == null || (parmValues != null && parmValues.length == 0))) {
					boolean isPotentialValueExist = false;
					SimpleParmValueItem item = null;

					// No break: if several prompts share the name, the last one's first value
					// wins. Each stored prompt has at least one value, so get(0) is safe.
					for (int i = 0; i < prompts.size(); i++) {
						if (prompts.get(i).getParameter().equals(parameter.getName())) {
							isPotentialValueExist = true;
							item = new SimpleParmValueItem();
							String value = prompts.get(i).getValues().get(0).getUseValue();
							item.setUse(value);

							logger.debug("Found '{}' value for '{}' in list of potential values", value,
									parameter.getName());
						}
					}

					if (!isPotentialValueExist) {
						item = parameterValidator.getDefaultValueByParamType(parameter.getType());
					}
					// The report parameter object itself is changed, so reportParameters carries
					// these values after the call.
					parameter.setValues(new ParmValueItem[] { item });

					baseParameters.add(parameter);
				}
			}
		} else {
			baseParameters = reportParameters;
		}

		return baseParameters;
	}

	private List<BaseParameter> convertExternalFiltersToBaseParameters() throws Exception {
		List<BaseParameter> userParams = new ArrayList<>();
		// Works on copies because filter names are rewritten below.
		List<ExternalFilterCriteria> filtersCopy = copyFilters();

		if (!filtersCopy.isEmpty()) {
			Map<String, String> promptNames = parameterClaimer.getPromptNames();
			List<NorbeviaPrompt> prompts = parameterClaimer.getPossiblePromptValues();

			for (ExternalFilterCriteria userParam : filtersCopy) {
				boolean isExist = false;
				String filterName = userParam.getFilterName();

				// Filter name could be selected by column name, but we need to use prompt name
				if (promptNames.containsKey(filterName)) {
					// Example: a filter named by column "Region" becomes the prompt parameter
					// mapped to "Region".
					userParam.setFilterName(promptNames.get(filterName));
				}

				for (BaseParameter parameter : reportParameters) {
					if (parameter.getName().equals(userParam.getFilterName())) {
						isExist = true;

						parameter.setValues(convertUserParamValue(userParam, prompts));

						parameterValidator.validateParameter(parameter);

						userParams.add(parameter);

						break;
					}
				}
				// Any filter that matches no report parameter fails the whole request.
				if (!isExist) {
					throw new Exception("Not found '" + userParam.getFilterName() + "' report parameter!");
				}
			}
		}
		return userParams;
	}

	/**
	 * Converts value from user request filter to Norbevia format for parameter.
	 * Searches corresponding possible prompt value by display name and
	 * converts it to "use" value. Converted string will be sent in Norbevia request
	 * for filtering report.
	 */
	private ParmValueItem[] convertUserParamValue(ExternalFilterCriteria userParamValue,
			List<NorbeviaPrompt> potentialValues) {
		List<ParmValueItem> response = new ArrayList<>();
		String value;
		// A display value with no match in a prompt's list adds nothing, so the result can be
		// shorter than the filter values or empty.
		for (String s : userParamValue.getFilterValues()) {
			value = s;
			boolean prompted = false;

			// With no prompt for this parameter, filter values are sent as use values unchanged.
			if (potentialValues != null && potentialValues.size() > 0) {
				// Find correct 'use' value for 'display name' of potential prompt Value
				for (NorbeviaPrompt promt : potentialValues) {
					if (promt.getParameter().equals(userParamValue.getFilterName())) {
						prompted = true;
						for (NorbeviaPrompt.PromptValue promptValue : promt.getValues()) {
							if (promptValue.getDisplayValue().equals(value)) {
								logger.debug("Converted '{}' in {}", value, promptValue.getUseValue());

								SimpleParmValueItem item = new SimpleParmValueItem();
								logger.debug("Set value value for '{}' parameter", userParamValue.getFilterName());
								item.setUse(promptValue.getUseValue());
								response.add(item);
							}
						}
						// Only the first prompt whose name matches is searched.
						break;
					}
				}
			}
			if (!prompted) {
				SimpleParmValueItem item = new SimpleParmValueItem();
				logger.debug("Set value value for '{}' parameter", userParamValue.getFilterName());
				item.setUse(value);
				response.add(item);
			}
		}

		ParmValueItem[] parmValueItems = new ParmValueItem[response.size()];
		return response.toArray(parmValueItems);
	}

	private boolean hasRequiredParameters() {
		for (BaseParameter parameter : reportParameters) {
			if (isParameterRequire(parameter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if parameter is required, i.e. has no "optional" capability.
	 **/
	private boolean isParameterRequire(BaseParameter parameter) {
		ParameterCapabilityEnum[] capabilities = parameter.getCapabilities();
		// A parameter is required unless one of its capabilities is "optional"; an empty array
		// means required.
		for (ParameterCapabilityEnum capability : capabilities) {
			if (capability.getValue().equals("optional")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Create new copy of filters for preventing problem with changing filters
	 * values in original set
	 */
	private List<ExternalFilterCriteria> copyFilters() {
		// Only the list and criteria objects are new; the value list is passed on as is.
		List<ExternalFilterCriteria> copyOfFilters = new ArrayList<>(filters.size());
		for (ExternalFilterCriteria filter : filters) {
			copyOfFilters.add(new ExternalFilterCriteria(filter.getFilterName(), filter.getFilterValues()));
		}
		return copyOfFilters;
	}
}
