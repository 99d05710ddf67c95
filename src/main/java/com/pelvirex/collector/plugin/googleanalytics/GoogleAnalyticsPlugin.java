package com.pelvirex.collector.plugin.googleanalytics;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.googleanalytics.entities.FieldsInfo;
import com.pelvirex.collector.plugin.googleanalytics.entities.GAField;
import com.pelvirex.collector.plugin.googleanalytics.entities.GAMetaData;
import com.pelvirex.collector.plugin.googleanalytics.entities.GASegment;
import com.pelvirex.collector.plugin.googleanalytics.response.GAInfoStatusResponse;
import com.pelvirex.collector.plugin.googleanalytics.service.GoogleAnalyticsService;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>GoogleAnalyticsPlugin</code> class is responsible for
 * Google Analytics report creation
 */
@Plugin("ga_new")
public class GoogleAnalyticsPlugin extends MIPlugin {

    private final GoogleAnalyticsSettings settings;
    private final GoogleAnalyticsService service;
    private static final Logger logger = LoggerFactory.getLogger(GoogleAnalyticsPlugin.class);

    /**
     * Constructor that define the settings and create service objects
     *
     * @param request - query request
     */
    public GoogleAnalyticsPlugin(QueryRequest request) {
        super(request);
        logger.debug("initializing google analytics plugin");
        // The cast matches the class passed to createSettings, so settings are built from the
        // request before the service that depends on them.
        settings = (GoogleAnalyticsSettings) createSettings(GoogleAnalyticsSettings.class);
        // The service is created once per plugin instance and shared by every call below.
        service = GoogleAnalyticsService.create(settings);
    }

    /**
     * Method to check connection and receiving server version
     * @return - connection status with version details
     */
    @Override
    public DataCollectorResponse testConnection() {
        logger.debug("test connection");
        GAInfoStatusResponse response = new GAInfoStatusResponse();
        BIServerInfo serverInfo = service.connect();
        response.setServerInfo(serverInfo);
        return response;
    }

    /**
     * Method used for retrieve option that can be used for:
     * fields parsing at variables creating time
     * hints in the ui
     * aggregations in the ui
     *
     * @return - biToolInformation
     */
    @Override
    public DataCollectorResponse getBIToolInfo() {
        GAInfoStatusResponse response = new GAInfoStatusResponse();
        GAMetaData metaData = new GAMetaData();
        // The field list is copied so the metadata does not hold the shared map's live view;
        // FieldsInfo.getInstance throws if no api client has been set.
        List<GAField> fields = new ArrayList<>(FieldsInfo.getInstance().getGaFields().values());
        metaData.setFields(fields);
        List<GASegment> segments = service.getSegments();
        metaData.setSegments(segments);
        response.setMetadata(metaData);
        return response;
    }

    /**
     * Method for create flat tree report tree
     *
     * @return - fields list
     */
    @Override
    public DataCollectorResponse getObjectList() {
        logger.debug("getting objects list");
        ExternalReportListResponse response = new ExternalReportListResponse();
        // false asks the service for the flat list; getObjectHierarchy passes true for the tree.
        List<ExternalReport> externalReports = service.getObjects(false);
        response.setReports(externalReports);
        return response;
    }

    /**
     * Hierarchical tree report creation for providing filter functionality for user
     *
     * @return - list of reports
     */
    @Override
    public DataCollectorResponse getObjectHierarchy() {
        ExternalReportListResponse response = new ExternalReportListResponse();
        // Same call as getObjectList but with true, giving the hierarchical form used for
        // filtering.
        List<ExternalReport> externalReports = service.getObjects(true);
        response.setReports(externalReports);
        return response;
    }

    /**
     * main method top generate requested data
     *
     * @return - requested data
     */
    @Override
    public DataCollectorResponse getDataFromSource() {
        // The service may return a non-query response such as a status; only QueryResponse results
        // go through the calculator, others are returned as they are.
        DataCollectorResponse response = service.getData(getRequest().getRequestParameters());
        if (response instanceof QueryResponse) {
            QueryResponse dataResponse = (QueryResponse) response;
            // The calculator reads variables and metrics from the same settings that built the GA
            // request, so both stay in step.
            QueryResponseCalculator calculator = new QueryResponseCalculator(settings);
            try {
                return calculator.calculate(dataResponse);
            } catch (Exception e) {
                // Any calculation failure becomes an MIRuntimeException carrying only this
                // message; the original exception is not attached.
                throw new MIRuntimeException("Can not calculate response");
            }
        }
        return response;
    }

    /**
     * Returning data schema without data details
     *
     * @return - data header
     */
    @Override
    public DataCollectorResponse getSchema() {
        QueryResponse queryResponse = new QueryResponse();
        List<QueryResponse.HeaderEntry> headers = new ArrayList<>();
        queryResponse.setHeader(headers);
        FieldsInfo fieldsInfo = FieldsInfo.getInstance();
        // The schema lists every known GA field, not just the requested ones, so it does not
        // depend on the request's dimensions.
        for (GAField gaField : fieldsInfo.getGaFields().values()) {
            headers.add(new QueryResponse.HeaderEntry(gaField.getId(), gaField.getDataType()));
        }
        // The list was already set before it was filled; setting it again does not change the
        // result.
        queryResponse.setHeader(headers);
        return queryResponse;
    }

    /**
     * Method for creatIing report structure with filters tree for user
     * @return - filters tree
     */
    @Override
    public DataCollectorResponse getFilters() {
        ExternalReportResponse response = new ExternalReportResponse();
        ExternalReport report;
        try {
            // Failures here are returned as a StatusResponse instead of thrown, unlike
            // getDataFromSource.
            report = service.getFilters();
        } catch (Exception e) {
            return new StatusResponse(e);
        }
        response.setReport(report);
        return response;
    }

    /**
     * Method for retrieving filter values tree
     * @return - filter values tree
     */
    @Override
    public DataCollectorResponse getFilterValues() {
        ExternalReportResponse response = new ExternalReportResponse();
        ExternalReport report = null;
        try {
            // Errors are reported as a StatusResponse, the same as in getFilters.
            report = service.getFilterValues();
        } catch (Exception e) {
            return new StatusResponse(e);
        }
        response.setReport(report);
        return response;
    }
}
