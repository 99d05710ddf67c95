/*
 * Serves the collector's plugin operations from generated sample data rather than from a remote
 * server. Each instance builds a SampleSettings from its request and a RandomPluginClient over
 * those settings, and each data method asks the client for an object and wraps it in the matching
 * response type. Report lists, schemas and images pass straight through, while query data is also
 * run through a QueryResponseCalculator built from the same settings. Schema, image and data calls
 * first require a non-blank external report id, and data calls also require a positive row limit.
 */
package com.pelvirex.collector.plugin.sample;

import com.pelvirex.collector.exception.IncorrectExternalReportId;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.client.PluginClient;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.sample.client.RandomPluginClient;
import com.pelvirex.collector.plugin.sample.entities.Report;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin to load random data for different objects defined in {@code ServiceEmulation}
 */
@Plugin(value = "random")
public class RandomPlugin extends MIPlugin {
    private static final Logger logger = LoggerFactory.getLogger(RandomPlugin.class);

    /**
     * Field initializers run in textual order after super(request) returns, so settings already
     * exists when the client below is created from it; swapping the two lines would hand the
     * client a null profile.
     */
    private final SampleSettings settings = createSettings(SampleSettings.class);
    private final RandomPluginClient client = PluginClient.create(settings, RandomPluginClient.class);

    public RandomPlugin(QueryRequest request) {
        super(request);
    }

    @Override
    public StatusResponse testConnection() {
        logger.debug("Testing connection.");
        StatusResponse statusResponse = new StatusResponse();
        BIServerInfo serverInfo = new BIServerInfo();
        statusResponse.setServerInfo(serverInfo);
        return statusResponse;
    }

    @Override
    public ExternalReportListResponse getObjectList() {
        logger.debug("Pulling objects.");
        ExternalReportListResponse response = new ExternalReportListResponse();

        List<ExternalReport> externalReports = new ArrayList<>();
        response.setReports(externalReports);

        // Each Report becomes an ExternalReport whose columns come from Report.getHeaders, in
        // field order.
        List<Report> reports = client.getReports();
        for (Report report : reports) {
            externalReports.add(report.toExternalReport());
        }

        logger.debug("Obtained {} report(s)", reports.size());
        return response;
    }

    /**
     * The hierarchy is the same flat report list, with no nesting built.
     */
    public DataCollectorResponse getObjectHierarchy() {
        return getObjectList();
    }

    @Override
    public QueryResponse getDataFromSource() {
        // Validation comes before the limit check, so a blank report id is reported even when the
        // limit is also bad.
        validate(settings);
        logger.debug("Querying data.");

        if (settings.getLimit() <= 0) {
            // This exception is thrown before the try block, so it reaches the caller as an
            // IllegalArgumentException rather than wrapped; for example, a limit of 0 or -5 stops
            // here.
            throw new IllegalArgumentException(String.format(
                    "Invalid data limit - %s, should be greater than zero", settings.getLimit()
            ));
        }

        QueryResponse response = client.getQueryResponse();
        QueryResponseCalculator calculator = new QueryResponseCalculator(settings);

        // Any exception from the calculator, checked or unchecked, is rethrown wrapped in
        // MIRuntimeException.
        try {
            response = calculator.calculate(response);
            return response;
        } catch (Exception e) {
            throw new MIRuntimeException(e);
        }
    }

    @Override
    public ExternalReportResponse getSchema() {
        // The report id is checked and logged here, but the client's getSchema and getImage calls
        // take no arguments.
        validate(settings);
        logger.debug("Obtaining schema for {}", settings.getExternalReportId());

        ExternalReport report = client.getSchema();
        ExternalReportResponse schemaResponse = new ExternalReportResponse();
        schemaResponse.setReport(report);
        return schemaResponse;
    }

    @Override
    public MediaResponse getImage() {
        validate(settings);
        logger.debug("Obtaining image for {}", settings.getExternalReportId());
        return new MediaResponse(client.getImage());
    }

    @Override
    public StatusResponse getBIToolInfo() {
        StatusResponse statusResponse = new StatusResponse();
        BIServerInfo serverInfo = new BIServerInfo();
        statusResponse.setServerInfo(serverInfo);
        return statusResponse;
    }

    /**
     * getObjectList, getObjectHierarchy, testConnection and getBIToolInfo skip this check, so they
     * work without a report id.
     */
    private void validate(SampleSettings settings) {
        if (StringUtils.isNullOrWhitespace(settings.getExternalReportId()))
            throw new IncorrectExternalReportId("Wrong external report id.");
    }
}
