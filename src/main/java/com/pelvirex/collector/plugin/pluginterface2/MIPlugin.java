/*
 * Base class for collector plugins. Each command method other than getDataFromSource throws
 * NotImplementedException until a subclass overrides it, while the query command is built here on
 * top of the getSchema and getDataUsingExternalFilters hooks. The plugin holds the request it was
 * built with and the settings made by createSettings, which must run before getDataFromSource or
 * getSettings. A query with parameters sorts them into ones that match schema columns and ones to
 * iterate. It runs one fetch per combination, merges the results with ResponseUtils.combine and
 * passes them through QueryResponseCalculator.
 */
package com.pelvirex.collector.plugin.pluginterface2;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.PluginParameter;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.pluginterface2.exception.NotImplementedException;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.SettingsFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * Lombok generates accessors for both fields plus equals, hashCode and toString; getSettings is
 * written by hand, so Lombok keeps that version.
 */
@Data
public abstract class MIPlugin {
    private static final Logger logger = LoggerFactory.getLogger(MIPlugin.class);

    private QueryRequest request;
    /**
     * Null until createSettings stores it; getDataFromSource reads this field directly.
     */
    private PluginSettings settings;

    public MIPlugin(QueryRequest request) {
        this.request = request;
    }

    public String getPluginName() {
        Class<? extends MIPlugin> clazz = getClass();
        Plugin pluginAnnotation = clazz.getAnnotation(Plugin.class);
        if (pluginAnnotation == null) {
            logger.warn("MIPlugin '{}' has no Plugin annotation", clazz);
            return null;
        }
        return pluginAnnotation.value();
    }

    /**
     * Taken from the package's manifest, so it is null when that attribute is not available, for
     * example when the classes run outside a jar.
     */
    public String getPluginVersion() {
        return getClass().getPackage().getImplementationVersion();
    }

    /**
     * This and the other command stubs throw NotImplementedException; RequestDispatcher catches it
     * and returns a StatusResponse, so a plugin overrides only the commands it supports.
     */
    public DataCollectorResponse testConnection() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getRawData() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    /**
     * Runs the query command. Without request parameters it makes one fetch; otherwise it makes
     * one fetch for each combination the iterated parameters give, and merges the results. A
     * StatusResponse from getSchema or from any fetch is returned at once instead of data.
     */
    public DataCollectorResponse getDataFromSource() {
        List<RequestParameter> requestParameters = request.getRequestParameters();

        if (requestParameters == null || requestParameters.isEmpty()) {
            DataCollectorResponse genericResponse = getDataUsingExternalFilters(requestParameters);
            // Checks the exact class, not a subclass; any other response is taken to be a
            // QueryResponse by the cast below.
            if (genericResponse.getClass().equals(StatusResponse.class)) {
                return genericResponse;
            }

            QueryResponse response = (QueryResponse) genericResponse;
            QueryResponseCalculator calculator = new QueryResponseCalculator(settings);
            try {
                return calculator.calculate(response);
            } catch (Exception e) {
                String msg = String.format("Can not calculate response: %s", e.getMessage());
                logger.error(msg);
                throw new MIRuntimeException(msg);
            }
        }

        // The schema's column names decide which parameters go with every fetch; the cast assumes
        // getSchema returns an ExternalReportResponse unless it failed.
        DataCollectorResponse schemaResponse = getSchema();
        if (schemaResponse.getClass().equals(StatusResponse.class)) {
            return schemaResponse;
        }

        Set<String> columns = new HashSet<>();
        for (QueryResponse.HeaderEntry headerEntry: ((ExternalReportResponse)schemaResponse).getReport().getColumns()) {
            columns.add(headerEntry.getName());
        }

        logger.debug("Sort request parameters.");
        List<RequestParameter> parametersToIterate = new ArrayList<>();
        List<RequestParameter> staticParameters = new ArrayList<>();

        // Runs before sorting, so DATE parameters are sorted and sent with their formatted dates
        // as values.
        checkDateFilters(requestParameters);

        for (RequestParameter parameter : requestParameters) {
            // Parameters with no values or with a type other than BULK are dropped with a warning
            // and take part in no fetch.
            if (parameter.getFilterValues().isEmpty()) {
                logger.warn("Parameter {} has no values. Skipped", parameter.getFilterName());
                continue;
            }

            if (! parameter.getType().equals(RequestParameter.RequestParameterType.BULK)) {
                logger.warn("Parameter {} has incorrect type '{}'", parameter.getFilterName(), parameter.getType());
                continue;
            }

            // A parameter named like a schema column goes unchanged into every fetch; the rest are
            // iterated. Example: with columns {region} and parameters region and year, region
            // becomes static and year is iterated.
            if (columns.contains(parameter.getFilterName())) {
                staticParameters.add(parameter);
            } else {
                parametersToIterate.add(parameter);
            }
        }

        logger.debug("Combine parameters.");
        List<List<RequestParameter>> combinedParameters = RequestParameter.combineRequestParams(parametersToIterate);
        logger.debug("{} calls required.", combinedParameters.size());

        // The limit is checked before any fetch, so 12 combinations against a limit of 10 fail
        // without calling the source.
        if (combinedParameters.size() > settings.getMaxNumberOfFetches()) {
            throw new MIRuntimeException(MessageFormatter.format("Maximum number of requests exceeded. Limit: {}. Required: {}.", settings.getMaxNumberOfFetches(), combinedParameters.size()).getMessage());
        }

        List<QueryResponse> responses = new ArrayList<>();
        for (List<RequestParameter> externalFilters: combinedParameters) {
            logger.debug("Executing plugin with parameters: {}", externalFilters);
            // Copied so that the static parameters are appended for this fetch only; the response
            // records just the iterated filters, which ResponseUtils.combine turns into extra
            // columns.
            List<RequestParameter> singleRequestFilters = new ArrayList<>(externalFilters);
            singleRequestFilters.addAll(staticParameters);

            DataCollectorResponse genericResponse = getDataUsingExternalFilters(singleRequestFilters);
            // One failed fetch ends the query, and the responses gathered so far are discarded.
            if (genericResponse.getClass().equals(StatusResponse.class)) {
                return genericResponse;
            }

            QueryResponse response = (QueryResponse) genericResponse;
            response.setFilters(externalFilters);

            responses.add(response);
        }

        logger.debug("Combining {} responses", responses.size());
        QueryResponse combinedResponse = ResponseUtils.combine(responses);
        // An empty result skips both the dimension defaulting and the calculator.
        if (combinedResponse.isEmpty()) {
            return combinedResponse;
        }

        List<String> requestDimensions = settings.getDimensions();
        logger.debug("Dimension from request: {}", requestDimensions);

        // With no dimensions in the settings, all schema columns plus every iterated parameter name
        // are used, added to the list the settings return.
        if (requestDimensions.isEmpty()) {
            // columns is a HashSet, so the schema columns arrive in its iteration order, not the
            // schema's; iterated parameter names follow, without duplicates.
            requestDimensions.addAll(columns);
            for (RequestParameter parameter: parametersToIterate) {
                if (! requestDimensions.contains(parameter.getFilterName())) {
                    requestDimensions.add(parameter.getFilterName());
                }
            }
            logger.debug("Use all dimensions: {}", requestDimensions);
        }

        QueryResponseCalculator calculator = new QueryResponseCalculator(settings);
        try {
            combinedResponse = calculator.calculate(combinedResponse);
        } catch (Exception e) {
            // As in the single-fetch path, a calculation failure here is raised to the caller.
            String msg = String.format("Can not calculate combined response: %s", e.getMessage());
            logger.error(msg, e);
            throw new MIRuntimeException(msg);
        }

        return combinedResponse;
    }

    /**
     * Replaces a DATE parameter's filter values with its formatted dates, but only when that list
     * exists and its first entry is not empty. It changes the request's own parameter objects.
     */
    private void checkDateFilters(List<RequestParameter> promptFilters) {
        for (RequestParameter parameter : promptFilters) {
            if (parameter.getParamType() == ParameterType.DATE
                    && parameter.getFormattedDates() != null
                    && ! parameter.getFormattedDates().isEmpty()
                    && ! parameter.getFormattedDates().get(0).isEmpty()) {
                parameter.setFilterValues(parameter.getFormattedDates());
            }
        }
    }

    /**
     * Fetch hook for the query command. It receives null or an empty list when the request has no
     * parameters, and otherwise one combination plus the static parameters. getDataFromSource
     * casts any result that is not a StatusResponse to QueryResponse.
     */
    protected DataCollectorResponse getDataUsingExternalFilters(List<RequestParameter> requestParameters) {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getSchema() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getObjectList() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getObjectHierarchy() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getImage() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getPDF() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getCSV() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getLogs() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getBIToolInfo() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getFilters() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getFilterValues() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getReportLastUpdate() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getDataLastUpdate() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    public DataCollectorResponse getInfoAboutDataCollector() {
        throw new NotImplementedException("Current command is not supported by this plugin.");
    }

    /**
     * Builds settings from the request for the concrete plugin class and keeps them in the field
     * that getDataFromSource and getSettings read; any failure is rethrown as MIRuntimeException.
     * The cast to T is unchecked, so settings of another class fail only where the caller uses
     * them.
     */
    @SuppressWarnings("unchecked")
    public <T extends PluginSettings> T createSettings(Class<T> pluginSettingsClass) {
        try {
            settings = SettingsFactory.createSettings(pluginSettingsClass, request, getClass());
        } catch (Exception e) {
            throw new MIRuntimeException(e);
        }
        return (T) settings;
    }

    /**
     * Checks the request before the plugin runs it; a plugin that needs a check overrides this.
     */
    public void validate(QueryRequest request) throws IllegalArgumentException {
    }

    /**
     * The settings the plugin reads from the request's plugin properties.
     */
    public List<PluginParameter> getPluginParameters() {
        return new ArrayList<>();
    }

    /**
     * Fails instead of returning null when createSettings has not run.
     */
    public PluginSettings getSettings() {
        if (settings == null) {
            throw new MIRuntimeException("Can not obtain plugin settings.");
        }

        return settings;
    }
}
